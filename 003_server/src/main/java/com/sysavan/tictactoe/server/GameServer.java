/*
 * Entry point that listens on PORT and hands each accepted socket to a new ClientHandler. Handlers
 * run on a fixed pool of 100 threads, so at most 100 clients are served at once and further
 * connections wait in the pool's queue.
 */
package com.sysavan.tictactoe.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {
    public static final int PORT = 1870;
    private static final ExecutorService pool = Executors.newFixedThreadPool(100);

    public static void main(String[] args) {
        System.out.println("Starting TicTacToe Server on port " + PORT + "...");
        try (ServerSocket listener = new ServerSocket(PORT)) {
            // accept blocks until a client arrives. The loop ends only on an IOException, after
            // which try-with-resources closes the listener.
            while (true) {
                Socket client = listener.accept();
                System.out.println("Client connected: " + client.getRemoteSocketAddress());
                pool.execute(new ClientHandler(client));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
