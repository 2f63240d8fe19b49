/*
 * Holds per-request data: the caller's authentication, the Vert.x routing context and the request
 * time, each with a fluent setter. The fields are public as well as reachable through the
 * accessors, so both paths read and write the same values.
 */
package io.milerix.platform.common.model;

import io.milerix.platform.common.model.auth.Authentication;
import io.vertx.ext.web.RoutingContext;

import java.util.Date;

public class RequestContext {

  public Authentication authentication;
  public RoutingContext routingContext;
  public Date requestTime;

  public Authentication getAuthentication() {
    return authentication;
  }

  public RequestContext setAuthentication(Authentication authentication) {
    this.authentication = authentication;
    return this;
  }

  public Date getRequestTime() {
    return requestTime;
  }

  public RequestContext setRequestTime(Date requestTime) {
    this.requestTime = requestTime;
    return this;
  }

  public RoutingContext getRoutingContext() {
    return routingContext;
  }

  public RequestContext setRoutingContext(RoutingContext routingContext) {
    this.routingContext = routingContext;
    return this;
  }
}
