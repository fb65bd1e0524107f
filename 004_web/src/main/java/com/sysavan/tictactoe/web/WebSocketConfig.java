/*
 * Exposes the single GameWebSocketHandler bean at the /game path so browsers can open WebSocket
 * connections to it. Spring passes the handler in through the constructor.
 */
package com.sysavan.tictactoe.web;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * 注册浏览器使用的 /game WebSocket 端点。
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    private final GameWebSocketHandler handler;

    public WebSocketConfig(GameWebSocketHandler handler) {
        this.handler = handler;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // The "*" origin pattern accepts handshakes from pages served by any origin.
        registry.addHandler(handler, "/game").setAllowedOrigins("*");
    }
}
