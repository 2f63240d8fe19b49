/*
 * Asynchronous operations on the metadata store. Each takes a Query that describes the target and
 * returns an untyped result through a Vert.x handler, so callers must know which result shape each
 * operation yields.
 */
package io.milerix.platform.metadb.core.async.service;

import io.milerix.platform.metadb.core.async.model.query.Query;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

public interface MetaDBService {

    void find(Query query, Handler<AsyncResult<Object>> resultHandler);

    void insert(Query query, Handler<AsyncResult<Object>> resultHandler);

    void update(Query query, Handler<AsyncResult<Object>> resultHandler);

    void remove(Query query, Handler<AsyncResult<Object>> resultHandler);

    void count(Query query, Handler<AsyncResult<Object>> resultHandler);

    /**
     * The only operation with no Query, since listing collections needs no target.
     */
    void getCollections(Handler<AsyncResult<Object>> resultHandler);

    void dropCollection(Query query, Handler<AsyncResult<Object>> resultHandler);

    void createCollection(Query query, Handler<AsyncResult<Object>> resultHandler);

    void runCommand(Query query, Handler<AsyncResult<Object>> resultHandler);

    void bulkInsert(Query query, Handler<AsyncResult<Object>> resultHandler);

    void distinct(Query query, Handler<AsyncResult<Object>> resultHandler);
}
