/*
 * Starts the MetaDB HTTP service as a Vert.x verticle. start first loads the service settings from
 * the deployment config into the two public fields. It then builds a Router with a root status
 * page and the JSON API routes, and opens a plain or TLS server from those settings.
 * registerRoutes is static and takes the settings and Vertx as arguments, so it reads no instance
 * state. The start future completes or fails only when the listen callback reports back.
 */
package io.milerix.platform.metadb.server;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.metadb.server.controller.EntityController;
import io.milerix.platform.metadb.server.controller.MetadataController;
import io.milerix.platform.metadb.server.util.ServerUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.core.net.JksOptions;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDBVerticle extends AbstractVerticle {

    private final Logger LOGGER = LoggerFactory.getLogger(MetaDBVerticle.class);
    /**
     * Whole deployment config, set by init; metaDBServiceConfigs is the MetaDB section taken from
     * it, and it is what the route and server setup read.
     */
    public JsonObject platformConfigs;
    public JsonObject metaDBServiceConfigs;

    @Override
    public void start(Future<Void> fut) {
        LOGGER.info("Initializing Milerix MetaDB service  ...");
        // init runs outside the try, so a missing config throws its NullPointerException out of
        // start and fails the deployment instead of reaching System.exit.
        init();
        try {
            Router router = Router.router(vertx);
            // Matches the exact root path only and answers with an HTML heading stamped with the
            // server's current local time.
            router.route("/").handler(routingContext -> {
                HttpServerResponse response = routingContext.response();
                response
                        .putHeader("content-type", "text/html")
                        .end(String.format("<h1>Milerix Metastore service - %s</h1>", LocalDateTime.now()));
            });
            registerRoutes(router, metaDBServiceConfigs, vertx);

            setServer(fut, router);

        } catch (Exception ex) {
            LOGGER.error("Failed to initialize metaDB service", ex);
            // Only exceptions raised synchronously while building routes or the server land here,
            // including the keystore checks in setServer; a failed listen is reported through the
            // future instead.
            System.exit(1);
        }
    }

    /**
     * Every path is the API version prefix joined by a slash to a suffix, so a prefix V gives
     * V/ping and V/:entityType/:entityId/dependents.
     */
    public static void registerRoutes(Router router, JsonObject metaDBServiceConfigs, Vertx vertx) {

        // Catch-all route under the version prefix, registered first so the BodyHandler buffers
        // the request body before the controller handlers read it with getBodyAsString; consumes
        // and produces limit it to JSON.
        router.route(String.format("%s/%s", ServerUtil.getApiVersion(), "*")).handler(BodyHandler.create())
                .consumes("application/json").produces("application/json");

        // The MetaDB settings, not the whole platform config, are what reach the controller's
        // constructor, which hands them to its authentication service.
        MetadataController metadataController = new MetadataController(metaDBServiceConfigs);
        EntityController entityController = new EntityController();

        router.get(String.format("%s/%s", ServerUtil.getApiVersion(), "ping"))
                .handler(context -> ApiUtil.ping((RoutingContext) context));

        router.get(String.format("%s/%s", ServerUtil.getApiVersion(), "collections"))
                .handler(metadataController::getCollections);

        router.post(String.format("%s/%s", ServerUtil.getApiVersion(), "collection/create"))
                .handler(metadataController::createCollection);

        router.delete(String.format("%s/%s", ServerUtil.getApiVersion(), "collection/drop"))
                .handler(metadataController::dropCollection);

        router.post(String.format("%s/%s", ServerUtil.getApiVersion(), "find"))
                .handler(metadataController::find);

        router.post(String.format("%s/%s", ServerUtil.getApiVersion(), "insert"))
                .handler(metadataController::insert);

        router.put(String.format("%s/%s", ServerUtil.getApiVersion(), "update"))
                .handler(metadataController::update);

        router.delete(String.format("%s/%s", ServerUtil.getApiVersion(), "delete"))
                .handler(metadataController::remove);

        // The entityType and entityId segments become the path parameters that EntityController
        // reads with pathParam.
        router.get(String.format("%s/%s", ServerUtil.getApiVersion(), ":entityType/:entityId/dependents"))
                .handler(entityController::getDependentEntities);
    }

    private void setServer(Future<Void> fut, Router router) {
        // Create the HTTP server
        if (metaDBServiceConfigs.getBoolean("ssl", false)) {
            // Keys such as ssl.keystore.path are looked up as single literal keys in the settings
            // object, not as nested objects; a missing path or password throws here and start
            // exits the process.
            Preconditions.checkNotNull(metaDBServiceConfigs.getString("ssl.keystore.path"),
                    "Milerix metadb server keystore path not provided");

            Preconditions.checkNotNull(metaDBServiceConfigs.getString("ssl.keystore.password"),
                    "Milerix metadb server keystore password not provided");

            // The keystore is JKS, and its path first passes through
            // CommonsUtil.resolveEnvVariableInPath before being handed to Vert.x.
            HttpServer server = vertx.createHttpServer(
                    new HttpServerOptions()
                            .setSsl(true)
                            .setKeyStoreOptions(
                                    new JksOptions()
                                            .setPath(CommonsUtil.resolveEnvVariableInPath
                                                    (metaDBServiceConfigs.getString("ssl.keystore.path")))
                                            .setPassword(metaDBServiceConfigs.getString("ssl.keystore.password")))
            );
            // Both branches send every request through the same Router; TLS listens on ssl.port
            // (default 4443) and plain HTTP on port (default 8080).
            server.requestHandler(router::accept)
                    .listen(metaDBServiceConfigs.getInteger("ssl.port", 4443), getServerHandler(fut));
        } else {
            HttpServer server = vertx.createHttpServer();
            server.requestHandler(router::accept)
                    .listen(metaDBServiceConfigs.getInteger("port", 8080), getServerHandler(fut));
        }
    }

    /**
     * Bridges the listen result to the verticle's start future, so deployment succeeds only after
     * the port is bound; on failure the cause is logged and passed on unchanged.
     */
    private Handler<AsyncResult<HttpServer>> getServerHandler(Future<Void> fut) {
        return res -> {
            if (res.succeeded()) {
                LOGGER.info("Milerix MetaDB server started.");
                fut.complete();
            } else {
                LOGGER.error("Milerix MetaDB server failed to start. {}", res.cause().getMessage());
                fut.fail(res.cause());
            }
        };
    }

    private void init() {
        // Reads the config given at deployment, such as the JSON file passed with -conf.
        platformConfigs = vertx.getOrCreateContext().config();
        Preconditions.checkNotNull(platformConfigs, "Platform configurations are not provided. " +
                "Please provide it using '-conf <file.json>' option.");

        // Extracts the MetaDB section; if it is absent, the check throws with a hint to inspect
        // the platform configuration file.
        metaDBServiceConfigs = CommonsUtil.getMetaDBServiceConfig(platformConfigs);
        Preconditions.checkNotNull(metaDBServiceConfigs, "MetaDB service configurations are not provided. " +
                "Please check platform configurations file.");
    }
}
