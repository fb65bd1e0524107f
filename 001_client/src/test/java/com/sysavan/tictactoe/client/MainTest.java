/*
 * Drives the AI client window end to end. Each test opens a Main frame on the Swing thread against
 * a ServerSocket the test listens on, accepts its connection, and then plays the server side of
 * the line protocol by hand, writing lines through out and reading the client's commands through
 * in. A JDK HttpServer stands in for the chat-completions model and answers with whatever
 * modelAnswer holds. Its URL goes into the openrouter.url property before any test opens a frame.
 * The helpers search the component tree, poll labels and dismiss dialogs, so the asserts wait for
 * work the client does asynchronously.
 */
package com.sysavan.tictactoe.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the real AI client window against a fake game server on an ephemeral port (under Xvfb), and
 * its model calls against an HTTP server in the test.
 */
class MainTest {
    /**
     * Started once for the class on a free port and stopped after all tests; every frame the tests
     * open sends its model requests here.
     */
    static HttpServer model;
    // The content the model answers; null answers an error with no content.
    static volatile String modelAnswer;

    @BeforeAll
    static void startModel() throws Exception {
        // Port 0 picks a free port, and backlog 0 lets the JDK use its default.
        model = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        model.createContext("/", exchange -> {
            // Read once per request, so each reply is built from a single value even if a test
            // changes the field meanwhile.
            String answer = modelAnswer;
            // The answer becomes a JSON string value with only its double quotes escaped. For
            // example, {"row": 2, "col": 1} is sent as content {\"row\": 2, \"col\": 1}. A null
            // answer gives an empty body.
            byte[] body = (answer == null ? "" : "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\""
                    + answer.replace("\"", "\\\"") + "\"}}]}").getBytes(StandardCharsets.UTF_8);
            // With an empty body, the length -1 tells HttpServer to send no body at all, so a null
            // answer is a bare 500.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange completes the response.
            exchange.close();
        });
        model.start();
        // Read once, when Main is first used.
        System.setProperty("openrouter.url", "http://localhost:" + model.getAddress().getPort() + "/api/v1/chat/completions");
    }

    @AfterAll
    static void stopModel() {
        model.stop(0);
    }

    ServerSocket server;
    Main client;
    Socket conn;
    BufferedReader in;
    PrintWriter out;

    @BeforeEach
    void connect() throws Exception {
        // Each test gets its own listener on a free port; the 5 s timeout makes accept fail
        // instead of hanging if the client never connects.
        server = new ServerSocket(0);
        server.setSoTimeout(5000);
        // The frame connects by itself once built; the accept below then picks up that connection.
        client = open(server.getLocalPort());
        conn = server.accept();
        // With a read timeout, in.readLine fails the test after 5 s when the client sends nothing,
        // instead of blocking.
        conn.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        // Autoflush sends each println to the client at once.
        out = new PrintWriter(conn.getOutputStream(), true);
        // Tests start only after the client shows that it has connected.
        label(client, "Connected to Server."::equals);
    }

    @AfterEach
    void close() throws Exception {
        // The client reports the closed connection in a dialog, closed here before its frame.
        if (!conn.isClosed()) {
            conn.close();
            // Waits for the error dialog so the frame is disposed only after it.
            dismissDialog();
        }
        // Dispose runs on the event thread and has finished before the listener closes.
        SwingUtilities.invokeAndWait(client::dispose);
        server.close();
    }

    /**
     * The AtomicReference carries the frame, built and shown on the event thread, back to the
     * caller.
     */
    static Main open(int port) throws Exception {
        AtomicReference<Main> frame = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            frame.set(new Main("localhost", port));
            frame.get().setVisible(true);
        });
        return frame.get();
    }

    /**
     * Depth-first search: each child is tested before its own descendants, and the first match of
     * the given type wins. Returns null when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void click(String text) throws Exception {
        // If no button has this text, the NullPointerException surfaces from invokeAndWait wrapped
        // in an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> find(client.getContentPane(), AbstractButton.class, b -> b.getText().equals(text)).doClick());
    }

    /** Waits until a label of the frame matches. */
    static void label(Main frame, Predicate<String> match) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s in all), because labels change only after
        // the client has read the server's lines.
        for (int i = 0; i < 100; i++) {
            AtomicReference<JLabel> found = new AtomicReference<>();
            // The search runs on the event thread so it reads the component tree while no change
            // is under way.
            SwingUtilities.invokeAndWait(() -> found.set(find(frame.getContentPane(), JLabel.class, l -> match.test(l.getText()))));
            if (found.get() != null) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such label");
    }

    /** Waits for the modal message dialog, closes it and returns its message. */
    static Object dismissDialog() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                // Any showing JDialog counts; find then takes the first JOptionPane inside it for
                // the message.
                if (w instanceof JDialog && w.isShowing()) {
                    Object message = find((JDialog) w, JOptionPane.class, p -> true).getMessage();
                    SwingUtilities.invokeAndWait(w::dispose);
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    boolean menuShown() throws Exception {
        AtomicReference<Boolean> shown = new AtomicReference<>();
        // The Create Game button shows only while the menu is shown, so its isShowing tells menu
        // from lobby.
        SwingUtilities.invokeAndWait(() -> shown.set(find(client.getContentPane(), AbstractButton.class, b -> b.getText().equals("Create Game")).isShowing()));
        return shown.get();
    }

    /** Starts a game as X with the given board and hands the client its turn. */
    void turn(String board) {
        // Game code, then a nine-cell row-major board with spaces for empty cells, then X to move:
        // these are the lines the client needs before it moves.
        out.println("GAME_CREATED ABC123");
        out.println("BOARD " + board);
        out.println("TURN X");
    }

    @Test
    void failedConnectionIsShown() throws Exception {
        // Closing the server end ends the client's read, which it reports in a dialog and a label.
        conn.close();
        assertEquals("Connection Error: Server closed the connection", dismissDialog());
        label(client, "Connection Failed."::equals);
        int closedPort;
        // Binding and at once closing a ServerSocket leaves a port with nothing listening, so this
        // second client's connect fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Main failed = open(closedPort);
        assertTrue(dismissDialog().toString().startsWith("Connection Error: "));
        label(failed, "Connection Failed."::equals);
        // This extra frame is not handled by close, so it is disposed here.
        SwingUtilities.invokeAndWait(failed::dispose);
    }

    @Test
    void createGameSendsCreate() throws Exception {
        click("Create Game");
        assertEquals("CREATE", in.readLine());
    }

    @Test
    void modelMoveIsSentAndRetriedWhenRejected() throws Exception {
        // The model picks row 2, column 1, which the client sends as MOVE 2 1.
        modelAnswer = "{\"row\": 2, \"col\": 1}";
        turn("         ");
        assertEquals("MOVE 2 1", in.readLine());
        // After the server rejects the move, the client takes another turn; with the same model
        // answer it sends the same move again.
        out.println("ERROR: Cell already occupied");
        assertEquals("MOVE 2 1", in.readLine());
    }

    @Test
    void minimaxPlaysWhenTheModelFails() throws Exception {
        // The fake model then replies 500 with no body, so the move must come from the client's
        // own search.
        modelAnswer = null;
        // Cells 0 and 1 hold X and cells 3 and 4 hold O, so cell 2, at row 0 and column 2,
        // completes X's top row.
        turn("XX OO    ");
        assertEquals("MOVE 0 2", in.readLine());
        // Now O holds cells 0 and 1 and X the center, so X must block at cell 2; it is the same
        // move as before, chosen for a different reason.
        out.println("BOARD OO  X    ");
        out.println("TURN X");
        assertEquals("MOVE 0 2", in.readLine());
    }

    @Test
    void restartsByItselfAfterAWin() throws Exception {
        out.println("GAME_CREATED ABC123");
        out.println("WIN X");
        // The winner appears in a label, and RESTART follows without any click.
        label(client, "Winner: X"::equals);
        assertEquals("RESTART", in.readLine());
    }

    @Test
    void leaveLobbySendsLeaveAndShowsTheMenu() throws Exception {
        out.println("GAME_CREATED ABC123");
        label(client, "Code: ABC123"::equals);
        // Once a game is created, the menu stays hidden until the client leaves it.
        assertFalse(menuShown());
        click("Leave Lobby");
        assertEquals("LEAVE", in.readLine());
        assertTrue(menuShown());
    }
}
