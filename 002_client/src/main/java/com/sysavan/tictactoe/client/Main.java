/*
 * Swing client for a line-based tic-tac-toe protocol. A menu card sends CREATE or JOIN, and a game
 * card shows a 3x3 board whose buttons send MOVE row col. Lines from the server switch cards and
 * update the labels. A background thread opens the socket and reads lines, and each line is handed
 * to the event dispatch thread, so UI state such as mySymbol is changed there. Outgoing commands
 * go through send, which drops them until the writer exists.
 */
package com.sysavan.tictactoe.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Main extends JFrame {

    /**
     * Assigned by the connection thread once the socket opens; until out is set, send silently
     * discards commands.
     */
    private Socket socket;
    private PrintWriter out;
    private BufferedReader in;
    /**
     * Switches between the cards registered as "MENU" and "GAME"; the first added card, the menu,
     * is shown initially.
     */
    private CardLayout cardLayout = new CardLayout();
    private JPanel mainPanel = new JPanel(cardLayout);

    // UI Components
    private JTextField joinCodeField = new JTextField(10);
    /**
     * Index i is the cell at row i/3, column i%3; for example, index 7 is row 2, column 1.
     */
    private JButton[] buttons = new JButton[9];
    private JLabel statusLabel = new JLabel("Connecting...");
    private JLabel codeLabel = new JLabel("Code: -");

    private boolean myTurn = false;
    /**
     * Stays ' ' until GAME_CREATED with a code sets 'X' or JOIN_SUCCESS sets 'O'; TURN messages
     * are compared against it.
     */
    private char mySymbol = ' ';

    private final String serverHost;
    private final int serverPort;

    /**
     * The first argument overrides the host and the second the port; an unparsable port keeps the
     * default and prints a warning.
     */
    public static void main(String[] args) {
        String host = "game-server.example";
        int port = 1870;

        // Determine Server Address: System Args > Default
        if (args.length > 0)
            host = args[0];
        if (args.length > 1) {
            try {
                port = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                System.err.println("Invalid port number provided, using default 1870");
            }
        }

        // Copies are needed because host and port are reassigned above, so they are not
        // effectively final and the lambda cannot capture them.
        final String serverHost = host;
        final int serverPort = port;

        System.out.println("Starting TicTacToe Client...");
        System.out.println("Target Server: " + serverHost + ":" + serverPort);

        // The frame is built and shown on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            try {
                Main client = new Main(serverHost, serverPort);
                client.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Failed to start GUI: " + e.getMessage());
            }
        });
    }

    public Main(String host, int port) {
        super("TicTacToe Client");
        this.serverHost = host;
        this.serverPort = port;

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(400, 500);
        setLocationRelativeTo(null);

        // initUI must fill mainPanel before it becomes the content pane, and it runs before
        // connecting so the labels and buttons exist when the first server line arrives.
        try {
            initUI();
            setContentPane(mainPanel);

            // Connect in background
            connectToServer();
        } catch (Exception e) {
            e.printStackTrace();
            // UI construction failed
        }
    }

    private void initUI() {
        // --- MENU PANEL ---
        JPanel menuPanel = new JPanel(new GridBagLayout());
        JButton createBtn = new JButton("Create Game");
        JButton joinBtn = new JButton("Join Game");

        // Clicking before the connection is up sends nothing, because send ignores a null writer.
        createBtn.addActionListener(e -> send("CREATE"));
        joinBtn.addActionListener(e -> {
            String code = joinCodeField.getText().trim();
            // A blank or whitespace-only code is not sent.
            if (!code.isEmpty())
                send("JOIN " + code);
        });

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        menuPanel.add(createBtn, gbc);
        gbc.gridy = 1;
        menuPanel.add(new JLabel("Enter Code:"), gbc);
        gbc.gridy = 2;
        menuPanel.add(joinCodeField, gbc);
        gbc.gridy = 3;
        menuPanel.add(joinBtn, gbc);

        // --- GAME PANEL ---
        JPanel gamePanel = new JPanel(new BorderLayout());

        // Top Info
        JPanel topPanel = new JPanel(new GridLayout(2, 1));
        topPanel.add(statusLabel);
        topPanel.add(codeLabel);
        gamePanel.add(topPanel, BorderLayout.NORTH);

        // Board
        JPanel boardPanel = new JPanel(new GridLayout(3, 3));
        for (int i = 0; i < 9; i++) {
            final int finalI = i;
            buttons[i] = new JButton("");
            buttons[i].setFont(new Font("Arial", Font.BOLD, 40));
            buttons[i].setFocusPainted(false);
            // For example, the button at index 5 sends "MOVE 1 2".
            buttons[i].addActionListener(e -> {
                int r = finalI / 3;
                int c = finalI % 3;
                send("MOVE " + r + " " + c);
            });
            boardPanel.add(buttons[i]);
        }
        gamePanel.add(boardPanel, BorderLayout.CENTER);

        // Bottom Controls
        JButton surrenderBtn = new JButton("Surrender / Give Up");
        surrenderBtn.addActionListener(e -> send("SURRENDER"));
        gamePanel.add(surrenderBtn, BorderLayout.SOUTH);

        // These names must match the strings passed to cardLayout.show in handleMessage and
        // resetGame.
        mainPanel.add(menuPanel, "MENU");
        mainPanel.add(gamePanel, "GAME");
    }

    private void connectToServer() {
        // The blocking connect and read loop run off the event thread so the window stays
        // responsive.
        new Thread(() -> {
            try {
                System.out.println("Attempting to connect to " + serverHost + ":" + serverPort);
                socket = new Socket(serverHost, serverPort);
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                System.out.println("Connected successfully!");
                SwingUtilities.invokeLater(() -> statusLabel.setText("Connected to Server."));

                String line;
                // readLine returns null when the server closes the stream, which ends the loop and
                // is reported like any other connection error.
                while ((line = in.readLine()) != null) {
                    System.out.println("Received: " + line);
                    processMessage(line);
                }
                // Turning a clean close into an IOException routes it through the same
                // status-label and dialog path as a failed connect.
                throw new IOException("Server closed the connection");
            } catch (IOException e) {
                System.err.println("Connection Error: " + e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Connection Failed.");
                    JOptionPane.showMessageDialog(this, "Connection Error: " + e.getMessage());
                });
            } finally {
                // Runs on every exit from the thread, so the socket is closed after both errors
                // and a server close.
                try {
                    if (socket != null)
                        socket.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }).start();
    }

    /**
     * The writer auto-flushes on println, so each command is sent as one line immediately.
     */
    private void send(String msg) {
        if (out != null)
            out.println(msg);
    }

    private void processMessage(String msg) {
        // The reader thread must not touch Swing components, so each line is queued for the event
        // thread in arrival order.
        SwingUtilities.invokeLater(() -> handleMessage(msg));
    }

    private void handleMessage(String msg) {
        // Messages are space-separated, and the first token selects the case; unrecognised
        // commands fall through the switch and are ignored.
        String[] parts = msg.split(" ");
        String cmd = parts[0];

        switch (cmd) {
            case "GAME_CREATED":
                cardLayout.show(mainPanel, "GAME");
                // Without a code token, the card still switches but the symbol and status stay
                // unchanged.
                if (parts.length > 1) {
                    codeLabel.setText("Code: " + parts[1]);
                    mySymbol = 'X';
                    statusLabel.setText("Game Created. Waiting for opponent...");
                }
                break;
            case "JOIN_SUCCESS":
                cardLayout.show(mainPanel, "GAME");
                mySymbol = 'O';
                statusLabel.setText("Joined Game.");
                // The displayed code is whatever is currently in the text field, not a value from
                // the server's reply.
                codeLabel.setText("Code: " + joinCodeField.getText());
                break;
            case "START":
                // Game starting, X is usually first
                statusLabel.setText("Game Started! X goes first.");
                break;
            case "BOARD":
                // Skips the six characters "BOARD " and maps the next characters to cells in
                // order; "BOARD XO" sets only cells 0 and 1, and text past nine characters is
                // ignored.
                String boardStr = msg.substring(6);
                for (int i = 0; i < 9 && i < boardStr.length(); i++) {
                    char c = boardStr.charAt(i);
                    buttons[i].setText(String.valueOf(c));
                }
                break;
            case "TURN":
                if (parts.length > 1) {
                    // Only the first character of the token is compared with mySymbol.
                    char turn = parts[1].charAt(0);
                    if (turn == mySymbol) {
                        statusLabel.setText("Your Turn (" + mySymbol + ")");
                    } else {
                        statusLabel.setText("Opponent's Turn (" + turn + ")");
                    }
                }
                break;
            case "WIN":
                // Taking from index 4 keeps the separating space, so "WIN X" yields " X".
                String winner = msg.substring(4);
                JOptionPane.showMessageDialog(this, "Winner: " + winner);
                // The dialog is modal, so the board is cleared only after the player dismisses it.
                resetGame();
                break;
            case "DRAW":
                JOptionPane.showMessageDialog(this, "Draw!");
                resetGame();
                break;
            // The token must be "ERROR:" with the colon. The not-your-turn text only updates the
            // label, and any other error is shown in full in a dialog.
            case "ERROR:":
                if (msg.contains("It is not your turn")) {
                    statusLabel.setText("Not your turn!");
                } else {
                    JOptionPane.showMessageDialog(this, msg);
                }
                break;
        }
    }

    /**
     * Returns to the menu and clears all nine cells. mySymbol is not cleared here but is set again
     * by the next GAME_CREATED or JOIN_SUCCESS.
     */
    private void resetGame() {
        cardLayout.show(mainPanel, "MENU");
        for (JButton btn : buttons)
            btn.setText("");
        statusLabel.setText("Connected.");
        codeLabel.setText("Code: -");
    }
}
