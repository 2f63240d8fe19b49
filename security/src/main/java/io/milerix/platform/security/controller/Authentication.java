/*
 * Handles the authentication endpoints: checking the configured provider's connection, logging a
 * user in, and fetching user data. Each handler parses the Authorization header and checks how
 * many values it holds. Admin-only calls pass the single value to authoriseAdmin before doing any
 * work. Provider calls that may block run through executeBlocking and answer from its callback;
 * failures from either the synchronous part or the callback go to handleException with a category
 * string.
 */
package io.milerix.platform.security.controller;

import io.milerix.platform.security.service.AuthProviderFactory;
import io.milerix.platform.security.service.AuthenticationProvider;
import io.milerix.platform.security.util.IWSecurityUtil;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Authentication {

    private static final Logger LOGGER = LoggerFactory.getLogger(Authentication.class.getName());

    /**
     * Chosen once in the constructor from the current auth mechanism, so a later change of
     * mechanism only affects instances built afterwards.
     */
    private AuthenticationProvider authProvider;

    public Authentication() {
        authProvider = AuthProviderFactory.getAuthenticator(IWSecurityUtil.getCurrentAuthMechanism());
    }

    public void testConnection(RoutingContext context) {
        try {

            String[] credentials = IWSecurityUtil.parseAuthHeader(context.request().getHeader("Authorization"));
            // Admin endpoints expect exactly one header value, which goes to authoriseAdmin before
            // anything else runs.
            if (credentials.length != 1) {
                throw new UnsupportedOperationException("Bad Request: Invalid Header");
            }
            IWSecurityUtil.authoriseAdmin(credentials[0]);

            // Called directly on the calling thread rather than through executeBlocking.
            authProvider.testConnection();
            context.response()
                    .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                    .end(Json.encodePrettily(
                            (new JsonObject()).put("status", "success").put("error", (String) null)));

        } catch (Exception ex) {
            LOGGER.error("Test connection Failed", ex);
            LOGGER.error("Caused By", ex.getCause());
            IWSecurityUtil.handleException(ex, context, "default");
        }
    }

    public void authenticate(RoutingContext context) {
        try {
            String serviceId = context.request().getParam("service_id");
            // parseBoolean yields true only for 'true' in any letter case; a missing parameter
            // gives false.
            boolean getData = Boolean.parseBoolean(context.request().getParam("get_data"));

            String[] credentials = IWSecurityUtil.parseAuthHeader(context.request().getHeader("Authorization"));
            // Login needs exactly two header values, passed in order as the first two provider
            // arguments.
            if (credentials.length != 2) {
                throw new UnsupportedOperationException("Bad Request: Invalid Header");
            }

            final Vertx vertx = Vertx.currentContext().owner();
            // With ordered set to false, blocking calls from different requests can run in
            // parallel on the worker pool. The provider must complete or fail the given future,
            // otherwise no response is sent. The callback runs after this method returns, so the
            // catch below only covers failures that happen before this call.
            vertx.executeBlocking(handler -> authProvider.authenticate(credentials[0], credentials[1], serviceId, handler, getData), false, res -> {
                if (res.succeeded()) {
                    JsonObject resultBody = (JsonObject) res.result();
                    // userData may be absent, in which case it is written as JSON null. The
                    // provider's 'token' is renamed to 'authentication_token' in the response.
                    JsonArray userData = resultBody.getJsonArray("userData", null);
                    JsonObject responseObject = new JsonObject().put("authentication_token", resultBody.getString("token"));
                    responseObject.put("userData", userData);
                    context.response()
                            .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                            .end(Json.encodePrettily(
                                    (new JsonObject()).put("result", responseObject).put("is_authenticated", true)));
                } else {
                    LOGGER.error("Authentication failed", res.cause());
                    IWSecurityUtil.handleException(res.cause(), context, "authentication");
                }
            });
        } catch (Exception ex) {
            LOGGER.error("Authentication failed", ex);
            LOGGER.error("Caused By", ex.getCause());
            IWSecurityUtil.handleException(ex, context, "authentication");
        }
    }

    public void getUserData(RoutingContext context) {
        try {
            String[] credentials = IWSecurityUtil.parseAuthHeader(context.request().getHeader("Authorization"));
            if (credentials.length != 1) {
                throw new UnsupportedOperationException("Bad Request: Invalid Header");
            }
            IWSecurityUtil.authoriseAdmin(credentials[0]);

            // A missing body or a missing 'userIds' becomes empty, so the provider gets an empty
            // list rather than null.
            JsonObject contextBody = context.getBodyAsJson();
            if (contextBody == null) {
                contextBody = new JsonObject();
            }
            JsonArray userIdsFromContext = contextBody.getJsonArray("userIds");
            if (userIdsFromContext == null) {
                userIdsFromContext = new JsonArray();
            }
            // Null entries are dropped and the rest are turned into strings, so ["a", null, 42]
            // becomes ["a", "42"].
            List<String> userIds = userIdsFromContext.stream()
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .collect(Collectors.toList());

            LOGGER.info("Retrieving data for {}", userIds);

            // Null when absent, and passed to the provider unchanged.
            String searchAttribute = contextBody.getString("searchAttribute", null);

            final Vertx vertx = Vertx.currentContext().owner();
            vertx.executeBlocking(handler -> authProvider.getUserData(userIds, searchAttribute, handler), false, res -> {
                if (res.succeeded()) {
                    JsonObject responseObject = new JsonObject().put("users", res.result());
                    context.response()
                            .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                            .end(Json.encodePrettily(new JsonObject().put("result", responseObject)));
                } else {
                    LOGGER.error("Data sync Failed", res.cause());
                    IWSecurityUtil.handleException(res.cause(), context, "default");
                }
            });

        } catch (Exception ex) {
            LOGGER.error("Data sync Failed", ex);
            LOGGER.error("Caused By", ex.getCause());
            IWSecurityUtil.handleException(ex, context, "default");
        }
    }
}
