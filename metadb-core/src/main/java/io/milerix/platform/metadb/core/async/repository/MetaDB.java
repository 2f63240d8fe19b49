/*
 * Declares asynchronous database operations that report through a Vert.x handler receiving an
 * AsyncResult of Object, so each implementation chooses the result shape per operation. Every
 * operation except getCollections takes a Query, and the implementation shown, MongoDB, casts it
 * to the subtype that the operation needs.
 */
package io.milerix.platform.metadb.core.async.repository;

import io.milerix.platform.metadb.core.async.model.query.Query;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

public interface MetaDB {

  void find(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void save(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void update(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void insert(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void remove(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void count(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void getCollections(Handler<AsyncResult<Object>> asyncResultHandler);

  void dropCollection(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void createCollection(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void runCommand(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void bulkInsert(Query query, Handler<AsyncResult<Object>> asyncResultHandler);

  void distinct(Query query, Handler<AsyncResult<Object>> asyncResultHandler);
}
