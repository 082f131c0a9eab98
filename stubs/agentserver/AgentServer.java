/*
 * Stand-in for the agent server the app talks to: JDK only, everything in memory. Sign-in gives
 * one account per run; recording chunks are "transcribed" by describing the speech measured in
 * their PCM (16 kHz mono 16-bit), not by recognising words.
 *
 *   java stubs/agentserver/AgentServer.java [port]     (default 8787)
 */
package agentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AgentServer {
    private static final Pattern CHUNK = Pattern.compile("/v1/recordings/([^/]+)/chunks/([^/?]+)");
    private static final Pattern FINISH = Pattern.compile("/v1/recordings/([^/]+)/finish");

    private String accountId;
    private long revision;
    /** Chunk texts per recording, ordered by their start in seconds. */
    private final Map<String, TreeMap<Double, String>> recordings = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        AgentServer agent = new AgentServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                agent.handle(exchange);
            } catch (RuntimeException e) {
                agent.reply(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port);
        System.out.println("agent server stand-in on http://localhost:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher chunk = CHUNK.matcher(path);
        Matcher finish = FINISH.matcher(path);
        if (method.equals("GET") && path.equals("/v1/account")) {
            if (accountId == null) {
                accountId = UUID.randomUUID().toString();
                revision = 1;
            }
            reply(exchange, 200, "{\"accountId\":\"" + accountId + "\",\"revision\":" + revision + "}");
        } else if (method.equals("PUT") && path.equals("/v1/push-token")) {
            String token = new String(body, StandardCharsets.UTF_8).replaceAll("(?s).*\"token\"\\s*:\\s*\"([^\"]*)\".*", "$1");
            System.out.println("push token: " + token);
            // The account changed, so its revision moves on.
            revision++;
            reply(exchange, 204, null);
        } else if (method.equals("PUT") && chunk.matches()) {
            if (body.length == 0) {
                reply(exchange, 400, "{\"error\":\"empty chunk\"}");
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            double start = Double.parseDouble(query.replaceAll(".*start=([0-9.]+).*", "$1"));
            String text = describe(body);
            recordings.computeIfAbsent(chunk.group(1), id -> new TreeMap<>()).put(start, text);
            reply(exchange, 200, "{\"text\":\"" + text + "\"}");
        } else if (method.equals("POST") && finish.matches()) {
            TreeMap<Double, String> texts = recordings.get(finish.group(1));
            if (texts == null || texts.isEmpty()) {
                reply(exchange, 409, "{\"error\":\"no chunks\"}");
                return;
            }
            reply(exchange, 200, "{\"transcript\":\"" + String.join(" ", texts.values()) + "\"}");
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** Duration, voiced time (20 ms frames above -40 dBFS) and peak level of 16-bit PCM. */
    static String describe(byte[] pcm) {
        int samples = pcm.length / 2;
        int voicedFrames = 0;
        double peak = 0;
        for (int frame = 0; frame * 320 < samples; frame++) {
            double sum = 0;
            int n = Math.min(320, samples - frame * 320);
            for (int i = 0; i < n; i++) {
                int at = 2 * (frame * 320 + i);
                double s = (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8)) / 32768.0;
                sum += s * s;
                peak = Math.max(peak, Math.abs(s));
            }
            if (Math.sqrt(sum / n) > 0.01) voicedFrames++;
        }
        return String.format(java.util.Locale.ROOT, "[%.2f s of audio, %.2f s of speech, peak %.0f dBFS]",
                samples / 16000.0, voicedFrames * 0.02, peak > 0 ? 20 * Math.log10(peak) : -96.0);
    }

    private void reply(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
