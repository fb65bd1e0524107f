/*
 * Boots the web app on a random port, with game.server.port pointing at a ServerSocket that the
 * test holds, so the test plays the game server. A standard WebSocket client connects to /game and
 * puts the messages and close statuses it receives into queues, which the tests poll with
 * timeouts. The tests check that the page is served, that lines pass both ways, and that closing
 * either end closes the other.
 */
package com.sysavan.tictactoe.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 页面与 /game 代理测试；游戏服务器由测试中的 ServerSocket 充当。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTest {

    static ServerSocket gameServer;

    /**
     * Runs before the application context starts, so the listener exists and its port is known
     * when the app reads the property.
     */
    @DynamicPropertySource
    static void gameServerPort(DynamicPropertyRegistry registry) throws IOException {
        gameServer = new ServerSocket(0);
        // accept fails after 5 s if the proxy never connects.
        gameServer.setSoTimeout(5000);
        registry.add("game.server.port", gameServer::getLocalPort);
    }

    @LocalServerPort
    int port;

    @Autowired
    TestRestTemplate rest;

    /**
     * Filled on WebSocket client threads; the test thread waits on them with timed polls.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final BlockingQueue<CloseStatus> closed = new LinkedBlockingQueue<>();

    WebSocketSession connect() throws Exception {
        // The get(5, SECONDS) below waits for the handshake to finish or fails.
        return new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }

            @Override
            public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
                closed.add(status);
            }
        }, "ws://localhost:" + port + "/game").get(5, TimeUnit.SECONDS);
    }

    @Test
    void servesThePage() {
        String page = rest.getForObject("/", String.class);
        assertTrue(page.contains("Create Game") && page.contains("/game"), page);
    }

    @Test
    void proxiesLinesBothWaysAndClosesWithTheBrowser() throws Exception {
        WebSocketSession browser = connect();
        // Opening the browser session makes the proxy connect to the game server, which this
        // accept picks up.
        try (Socket tcp = gameServer.accept()) {
            tcp.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(tcp.getInputStream()));
            PrintWriter out = new PrintWriter(tcp.getOutputStream(), true);
            browser.sendMessage(new TextMessage("CREATE"));
            assertEquals("CREATE", in.readLine());
            out.println("GAME_CREATED ABC123");
            assertEquals("GAME_CREATED ABC123", received.poll(5, TimeUnit.SECONDS));
            browser.close();
            // After the browser closes, the proxy closes its TCP connection, so readLine sees end
            // of stream and returns null.
            assertNull(in.readLine());
        }
    }

    @Test
    void closesTheBrowserWhenTheGameServerCloses() throws Exception {
        connect();
        // Closing the accepted socket ends the stream the proxy reads, so the proxy closes the
        // browser session.
        gameServer.accept().close();
        assertNotNull(closed.poll(5, TimeUnit.SECONDS));
    }
}
