/*
 * Implements the metadata store operations by forwarding every call unchanged to one MetaDB, which
 * MetaDBFactory supplies when the service is built. Nothing is checked or transformed here.
 * Behavior on null queries, failures and result shapes is whatever that MetaDB does, and the
 * handler receives its outcome directly.
 */
package io.milerix.platform.metadb.core.async.service;

import io.milerix.platform.metadb.core.async.model.query.Query;
import io.milerix.platform.metadb.core.async.repository.MetaDB;
import io.milerix.platform.metadb.core.async.repository.MetaDBFactory;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

public class MetaDBServiceImpl implements MetaDBService {

    /**
     * Set once in the constructor and shared by all calls on this service instance.
     */
    private MetaDB metaDB;

    public MetaDBServiceImpl() {
        // Always uses the factory's default store; the field is private with no setter, so a built
        // service cannot be pointed at another MetaDB.
        this.metaDB = MetaDBFactory.getDefaultMetaDB();
    }

    @Override
    public void find(Query query, Handler<AsyncResult<Object>> resultHandler) {
        metaDB.find(query, resultHandler);
    }

    @Override
    public void insert(Query query, Handler<AsyncResult<Object>> resultHandler) {
        metaDB.insert(query, resultHandler);        
    }

    @Override
    public void update(Query query, Handler<AsyncResult<Object>> resultHandler) {
        metaDB.update(query, resultHandler);        
    }

    @Override
    public void remove(Query query, Handler<AsyncResult<Object>> resultHandler) {
        metaDB.remove(query, resultHandler);        
    }

    @Override
    public void count(Query query, Handler<AsyncResult<Object>> resultHandler) {
         metaDB.count(query, resultHandler);
    }

    @Override
    public void getCollections(Handler<AsyncResult<Object>> resultHandler) {
        metaDB.getCollections(resultHandler);
    }

    @Override
    public void dropCollection(Query query, Handler<AsyncResult<Object>> resultHandler) {
        metaDB.dropCollection(query, resultHandler);
    }

    @Override
    public void createCollection(Query query, Handler<AsyncResult<Object>> resultHandler) {
        metaDB.createCollection(query, resultHandler);
    }

    @Override
    public void runCommand(Query query, Handler<AsyncResult<Object>> resultHandler) {
        metaDB.runCommand(query, resultHandler);
    }

    @Override
    public void bulkInsert(Query query, Handler<AsyncResult<Object>> resultHandler) {
        metaDB.bulkInsert(query, resultHandler);
    }

    @Override
    public void distinct(Query query, Handler<AsyncResult<Object>> resultHandler) {
        metaDB.distinct(query, resultHandler);
    }
}
