/*
 * Deploys MetaDBVerticle on a free port with the platform configuration from IW_HOME. It drives
 * the verticle's HTTP API under /api/v1/metadata/ with a WebClient and checks the replies against
 * data seeded into the iwmetadb database before each test. Requests carry the static default
 * delegation token as a bearer token, and call turns each asynchronous response into a blocking
 * result. Tests cover collection management, find, insert, update and delete with their options,
 * token checks, validation errors, and the dependents route for each entity type.
 */
package io.milerix.platform.metadb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpRequest;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MetaDBVerticle on a free port against the in-process MongoDB stand-in, seeded from src/test/resources/seed.
 */
public class MetaDBVerticleTest {
    /**
     * ServerUtil's base path plus the slash before the route name.
     */
    private static final String API = "/api/v1/metadata/";
    private static Vertx vertx;
    private static WebClient client;
    /**
     * Read from the static config; the tests that expect 401 send no token or a malformed one
     * instead.
     */
    private static String token;
    /**
     * Port of the shared MongoStandIn server, needed to seed it before each test.
     */
    private static int mongoPort;

    @BeforeClass
    public static void deploy() throws Exception {
        // Starting the shared server first provides its port for seeding.
        mongoPort = MongoStandIn.shared().getLocalAddress().getPort();
        token = IWConf.getStaticConf().getString("default_delegation_token");
        // The verticle's config is the platform configuration file under IW_HOME, so that system
        // property must be set for the class to run.
        JsonObject config = new JsonObject(new String(Files.readAllBytes(
                new File(System.getProperty("IW_HOME"), "platform/conf/platform-config.json").toPath())));
        int port;
        // Binding port 0 asks the OS for a free port, which is released when the socket closes and
        // then handed to the verticle.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Only the metadb-service port is changed; the rest of the file is used as it is.
        config.getJsonObject("metadb-service").put("port", port);
        vertx = Vertx.vertx();
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(MetaDBVerticle.class.getName(), new DeploymentOptions().setConfig(config),
                ar -> { if (ar.succeeded()) deployed.complete(ar.result()); else deployed.completeExceptionally(ar.cause()); });
        // Waits for deployment, so no test starts before the server listens. A failed deploy
        // surfaces here and fails the whole class.
        deployed.get(30, TimeUnit.SECONDS);
        // Default host and port let every request give only its path.
        client = WebClient.create(vertx, new io.vertx.ext.web.client.WebClientOptions().setDefaultHost("127.0.0.1").setDefaultPort(port));
    }

    @AfterClass
    public static void close() {
        vertx.close();
    }

    @Before
    public void seed() throws Exception {
        // Seeding from the files before each test gives every test the same starting data,
        // whatever earlier tests changed.
        MongoStandIn.seed(mongoPort, new File("src/test/resources/seed"), "iwmetadb");
    }

    /**
     * Sends one request, adding the bearer header only when a token is given, and waits up to 30
     * seconds. It does not check the status, so tests of error replies use it directly.
     */
    private static HttpResponse<Buffer> call(HttpMethod method, String path, String bearer, JsonObject body) throws Exception {
        HttpRequest<Buffer> request = client.request(method, API + path);
        if (bearer != null) {
            request.putHeader("Authorization", "Bearer " + bearer);
        }
        CompletableFuture<HttpResponse<Buffer>> response = new CompletableFuture<>();
        Handler<AsyncResult<HttpResponse<Buffer>>> done = ar -> {
            if (ar.succeeded()) response.complete(ar.result()); else response.completeExceptionally(ar.cause());
        };
        // Without a body the request asks for JSON and sends nothing. With one, sendJsonObject
        // sends it as the JSON request body.
        if (body == null) {
            request.putHeader("Accept", "application/json").send(done);
        } else {
            request.sendJsonObject(body, done);
        }
        return response.get(30, TimeUnit.SECONDS);
    }

    /**
     * Fails the test, with the body as the message, unless the status is 200. It then returns the
     * reply's result field, whose type depends on the route.
     */
    private static Object result(HttpMethod method, String path, JsonObject body) throws Exception {
        HttpResponse<Buffer> response = call(method, path, token, body);
        assertEquals(response.bodyAsString(), 200, response.statusCode());
        return response.bodyAsJsonObject().getValue("result");
    }

    /**
     * Finds in tables. options is added only when given, so the null case exercises the route
     * without options.
     */
    private static JsonArray find(JsonObject query, JsonObject options) throws Exception {
        JsonObject body = new JsonObject().put("collection", "tables").put("query", query);
        return (JsonArray) result(HttpMethod.POST, "find", options == null ? body : body.put("options", options));
    }

    @Test
    public void collectionsAreListedCreatedAndDropped() throws Exception {
        // cubes comes from the seed data, so the list reflects the live database.
        assertTrue(((JsonArray) result(HttpMethod.GET, "collections", null)).contains("cubes"));
        result(HttpMethod.POST, "collection/create", new JsonObject().put("collection", "scratch"));
        assertTrue(((JsonArray) result(HttpMethod.GET, "collections", null)).contains("scratch"));
        result(HttpMethod.DELETE, "collection/drop", new JsonObject().put("collection", "scratch"));
        assertTrue(!((JsonArray) result(HttpMethod.GET, "collections", null)).contains("scratch"));
    }

    @Test
    public void findWithAndWithoutOptions() throws Exception {
        JsonArray all = find(new JsonObject().put("source", "s1"), null);
        assertEquals(2, all.size());
        // The first of the two s1 documents comes back with its _id in {"$oid"} form.
        assertEquals("5f00000000000000000000a1", all.getJsonObject(0).getJsonObject("_id").getString("$oid"));

        // All documents, sorted by rows descending, one kept, projected to name. The one with the
        // most rows is items, and the projection leaves rows out.
        JsonArray limited = find(new JsonObject(), new JsonObject().put("sort", new JsonObject().put("rows", -1))
                .put("limit", 1).put("fields", new JsonObject().put("name", 1)));
        assertEquals(1, limited.size());
        assertEquals("items", limited.getJsonObject(0).getString("name"));
        assertTrue(!limited.getJsonObject(0).containsKey("rows"));
    }

    @Test
    public void insertRepliesWithTheNewOrGivenId() throws Exception {
        JsonObject generated = (JsonObject) result(HttpMethod.POST, "insert", new JsonObject().put("collection", "tables")
                .put("insert", new JsonObject().put("name", "new")));
        // The generated ObjectId comes back in {"$oid"} form and can be used directly as a find
        // filter.
        String id = generated.getJsonObject("_id").getString("$oid");
        assertEquals("new", find(new JsonObject().put("_id", new JsonObject().put("$oid", id)), null).getJsonObject(0).getString("name"));

        JsonObject given = (JsonObject) result(HttpMethod.POST, "insert", new JsonObject().put("collection", "tables")
                .put("insert", new JsonObject().put("_id", new JsonObject().put("$oid", "5f00000000000000000000a7")).put("name", "given")));
        // A given _id is kept and echoed back in the same form.
        assertEquals(new JsonObject().put("$oid", "5f00000000000000000000a7"), given.getJsonObject("_id"));
    }

    @Test
    public void updateSetsManyOneOrUpserts() throws Exception {
        // By default update changes every match, here both s1 documents, so doc_modified is 2.
        JsonObject many = (JsonObject) result(HttpMethod.PUT, "update", new JsonObject().put("collection", "tables")
                .put("query", new JsonObject().put("source", "s1")).put("set", new JsonObject().put("state", "ready")));
        assertEquals(2L, (long) many.getLong("doc_modified"));

        // multi false limits the update to one document, so doc_modified is 1.
        JsonObject one = (JsonObject) result(HttpMethod.PUT, "update", new JsonObject().put("collection", "tables")
                .put("query", new JsonObject().put("source", "s1")).put("set", new JsonObject().put("state", "old"))
                .put("options", new JsonObject().put("multi", false)));
        assertEquals(1L, (long) one.getLong("doc_modified"));

        // With upsert and no document named fresh, nothing matches (doc_matched 0). A new document
        // with name fresh and source s9 is inserted, which the find then counts.
        JsonObject upserted = (JsonObject) result(HttpMethod.PUT, "update", new JsonObject().put("collection", "tables")
                .put("query", new JsonObject().put("name", "fresh")).put("set", new JsonObject().put("source", "s9"))
                .put("options", new JsonObject().put("upsert", true)));
        assertEquals(0L, (long) upserted.getLong("doc_matched"));
        assertEquals(1, find(new JsonObject().put("source", "s9"), null).size());
    }

    @Test
    public void deleteRemovesAllOrOne() throws Exception {
        // multi false removes one of the two s1 documents. The empty query then removes the two
        // documents still in the collection.
        JsonObject one = (JsonObject) result(HttpMethod.DELETE, "delete", new JsonObject().put("collection", "tables")
                .put("query", new JsonObject().put("source", "s1")).put("options", new JsonObject().put("multi", false)));
        assertEquals(1L, (long) one.getLong("removed_count"));
        JsonObject all = (JsonObject) result(HttpMethod.DELETE, "delete", new JsonObject().put("collection", "tables")
                .put("query", new JsonObject()));
        assertEquals(2L, (long) all.getLong("removed_count"));
    }

    @Test
    public void missingOrBadTokenGets401() throws Exception {
        // Sends no Authorization header, then a bearer value that is not a valid token; both get
        // 401.
        assertEquals(401, call(HttpMethod.GET, "collections", null, null).statusCode());
        assertEquals(401, call(HttpMethod.POST, "find", "not.a.token", new JsonObject().put("collection", "tables")
                .put("query", new JsonObject())).statusCode());
    }

    @Test
    public void invalidQueryListsItsErrors() throws Exception {
        // The body lacks collection, so validation fails, and the route answers 500 with the error
        // text in the body.
        HttpResponse<Buffer> response = call(HttpMethod.POST, "find", token, new JsonObject().put("query", new JsonObject()));
        assertEquals(500, response.statusCode());
        assertTrue(response.bodyAsString().contains("Find collection name cannot be null"));
    }

    /**
     * Calls GET <type>/<id>/dependents and renders each result as entity_type:last two hex
     * characters of entity_id, then the dependent_versions array when present, separated by
     * spaces. For example, a pipeline whose id ends in 01 with versions V1 and V2 becomes
     * pipeline:01["V1","V2"]. substring(22) keeps the last two of the 24 hex characters.
     */
    private static String dependents(String type, String id) throws Exception {
        HttpResponse<Buffer> response = call(HttpMethod.GET, type + "/" + id + "/dependents", token, null);
        assertEquals(response.bodyAsString(), 200, response.statusCode());
        StringBuilder found = new StringBuilder();
        for (Object o : response.bodyAsJsonObject().getJsonArray("result")) {
            JsonObject entity = (JsonObject) o;
            found.append(entity.getString("entity_type")).append(':')
                    .append(entity.getJsonObject("entity_id").getString("$oid").substring(22))
                    .append(entity.containsKey("dependent_versions") ? entity.getJsonArray("dependent_versions").toString() : "")
                    .append(' ');
        }
        return found.toString().trim();
    }

    /**
     * Each assertion also fixes the order in which the route lists the dependents.
     */
    @Test
    public void dependentsByEntityType() throws Exception {
        // tables: pipelines reading the table (one entry, every version) and cubes
        assertEquals("pipeline:01[\"V1\",\"V2\"] cube:c1", dependents("table", "5f00000000000000000000a1"));
        // sources: pipelines, cubes and workflows naming the source
        assertEquals("pipeline:01[\"V1\",\"V2\"] cube:c1 workflow:e1", dependents("source", "5f00000000000000000000b1"));
        // pipelines: pipelines reading the pipeline and workflows running it
        assertEquals("pipeline:02[\"V1\"] workflow:e2", dependents("pipeline", "5f0000000000000000000001"));
        // cubes: workflows, the id compared without case
        assertEquals("workflow:e1", dependents("cube", "5f00000000000000000000c1"));
    }

    @Test
    public void referencesWithoutATableIdAreSkipped() throws Exception {
        // a source node and a cube table that name only the source, not a table
        JsonObject bySourceOnly = new JsonObject().put("properties", new JsonObject().put("entity_type", "source")
                .put("entity_id", "5f00000000000000000000b2"));
        // A version of a pipeline whose only node is SOURCE_c. Had it counted, a pipeline ending
        // in 03 would appear in the list.
        result(HttpMethod.POST, "insert", new JsonObject().put("collection", "pipeline_versions").put("insert", new JsonObject()
                .put("pipeline_id", new JsonObject().put("$oid", "5f0000000000000000000003")).put("version", 1)
                .put("model", new JsonObject().put("nodes", new JsonObject().put("SOURCE_c", bySourceOnly)))));
        // A cube whose table t2 names only the source. Had it counted, a second cube would appear.
        result(HttpMethod.POST, "insert", new JsonObject().put("collection", "cubes").put("insert", new JsonObject()
                .put("definition", new JsonObject().put("tables", new JsonObject().put("t2", bySourceOnly)))));
        assertEquals("pipeline:01[\"V1\",\"V2\"] cube:c1", dependents("table", "5f00000000000000000000a1"));
    }

    @Test
    public void seededTableDependentsListTheCubeAndItsWorkflow() throws Exception {
        // Adds IW_HOME's seed on top of the per-test seed, then checks ids that come from it.
        MongoStandIn.seed(mongoPort, new File(System.getProperty("IW_HOME"), "seed"), "iwmetadb");
        // iw_home's seed: sales_model is a table of sales_cube, which nightly_load builds
        assertEquals("cube:01", dependents("table", "65b000000000000000000003"));
        assertEquals("workflow:01", dependents("cube", "65e000000000000000000001"));
    }

    @Test
    public void dependentsFailForOtherTypesAndUnreadableDocuments() throws Exception {
        // domain is not a supported type, so the route answers 500 with the message; report gets
        // 500 as well.
        HttpResponse<Buffer> domain = call(HttpMethod.GET, "domain/5f00000000000000000000a1/dependents", token, null);
        assertEquals(500, domain.statusCode());
        assertTrue(domain.bodyAsString().contains("Entity type not supported"));
        assertEquals(500, call(HttpMethod.GET, "report/5f00000000000000000000a1/dependents", token, null).statusCode());
        // a pipeline version without pipeline_id is answered with an error, not left hanging
        result(HttpMethod.POST, "insert", new JsonObject().put("collection", "pipeline_versions")
                .put("insert", new JsonObject().put("version", 3)));
        // The same table id answers 200 in the other tests, so the 500 here comes from the
        // inserted version.
        assertEquals(500, call(HttpMethod.GET, "table/5f00000000000000000000a1/dependents", token, null).statusCode());
    }
}
