/*
 * Runs a Swing client for a line-based tic-tac-toe server that plays its own moves automatically.
 * A reader thread receives server lines and posts each one to the Swing event thread, where
 * handleMessage updates the board, the labels and the active card. When a TURN line names this
 * client's symbol, makeAiMove asks a chat-completions service for a move on a background thread.
 * If the reply is missing, unparsable or illegal, it falls back to a full minimax search. That
 * thread reads boardState and mySymbol, which the event thread writes, and every outgoing line
 * goes through send, which drops messages until the connection has been opened.
 */
package com.sysavan.tictactoe.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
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
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main Client class.
 * Connects to the TicTacToe server, displays UI, and integrates AI logic.
 */
public class Main extends JFrame {
    
    // Core networking components
    private Socket socket;
    /**
     * Auto-flushing writer assigned by the connection thread; it stays null until the socket is
     * open, so earlier sends are dropped.
     */
    private PrintWriter out;
    private BufferedReader in;
    
    // UI Components
    private CardLayout cardLayout = new CardLayout();
    /**
     * Holds the "MENU" and "GAME" cards; handleMessage and resetGame switch between them by those
     * names.
     */
    private JPanel mainPanel = new JPanel(cardLayout);
    private JTextField joinCodeField = new JTextField(10);
    
    // Game components
    private JButton[] buttons = new JButton[9];
    private JLabel statusLabel = new JLabel("Connecting...");
    private JLabel codeLabel = new JLabel("Code: -");
    
    // Game state
    private boolean myTurn = false;
    /**
     * Set by GAME_CREATED (X) or JOIN_SUCCESS (O); until then a TURN line does not start a move.
     */
    private char mySymbol = ' '; // X or O
    private final String serverHost;
    private final int serverPort;
    
    // AI Constants
    private static final String API_KEY = "YOUR_OPENROUTER_API_KEY";
    /**
     * Model identifier placed in every request body; API_URL below is read once, when the class
     * loads, so its property must be set at JVM startup.
     */
    private static final String MODEL = "arcee-ai/trinity-large-preview:free";
    // Chat-completions endpoint; -Dopenrouter.url points the client at another one.
    private static final String API_URL = System.getProperty("openrouter.url", "https://openrouter.ai/api/v1/chat/completions");

    /**
     * The first argument replaces the host and the second replaces the port; an unparsable port
     * keeps the default.
     */
    public static void main(String[] args) {
        // Hardcoded defaults
        String host = "203.0.113.10";
        int port = 1870;
        
        // Allow overriding host/port via CLI args
        if (args.length > 0) host = args[0];
        if (args.length > 1) {
            try {
                port = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                System.err.println("Invalid port number provided, using default 1870");
            }
        }
        
        // Effectively final copies are needed because host and port are reassigned above and the
        // lambda below captures them.
        final String serverHost = host;
        final int serverPort = port;
        
        System.out.println("Starting TicTacToe Client...");
        System.out.println("Target Server: " + serverHost + ":" + serverPort);
        
        // The frame is built and shown on the event thread, as Swing requires.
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
    
    /**
     * The UI is built before connectToServer runs, so the reader thread's messages always find the
     * labels and cards in place; startup exceptions are only printed.
     */
    public Main(String host, int port) {
        super("TicTacToe Client");
        this.serverHost = host;
        this.serverPort = port;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(400, 500);
        setLocationRelativeTo(null);
        
        try {
            initUI();
            setContentPane(mainPanel);
            // Returns at once, because connecting and reading happen on a separate thread.
            connectToServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds both cards. Button listeners only send commands, and the screen changes when the
     * server's reply reaches handleMessage.
     */
    private void initUI() {
        // Menu Panel
        JPanel menuPanel = new JPanel(new GridBagLayout());
        JButton createBtn = new JButton("Create Game");
        JButton joinBtn = new JButton("Join Game");
        
        createBtn.addActionListener(e -> send("CREATE"));
        joinBtn.addActionListener(e -> {
            String code = joinCodeField.getText().trim();
            // An empty or blank code is ignored and nothing is sent.
            if (!code.isEmpty()) send("JOIN " + code);
        });
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 0; gbc.gridy = 0; menuPanel.add(createBtn, gbc);
        gbc.gridy = 1; menuPanel.add(new JLabel("Enter Code:"), gbc);
        gbc.gridy = 2; menuPanel.add(joinCodeField, gbc);
        gbc.gridy = 3; menuPanel.add(joinBtn, gbc);
        
        // Game Panel
        JPanel gamePanel = new JPanel(new BorderLayout());
        JPanel topPanel = new JPanel(new GridLayout(2, 1));
        topPanel.add(statusLabel);
        topPanel.add(codeLabel);
        gamePanel.add(topPanel, BorderLayout.NORTH);
        
        JPanel boardPanel = new JPanel(new GridLayout(3, 3));
        for (int i = 0; i < 9; i++) {
            final int finalI = i;
            buttons[i] = new JButton("");
            buttons[i].setFont(new Font("Arial", Font.BOLD, 40));
            buttons[i].setFocusPainted(false);
            // Maps the button index to row and column, e.g. index 5 gives row 1, col 2; it checks
            // neither the local board nor the turn, so the server decides whether the move is
            // accepted.
            buttons[i].addActionListener(e -> {
                int r = finalI / 3;
                int c = finalI % 3;
                send("MOVE " + r + " " + c);
            });
            boardPanel.add(buttons[i]);
        }
        gamePanel.add(boardPanel, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        
        JButton leaveBtn = new JButton("Leave Lobby");
        leaveBtn.setBackground(Color.GRAY);
        leaveBtn.setForeground(Color.WHITE);
        // Returns to the menu right away, without waiting for any reply to LEAVE.
        leaveBtn.addActionListener(e -> {
            send("LEAVE");
            resetGame();
        });

        JButton surrenderBtn = new JButton("Surrender");
        surrenderBtn.setBackground(new Color(220, 53, 69)); // Red
        surrenderBtn.setForeground(Color.WHITE);
        surrenderBtn.addActionListener(e -> send("SURRENDER"));
        
        buttonPanel.add(leaveBtn);
        buttonPanel.add(surrenderBtn);
        
        gamePanel.add(buttonPanel, BorderLayout.SOUTH);
        
        mainPanel.add(menuPanel, "MENU");
        mainPanel.add(gamePanel, "GAME");
    }
    
    // Current state of the board (chars)
    private char[] boardState = new char[9]; // Index 0-8 corresponds to (0,0)..(2,2)
    
    /**
     * The socket is opened and read on its own thread so the blocking connect and readLine calls
     * never stall the Swing event thread. Each line is handed to the event thread through
     * processMessage, and the loop ends when the server closes the stream, which is then reported
     * as a connection error.
     */
    private void connectToServer() {
        new Thread(() -> {
            try {
                System.out.println("Attempting to connect to " + serverHost + ":" + serverPort);
                socket = new Socket(serverHost, serverPort);
                // Once out is assigned, send starts delivering; with autoflush, each println
                // leaves immediately.
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                System.out.println("Connected successfully!");
                SwingUtilities.invokeLater(() -> statusLabel.setText("Connected to Server."));
                
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("Received: " + line);
                    processMessage(line);
                }
                throw new IOException("Server closed the connection");
            } catch (IOException e) {
                System.err.println("Connection Error: " + e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Connection Failed.");
                    JOptionPane.showMessageDialog(this, "Connection Error: " + e.getMessage());
                });
            } finally {
                // Runs after a failed connect and after end of stream; errors while closing are
                // ignored.
                try { if (socket != null) socket.close(); } catch (IOException e) {}
            }
        }).start();
    }
    
    /**
     * Called from the event thread, the AI thread and the restart timer threads.
     */
    private void send(String msg) {
        if (out != null) out.println(msg);
    }
    
    /**
     * Posting to the event thread keeps every Swing and board update on one thread, whichever
     * thread received the line.
     */
    private void processMessage(String msg) {
        SwingUtilities.invokeLater(() -> {
            handleMessage(msg);
        });
    }

    /**
     * Splits on single spaces and dispatches on the first token; commands not listed fall through
     * the switch with no effect.
     */
    private void handleMessage(String msg) {
        String[] parts = msg.split(" ");
        String cmd = parts[0];
        
        switch (cmd) {
            case "GAME_CREATED":
                cardLayout.show(mainPanel, "GAME");
                // Without a code token the game card is shown, but mySymbol is not set.
                if (parts.length > 1) {
                    codeLabel.setText("Code: " + parts[1]);
                    mySymbol = 'X'; // Creator is always X
                    statusLabel.setText("Game Created. Waiting for opponent...");
                }
                break;
                
            case "JOIN_SUCCESS":
                cardLayout.show(mainPanel, "GAME");
                mySymbol = 'O'; // Joiner is always O
                statusLabel.setText("Joined Game.");
                // The label shows what the user typed in the join field, not a code sent back by
                // the server.
                codeLabel.setText("Code: " + joinCodeField.getText()); // Approximation
                break;
                
            case "START":
                statusLabel.setText("Game Started! X goes first.");
                break;
                
            case "RESTART":
                // Clears boardState as well as the buttons, because the AI prompt and move checks
                // read boardState.
                for (int i = 0; i < 9; i++) {
                    buttons[i].setText("");
                    boardState[i] = ' ';
                }
                statusLabel.setText("Game Restarted! X goes first.");
                break;
                
            case "BOARD":
                // Message format: "BOARD <9 chars>"
                String boardStr = msg.substring(6); // Remove "BOARD "
                for (int i = 0; i < 9 && i < boardStr.length(); i++) {
                    char c = boardStr.charAt(i);
                    boardState[i] = c;
                    buttons[i].setText(String.valueOf(c));
                }
                break;
                
            case "TURN":
                if (parts.length > 1) {
                    // Only the first character of the second token is compared with mySymbol.
                    char turn = parts[1].charAt(0);
                    if (turn == mySymbol) {
                        statusLabel.setText("AI Turn (" + mySymbol + ")... Thinking...");
                        // Returns immediately; the move is sent later from the AI's background
                        // thread.
                        makeAiMove();
                    } else {
                        statusLabel.setText("Opponent's Turn (" + turn + ")");
                    }
                }
                break;
                
            case "WIN":
                // Keeps the space after "WIN", so "WIN X" is shown as "Winner:  X".
                String winner = msg.substring(4);
                statusLabel.setText("Winner: " + winner);
                // Auto restart
                new Thread(() -> {
                    try { Thread.sleep(3000); } catch (InterruptedException e) {}
                    send("RESTART");
                }).start();
                break;
                
            case "DRAW":
                statusLabel.setText("Draw!");
                new Thread(() -> {
                    try { Thread.sleep(3000); } catch (InterruptedException e) {}
                    send("RESTART");
                }).start();
                break;
            
            case "OPPONENT_LEFT":
                // The dialog is modal, so the reset happens only after the user dismisses it.
                JOptionPane.showMessageDialog(this, "Opponent left the game.");
                resetGame();
                break;
                
            // The server's error lines start with the token "ERROR:" including the colon.
            case "ERROR:":
                // Check for turn error
                if (msg.contains("It is not your turn")) {
                    statusLabel.setText("Not your turn!");
                    break;
                } else if (msg.contains("Invalid") || msg.contains("occupied")) {
                    // The move was rejected; retry with the latest state
                    makeAiMove();
                }
                System.err.println("Server Error: " + msg);
                break;
        }
    }
    
    /**
     * Waits, builds a prompt, queries the service, parses and validates the reply, and sends
     * exactly one MOVE; a bad reply or any exception switches to makeSmartMove.
     */
    private void makeAiMove() {
        // Run AI logic in background thread to keep UI responsive
        new Thread(() -> {
            try {
                Thread.sleep(1500); // Simulate thinking
                
                String prompt = buildPrompt();
                System.out.println("Sending Prompt to AI...");
                
                String response = callOpenRouter(prompt);
                System.out.println("AI Response: " + response);
                
                String[] coords = parseCoordinates(response);
                if (coords != null) {
                    // The regexes capture single digits, so parseInt cannot fail here, and
                    // isValidMove catches digits above 2.
                    int r = Integer.parseInt(coords[0]);
                    int c = Integer.parseInt(coords[1]);
                    
                    if (isValidMove(r, c)) {
                        send("MOVE " + r + " " + c);
                    } else {
                        System.err.println("AI suggested invalid move. Using Minimax fallback.");
                        makeSmartMove();
                    }
                } else {
                    System.err.println("Failed to parse AI move. Using Minimax fallback.");
                    makeSmartMove();
                }
            } catch (Exception e) {
                e.printStackTrace();
                makeSmartMove();
            }
        }).start();
    }
    
    /**
     * Rejects out-of-range coordinates before indexing, then requires a space in the cell, e.g.
     * (1,2) checks index 5.
     */
    private boolean isValidMove(int r, int c) {
        if (r < 0 || r > 2 || c < 0 || c > 2) return false;
        int idx = r * 3 + c;
        return boardState[idx] == ' ';
    }
    
    //  --- MINIMAX ALGORITHM FOR UNBEATABLE AI ---
    private void makeSmartMove() {
        // Tries each empty cell and scores it with minimax, starting with the opponent's reply;
        // the strict comparison keeps the lowest index among equal scores.
        int bestScore = Integer.MIN_VALUE;
        int move = -1;
        // The search places and undoes marks on this copy, so boardState shared with the event
        // thread is never written.
        char[] board = boardState.clone(); // Work on copy

        for (int i = 0; i < 9; i++) {
            if (board[i] == ' ') {
                board[i] = mySymbol;
                int score = minimax(board, 0, false);
                board[i] = ' '; // Undo

                if (score > bestScore) {
                    bestScore = score;
                    move = i;
                }
            }
        }
        
        // move stays -1 only when the copy had no empty cell.
        if (move != -1) {
            int r = move / 3;
            int c = move % 3;
            send("MOVE " + r + " " + c);
        } else {
            // No moves left?
            makeFirstEmptyMove();
        }
    }
    
    /**
     * Any symbol other than X, including the initial space, maps to X.
     */
    private char getOpponentSymbol() {
        return mySymbol == 'X' ? 'O' : 'X';
    }
    
    /**
     * Scores a win as 10 minus depth and a loss as depth minus 10, so faster wins and slower
     * losses rank higher: a win made by the move being tried scores 10, while one completed on the
     * next own move, at depth 2, scores 8.
     */
    private int minimax(char[] board, int depth, boolean isMaximizing) {
        // A board that is not terminal still has an empty cell, so each loop below runs at least
        // once and never returns the MIN or MAX start value.
        char result = checkWinner(board);
        if (result == mySymbol) return 10 - depth;
        if (result == getOpponentSymbol()) return depth - 10;
        if (result == 'D') return 0;
        
        if (isMaximizing) {
            int bestScore = Integer.MIN_VALUE;
            for (int i = 0; i < 9; i++) {
                if (board[i] == ' ') {
                    board[i] = mySymbol;
                    int score = minimax(board, depth + 1, false);
                    board[i] = ' ';
                    bestScore = Math.max(score, bestScore);
                }
            }
            return bestScore;
        } else {
            int bestScore = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                if (board[i] == ' ') {
                    board[i] = getOpponentSymbol();
                    int score = minimax(board, depth + 1, true);
                    board[i] = ' ';
                    bestScore = Math.min(score, bestScore);
                }
            }
            return bestScore;
        }
    }
    
    /**
     * Checks the three rows, three columns and two diagonals first, so a win on a full board
     * returns the mark rather than 'D'; ' ' means the game is still open.
     */
    private char checkWinner(char[] b) {
        int[][] wins = {{0,1,2}, {3,4,5}, {6,7,8}, {0,3,6}, {1,4,7}, {2,5,8}, {0,4,8}, {2,4,6}};
        for (int[] w : wins) {
            if (b[w[0]] != ' ' && b[w[0]] == b[w[1]] && b[w[1]] == b[w[2]]) return b[w[0]];
        }
        boolean full = true;
        for(int i=0; i<9; i++) if(b[i] == ' ') { full = false; break; }
        if (full) return 'D'; // Draw
        return ' '; // Game ongoing
    }
    
    /**
     * Scans cells in row-major order and sends nothing when every cell is taken.
     */
    private void makeFirstEmptyMove() {
        // Fallback: Find first empty spot
        for(int i=0; i<9; i++) {
             if (boardState[i] == ' ') {
                 int r = i / 3;
                 int c = i % 3;
                 send("MOVE " + r + " " + c);
                 return;
             }
        }
    }
    
    /**
     * Lists each cell as [row,col]=mark or EMPTY, e.g. index 4 appears as [1,1], and adds the
     * warning block only when findThreats reports something; the requested JSON shape matches the
     * first pattern in parseCoordinates.
     */
    private String buildPrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append("You are an unbeatable Tic-Tac-Toe AI. You are player '").append(mySymbol).append("'.\n");
        sb.append("Current Board State (row, col):\n");
        
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                char c = boardState[i * 3 + j];
                sb.append("[").append(i).append(",").append(j).append("]=").append(c == ' ' ? "EMPTY" : c).append("  ");
            }
            sb.append("\n");
        }
        
        char opponent = (mySymbol == 'X' ? 'O' : 'X');
        
        // Add explicit threat analysis
        String threats = findThreats(opponent);
        if (!threats.isEmpty()) {
            sb.append("\n!!! CRITICAL WARNING !!!\n");
            sb.append(threats);
            sb.append("You MUST block this threat immediately or you will lose.\n");
        }

        sb.append("\nYour goal is to WIN. If you cannot win immediately, BLOCK the opponent. If neither, play optimally to force a draw.\n");
        sb.append("Analyze the board carefully. Don't make random moves.\n");
        sb.append("Respond with JSON ONLY: {\"row\": <row>, \"col\": <col>}");
        return sb.toString();
    }
    
    /**
     * Counts the opponent's marks and the empty cells on each of the eight lines; a line with two
     * marks and one empty cell adds one sentence naming that cell, e.g. opponent marks at 0 and 4
     * with 8 empty give row 2, col 2; an empty result means no threats.
     */
    private String findThreats(char opponent) {
        // Check all lines for opponent having 2 marks and 1 empty
        int[][] wins = {{0,1,2}, {3,4,5}, {6,7,8}, {0,3,6}, {1,4,7}, {2,5,8}, {0,4,8}, {2,4,6}};
        StringBuilder threatMsg = new StringBuilder();
        
        for (int[] w : wins) {
            int opCount = 0;
            int emptyCount = 0;
            int emptyIndex = -1;
            
            for (int idx : w) {
                if (boardState[idx] == opponent) opCount++;
                else if (boardState[idx] == ' ') {
                    emptyCount++;
                    emptyIndex = idx;
                }
            }
            
            if (opCount == 2 && emptyCount == 1) {
                int r = emptyIndex / 3;
                int c = emptyIndex % 3;
                threatMsg.append("Opponent '").append(opponent).append("' is about to win at row ")
                         .append(r).append(", col ").append(c).append(".\n");
            }
        }
        return threatMsg.toString();
    }
    
    /**
     * Builds the JSON body by concatenation, escaping only newlines and double quotes in the
     * prompt, and blocks the calling AI thread until the reply arrives; an empty return makes
     * parseCoordinates return null, which triggers the minimax fallback.
     */
    private String callOpenRouter(String prompt) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        String jsonBody = "{"
                + "\"model\": \"" + MODEL + "\","
                + "\"messages\": [{\"role\": \"user\", \"content\": \"" + prompt.replace("\n", "\\n").replace("\"", "\\\"") + "\"}],"
                + "\"temperature\": 0.2" // Lower temperature for more deterministic results
                + "}";
        
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_URL))
                .header("Authorization", "Bearer " + API_KEY)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
                
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        
        // Extract content manually
        // Looking for "content": "..." 
        String body = response.body();
        // Takes the first "content": key; the offset 10 below is that key's length, so the search
        // for the opening quote starts right after the colon.
        int contentIndex = body.indexOf("\"content\":");
        if (contentIndex != -1) {
            int start = body.indexOf("\"", contentIndex + 10) + 1;
            int end = start;
            // Keeps searching while the quote found is preceded by a backslash, so escaped quotes
            // inside the content are not taken as its end.
            do {
                end = body.indexOf("\"", end + 1);
            } while (body.charAt(end-1) == '\\'); // Handle escaped quotes roughly
            
            String content = body.substring(start, end);
            // Unescape
            return content.replace("\\n", "\n").replace("\\\"", "\"");
        }
        return "";
    }
    
    /**
     * Tries three patterns in turn, each capturing single digits, and returns the first match:
     * {"row": 2, "col": 0} gives 2 and 0, "play 1 2" gives 1 and 2, and "row 1, col 1" falls to
     * the last pattern and gives 1 and 1; null means no pair was found.
     */
    private String[] parseCoordinates(String text) {
        // Try JSON format first
        // {"row": 1, "col": 1}
        Pattern jsonPattern = Pattern.compile("\"row\"\\s*:\\s*(\\d)\\s*,\\s*\"col\"\\s*:\\s*(\\d)");
        Matcher m = jsonPattern.matcher(text);
        if (m.find()) {
            return new String[]{m.group(1), m.group(2)};
        }
        
        // Fallback: Look for two numbers separated by whitespace like "1 1"
        m = Pattern.compile("(\\d)\\s+(\\d)").matcher(text);
        if (m.find()) return new String[]{m.group(1), m.group(2)};

        // Fallback for "1, 1" or similar
        m = Pattern.compile("(\\d)[^\\d]+(\\d)").matcher(text);
        if (m.find()) return new String[]{m.group(1), m.group(2)};
        
        return null;
    }
    
    /**
     * Leaves mySymbol unchanged; the next GAME_CREATED or JOIN_SUCCESS sets it again.
     */
    private void resetGame() {
        cardLayout.show(mainPanel, "MENU");
        for (JButton btn : buttons) btn.setText("");
        for(int i=0; i<9; i++) boardState[i] = ' ';
        statusLabel.setText("Connected.");
        codeLabel.setText("Code: -");
    }
}
