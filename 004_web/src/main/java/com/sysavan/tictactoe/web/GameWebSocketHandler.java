/*
 * Bridges each browser WebSocket connection to its own TCP connection to the game server. Opening
 * a socket creates and starts a TcpSession. Text frames are forwarded to that TcpSession. Closing
 * the socket removes and closes it. The concurrent map, keyed by WebSocket session, links these
 * three callbacks.
 */
package com.sysavan.tictactoe.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * WebSocket -> TCP 代理处理器。
 *
 * 每个浏览器 WebSocket 连接都会创建一个独立 TCP 客户端连接，
 * 浏览器发来的文本消息转发到该 TCP 连接。
 */
@Component
public class GameWebSocketHandler extends TextWebSocketHandler {

    /**
     * Game server address; localhost and 1870 apply when the game.server.host and game.server.port
     * properties are unset.
     */
    @Value("${game.server.host:localhost}")
    private String serverHost;

    @Value("${game.server.port:1870}")
    private int serverPort;

    // 每个 WebSocket 会话对应的 TCP 连接，连接关闭时移除。
    private final Map<WebSocketSession, TcpSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        TcpSession tcp = new TcpSession(session, serverHost, serverPort);
        sessions.put(session, tcp);
        tcp.start();
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        TcpSession tcp = sessions.get(session);
        // Frames for a session with no registered TcpSession are dropped.
        if (tcp != null) tcp.send(message.getPayload());
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        TcpSession tcp = sessions.remove(session);
        if (tcp != null) tcp.close();
    }
}
