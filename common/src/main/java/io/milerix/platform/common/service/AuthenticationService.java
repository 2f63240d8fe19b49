/*
 * Contract for securing a request in two asynchronous steps: authenticate derives an
 * Authentication from the routing context, and authorise then checks it.
 */
package io.milerix.platform.common.service;

import io.milerix.platform.common.model.auth.Authentication;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public interface AuthenticationService {

    void authenticate(RoutingContext context, Handler<AsyncResult<Authentication>> resultHandler);

    void authorise(Authentication authentication, Handler<AsyncResult<Authentication>> resultHandler);
}
