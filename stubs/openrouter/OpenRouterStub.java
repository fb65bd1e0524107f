/*
 * Stand-in for the OpenRouter chat-completions service, which these machines can't reach. It is
 * not a language model: it reads the prompt that 001_client's buildPrompt writes and answers the
 * cell that the CRITICAL WARNING names, else the first EMPTY cell, in the shape that
 * callOpenRouter reads.
 *
 * Start: java stubs/openrouter/OpenRouterStub.java <port>
 * Point the AI client at it: -Dopenrouter.url=http://localhost:<port>/api/v1/chat/completions
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OpenRouterStub {
    private static final Pattern THREAT = Pattern.compile("about to win at row (\\d), col (\\d)");
    private static final Pattern EMPTY = Pattern.compile("\\[(\\d),(\\d)\\]=EMPTY");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", OpenRouterStub::answer);
        server.start();
        System.out.println("OpenRouter stand-in listening on http://localhost:" + port + "/api/v1/chat/completions");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String prompt = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = THREAT.matcher(prompt);
        if (!m.find()) {
            m = EMPTY.matcher(prompt);
        }
        int status = 200;
        String body;
        if (m.find(0)) {
            System.out.println("Answering row " + m.group(1) + ", col " + m.group(2));
            body = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"{\\\"row\\\": " + m.group(1)
                    + ", \\\"col\\\": " + m.group(2) + "}\"}}]}";
        } else {
            status = 400;
            body = "{\"error\":{\"message\":\"no free cell in the prompt\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
