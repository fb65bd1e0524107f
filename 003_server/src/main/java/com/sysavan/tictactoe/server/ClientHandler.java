/*
 * Serves one connected socket on a pool thread by reading text lines, splitting each on single
 * spaces and dispatching on the uppercased first word to game operations. Games are looked up
 * through GameManager by gameCode, the handler's only link to its current game. CREATE and an
 * accepted JOIN leave the previous game before replacing gameCode, and LEAVE clears it. Replies
 * use the same autoflushing writer that sendMessage exposes to other code. When the input ends or
 * fails, the handler disconnects from its current game, removes that game from the registry if it
 * is now empty, and closes the socket.
 */
package com.sysavan.tictactoe.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class ClientHandler implements Runnable {
    private final Socket client;
    /**
     * Assigned only once run starts, so sendMessage quietly drops anything sent before that while
     * out is still null.
     */
    private PrintWriter out;
    private BufferedReader in;
    private String gameCode;

    public ClientHandler(Socket client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            out = new PrintWriter(client.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(client.getInputStream()));

            String line;
            // readLine returns null when the peer closes its side, which ends the loop and falls
            // through to the cleanup in finally.
            while ((line = in.readLine()) != null) {
                // Splits on exactly one space, so "move 1 2" gives ["move", "1", "2"] and cmd
                // "MOVE". An empty line gives [""] and reaches the default branch.
                String[] parts = line.split(" ");
                String cmd = parts[0].toUpperCase();

                switch (cmd) {
                    case "CREATE":
                        // Runs before gameCode is overwritten, because afterwards this handler
                        // could no longer reach the old game to leave it or drop it from the
                        // registry once empty.
                        leaveGame();
                        String newCode = GameManager.createGame(this);
                        this.gameCode = newCode;
                        out.println("GAME_CREATED " + newCode);
                        break;

                    case "JOIN":
                        if (parts.length < 2) {
                            out.println("ERROR: Missing game code");
                            break;
                        }
                        String code = parts[1];
                        GameInstance game = GameManager.getGame(code);
                        if (game != null) {
                            // gameCode is set only when join accepts this client, which then
                            // leaves the game it was in.
                            if (game.join(this)) {
                                // gameCode still holds the old code at this point, so leaveGame
                                // targets the previous game and not the one just joined.
                                leaveGame();
                                this.gameCode = code;
                                out.println("JOIN_SUCCESS");
                            } else {
                                out.println("ERROR: Game full or already started");
                            }
                        } else {
                            out.println("ERROR: Game not found");
                        }
                        break;

                    case "MOVE":
                        if (gameCode == null) {
                            out.println("ERROR: Not in a game");
                            break;
                        }
                        // The game can be gone if it was removed after emptying, which is reported
                        // as "Game ended".
                        GameInstance g = GameManager.getGame(gameCode);
                        if (g != null) {
                            if (parts.length < 3) {
                                out.println("ERROR: Missing coordinates");
                                break;
                            }
                            try {
                                // Only numeric parsing happens here, and any range checking is
                                // left to move. "1 x" fails on the second parse and gets the error
                                // reply.
                                int r = Integer.parseInt(parts[1]);
                                int c = Integer.parseInt(parts[2]);
                                g.move(this, r, c);
                            } catch (NumberFormatException e) {
                                out.println("ERROR: Invalid coordinates");
                            }
                        } else {
                            out.println("ERROR: Game ended");
                        }
                        break;

                    case "SURRENDER":
                        if (gameCode != null) {
                            GameInstance activeGame = GameManager.getGame(gameCode);
                            if (activeGame != null) {
                                activeGame.surrender(this);
                            }
                        }
                        break;

                    case "RESTART":
                        if (gameCode != null) {
                            GameInstance activeGame = GameManager.getGame(gameCode);
                            if (activeGame != null) {
                                activeGame.restart();
                            }
                        }
                        break;

                    case "LEAVE":
                        if (gameCode != null) {
                            GameInstance activeGame = GameManager.getGame(gameCode);
                            if (activeGame != null) {
                                activeGame.leave(this);
                                if (activeGame.isEmpty()) {
                                    GameManager.removeGame(gameCode);
                                }
                            }
                            // Cleared even when the game was already removed, so later commands
                            // report "Not in a game".
                            gameCode = null;
                        }
                        break;

                    default:
                        out.println("ERROR: Unknown command");
                }
            }
        } catch (IOException e) {
            System.err.println("Client disconnected unexpectedly: " + e.getMessage());
        } finally {
            // Reached both after a normal end of input and after an IOException, so a dropped
            // connection still detaches from its game.
            if (gameCode != null) {
                GameInstance g = GameManager.getGame(gameCode);
                if (g != null) {
                    g.disconnect(this);
                    if (g.isEmpty()) {
                        GameManager.removeGame(gameCode);
                    }
                }
            }
            try {
                client.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /** Leaves the game this client is still in, if any, before it creates or joins another. */
    private void leaveGame() {
        // Does nothing when there is no current code or the game was already removed. It does not
        // clear gameCode because both callers overwrite it right after.
        GameInstance previous = gameCode == null ? null : GameManager.getGame(gameCode);
        if (previous != null) {
            previous.leave(this);
            if (previous.isEmpty()) {
                GameManager.removeGame(gameCode);
            }
        }
    }

    /**
     * Safe to call before run has set up the writer, since it skips sending while out is null.
     */
    public void sendMessage(String msg) {
        if (out != null) {
            out.println(msg);
        }
    }
}
