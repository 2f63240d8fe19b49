/*
 * Answers the two methods from in-memory lists, one call at a time through the synchronized
 * handler; any non-empty token passes, unlike Slack, which answers invalid_auth for a token it
 * does not know.
 */
package io.milerix.platform.stubs.slack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Slack Web API, which cannot be reached here: a JDK HttpServer on 127.0.0.1 with the
 * two methods the messaging service calls, under /api/ (set the service's "slack.api.url" to
 * http://127.0.0.1:PORT/api/). Requests are form-encoded, as Slack's are.
 * <ul>
 * <li>POST /api/channels.list (token): the channels given at start, ids C1, C2, ...</li>
 * <li>POST /api/chat.postMessage (token, channel name or id, username, icon_url, text, attachments as JSON):
 * keeps the post; an unknown channel answers channel_not_found.</li>
 * <li>GET /api/posts[?channel=name]: the kept posts, for a reader.</li>
 * </ul>
 * The token comes as a form field or as "Authorization: Bearer"; a call without one answers not_authed.
 * <p>
 * Run: SlackStandIn [port (3030)] [channels, comma separated (general)]
 */
public class SlackStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final List<Map<String, Object>> channels = new ArrayList<>();
    private final List<Map<String, Object>> posts = new ArrayList<>();

    public SlackStandIn(int port, List<String> channelNames) throws IOException {
        for (String name : channelNames) {
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("id", "C" + (channels.size() + 1));
            channel.put("name", name);
            channel.put("is_channel", true);
            channels.add(channel);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (bearer != null && bearer.startsWith("Bearer ")) {
            params.put("token", bearer.substring("Bearer ".length()));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        if (method.equals("posts")) {
            List<Map<String, Object>> listed = new ArrayList<>();
            for (Map<String, Object> post : posts) {
                if (params.get("channel") == null || params.get("channel").equals(post.get("channel_name"))) {
                    listed.add(post);
                }
            }
            answer.put("ok", true);
            answer.put("posts", listed);
        } else if (!method.equals("channels.list") && !method.equals("chat.postMessage")) {
            status = 404;
            answer.put("ok", false);
            answer.put("error", "unknown_method");
        } else if (params.get("token") == null || params.get("token").isEmpty()) {
            answer.put("ok", false);
            answer.put("error", "not_authed");
        } else if (method.equals("channels.list")) {
            answer.put("ok", true);
            answer.put("channels", channels);
        } else {
            Map<String, Object> channel = channels.stream()
                    .filter(c -> c.get("name").equals(params.get("channel")) || c.get("id").equals(params.get("channel")))
                    .findFirst().orElse(null);
            if (channel == null) {
                answer.put("ok", false);
                answer.put("error", "channel_not_found");
            } else {
                // A post with neither text nor attachments is kept here with text null, unlike
                // Slack, which refuses such a message with no_text.
                Map<String, Object> post = new LinkedHashMap<>();
                post.put("channel", channel.get("id"));
                post.put("channel_name", channel.get("name"));
                // The part after the point counts posts (000001 for the first), where Slack's ts
                // fraction comes from the message time; two posts in the same second still get
                // different values.
                post.put("ts", (System.currentTimeMillis() / 1000) + "." + String.format("%06d", posts.size() + 1));
                post.put("username", params.get("username"));
                post.put("icon_url", params.get("icon_url"));
                post.put("text", params.get("text"));
                post.put("attachments", params.get("attachments") == null ? List.of()
                        : MAPPER.readValue(params.get("attachments"), List.class));
                posts.add(post);
                answer.put("ok", true);
                answer.put("channel", channel.get("id"));
                answer.put("ts", post.get("ts"));
                answer.put("message", post);
            }
        }
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3030;
        List<String> names = Arrays.asList((args.length > 1 ? args[1] : "general").split(","));
        SlackStandIn standIn = new SlackStandIn(port, names);
        System.out.println("Slack Web API stand-in on http://127.0.0.1:" + standIn.port() + "/api/ with channels " + names);
    }
}
