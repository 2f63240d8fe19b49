/*
 * Starts the messaging HTTP service as a Vert.x verticle. start first reads the deployment config
 * through init, then builds a router with a plain HTML root page and the versioned JSON routes,
 * and finally binds an HTTP or HTTPS server. The start future completes or fails only from the
 * listen callback, so deployment finishes once the port is bound. init must run before
 * registerRoutes and setServer, because both read the messaging config it sets.
 */
package io.milerix.platform.messaging;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.messaging.controller.MessagingController;
import io.milerix.platform.messaging.util.MessagingUtil;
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
import io.vertx.ext.web.handler.BodyHandler;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingVerticle extends AbstractVerticle {

    private final Logger LOGGER = LoggerFactory.getLogger(MessagingVerticle.class);
    /**
     * Whole deployment config from the verticle context. messagingConfigs is the messaging section
     * that CommonsUtil extracts from it, and every later step reads only that section.
     */
    private JsonObject platformConfigs;
    private JsonObject messagingConfigs;

    @Override
    public void start(Future<Void> fut) {
        LOGGER.info("Initializing messaging services  ...");
        // init sits outside the try, so a missing config makes Preconditions throw
        // NullPointerException out of start instead of reaching the System.exit branch.
        init();
        try {
            Router router = Router.router(vertx);

            router.route("/").handler(context -> {
                HttpServerResponse response = context.response();
                // The timestamp is taken per request, so each hit shows the current server time.
                response
                        .putHeader("content-type", "text/html")
                        .end(String.format("<h1>Examplecorp Messaging service - %s</h1>", LocalDateTime.now()));
            });

            registerRoutes(router, messagingConfigs, this.vertx);
            setServer(fut, router);

        } catch (Exception ex) {
            LOGGER.error("Failed to initialize messaging service", ex);
            // Failures while building routes or creating the server end the whole JVM with status
            // 1; failures to bind reach fut through setServer instead.
            System.exit(1);
        }
    }

    private void init() {
        platformConfigs = vertx.getOrCreateContext().config();
        Preconditions.checkNotNull(platformConfigs, "Platform configurations are not provided. Please provide it using '-conf <file.json>' option.");
        this.messagingConfigs = CommonsUtil.getMessagingServiceConfig(platformConfigs);
        Preconditions.checkNotNull(this.messagingConfigs,
                "messaging service configurations are not provided. Please check platform configurations file.");

    }

    private void setServer(Future<Void> fut, Router router) {
        Handler<AsyncResult<HttpServer>> serverHandler = res -> {
            if (res.succeeded()) {
                LOGGER.info("Messaging server started");
                fut.complete();
            } else {
                LOGGER.error("Messaging Server failed to start. {}", res.cause().getMessage());
                fut.fail(res.cause());
            }
        };
        // The dotted names are single top-level keys of the messaging config, not nested objects.
        // With ssl true both keystore keys must be present and the server listens on ssl.port
        // (default 4443); otherwise it listens on port (default 8080).
        if (this.messagingConfigs.getBoolean("ssl", false)) {
            Preconditions.checkNotNull(this.messagingConfigs.getString("ssl.keystore.path"), "Messaging service keystore path not provided.");
            Preconditions.checkNotNull(this.messagingConfigs.getString("ssl.keystore.password"), "Messaging service keystore password not provided.");

            // The keystore path may contain environment variable references, which CommonsUtil
            // resolves before the JKS store is loaded.
            HttpServer server = vertx.createHttpServer(new HttpServerOptions().setSsl(true)
                    .setKeyStoreOptions(new JksOptions()
                            .setPath(CommonsUtil.resolveEnvVariableInPath(this.messagingConfigs.getString("ssl.keystore.path")))
                            .setPassword(this.messagingConfigs.getString("ssl.keystore.password"))
                    ));
            server.requestHandler(router::accept).listen(this.messagingConfigs.getInteger("ssl.port", 4443), serverHandler);
        } else {
            HttpServer server = vertx.createHttpServer();
            server.requestHandler(router::accept).listen(this.messagingConfigs.getInteger("port", 8080), serverHandler);
        }
    }


    public static void registerRoutes(Router router, JsonObject messagingConfigs, Vertx vertx) {
        // One controller, and so one set of services, is shared by both POST routes.
        final MessagingController messagingController = new MessagingController(messagingConfigs);

        // Registered before the specific routes so it runs first for paths under the API prefix.
        // BodyHandler reads the body that the controller later parses, and consumes and produces
        // limit which requests this route matches. For a prefix P the endpoints are P/ping,
        // P/slack and P/email.
        router
                .route(String.format("%s/%s", MessagingUtil.getApiVersion(), "*"))
                .handler(BodyHandler.create())
                .consumes("application/json")
                .produces("application/json");

        router.get(String.format("%s/%s", MessagingUtil.getApiVersion(), "ping")).handler(context -> ApiUtil.ping(context));
        router.post(String.format("%s/%s", MessagingUtil.getApiVersion(), "slack")).handler(messagingController::sendSlack);
        router.post(String.format("%s/%s", MessagingUtil.getApiVersion(), "email")).handler(messagingController::sendEmail);

    }
}
