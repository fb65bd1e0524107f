/*
 * Starts the Spring Boot application, which scans this package for the WebSocket handler,
 * configuration and page controller.
 */
package com.sysavan.tictactoe.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 网页端版本程序入口。
 */
@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
