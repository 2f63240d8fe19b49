package io.milerix.platform.config.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.config.common.client.ConfigServiceClient;
import io.milerix.platform.config.common.client.ConfigServiceClientConfig;
import io.milerix.platform.config.common.model.Component;
import io.milerix.platform.config.common.model.ConfigType;
import io.milerix.platform.config.common.model.Entity;
import io.milerix.platform.config.common.model.EntityType;
import io.milerix.platform.config.common.model.RequestAdditions;
import io.milerix.platform.config.common.model.RequestChangeLog;
import io.milerix.platform.config.common.model.RequestDeletes;
import io.milerix.platform.config.common.model.RequestUpdates;
import io.milerix.platform.config.common.model.UpdType;
import io.milerix.platform.config.common.model.requests.AddConfigRequest;
import io.milerix.platform.config.common.model.requests.DeleteConfigRequest;
import io.milerix.platform.config.common.model.requests.GetConfigRequest;
import io.milerix.platform.config.common.model.requests.MergeConfigRequest;
import io.milerix.platform.config.common.model.requests.UpdateConfigRequest;
import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConfigVerticle on a free port over a copy of iw_home (IW_HOME = target/iw_home, see the pom), the
 * entity configs on the in-process MongoDB stand-in; the jobs are called through ConfigServiceClient.
 */
public class ConfigVerticleTest {

    /**
     * The entity id of a table in the test resources seed; it is used as the entity of the Mongo
     * config tests.
     */
    private static final String TABLE = "5f00000000000000000000a1";
    private static File home;
    private static Vertx vertx;
    private static int port;
    private static String token;
    private static ConfigServiceClient client;

    @BeforeClass
    public static void start() throws Exception {
        home = new File(System.getProperty("IW_HOME"));
        // The directory is deleted before the copy, so edits from an earlier run cannot change
        // what the tests read.
        FileUtils.deleteDirectory(home);
        FileUtils.copyDirectory(new File(System.getProperty("iw.home.source")), home);
        MongoStandIn.seed(MongoStandIn.shared().getLocalAddress().getPort(),
                new File(ConfigVerticleTest.class.getResource("/seed").toURI()), "iwmetadb");
        // Port 0 lets the operating system choose a free port. The socket closes at the end of the
        // try block, so the verticle can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The config comes from the copied home, and only the service port is replaced, so the
        // verticle listens where the client connects.
        JsonObject conf = new JsonObject(read("platform/conf/platform-config.json"));
        conf.getJsonObject("configuration-service").put("port", port);
        vertx = Vertx.vertx();
        CompletableFuture<String> deployed = new CompletableFuture<>();
        // Deployment is asynchronous. The future carries either the deployment id or the failure
        // cause back to this thread.
        vertx.deployVerticle(new ConfigVerticle(), new DeploymentOptions().setConfig(conf), result -> {
            if (result.succeeded()) {
                deployed.complete(result.result());
            } else {
                deployed.completeExceptionally(result.cause());
            }
        });
        // Waits up to 30 seconds. A deployment failure comes back as an ExecutionException, which
        // fails the whole class setup.
        deployed.get(30, TimeUnit.SECONDS);
        // The same token serves as the client's auth token and as the bearer for raw calls that
        // must pass authentication.
        token = IWConf.getStaticConf().getString("default_delegation_token");
        client = new ConfigServiceClient(new ConfigServiceClientConfig().setHostName("localhost").setPort(port).setAuthToken(token));
    }

    @AfterClass
    public static void stop() {
        vertx.close();
    }

    /**
     * Paths are relative to the copied home, which is the directory the verticle reads and writes.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(home, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Raw HTTP is used for routes and malformed bodies that the client does not send. A null body
     * sends no body, and a null bearer leaves out the Authorization header.
     */
    private static HttpResponse<String> http(String method, String path, String body, String bearer) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer);
        }
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Returns a mutable ArrayList holding one entity, because the request setters take an
     * ArrayList.
     */
    private static ArrayList<Entity> entity(EntityType type, String id) {
        return new ArrayList<>(Arrays.asList(new Entity().setEntityType(type).setEntityId(id)));
    }

    // the value of the first result, or the error of the first error
    private static Object get(ConfigType type, Component component, String key, ArrayList<Entity> entities) {
        JsonObject reply = new JsonObject(client.getConfig(new GetConfigRequest().setConfigType(type).setComponent(component)
                .setKey(key).setComponentProperties(entities)));
        // Any status other than "success" is read as a failure, and the text of its first error is
        // returned.
        return reply.getString("status").equals("success") ? reply.getJsonArray("result").getJsonObject(0).getValue("value")
                : reply.getJsonArray("error").getJsonObject(0).getString("error");
    }

    /**
     * Only the reply's status string is returned.
     */
    private static String add(ConfigType type, Component component, String key, Object value, ArrayList<Entity> entities) {
        return new JsonObject(client.addConfig(new AddConfigRequest().setConfigType(type).setComponent(component).setKey(key)
                .setValue(value).setComponentProperties(entities))).getString("status");
    }

    private static String update(ConfigType type, Component component, String key, Object value, ArrayList<Entity> entities) {
        // Every update made through this helper overwrites the value.
        return new JsonObject(client.updateConfig(new UpdateConfigRequest().setConfigType(type).setComponent(component).setKey(key)
                .setUpdValue(value).setUpdType(UpdType.OVERWRITE).setComponentProperties(entities))).getString("status");
    }

    private static String delete(ConfigType type, Component component, String key, ArrayList<Entity> entities) {
        return new JsonObject(client.deleteConfig(new DeleteConfigRequest().setConfigType(type).setComponent(component).setKey(key)
                .setComponentProperties(entities))).getString("status");
    }

    @Test
    public void pingAndLandingPage() throws Exception {
        // Neither call sends a token.
        assertEquals("pong", http("GET", "/ping", null, null).body());
        assertTrue(http("GET", "/", null, null).body().contains("Welcome to Milerix Configuration Service"));
    }

    @Test
    public void propertiesFileIwConf() throws Exception {
        assertEquals("iwmetadb", get(ConfigType.SYSTEM, Component.IW_CONF, "metadbName", null));
        assertEquals("success", add(ConfigType.SYSTEM, Component.IW_CONF, "config_test", "a", null));
        assertEquals("success", update(ConfigType.SYSTEM, Component.IW_CONF, "config_test", "b", null));
        // The new line shows the value stored without spaces around "=", on a line of its own
        // after other lines.
        assertTrue(read("conf/conf.properties").contains("\nconfig_test=b"));
        assertEquals("success", delete(ConfigType.SYSTEM, Component.IW_CONF, "config_test", null));
        // Once the key is deleted, get answers with the error text instead of a value.
        assertEquals("Invalid Key", get(ConfigType.SYSTEM, Component.IW_CONF, "config_test", null));
    }

    @Test
    public void aSpacedEqualsSignInAnIwConfValueIsKept() {
        // The value itself contains " = ", and it must come back whole and not be cut at its own
        // equals sign.
        assertEquals("success", add(ConfigType.SYSTEM, Component.IW_CONF, "config_formula", "a = b", null));
        assertEquals("a = b", get(ConfigType.SYSTEM, Component.IW_CONF, "config_formula", null));
    }

    @Test
    public void iniFilePostgres() {
        // "section|key" addresses one key in an ini section. ini values come back as strings.
        assertEquals("5432", get(ConfigType.INFRASTRUCTURE, Component.POSTGRES, "postgres|port", null));
        assertEquals("success", add(ConfigType.INFRASTRUCTURE, Component.POSTGRES, "postgres|sslmode", "disable", null));
        assertEquals("success", update(ConfigType.INFRASTRUCTURE, Component.POSTGRES, "postgres|port", "5433", null));
        assertEquals("success", delete(ConfigType.INFRASTRUCTURE, Component.POSTGRES, "postgres|user", null));
        // Asking for the bare section returns all of its keys: port was updated to 5433, sslmode
        // was added and user was removed.
        assertEquals(new JsonObject().put("host", "localhost").put("port", "5433").put("database", "iwpostgres").put("sslmode", "disable"),
                get(ConfigType.INFRASTRUCTURE, Component.POSTGRES, "postgres", null));
    }

    @Test
    public void jsonFilePlatformConf() {
        // JSON files keep their value types, so the port comes back as the integer 3018, not a
        // string.
        assertEquals(3018, get(ConfigType.SYSTEM, Component.PLATFORM_CONF, "configuration-service|port", null));
        assertEquals("success", add(ConfigType.SYSTEM, Component.PLATFORM_CONF, "configuration-service|ssl", false, null));
        assertEquals("success", update(ConfigType.SYSTEM, Component.PLATFORM_CONF, "configuration-service|port", 3118, null));
        assertEquals("success", delete(ConfigType.SYSTEM, Component.PLATFORM_CONF, "configuration-service|host", null));
        // host is gone, ssl was added as a boolean, and port was updated to 3118.
        assertEquals(new JsonObject().put("ssl", false).put("port", 3118),
                get(ConfigType.SYSTEM, Component.PLATFORM_CONF, "configuration-service", null));
    }

    @Test
    public void xmlFileDtTomcat() throws Exception {
        // An XPath to an attribute returns an object keyed by the attribute name, with the value
        // under "#text".
        assertEquals(new JsonObject().put("port", new JsonObject().put("#text", "8080")),
                get(ConfigType.INFRASTRUCTURE, Component.DT_TOMCAT, "/Server/Service/Connector/@port", null));
        assertEquals("success", add(ConfigType.INFRASTRUCTURE, Component.DT_TOMCAT, "/Server/Service/Connector/@secure", "false", null));
        assertEquals("success", update(ConfigType.INFRASTRUCTURE, Component.DT_TOMCAT, "/Server/Service/Connector/@port", "8090", null));
        assertEquals("success", delete(ConfigType.INFRASTRUCTURE, Component.DT_TOMCAT, "/Server/Listener", null));
        String written = read("conf/dt-tomcat/server.xml");
        // The file content is the assertion message, so a failure shows what was written.
        assertTrue(written, written.contains("port=\"8090\"") && written.contains("secure=\"false\"") && !written.contains("<Listener"));
    }

    @Test
    public void entityConfigsInMongo() {
        ArrayList<Entity> table = entity(EntityType.TABLE, TABLE);
        // no value of the table itself: its pipeline's, or for sources (no source value) the admin value
        assertEquals("4", get(ConfigType.APPLICATION, Component.PIPELINES, "spark_executors", table));
        // For sources, the admin value is used.
        assertEquals("2", get(ConfigType.APPLICATION, Component.SOURCES, "spark_executors", table));
        // Adding at the pipelines level for this table gives the table a value of its own, and
        // that value now wins over the pipeline's.
        assertEquals("success", add(ConfigType.APPLICATION, Component.PIPELINES, "spark_executors", "8", table));
        assertEquals("8", get(ConfigType.APPLICATION, Component.PIPELINES, "spark_executors", table));
        assertEquals("success", update(ConfigType.APPLICATION, Component.PIPELINES, "spark_executors", "16", table));
        // A value updated through PIPELINES for the table is also read through SOURCES.
        assertEquals("16", get(ConfigType.APPLICATION, Component.SOURCES, "spark_executors", table));
        assertEquals("success", delete(ConfigType.APPLICATION, Component.PIPELINES, "spark_executors", table));
        // After the delete, the table falls back to its pipeline's value again.
        assertEquals("4", get(ConfigType.APPLICATION, Component.PIPELINES, "spark_executors", table));
        // A second delete finds nothing to remove and answers failure.
        assertEquals("failure", delete(ConfigType.APPLICATION, Component.PIPELINES, "spark_executors", table));
    }

    @Test
    public void seededPipelineTableKeyIsFoundAtItsPipeline() throws Exception {
        // iw_home's seed: sales_model is an output of sales_pipeline, whose spark_executors is 4
        int mongoPort = MongoStandIn.shared().getLocalAddress().getPort();
        // The finally block restores the test seed whatever happens, because the other tests
        // expect the /seed data.
        MongoStandIn.seed(mongoPort, new File(home, "seed"), "iwmetadb");
        try {
            assertEquals("4", get(ConfigType.APPLICATION, Component.PIPELINES, "spark_executors",
                    entity(EntityType.TABLE, "65b000000000000000000003")));
        } finally {
            MongoStandIn.seed(mongoPort, new File(ConfigVerticleTest.class.getResource("/seed").toURI()), "iwmetadb");
        }
    }

    @Test
    public void adminConfigsInMongo() {
        assertEquals("2", get(ConfigType.APPLICATION, Component.ADMIN, "spark_executors", null));
        assertEquals("success", add(ConfigType.APPLICATION, Component.ADMIN, "spark_memory", "1g", null));
        // Adding a key that already exists fails instead of overwriting it.
        assertEquals("failure", add(ConfigType.APPLICATION, Component.ADMIN, "spark_memory", "1g", null));
        assertEquals("success", update(ConfigType.APPLICATION, Component.ADMIN, "spark_memory", "2g", null));
        assertEquals("2g", get(ConfigType.APPLICATION, Component.ADMIN, "spark_memory", null));
        assertEquals("success", delete(ConfigType.APPLICATION, Component.ADMIN, "spark_memory", null));
        // A missing admin key comes back as this error text.
        assertEquals("Cannot find any config for key: spark_memory in admin configs.",
                get(ConfigType.APPLICATION, Component.ADMIN, "spark_memory", null));
    }

    @Test
    public void mergeAppliesAdditionsDeletesUpdatesAndRenames() throws Exception {
        // The file is rewritten on every run, so the merge always starts from the same a, b and
        // old.
        Files.write(new File(home, "conf/merge.json").toPath(), "{\"a\": 1, \"b\": 2, \"old\": {\"c\": 3}}".getBytes(StandardCharsets.UTF_8));
        // The source path contains $IW_HOME. The reply shows four changes applied together: d is
        // added, b is deleted, a is overwritten and old is renamed to new.
        JsonObject reply = new JsonObject(client.mergeConfig(new MergeConfigRequest().setSourcePath("$IW_HOME/conf/merge.json")
                .setIncrementalAdditions(new ArrayList<>(Arrays.asList(new RequestAdditions().setKey("d").setValue("4"))))
                .setIncrementalDeletes(new ArrayList<>(Arrays.asList(new RequestDeletes().setKey("b"))))
                .setIncrementalUpdates(new ArrayList<>(Arrays.asList(new RequestUpdates().setKey("a").setUpdatedValue(10)
                        .setUpdatedType(UpdType.OVERWRITE))))
                .setChangeLog(new ArrayList<>(Arrays.asList(new RequestChangeLog().setKey(new ArrayList<>(Arrays.asList("old")))
                        .setUpdatedKey("new"))))));
        assertEquals("success", reply.getString("status"));
        // The renamed key keeps its nested content {"c": 3}.
        assertEquals(new JsonObject().put("a", 10).put("d", "4").put("new", new JsonObject().put("c", 3)),
                new JsonObject(read("conf/merge.json")));
    }

    @Test
    public void discoveryAnswersThatItIsNotReady() throws Exception {
        // The discovery route answers 500 with a fixed not-ready message.
        HttpResponse<String> reply = http("POST", "/api/v1/conf/discovery", "{}", null);
        assertEquals(500, reply.statusCode());
        assertTrue(reply.body().contains("Discovery api is not ready to be used."));
    }

    @Test
    public void requestsWithoutAValidTokenOrBodyAreRefused() throws Exception {
        String body = "{\"config_type\": \"system\", \"component\": \"iw-conf\", \"key\": \"metadbName\"}";
        // A request with no token and one with a changed token both get 401.
        assertEquals(401, http("POST", "/api/v1/conf/get", body, null).statusCode());
        assertEquals(401, http("POST", "/api/v1/conf/get", body, token + "x").statusCode());
        // With a valid token but no key, the server answers 500 and names the missing key.
        HttpResponse<String> invalid = http("POST", "/api/v1/conf/get", "{\"config_type\": \"system\", \"component\": \"iw-conf\"}", token);
        assertEquals(500, invalid.statusCode());
        assertTrue(invalid.body().contains("key cannot be null or empty"));
        // the client checks the request itself and sends nothing
        assertNull(client.getConfig(new GetConfigRequest().setConfigType(ConfigType.SYSTEM)));
    }

    @Test
    public void aChangeWithoutAFileAnswersFailure() throws Exception {
        // An add for the admin component sent as system config answers failure. The error names
        // the request kind "add".
        JsonObject reply = new JsonObject(http("PUT", "/api/v1/conf/add",
                "{\"config_type\": \"system\", \"component\": \"admin\", \"key\": \"k\", \"value\": \"v\"}", token).body());
        assertEquals("failure", reply.getString("status"));
        assertEquals("add", reply.getJsonArray("error").getJsonObject(0).getString("request"));
        // A delete of a path missing from a Tomcat XML file reports the invalid XPath text in its
        // error list.
        JsonArray deleted = new JsonObject(client.deleteConfig(new DeleteConfigRequest().setConfigType(ConfigType.INFRASTRUCTURE)
                .setComponent(Component.QUERY_SERVICE_TOMCAT).setKey("/Server/Nothing"))).getJsonArray("error");
        assertEquals("The Given XPath is Invalid or do not exist.", deleted.getJsonObject(0).getString("error"));
    }

    @Test
    public void mergeOfAMissingOrOutsideFileIsRefused() throws Exception {
        // A missing source file answers 500, and the body names the file.
        HttpResponse<String> missing = http("POST", "/api/v1/conf/merge", "{\"source_config_path\": \"$IW_HOME/conf/none.json\"}", token);
        assertEquals(500, missing.statusCode());
        assertTrue(missing.body(), missing.body().contains("none.json"));
        // A path that climbs out with ".." answers 400.
        assertEquals(400, http("POST", "/api/v1/conf/merge", "{\"source_config_path\": \"/../x.json\"}", token).statusCode());
    }
}
