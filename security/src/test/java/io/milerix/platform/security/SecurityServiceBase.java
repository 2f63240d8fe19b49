/*
 * Shared base of the security service tests, holding its Vert.x instance, web client and MongoDB
 * port in static fields. A subclass's @BeforeClass calls seed() and then deploy(). The request
 * helpers need deploy() first, since client is null until then. Each request blocks until its
 * response arrives. close() closes the Vert.x instance created by the last deploy().
 */
package io.milerix.platform.security;

import io.milerix.platform.stubs.mongodb.MongoStandIn;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpRequest;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;

/**
 * Deploys SecurityVerticle on a free port (settings of IW_HOME) against the in-process MongoDB
 * stand-in seeded from IW_HOME/seed, and calls its routes.
 */
abstract class SecurityServiceBase {
    /**
     * Prefix put before every path given to call, json and login.
     */
    static final String API = "/api/v1/security/";
    static Vertx vertx;
    static WebClient client;
    static int mongoPort;

    static void seed() throws Exception {
        // Records the port of the shared MongoDB server that every test class uses.
        mongoPort = MongoStandIn.shared().getLocalAddress().getPort();
        // Loads the documents under IW_HOME/seed into the iwmetadb database.
        MongoStandIn.seed(mongoPort, new File(System.getProperty("IW_HOME"), "seed"), "iwmetadb");
    }

    static void deploy() throws Exception {
        JsonObject config = new JsonObject(new String(Files.readAllBytes(
                new File(System.getProperty("IW_HOME"), "platform/conf/platform-config.json").toPath())));
        int port;
        // Binds port 0 to get a free port, then releases it for the service; another process could
        // take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Only the auth-service port is overridden; all other settings come from
        // platform-config.json as read.
        config.getJsonObject("auth-service").put("port", port);
        vertx = Vertx.vertx();
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(SecurityVerticle.class.getName(), new DeploymentOptions().setConfig(config),
                ar -> { if (ar.succeeded()) deployed.complete(ar.result()); else deployed.completeExceptionally(ar.cause()); });
        // Blocks setup until deployment finishes. A failed deployment is rethrown as an
        // ExecutionException, and one taking over 30 seconds fails with a TimeoutException.
        deployed.get(30, TimeUnit.SECONDS);
        // Default host and port let call pass only the path.
        client = WebClient.create(vertx, new WebClientOptions().setDefaultHost("127.0.0.1").setDefaultPort(port));
    }

    @AfterClass
    public static void close() {
        vertx.close();
    }

    /**
     * Encodes user:password in Base64; for example basic("a", "b") gives "Basic YTpi".
     */
    static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static HttpResponse<Buffer> call(HttpMethod method, String path, String authorization, JsonObject body) throws Exception {
        HttpRequest<Buffer> request = client.request(method, API + path);
        // A null authorization sends no Authorization header at all.
        if (authorization != null) {
            request.putHeader("Authorization", authorization);
        }
        CompletableFuture<HttpResponse<Buffer>> response = new CompletableFuture<>();
        // A null body sends the request without a body; otherwise the object is sent as JSON.
        if (body == null) {
            request.send(ar -> { if (ar.succeeded()) response.complete(ar.result()); else response.completeExceptionally(ar.cause()); });
        } else {
            request.sendJsonObject(body, ar -> { if (ar.succeeded()) response.complete(ar.result()); else response.completeExceptionally(ar.cause()); });
        }
        // Waits up to 30 seconds; a transport failure surfaces as an ExecutionException.
        return response.get(30, TimeUnit.SECONDS);
    }

    static JsonObject json(HttpMethod method, String path, String authorization, JsonObject body) throws Exception {
        return call(method, path, authorization, body).bodyAsJsonObject();
    }

    /** Logs in with Basic credentials and returns the authentication token. */
    static String login(String user, String password) throws Exception {
        JsonObject answer = json(HttpMethod.GET, "authenticate/user", basic(user, password), null);
        // Assumes the login succeeded, as it reads the token from the result object.
        return answer.getJsonObject("result").getString("authentication_token");
    }
}
