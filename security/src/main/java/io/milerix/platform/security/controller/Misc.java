/*
 * Serves the landing page and health check, plus operations on accounts and tokens: reading
 * lockout state, unlocking a user, blacklisting by user or by token, and checking a token's
 * validity. The admin handlers share one sequence: parse the Authorization header, require exactly
 * one value, pass it to authoriseAdmin, read a field from the JSON body, then call a shared
 * utility. Any exception, including a missing body or field, goes to handleException with the
 * 'default' category.
 */
package io.milerix.platform.security.controller;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.util.TokenUtil;
import io.milerix.platform.security.util.IWSecurityUtil;
import io.jsonwebtoken.Claims;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Misc {

    private static final Logger LOGGER = LoggerFactory.getLogger(Misc.class.getName());

    public void landingPage(RoutingContext routingContext) {
        routingContext.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, "text/html")
                .end("<h1>Welcome to Milerix Security Service</h1>");
    }

    /**
     * Needs no header and calls nothing else, so it shows only that the server answers.
     */
    public void healthCheck(RoutingContext routingContext) {
        routingContext.response().putHeader(HttpHeaders.CONTENT_TYPE, "text/html").end("pong");
    }

    public void isUserLocked(RoutingContext routingContext) {
        try {
            String[] credentials = IWSecurityUtil.parseAuthHeader(routingContext.request().getHeader("Authorization"));
            if (credentials.length != 1) {
                throw new UnsupportedOperationException("Bad Request: Invalid Header");
            }
            IWSecurityUtil.authoriseAdmin(credentials[0]);
            // getBodyAsJson gives null when there is no JSON body, and the resulting
            // NullPointerException is handled by the catch like any other failure.
            String user = routingContext.getBodyAsJson().getString("user_email");
            Preconditions.checkNotNull(user, "User ID cannot be null");

            // Any positive duration counts as locked. For example, 0 gives is_locked false, and
            // 120 gives true with 120 as the remaining time.
            long lockoutDuration = CommonsUtil.getAccountLockoutDuration(user);
            JsonObject responseObj = new JsonObject().put("is_locked", lockoutDuration > 0)
                    .put("remaining_lockout_time", lockoutDuration);

            routingContext.response()
                    .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                    .end(Json.encodePrettily(new JsonObject().put("result", responseObj)));
        } catch (Exception ex) {
            LOGGER.error("Failed to check account Lockout Status", ex);
            LOGGER.error("Caused by", ex);
            IWSecurityUtil.handleException(ex, routingContext, "default");
        }
    }

    public void blacklist(RoutingContext routingContext) {
        try {
            String[] credentials = IWSecurityUtil.parseAuthHeader(routingContext.request().getHeader("Authorization"));
            if (credentials.length != 1) {
                throw new UnsupportedOperationException("Bad Request: Invalid Header");
            }
            IWSecurityUtil.authoriseAdmin(credentials[0]);

            // Always set, because the route only matches with a :type segment. The comparison is
            // case sensitive, so 'User' falls to the unsupported branch.
            String type = routingContext.request().getParam("type");
            if(type.equals("user")) {
                String userId = routingContext.getBodyAsJson().getString("user_email");
                Preconditions.checkNotNull(userId, "User ID cannot be null");
                IWSecurityUtil.blacklistUserTokens(userId);

                routingContext.response()
                        .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                        .end(Json.encodePrettily(new JsonObject().put("result", "User successfully blacklisted")));
            } else if (type.equals("token")) {
                String token = routingContext.getBodyAsJson().getString("token");
                Preconditions.checkNotNull(token, "Token cannot be null");
                IWSecurityUtil.blacklistToken(token);

                routingContext.response()
                        .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                        .end(Json.encodePrettily(new JsonObject().put("result", "Token successfully blacklisted")));
            } else {
                LOGGER.error("Blacklisting type:{} is not supported", type);
                // Thrown rather than answered directly, so the reply goes through handleException
                // like other failures.
                throw new UnsupportedOperationException(String.format("Blacklisting type:%s is not supported", type));
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to blacklist user/token", ex);
            LOGGER.error("Caused By", ex.getCause());
            IWSecurityUtil.handleException(ex, routingContext, "default");
        }
    }

    public void unlockUser(RoutingContext routingContext) {
        try {
            String[] credentials = IWSecurityUtil.parseAuthHeader(routingContext.request().getHeader("Authorization"));
            if (credentials.length != 1) {
                throw new UnsupportedOperationException("Bad Request: Invalid Header");
            }
            IWSecurityUtil.authoriseAdmin(credentials[0]);

            String user = routingContext.getBodyAsJson().getString("user_email");
            Preconditions.checkNotNull(user, "User ID cannot be null");

            // Success is reported once the failed-login count has been reset without an exception.
            CommonsUtil.resetFailedLoginAttempts(user);
            JsonObject responseObj = new JsonObject().put("status", "success");

            routingContext.response()
                    .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                    .end(Json.encodePrettily(new JsonObject().put("result", responseObj)));
        } catch (Exception ex) {
            LOGGER.error("Failed to unlock user", ex);
            LOGGER.error("Caused by", ex);
            IWSecurityUtil.handleException(ex, routingContext, "default");
        }
    }

    public void checkValidity(RoutingContext routingContext) {
        try {
            // Takes the first header value without checking the count; an empty result throws an
            // index error that the catch handles.
            String token = IWSecurityUtil.parseAuthHeader(routingContext.request().getHeader("Authorization"))[0];
            Preconditions.checkNotNull(token, "Token cannot be null");
            // There is no authoriseAdmin call here; the token checked is the caller's own header
            // value.
            if (TokenUtil.isValid(token)) {
                Claims claims = TokenUtil.parseToken(token);
                // The subject must be JSON object text because it is parsed into the payload.
                // Expiry is the expiration time in milliseconds since the epoch.
                JsonObject responseObj = new JsonObject().put("payload", new JsonObject(claims.getSubject())).put("expiry", claims.getExpiration().getTime());

                routingContext.response()
                        .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                        .end(Json.encodePrettily(new JsonObject().put("result", responseObj)));
            } else {
                // An invalid token gets a direct 401 with an error body rather than going through
                // handleException.
                JsonObject errorObj = new JsonObject().put("message", "Bad Request: Your login token has expired, please log in again").put("code", 401);

                routingContext.response().setStatusCode(401)
                        .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                        .end(Json.encodePrettily(new JsonObject().put("error", errorObj)));
            }
        } catch (Exception ex) {
            LOGGER.error("Token Validation Failed failed", ex);
            LOGGER.error("Caused by", ex);
            IWSecurityUtil.handleException(ex, routingContext, "default");
        }
    }
}
