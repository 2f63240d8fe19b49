/*
 * Starts the platform server twice in one Vert.x instance and drives every route group over HTTP.
 * Setup first seeds MetaDB, reads the default delegation token, and starts the Slack and
 * Databricks services. The first server runs on a free port with all configured groups and
 * iw_platform set to saas during its deployment. The second runs with an empty group list and the
 * property cleared. Most tests go through json, which sends the default token and asserts a 200.
 * call aims at the first server, and send accepts any URL.
 */
package io.milerix.platform.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.scheduler.common.Constants;
import io.milerix.platform.scheduler.service.SchedulerServiceUtil;
import io.milerix.platform.stubs.databricks.DatabricksStandIn;
import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.milerix.platform.stubs.slack.SlackStandIn;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.micrometer.MicrometerMetricsOptions;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;

/**
 * The platform server as it starts from IW_HOME's platform-config.json (every group of "server.group" on one port)
 * with the Vert.x metrics options of vertx-options.json and iw_platform=saas, over the seeded MongoDB stand-in,
 * RabbitMQ, the Slack and Databricks stand-ins; a second server with no group and iw_platform unset (onpremise).
 */
public class ServerVerticleTest {

    /**
     * Holds the Databricks service's dbfs root and the folders that the dbfs test creates; all are
     * removed after the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * One JDK client shared by every request of the class.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Vertx vertx;
    private static int port;
    private static int onPremisePort;
    /**
     * Default delegation token sent as the bearer of most requests.
     */
    private static String token;
    private static SlackStandIn slack;
    private static DatabricksStandIn databricks;

    @BeforeClass
    public static void start() throws Exception {
        String iwHome = System.getProperty("IW_HOME");
        // Seeds MetaDB before reading the default delegation token on the next line.
        MongoStandIn.seed(MongoStandIn.shared().getLocalAddress().getPort(), new File(iwHome, "seed"), "iwmetadb");
        token = CommonsUtil.getDefaultDelegationToken();
        // Port 0 lets the Slack service take a free port; its port is written into the config
        // below.
        slack = new SlackStandIn(0, List.of("general"));
        // The Databricks service also starts on a free port and keeps its files in the temporary
        // dbfs folder.
        databricks = new DatabricksStandIn(0, folder.newFolder("dbfs"), null, 100, 100);

        // The config is read fresh from IW_HOME; only the server port and the Slack API URL are
        // changed before deploying.
        JsonObject conf = CommonsUtil.getJsonFromFile(iwHome + "/platform/conf/platform-config.json");
        port = freePort();
        conf.getJsonObject("platform-server").put("port", port);
        conf.getJsonObject("messaging-service").put("slack.api.url", "http://127.0.0.1:" + slack.port() + "/api/");
        JsonObject options = CommonsUtil.getJsonFromFile(iwHome + "/platform/conf/vertx-options.json");
        // Metrics options can only be set when Vert.x is created, so they are read from
        // vertx-options.json before the first deploy; the metrics test relies on them.
        vertx = Vertx.vertx(new VertxOptions().setMetricsOptions(new MicrometerMetricsOptions(options.getJsonObject("metricsOptions"))));
        // The property is read while the server deploys; clearing it in finally leaves it unset
        // for the on-premise deployment below.
        System.setProperty("iw_platform", "saas");
        try {
            deploy(conf);
        } finally {
            System.clearProperty("iw_platform");
        }

        // Reads the file again rather than reusing conf, whose port and Slack URL were already
        // changed.
        JsonObject onPremise = CommonsUtil.getJsonFromFile(iwHome + "/platform/conf/platform-config.json");
        onPremisePort = freePort();
        // An empty server.group gives the second server no route groups beyond its base ones.
        onPremise.getJsonObject("platform-server").put("port", onPremisePort).put("server.group", new JsonArray());
        deploy(onPremise);
    }

    @AfterClass
    public static void stop() {
        // Closing Vert.x undeploys both servers.
        vertx.close();
        slack.stop();
        databricks.stop();
    }

    @Test
    public void landingPageAndPing() throws Exception {
        assertTrue(call("GET", "/", null, null).body().contains("Milerix Platform Server"));
        assertEquals("pong!", json("GET", "/api/v1/ping", null).getString("result"));
    }

    @Test
    public void metadbGroupFindsDocuments() throws Exception {
        JsonArray users = json("POST", "/api/v1/metadata/find", new JsonObject().put("collection", "users")
                .put("query", new JsonObject().put("profile.email", "admin@milerix.io"))).getJsonArray("result");
        assertEquals(1, users.size());
    }

    @Test
    public void authGroupAuthenticatesTheSeededAdmin() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString("admin@milerix.io:admin123".getBytes(StandardCharsets.UTF_8));
        // Uses call rather than json so that a refused login fails with the whole reply as its
        // message instead of a bare status.
        JsonObject reply = new JsonObject(call("GET", "/api/v1/security/authenticate/user?service_id=1", basic, null).body());
        assertTrue(reply.encode(), reply.getBoolean("is_authenticated"));
    }

    @Test
    public void messagingGroupPostsToSlack() throws Exception {
        // The body field is a JSON object encoded as text, not a nested object.
        json("POST", "/api/v1/message/slack", new JsonObject().put("token", "xoxb-test")
                .put("channels", new JsonArray().add("general")).put("subject", "Pipeline built")
                .put("body", new JsonObject().put("entity_name", "orders").put("job_status", "completed").encode()));
        // The Slack service lists the messages it received at /api/posts.
        String posts = CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + slack.port() + "/api/posts")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(posts, posts.contains("Pipeline built"));
    }

    @Test
    public void notificationGroupSubscribesThroughTheMetadbGroup() throws Exception {
        JsonObject user = new JsonObject().put("id", "66a000000000000000000001").put("type", "external")
                .put("notify_via", new JsonArray().add("EMAIL"))
                .put("notify_events", new JsonArray().add(new JsonObject().put("event_job_type", "BUILD")
                        .put("notify_on", new JsonArray().add("FAILED"))));
        JsonObject reply = json("POST", "/api/v1/notification/subscribe", new JsonObject()
                .put("entity_id", "65a000000000000000000001").put("entity_type", "source").put("users", new JsonArray().add(user)));
        assertEquals("Successfully subscribed", reply.getString("result"));
    }

    @Test
    public void schedulerGroupSchedulesACommand() throws Exception {
        // The start date lies far in the future, so the job only needs to exist, not run, during
        // the test.
        HttpResponse<String> response = call("POST", "/api/v1/scheduler/submit", null, new JsonObject()
                .put("schedule_id", "server-test").put("schedule_status", "enabled").put("command", "true")
                .put("starts_on", "12/31/2099").put("time_hour", 1).put("time_min", 0).put("ends", "never"));
        assertEquals(response.body(), 200, response.statusCode());
        // The job is looked up in Quartz under the schedule id and the group that Constants
        // derives from it.
        assertTrue(SchedulerServiceUtil.getScheduler().checkExists(new JobKey("server-test", Constants.getGroupId("server-test"))));
    }

    @Test
    public void engagementMetricsGroupListsTheTimeline() throws Exception {
        JsonArray faces = json("GET", "/api/v1/engagement/timeline", null).getJsonObject("data").getJsonArray("result");
        assertTrue(faces.encode(), faces.contains("Last 7 Days"));
    }

    @Test
    public void metricsAreJvmAndVertxMetricsAsPrometheusText() throws Exception {
        // A ping first makes sure the HTTP server request metric has at least one sample.
        call("GET", "/api/v1/ping", null, null);
        HttpResponse<String> response = call("GET", "/api/v1/metrics", null, null);
        assertEquals(200, response.statusCode());
        // The Content-Type shows the Prometheus text exposition format.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/plain; version=0.0.4"));
        assertTrue(response.body().contains("# TYPE jvm_threads_current gauge"));
        assertTrue(response.body().contains("vertx_http_server_requests"));
    }

    @Test
    public void dbfsFilesArePutIntoTheWorkspaceAndGotBack() throws Exception {
        File local = folder.newFolder("put");
        Files.writeString(new File(local, "a.csv").toPath(), "id,name\n1,ann\n");
        String dbfsHost = "http://127.0.0.1:" + databricks.port();
        // Copies the local folder to /milerix/in on the Databricks service.
        JsonObject put = json("POST", "/api/v1/databricks/files/put", new JsonObject().put("dbfs_host", dbfsHost)
                .put("dbfs_token", "dapi-test").put("source_path", local.getPath()).put("target_path", "/milerix/in"));
        assertEquals("Successfully copied files from source to target", put.getString("result"));

        File target = folder.newFolder("got");
        // Query values are URL-encoded because the local path and host URL contain characters such
        // as slashes and colons.
        JsonObject got = json("GET", "/api/v1/databricks/files/get?source_path=/milerix/in&target_path=" + enc(target.getPath())
                + "&dbfs_host=" + enc(dbfsHost) + "&dbfs_token=dapi-test", null).getJsonObject("result");
        assertEquals(new JsonArray().add("/milerix/in/a.csv"), got.getJsonArray("success"));
        assertEquals("id,name\n1,ann\n", Files.readString(new File(target, "a.csv").toPath()));
    }

    @Test
    public void dbfsRequestsNeedATokenAndEveryField() throws Exception {
        // An empty authorization makes send omit the header, so the request carries no token and
        // gets 401.
        assertEquals(401, call("GET", "/api/v1/databricks/files/get?source_path=/x", "", null).statusCode());
        // With a token but only source_path, the server answers 500 and lists each missing field,
        // joined by commas.
        HttpResponse<String> response = call("POST", "/api/v1/databricks/files/put", "Bearer " + token,
                new JsonObject().put("source_path", "/tmp"));
        assertEquals(500, response.statusCode());
        assertTrue(response.body(), response.body().contains("dbfs host cannot be null,dbfs auth token cannot be null,target path cannot be null"));
    }

    @Test
    public void billingRefreshRunsTheMeteringScript() throws Exception {
        // METERING_LOG must be set. Lines are counted before the call because earlier runs may
        // have left lines in the log.
        File log = new File(System.getenv("METERING_LOG"));
        long before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
        assertEquals("Successfully refresh billing script", json("POST", "/api/v1/saas/billing/refresh", null).getString("result"));
        List<String> runs = Files.readAllLines(log.toPath());
        assertEquals(before + 1, runs.size());
        // Each run appends one line that carries its run number, so the new last line carries the
        // old count plus one.
        assertTrue(runs.get(runs.size() - 1).contains("billing refresh run " + (before + 1)));
    }

    @Test
    public void saasRoutesAreAbsentOnPremise() throws Exception {
        String base = "http://127.0.0.1:" + onPremisePort;
        // On the on-premise server the SaaS routes answer 404, while ping still answers 200, so
        // the server is up.
        assertEquals(404, send("GET", base + "/api/v1/databricks/files/get", "Bearer " + token, null).statusCode());
        assertEquals(404, send("POST", base + "/api/v1/databricks/files/put", "Bearer " + token, new JsonObject()).statusCode());
        assertEquals(404, send("POST", base + "/api/v1/saas/billing/refresh", null, null).statusCode());
        assertEquals(200, send("GET", base + "/api/v1/ping", null, null).statusCode());
    }

    private static JsonObject json(String method, String path, JsonObject body) throws Exception {
        HttpResponse<String> response = call(method, path, "Bearer " + token, body);
        // Every json call fails unless the status is 200, with the response body as the failure
        // message.
        assertEquals(response.body(), 200, response.statusCode());
        return new JsonObject(response.body());
    }

    private static HttpResponse<String> call(String method, String path, String authorization, JsonObject body) throws Exception {
        return send(method, "http://127.0.0.1:" + port + path, authorization, body);
    }

    private static HttpResponse<String> send(String method, String url, String authorization, JsonObject body) throws Exception {
        // Content-Type is always JSON, even when there is no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.encode()));
        // A null or empty authorization sends no Authorization header.
        if (authorization != null && !authorization.isEmpty()) {
            request.header("Authorization", authorization);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(String value) {
        // Encodes a query value as UTF-8 form encoding.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void deploy(JsonObject conf) throws Exception {
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(ServerVerticle.class.getName(), new DeploymentOptions().setConfig(conf),
                ar -> { if (ar.succeeded()) deployed.complete(ar.result()); else deployed.completeExceptionally(ar.cause()); });
        // Allows up to 60 seconds, since the server starts every route group.
        deployed.get(60, TimeUnit.SECONDS);
    }

    private static int freePort() throws Exception {
        // Binds port 0 and releases it at once, as SecurityServiceBase does; another process could
        // take the port before the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
