/*
 * Stand-in for the game's online ranking server, which can't be had: a small HTTP server on
 * this machine that keeps, in memory, the scores it is sent for each game and answers the
 * ranking from them, best first, in the format ServerClient reads.
 * Start: java stubs/RankingServer.java [port]   (port 8765 by default, as in the JAD)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
    /** A ranked score; name "-" when it was sent without one. */
    record Entry(String name, int score) {
    }

    public static void main(String[] args) throws Exception {
        Map<String, List<Entry>> games = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost",
            args.length > 0 ? Integer.parseInt(args[0]) : 8765), 0);
        server.createContext("/ranking", exchange -> {
            Map<String, String> request = new HashMap<>();
            for (String line : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                int equals = line.indexOf('=');
                if (equals > 0) {
                    request.put(line.substring(0, equals), line.substring(equals + 1));
                }
            }
            StringBuilder reply = new StringBuilder();
            synchronized (games) {
                List<Entry> ranking = games.computeIfAbsent(request.get("gid"), gid -> new ArrayList<>());
                int score = Integer.parseInt(request.getOrDefault("score", "0"));
                String name = request.getOrDefault("name", "-");
                // A score of 0 is nothing to rank: the game sends it when all is sent already.
                int rank = 0;
                if (score > 0) {
                    ranking.add(new Entry(name.isEmpty() ? "-" : name, score));
                    ranking.sort((a, b) -> b.score() - a.score());
                    rank = 1 + (int) ranking.stream().filter(e -> e.score() > score).count();
                }
                reply.append("true\t").append(request.containsKey("top") ? "World Ranking"
                    : rank > 0 ? "Score submitted, rank " + rank : "No score to submit").append('\n');
                reply.append(rank).append('\t').append(ranking.size()).append('\n');
                int top = Integer.parseInt(request.getOrDefault("top", "0"));
                for (int i = 0; i < top; ++i) {
                    Entry entry = i < ranking.size() ? ranking.get(i) : new Entry("-", 0);
                    reply.append(entry.name()).append('\t').append(entry.score()).append('\n');
                }
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("ranking server on port " + server.getAddress().getPort());
    }
}
