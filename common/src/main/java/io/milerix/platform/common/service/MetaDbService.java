/*
 * Callback contract for reading and writing documents in named collections. Each operation takes
 * the caller's Authentication and reports asynchronously to a handler. Updates return a
 * JsonObject, inserts and deletes a String, queries a JsonArray or single JsonObject, and counts a
 * Long.
 */
package io.milerix.platform.common.service;

import io.milerix.platform.common.model.auth.Authentication;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

public interface MetaDbService {

    void update(Authentication authentication, JsonObject query, JsonObject update, String collection, Handler<AsyncResult<JsonObject>> resultHandler);

    void insert(Authentication authentication, JsonObject document, String collection, Handler<AsyncResult<String>> resultHandler);

    void find(Authentication authentication, JsonObject query, String collection, Handler<AsyncResult<JsonArray>> resultHandler);

    /**
     * Same as find, but the caller caps the number of returned documents with limit.
     */
    void findWithLimit(Authentication authentication, JsonObject query, String collection, Long limit, Handler<AsyncResult<JsonArray>> resultHandler);

    void findOne(Authentication authentication, JsonObject query, String collection, Handler<AsyncResult<JsonObject>> resultHandler);

    void count(Authentication authentication, JsonObject query, String collection, Handler<AsyncResult<Long>> resultHandler);

    void delete(Authentication authentication, JsonObject query, String collection, Handler<AsyncResult<String>> resultHandler);

    void getDependentEntities(Authentication authentication, JsonObject document, Handler<AsyncResult<JsonArray>> resultHandler);

    /**
     * Releases the service's resources; it takes no handler and reports nothing.
     */
    void close();
}
