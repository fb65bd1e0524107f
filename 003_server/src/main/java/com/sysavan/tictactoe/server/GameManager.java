/*
 * Process-wide registry mapping short game codes to GameInstance objects, held in a
 * ConcurrentHashMap that all handler threads share.
 */
package com.sysavan.tictactoe.server;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameManager {
    private static final ConcurrentHashMap<String, GameInstance> games = new ConcurrentHashMap<>();

    public static String createGame(ClientHandler creator) {
        // Takes the first six characters of a random UUID string, which are hex digits, and
        // uppercases them, so "3f9a1c…" becomes "3F9A1C".
        String code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        GameInstance game = new GameInstance(code, creator);
        games.put(code, game);
        return code;
    }

    public static GameInstance getGame(String code) {
        return games.get(code);
    }

    public static void removeGame(String code) {
        games.remove(code);
    }
}
