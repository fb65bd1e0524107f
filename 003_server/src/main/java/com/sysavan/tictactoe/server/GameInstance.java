package com.sysavan.tictactoe.server;

import java.util.Arrays;

/**
 * One game between two clients. The creator plays X and the joiner O. Handlers call it from
 * different pool threads, so every method that reads or changes the state is synchronized.
 */
public class GameInstance {
    private static final int[][] LINES = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7},
            {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};

    private final String code;
    private ClientHandler playerX;
    private ClientHandler playerO;
    private final char[] board = new char[9];
    private char turn = 'X';
    // Set when the second player joins; a game starts only once.
    private boolean started;
    // Set by a win, a draw, a surrender or a player leaving; cleared by restart.
    private boolean over;

    public GameInstance(String code, ClientHandler creator) {
        this.code = code;
        this.playerX = creator;
    }

    /**
     * Accepts a second player only while the game waits for one.
     */
    public synchronized boolean join(ClientHandler player) {
        if (started || player == playerX) {
            return false;
        }
        playerO = player;
        started = true;
        System.out.println("Game " + code + " started");
        broadcast("START");
        startBoard();
        return true;
    }

    public synchronized void move(ClientHandler player, int row, int col) {
        if (!started || over) {
            player.sendMessage("ERROR: Game is not in progress");
            return;
        }
        if (symbolOf(player) != turn) {
            player.sendMessage("ERROR: It is not your turn");
            return;
        }
        if (row < 0 || row > 2 || col < 0 || col > 2) {
            player.sendMessage("ERROR: Invalid move, row and column must be 0-2");
            return;
        }
        int idx = row * 3 + col;
        if (board[idx] != ' ') {
            player.sendMessage("ERROR: Cell already occupied");
            return;
        }
        board[idx] = turn;
        broadcast("BOARD " + new String(board));
        if (hasLine(turn)) {
            over = true;
            broadcast("WIN " + turn);
        } else if (new String(board).indexOf(' ') < 0) {
            over = true;
            broadcast("DRAW");
        } else {
            turn = turn == 'X' ? 'O' : 'X';
            broadcast("TURN " + turn);
        }
    }

    public synchronized void surrender(ClientHandler player) {
        if (!started || over) {
            return;
        }
        over = true;
        broadcast("WIN " + (symbolOf(player) == 'X' ? 'O' : 'X'));
    }

    /**
     * Only a finished game that still has both players starts again; a second RESTART arriving at
     * a game that already runs again does nothing.
     */
    public synchronized void restart() {
        if (!over || playerX == null || playerO == null) {
            return;
        }
        over = false;
        broadcast("RESTART");
        startBoard();
    }

    public synchronized void leave(ClientHandler player) {
        if (player == playerX) {
            playerX = null;
        } else if (player == playerO) {
            playerO = null;
        } else {
            return;
        }
        over = true;
        broadcast("OPPONENT_LEFT");
    }

    public synchronized void disconnect(ClientHandler player) {
        leave(player);
    }

    public synchronized boolean isEmpty() {
        return playerX == null && playerO == null;
    }

    private void startBoard() {
        Arrays.fill(board, ' ');
        turn = 'X';
        broadcast("BOARD " + new String(board));
        broadcast("TURN X");
    }

    private char symbolOf(ClientHandler player) {
        return player == playerX ? 'X' : player == playerO ? 'O' : ' ';
    }

    private boolean hasLine(char symbol) {
        for (int[] line : LINES) {
            if (board[line[0]] == symbol && board[line[1]] == symbol && board[line[2]] == symbol) {
                return true;
            }
        }
        return false;
    }

    private void broadcast(String msg) {
        if (playerX != null) {
            playerX.sendMessage(msg);
        }
        if (playerO != null) {
            playerO.sendMessage(msg);
        }
    }
}
