// Stand-in for a Databricks workspace's REST API 2.0, which cannot be reached here: a JDK HttpServer on 127.0.0.1.
package io.milerix.platform.stubs.databricks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in for a Databricks workspace's REST API 2.0, which cannot be reached here: a JDK HttpServer on 127.0.0.1
 * serving under /api/2.0/ the calls the job dispatcher makes: DBFS on a local folder (see Dbfs), clusters, jobs and
 * runs in memory with their life cycle (see Workspace). Requests carry "Authorization: Bearer &lt;token&gt;" (403
 * for a token other than the one given at start, when one is); bodies and replies are JSON, errors
 * {"error_code", "message"} with a 4xx status; every reply carries the workspace id in x-databricks-org-id.
 * <p>
 * Run: DatabricksStandIn &lt;port&gt; &lt;DBFS root folder&gt; [token, or - for any] [cluster step ms (20000)] [run ms (30000)]
 */
public class DatabricksStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final String token;
    /**
     * A random id is drawn at each start, so unlike a real workspace the x-databricks-org-id
     * header changes whenever the server is restarted.
     */
    private final String orgId = String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000_000_000L, 9_000_000_000_000_000L));
    private final Dbfs dbfs;
    private final Workspace workspace;

    /**
     * @param token the one token accepted, or null for any
     * @param clusterMillis how long a cluster takes to start, restart or terminate
     * @param runMillis how long a run runs once its cluster is up
     */
    public DatabricksStandIn(int port, File dbfsRoot, String token, long clusterMillis, long runMillis) throws IOException {
        this.token = token;
        this.dbfs = new Dbfs(dbfsRoot.toPath());
        this.workspace = new Workspace(dbfs, clusterMillis, runMillis);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/2.0/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Requests are answered one at a time because this method is synchronized, whereas a real
     * workspace serves concurrent calls; here a slow DBFS read holds up every other caller.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            reply = answer(exchange);
        } catch (ApiError e) {
            status = e.status;
            reply = e.body();
        }
        byte[] body = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-databricks-org-id", orgId);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private Object answer(HttpExchange exchange) throws IOException {
        if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new ApiError(403, "PERMISSION_DENIED", "Invalid access token.");
        }
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/2.0/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] raw = exchange.getRequestBody().readAllBytes();
        Map<String, Object> body = new LinkedHashMap<>();
        if (raw.length > 0) {
            try {
                body = MAPPER.readValue(raw, Map.class);
            } catch (IOException e) {
                throw new ApiError(400, "MALFORMED_REQUEST", "Invalid JSON given in the body of the request: " + e.getMessage());
            }
        }
        long now = System.currentTimeMillis();
        workspace.advance(now);
        Map<String, Object> empty = new LinkedHashMap<>();
        switch (call) {
            case "GET dbfs/get-status":
                return dbfs.getStatus(query.get("path"));
            case "GET dbfs/list":
                return dbfs.list(query.get("path"));
            case "GET dbfs/read":
                return dbfs.read(query.get("path"), number(query.get("offset"), 0L), query.get("length") == null ? null : number(query.get("length"), 0L));
            case "POST dbfs/create":
                return single("handle", dbfs.create(string(body, "path"), Boolean.TRUE.equals(body.get("overwrite"))));
            case "POST dbfs/add-block":
                dbfs.addBlock(number(body.get("handle"), -1L), string(body, "data"));
                return empty;
            case "POST dbfs/close":
                dbfs.close(number(body.get("handle"), -1L));
                return empty;
            // Only a JSON body is read here: Databricks also accepts dbfs/put as a multipart form
            // upload, which here fails to parse and is answered with MALFORMED_REQUEST.
            case "POST dbfs/put":
                dbfs.put(string(body, "path"), (String) body.get("contents"), Boolean.TRUE.equals(body.get("overwrite")));
                return empty;
            case "POST dbfs/mkdirs":
                dbfs.mkdirs(string(body, "path"));
                return empty;
            case "POST dbfs/move":
                dbfs.move(string(body, "source_path"), string(body, "destination_path"));
                return empty;
            case "POST dbfs/delete":
                dbfs.delete(string(body, "path"), Boolean.TRUE.equals(body.get("recursive")));
                return empty;
            case "POST clusters/create":
                return workspace.createCluster(body, now);
            case "POST clusters/edit":
                workspace.editCluster(body, now);
                return empty;
            case "GET clusters/get":
                return workspace.getCluster(query.get("cluster_id"));
            case "GET clusters/list":
                return workspace.listClusters();
            case "POST clusters/delete":
                workspace.deleteCluster(body.get("cluster_id"), now);
                return empty;
            case "POST clusters/start":
                workspace.startCluster(body.get("cluster_id"), now);
                return empty;
            case "POST clusters/restart":
                workspace.restartCluster(body.get("cluster_id"), now);
                return empty;
            case "POST clusters/events":
                return workspace.events(body);
            case "POST jobs/create":
                return workspace.createJob(body);
            case "POST jobs/run-now":
                return workspace.runNow(body.get("job_id"), now);
            case "POST jobs/runs/submit":
                return workspace.submitRun(body, now);
            case "GET jobs/runs/get":
                return workspace.getRun(query.get("run_id"));
            case "GET jobs/runs/get-output":
                return workspace.getRunOutput(query.get("run_id"));
            case "POST jobs/runs/cancel":
                workspace.cancelRun(body.get("run_id"), now);
                return empty;
            // Endpoints of the real API 2.0 that are not listed above, such as jobs/list,
            // jobs/runs/list or clusters/permanent-delete, are answered here with 404
            // ENDPOINT_NOT_FOUND.
            default:
                throw new ApiError(404, "ENDPOINT_NOT_FOUND", "No API found for '" + call + "'");
        }
    }

    private static String string(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (value == null) {
            throw ApiError.invalid("Missing required field: " + key);
        }
        return value.toString();
    }

    private static long number(Object value, long absent) {
        if (value == null) {
            return absent;
        }
        try {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            throw ApiError.invalid("Not a number: " + value);
        }
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put(key, value);
        return reply;
    }

    private static Map<String, String> query(String encoded) {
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
        if (args.length < 2) {
            System.err.println("Usage: DatabricksStandIn <port> <DBFS root folder> [token, or - for any] [cluster step ms (20000)] [run ms (30000)]");
            System.exit(1);
        }
        String token = args.length > 2 && !args[2].equals("-") ? args[2] : null;
        long clusterMillis = args.length > 3 ? Long.parseLong(args[3]) : 20000;
        long runMillis = args.length > 4 ? Long.parseLong(args[4]) : 30000;
        DatabricksStandIn standIn = new DatabricksStandIn(Integer.parseInt(args[0]), new File(args[1]), token, clusterMillis, runMillis);
        System.out.println("Databricks REST API stand-in on http://127.0.0.1:" + standIn.port() + "/api/2.0/, DBFS in " + args[1]);
    }
}
