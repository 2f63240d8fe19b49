/*
 * Sends JSON responses wrapped in a ResponseContext envelope and runs authentication and then
 * authorization for a request. sendResult and sendError both set the HTTP status, a UTF-8 JSON
 * content type and a pretty-printed body that repeats the status with either a result or an error
 * array. doAuthentication asks the AuthenticationService to authenticate and, if that works,
 * passes on to doAuthorization. The caller's handler receives the Authentication only after both
 * steps succeed.
 */
package io.milerix.platform.common.util;

import io.milerix.platform.common.exception.AuthorizationException;
import io.milerix.platform.common.exception.InvalidCredentialException;
import io.milerix.platform.common.model.ResponseContext;
import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.service.AuthenticationService;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiUtil.class);

    /**
     * The status goes both into the HTTP status line and into the body envelope. The result must
     * be serializable by Vert.x Json, and ending the response means nothing more can be written
     * for this request.
     */
    public static void sendResult (RoutingContext context, Integer status, Object result) {
        LOGGER.debug("Completed request: method '{}', uri '{}'. Sending response: {}", context.request().method(), context.request().uri(), result);
        LOGGER.trace("Sending response: {}", result);
        context.response().
                setStatusCode(status).
                putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                end(Json.encodePrettily(new ResponseContext().setStatus(status).setResult(result)));
    }

    /**
     * Wraps the single message in a one-element JsonArray so every error body has the same array
     * shape, e.g. "bad id" becomes ["bad id"].
     */
    public static void sendError (RoutingContext context, Integer status, String error) {
        sendError(context, status, new JsonArray().add(error));
    }

    /**
     * Logged at error level for every status passed in, including client errors such as 401.
     */
    public static void sendError (RoutingContext context, Integer status, JsonArray error) {
        LOGGER.error("Error in handling request: method '{}', uri '{}'. Errors: {}", context.request().method(), context.request().uri(), error);

        context.response().setStatusCode(status).
                putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                end(Json.encodePrettily(new ResponseContext().setStatus(status).setError(error)));
    }

    /**
     * Three outcomes are possible. If the lookup fails, a 401 is sent here and the handler is
     * never called. If the user is not authenticated, the handler gets a failed
     * InvalidCredentialException and the caller must respond. Otherwise control moves on to
     * authorization.
     */
    public static void doAuthentication (RoutingContext routingContext, AuthenticationService service,
                                          Handler<AsyncResult<Authentication>> handler) {
        service.authenticate(routingContext, authResult -> {
            if (authResult.succeeded()) {
                if (!authResult.result().isAuthenticated()) {
                    handler.handle(Future.failedFuture(new InvalidCredentialException("Invalid user credentials")));
                    return;
                }

                LOGGER.trace("Successfully authenticated request for user {}", authResult.result().getUserName());
                doAuthorization(routingContext, authResult.result(), service, handler);

            } else {
                // The failure cause's message becomes the one-element error array of the 401 body.
                ApiUtil.sendError(routingContext, 401, authResult.cause().getMessage());
            }
        });
    }

    /**
     * Follows the same pattern as doAuthentication: a failed lookup is answered here with 401, and
     * a negative answer fails the handler with AuthorizationException.
     */
    private static void doAuthorization(RoutingContext routingContext, Authentication authentication,
                                        AuthenticationService service, Handler<AsyncResult<Authentication>> handler) {
        service.authorise(authentication, authResult -> {
            if (authResult.succeeded()) {
                if (!authResult.result().isAuthorized()) {
                    handler.handle(Future.failedFuture(new AuthorizationException("User not authorized to perform this action")));
                    return;
                }

                LOGGER.debug("Successfully authorized request for user {}", authResult.result().getUserName());
                // Passes on the Authentication from the first step; the object returned by
                // authorise is used only for its authorized flag and the logged user name.
                handler.handle(Future.succeededFuture(authentication));

            } else {
                ApiUtil.sendError(routingContext, 401, authResult.cause().getMessage());
            }
        });

    }

    /**
     * Health check that always answers 200 with the string "pong!" as the result.
     */
    public static void ping (RoutingContext routingContext) {
        ApiUtil.sendResult(routingContext, 200, "pong!");
    }

}
