/*
 * Tests the game server end to end over real sockets. A listener on a free port accepts in a loop
 * on a cached pool and hands each connection to a new ClientHandler on the same pool. A Player is
 * a client socket with a 5 s read timeout, and its expect reads exactly as many lines as it is
 * given and compares them in order. startGame leaves both players having read the start of a game.
 * play sends alternate moves and drains the broadcasts between them, so a test asserts only the
 * lines after its last move. The tests share one server but each makes its own games.
 */
package com.sysavan.tictactoe.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plays against the real handlers over sockets: an ephemeral listener hands each connection to a
 * ClientHandler on a pool, as GameServer does.
 */
class GameServerTest {
    private static ServerSocket listener;
    /**
     * A cached pool gives each handler its own thread, since a handler blocks while reading its
     * socket.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    @BeforeAll
    static void startServer() throws IOException {
        listener = new ServerSocket(0);
        // The accept loop runs on a pool thread so startServer returns at once.
        pool.execute(() -> {
            try {
                while (true) {
                    // Closing the listener makes accept throw, which ends this loop.
                    pool.execute(new ClientHandler(listener.accept()));
                }
            } catch (IOException e) {
                // listener closed
            }
        });
    }

    @AfterAll
    static void stopServer() throws IOException {
        listener.close();
        // Interrupts the pool threads still running handlers.
        pool.shutdownNow();
    }

    static class Player implements AutoCloseable {
        final Socket socket;
        final PrintWriter out;
        final BufferedReader in;
        /**
         * Filled from GAME_CREATED, and only for the creator, by startGame.
         */
        String code;

        Player() throws IOException {
            socket = new Socket("localhost", listener.getLocalPort());
            // A silent server makes readLine fail after 5 s instead of hanging the test.
            socket.setSoTimeout(5000);
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }

        void send(String line) {
            out.println(line);
        }

        void expect(String... lines) throws IOException {
            List<String> got = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                // Reads exactly lines.length lines, so any later lines are left for the next read;
                // an end of stream adds null and fails the comparison.
                got.add(in.readLine());
            }
            assertEquals(List.of(lines), got);
        }

        /** Sends a command that has no reply, then proves nothing came back by a later reply. */
        void expectSilence(String command) throws IOException {
            send(command);
            // PING is no command, so its error reply must be the next line read; any reply to the
            // first command would come before it and fail the expect.
            send("PING");
            expect("ERROR: Unknown command");
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** X creates, O joins; both have read the start of the game. */
    static Player[] startGame() throws IOException {
        Player x = new Player();
        x.send("CREATE");
        String created = x.in.readLine();
        // The code must be six uppercase hex digits; the line itself is the failure message.
        assertTrue(created.matches("GAME_CREATED [0-9A-F]{6}"), created);
        // "GAME_CREATED " is 13 characters long, so the code starts at index 13.
        x.code = created.substring(13);
        Player o = new Player();
        o.send("JOIN " + x.code);
        // The joiner reads the broadcasts made during the join before its own JOIN_SUCCESS reply;
        // the creator gets only the broadcasts.
        o.expect("START", "BOARD          ", "TURN X", "JOIN_SUCCESS");
        x.expect("START", "BOARD          ", "TURN X");
        return new Player[] {x, o};
    }

    /** Plays the moves alternately from X and reads the replies of all but the last. */
    static void play(Player[] p, String... moves) throws IOException {
        for (int i = 0; i < moves.length; i++) {
            // Even indexes are X's moves and odd ones are O's.
            p[i % 2].send("MOVE " + moves[i]);
            // Every move but the last sends a BOARD and a TURN line to both players, and these are
            // read and dropped here. The last move's replies are left for the test to assert.
            if (i < moves.length - 1) {
                for (Player each : p) {
                    each.in.readLine();
                    each.in.readLine();
                }
            }
        }
    }

    static void expectBoth(Player[] p, String... lines) throws IOException {
        p[0].expect(lines);
        p[1].expect(lines);
    }

    @Test
    void servesSeveralClientsAtOnce() throws IOException {
        // The idle client holds one handler thread while the other is still served.
        try (Player idle = new Player(); Player other = new Player()) {
            other.send("CREATE");
            assertTrue(other.in.readLine().startsWith("GAME_CREATED "));
        }
    }

    @Test
    void createAndJoin() throws IOException {
        Player[] p = startGame();
        p[0].close();
        p[1].close();
    }

    @Test
    void joinErrors() throws IOException {
        Player[] p = startGame();
        try (Player late = new Player()) {
            // No code, an unknown code and a game that already has two players each get their own
            // error.
            late.send("JOIN");
            late.expect("ERROR: Missing game code");
            late.send("JOIN NOPE00");
            late.expect("ERROR: Game not found");
            late.send("JOIN " + p[0].code);
            late.expect("ERROR: Game full or already started");
        }
    }

    @Test
    void moveToWinByRow() throws IOException {
        Player[] p = startGame();
        // X takes 0 0, 0 1 and 0 2, completing the top row, while O holds 1 0 and 1 1, giving
        // "XXXOO    ".
        play(p, "0 0", "1 0", "0 1", "1 1", "0 2");
        expectBoth(p, "BOARD XXXOO    ", "WIN X");
    }

    @Test
    void winsByColumnAndDiagonalAndDraw() throws IOException {
        Player[] p = startGame();
        // X fills the left column at cells 0, 3 and 6, with O at 1 and 4: "XO XO X  ".
        play(p, "0 0", "0 1", "1 0", "1 1", "2 0");
        expectBoth(p, "BOARD XO XO X  ", "WIN X");
        p[0].send("RESTART");
        expectBoth(p, "RESTART", "BOARD          ", "TURN X");
        // X takes the diagonal at cells 0, 4 and 8, with O at 1 and 7: "XO  X  OX".
        play(p, "0 0", "0 1", "1 1", "2 1", "2 2");
        expectBoth(p, "BOARD XO  X  OX", "WIN X");
        p[0].send("RESTART");
        expectBoth(p, "RESTART", "BOARD          ", "TURN X");
        // Nine moves fill XXO/OOX/XOX with no line, so X's fifth move ends the game in a draw.
        play(p, "0 0", "1 1", "0 1", "0 2", "2 0", "1 0", "1 2", "2 1", "2 2");
        expectBoth(p, "BOARD XXOOOXXOX", "DRAW");
    }

    @Test
    void moveErrors() throws IOException {
        try (Player alone = new Player()) {
            alone.send("MOVE 0 0");
            alone.expect("ERROR: Not in a game");
            alone.send("CREATE");
            alone.in.readLine();
            alone.send("MOVE 0 0");
            // With no opponent yet, the move is refused for the game's state and not for its cell.
            String early = alone.in.readLine();
            assertTrue(early.startsWith("ERROR: ") && !early.contains("Invalid") && !early.contains("occupied"), early);
        }
        Player[] p = startGame();
        p[1].send("MOVE 0 0");
        p[1].expect("ERROR: It is not your turn");
        p[0].send("MOVE 0");
        p[0].expect("ERROR: Missing coordinates");
        p[0].send("MOVE a b");
        p[0].expect("ERROR: Invalid coordinates");
        p[0].send("MOVE 3 0");
        // A row or column outside 0-2 is rejected before the board is touched.
        assertTrue(p[0].in.readLine().contains("Invalid"));
        p[0].send("MOVE 0 -1");
        assertTrue(p[0].in.readLine().contains("Invalid"));
        p[0].send("MOVE 1 1");
        // The center is index 4; a valid move sends the board and the next turn to both players.
        expectBoth(p, "BOARD     X    ", "TURN O");
        p[1].send("MOVE 1 1");
        assertTrue(p[1].in.readLine().contains("occupied"));
    }

    @Test
    void surrenderEndsTheGame() throws IOException {
        Player[] p = startGame();
        p[1].send("SURRENDER");
        expectBoth(p, "WIN X");
        p[0].send("MOVE 0 0");
        String late = p[0].in.readLine();
        assertTrue(late.startsWith("ERROR: ") && !late.contains("Invalid") && !late.contains("occupied"), late);
    }

    @Test
    void restartOnlyAfterTheGameEnded() throws IOException {
        Player[] p = startGame();
        // A RESTART while the game runs gets no reply.
        p[0].expectSilence("RESTART");
        p[0].send("SURRENDER");
        expectBoth(p, "WIN O");
        p[0].send("RESTART");
        expectBoth(p, "RESTART", "BOARD          ", "TURN X");
        // The game is running again, so a second RESTART is ignored.
        p[1].expectSilence("RESTART");
        p[0].send("MOVE 2 2");
        // Row 2, column 2 is index 8, the last character of the board.
        expectBoth(p, "BOARD         X", "TURN O");
    }

    @Test
    void leaveAndDropTellTheOpponentAndRemoveTheGame() throws Exception {
        Player[] p = startGame();
        p[1].send("LEAVE");
        p[0].expect("OPPONENT_LEFT");
        p[1].send("MOVE 0 0");
        // Once a player has left, it is no longer in any game.
        p[1].expect("ERROR: Not in a game");
        p[0].close();
        try (Player late = new Player()) {
            // The game is removed after the drop is noticed, so JOIN is retried up to 50 times, 20
            // ms apart, until the game is gone; the JOIN after the loop checks that outcome.
            for (int i = 0; i < 50; i++) {
                late.send("JOIN " + p[0].code);
                if (late.in.readLine().equals("ERROR: Game not found")) {
                    break;
                }
                Thread.sleep(20);
            }
            late.send("JOIN " + p[0].code);
            late.expect("ERROR: Game not found");
        }
        Player[] q = startGame();
        q[0].close();
        // A dropped connection is reported to the opponent as a leave.
        q[1].expect("OPPONENT_LEFT");
        q[1].close();
    }

    @Test
    void unknownCommand() throws IOException {
        try (Player player = new Player()) {
            player.send("HELLO");
            player.expect("ERROR: Unknown command");
        }
    }
}
