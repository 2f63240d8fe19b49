/*
 * Exchanges an authentication token plus a JSON scope for a delegation token from the configured
 * provider, and lets a caller renew the service's Kerberos login. authorise runs the provider call
 * through executeBlocking and reports failures under the 'authorization' category.
 * refreshKerberosTicket works synchronously and reports failures under 'default'.
 */
package io.milerix.platform.security.controller;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.KerberosUtils;
import io.milerix.platform.security.service.AuthProviderFactory;
import io.milerix.platform.security.service.AuthenticationProvider;
import io.milerix.platform.security.util.IWSecurityUtil;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Authorization {

    private static final Logger LOGGER = LoggerFactory.getLogger(Authorization.class.getName());

    private AuthenticationProvider authProvider;

    public Authorization() {
        authProvider = AuthProviderFactory.getAuthenticator(IWSecurityUtil.getCurrentAuthMechanism());
    }

    public void authorise(RoutingContext context) {

        try {
            String[] credentials = IWSecurityUtil.parseAuthHeader(context.request().getHeader("Authorization"));
            if (credentials.length != 1) {
                throw new UnsupportedOperationException("Bad Request: Invalid Header");
            }
            String authenticationToken = credentials[0];
            // Null when the request has no JSON body, which the check below turns into an error.
            JsonObject scope = context.getBodyAsJson();

            // Logged before the null checks, so a missing scope shows up here as null.
            LOGGER.debug("Got scope: {}", scope);

            Preconditions.checkNotNull(authenticationToken, "Token cannot be null");
            Preconditions.checkNotNull(scope, "Scope cannot be null");

            final Vertx vertx = Vertx.currentContext().owner();
            // The provider must complete or fail the future; its result is placed under
            // 'delegation_token' as given.
            vertx.executeBlocking(handler -> authProvider.authorise(authenticationToken, scope, handler), false, res -> {
                if (res.succeeded()) {
                    context.response()
                            .putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                            .end(Json.encodePrettily(new JsonObject().put("delegation_token", res.result()).put("is_authorised", true)));
                } else {
                    LOGGER.error("Authorization failed", res.cause());
                    IWSecurityUtil.handleException(res.cause(), context, "authorization");
                }
            });
        } catch (Exception ex) {
            LOGGER.error("Authorization failed", ex);
            IWSecurityUtil.handleException(ex, context, "authorization");
        }
    }

    /**
     * Makes no Authorization header check and runs the login on the calling thread.
     */
    public void refreshKerberosTicket(RoutingContext context) {
        try {
            KerberosUtils.shellLoginWithDefaultKerberosCredentials();
            // Sent only if the login call returns without throwing.
            ApiUtil.sendResult(context, 200, "Successfully refreshed the TGT");
        } catch (Exception ex) {
            LOGGER.error("Kerberos renewal failed", ex);
            IWSecurityUtil.handleException(ex, context, "default");
        }
    }
}
