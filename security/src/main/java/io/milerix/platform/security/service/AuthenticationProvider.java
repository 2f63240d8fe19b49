/*
 * Common contract for the Mongo and LDAP login backends. Each method except testConnection reports
 * its result by completing the supplied Future rather than returning it.
 */
package io.milerix.platform.security.service;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.List;

public interface AuthenticationProvider {
  void authenticate(String username, String password, String serviceId, Future<Object> handler, boolean getData);
  void authorise(String token, JsonObject scope, Future<Object> handler);
  void getUserData(List<String> userIds, String searchAttribute, Future<Object> handler);
  void testConnection();
}
