/*
 * Starts the security HTTP service: start reads the auth service block from the deployment config,
 * builds a router, attaches the routes through registerRoutes, then binds an HTTP server. init
 * must run before listen because the port comes from authServiceConfigs. registerRoutes is static
 * and builds its own controller instances, so any router can receive the same routes without a
 * deployed verticle.
 */
package io.milerix.platform.security;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.security.controller.Authentication;
import io.milerix.platform.security.controller.Authorization;
import io.milerix.platform.security.controller.Misc;
import io.milerix.platform.security.util.SecurityUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

public class SecurityVerticle extends AbstractVerticle {

    /**
     * Set by init and null until then; listen reads its port from it.
     */
    private JsonObject authServiceConfigs;

    public static void registerRoutes(Router router) {
        Authentication authenticationHandler = new Authentication();
        Authorization authorizationHandler = new Authorization();
        Misc miscHandler = new Misc();

        router.route(String.format("%s/%s", SecurityUtil.getApiVersion(), "*"))
                .handler(BodyHandler.create())
                .consumes("application/json")
                .produces("application/json");

        router.route("/").handler(miscHandler::landingPage);
        router.route("/ping").handler(miscHandler::healthCheck);

        // Each path is the version prefix, a slash and a suffix, so for a prefix V this one is
        // 'V/authenticate/user'.
        router.get(String.format("%s/%s", SecurityUtil.getApiVersion(), "authenticate/user")).handler(authenticationHandler::authenticate);

        router.post(String.format("%s/%s", SecurityUtil.getApiVersion(), "authorise/user")).handler(authorizationHandler::authorise);

        router.get(String.format("%s/%s", SecurityUtil.getApiVersion(), "test_connection")).handler(authenticationHandler::testConnection);

        // The :type segment is a path parameter read by Misc.blacklist.
        router.post(String.format("%s/%s", SecurityUtil.getApiVersion(), "blacklist/:type")).handler(miscHandler::blacklist);

        router.get(String.format("%s/%s", SecurityUtil.getApiVersion(), "validate/token")).handler(miscHandler::checkValidity);

        router.post(String.format("%s/%s", SecurityUtil.getApiVersion(), "is_locked/user")).handler(miscHandler::isUserLocked);

        router.post(String.format("%s/%s", SecurityUtil.getApiVersion(), "unlock/user")).handler(miscHandler::unlockUser);

        router.post(String.format("%s/%s", SecurityUtil.getApiVersion(), "get/user/data")).handler(authenticationHandler::getUserData);

        router.get(String.format("%s/%s", SecurityUtil.getApiVersion(), "kerberos/refresh")).handler(authorizationHandler::refreshKerberosTicket);
    }

    @Override
    public void start(Future<Void> fut) {
        init();
        Router router = Router.router(vertx);
        SecurityVerticle.registerRoutes(router);
        // The future completes only once the port is bound, so deployment fails if binding fails.
        // The port defaults to 3014 when the config has no 'port'.
        vertx.createHttpServer()
                .requestHandler(router::accept)
                .listen(authServiceConfigs.getInteger("port", 3014),
                        result -> {
                            if (result.succeeded()) {
                                fut.complete();
                            } else {
                                fut.fail(result.cause());
                            }
                        });
    }

    private void init() {
        JsonObject platformConfigs = vertx.getOrCreateContext().config();
        // A null config throws here, out of start, so start stops before any server is created.
        Preconditions.checkNotNull(platformConfigs, "Platform configurations are not provided. Please provide it using '-conf <file.json>' option.");
        authServiceConfigs = CommonsUtil.getAuthServiceConfig(platformConfigs);
        Preconditions.checkNotNull(authServiceConfigs, "Auth service configurations are not provided. Please check platform configurations file.");
    }
}
