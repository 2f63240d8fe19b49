/*
 * Implements the two-step check over HTTP bearer tokens. authenticate reads the token from the
 * Authorization header and validates it through TokenUtil. On success it gives the handler an
 * Authentication carrying the user email, the parsed Token and the raw token string. authorise
 * accepts any non-null Authentication and marks it authorised. Exceptions thrown inside either
 * method are caught and passed to the handler as failures.
 */
package io.milerix.platform.common.service;

import io.milerix.platform.common.exception.InvalidCredentialException;
import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.model.auth.tokens.Token;
import io.milerix.platform.common.util.TokenUtil;
import io.jsonwebtoken.ExpiredJwtException;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationServiceImpl implements AuthenticationService {

    private final Logger LOGGER = LoggerFactory.getLogger(AuthenticationServiceImpl.class);

    private JsonObject platformConfigs;
    private ServiceContext context;

    public AuthenticationServiceImpl(JsonObject platformConfigs) {
        this.platformConfigs = platformConfigs;
        this.context = new ServiceContext();
    }

    public AuthenticationServiceImpl(ServiceContext context, JsonObject platformConfigs) {
        this.platformConfigs = platformConfigs;
        this.context = context;
    }

    @Override
    public void authenticate(RoutingContext routingContext, Handler<AsyncResult<Authentication>> handler) {

        try {

            String authHeader = routingContext.request().getHeader("Authorization");
            if (authHeader == null ||  !authHeader.startsWith("Bearer ")) {
                handler.handle(Future.failedFuture(new InvalidCredentialException(
                        "Authorization header not present in the request")));
                return;
            }

            // split(" ") drops trailing empty strings, so "Bearer abc " still passes. "Bearer a b"
            // or a double space after Bearer gives three parts and fails.
            if (authHeader.split(" ").length != 2) {
                handler.handle(Future.failedFuture(new InvalidCredentialException("Invalid auth token")));
                return;
            }

            String delegationToken = authHeader.split(" ")[1];
            Authentication authentication = new Authentication();
            // The Token is built before the validity check, so if its constructor throws, the
            // error goes to the catch rather than to the invalid-token reply.
            Token token = new Token(delegationToken);

            if(!TokenUtil.isValid(delegationToken)){
                // invalid token
                handler.handle(Future.failedFuture(new InvalidCredentialException("Invalid auth token")));
                return;
            }


            authentication.setAuthenticated(true);
            authentication.setUserName(token.getUserEmail());
            authentication.setAuthToken(token);
            authentication.setDelegationToken(delegationToken);

            handler.handle(Future.succeededFuture(authentication));

        } catch (Exception e) {
            LOGGER.error("Failed to authenticate token", e);
            handleException(e, handler);
        }

    }

    @Override
    public void authorise(Authentication authentication, Handler<AsyncResult<Authentication>> handler) {

        try {

            if(authentication == null) {
                handler.handle(Future.failedFuture(new InvalidCredentialException("User not authenticated")));
                return;
            }

            // skip checking permissions for now
            authentication.setAuthorized(true);
            handler.handle(Future.succeededFuture(authentication));

        } catch (Exception e) {
            LOGGER.error("Failed to authorise token", e);
            handleException(e, handler);
        }
    }

    /**
     * Expired JWTs get a fixed message, and any other exception is reduced to its message text.
     * Failures from here therefore carry a plain message rather than an
     * InvalidCredentialException.
     */
    private void handleException(Exception e, Handler<AsyncResult<Authentication>> handler) {

        if(e instanceof ExpiredJwtException) {
            handler.handle(Future.failedFuture("Jwt token expired"));
        } else {
            handler.handle(Future.failedFuture(e.getMessage()));
        }
    }
}
