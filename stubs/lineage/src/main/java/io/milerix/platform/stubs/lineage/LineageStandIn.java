package io.milerix.platform.stubs.lineage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the lineage service, another program that is not part of this project: a JDK HttpServer on
 * 127.0.0.1 that takes the lineage refresh requests LineageClient posts and records them.
 * <ul>
 * <li>POST /api/v1/lineage/refresh with "Authorization: Bearer ..." and the body
 * {"entity_type", "entity_ids": [...], "request_mode": SYNC|ASYNC, "operation": DEFAULT|DELETE|...}: records the
 * request and answers {"status": 200, "result": the record}, its "state" "refreshed" for SYNC and "queued" for
 * ASYNC. No token: 401; no entity_type or entity_ids, or another request_mode: 400.</li>
 * <li>GET /api/v1/lineage/requests: the recorded requests, for a reader.</li>
 * </ul>
 * LineageClient posts to platform_host:platform_port of conf.properties; a program reaches this stand-in with
 * -Dplatform_port=PORT (a system property overrides the key).
 * <p>
 * Run: LineageStandIn [port (3070)]
 */
public class LineageStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Set<String> MODES = Set.of("SYNC", "ASYNC");

    private final HttpServer server;
    private final List<Map<String, Object>> requests = new ArrayList<>();

    public LineageStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/lineage/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        if (path.equals("/api/v1/lineage/requests") && method.equals("GET")) {
            answer.put("result", new ArrayList<>(requests));
        } else if (!path.equals("/api/v1/lineage/refresh") || !method.equals("POST")) {
            status = 404;
            answer.put("error", List.of("No such route: " + method + " " + path));
        } else {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JsonNode body = readBody(exchange);
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                status = 401;
                answer.put("error", List.of("Authorization token is missing"));
            } else if (body == null || !body.path("entity_type").isTextual() || !body.path("entity_ids").isArray()
                    || body.path("entity_ids").isEmpty() || !MODES.contains(body.path("request_mode").asText())) {
                status = 400;
                answer.put("error", List.of("entity_type, entity_ids and request_mode (SYNC or ASYNC) are required"));
            } else {
                List<String> ids = new ArrayList<>();
                body.path("entity_ids").forEach(id -> ids.add(id.asText()));
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("request_id", requests.size() + 1);
                record.put("received_at", Instant.now().toString());
                record.put("entity_type", body.get("entity_type").asText());
                record.put("entity_ids", ids);
                record.put("request_mode", body.get("request_mode").asText());
                record.put("operation", body.path("operation").asText("DEFAULT"));
                record.put("state", body.get("request_mode").asText().equals("SYNC") ? "refreshed" : "queued");
                requests.add(record);
                answer.put("result", record);
            }
        }
        answer.put("status", status);
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonNode readBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        try {
            return bytes.length == 0 ? null : MAPPER.readTree(bytes);
        } catch (IOException e) {
            return null;
        }
    }

    public static void main(String[] args) throws IOException {
        LineageStandIn standIn = new LineageStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 3070);
        System.out.println("Lineage service stand-in on http://127.0.0.1:" + standIn.port() + "/api/v1/lineage/");
    }
}
