/*
 * Bridges one WebSocket session to the game server over TCP. start opens the socket, keeps a
 * writer for send, and starts a daemon thread that forwards each line read from the server to the
 * session as a text message. When the stream ends or fails, including after close, that thread
 * closes the WebSocket session. send works only after start has set up the writer.
 */
package com.sysavan.tictactoe.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * 一个浏览器会话对应的 TCP 客户端连接。
 *
 * 游戏服务器发来的每一行转发给浏览器；服务器关闭连接时，WebSocket 会话也随之关闭。
 */
public class TcpSession {

    private final WebSocketSession session;
    private final String host;
    private final int port;
    private Socket socket;
    private PrintWriter out;

    public TcpSession(WebSocketSession session, String host, int port) {
        this.session = session;
        this.host = host;
        this.port = port;
    }

    /**
     * Throws when the game server can't be reached; the WebSocket session is then closed.
     */
    public void start() throws IOException {
        socket = new Socket(host, port);
        // Autoflush sends each line at once; both directions use UTF-8.
        out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    session.sendMessage(new TextMessage(line));
                }
            } catch (IOException e) {
                // 连接已关闭（包括 close() 主动关闭）。
            } finally {
                try {
                    session.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }, "tcp-" + session.getId());
        // As a daemon, a reader blocked on the socket does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    public void send(String line) {
        out.println(line);
    }

    public void close() throws IOException {
        if (socket != null) {
            // Closing the socket makes the reader's readLine throw, which ends the thread and
            // closes the session.
            socket.close();
        }
    }
}
