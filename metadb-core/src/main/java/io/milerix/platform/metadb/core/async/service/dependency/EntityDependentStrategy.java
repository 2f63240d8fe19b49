package io.milerix.platform.metadb.core.async.service.dependency;

import io.milerix.platform.common.model.dependency.DependentEntity;
import io.milerix.platform.metadb.core.async.model.Entity;
import io.milerix.platform.metadb.core.async.repository.MongoDBClient;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.ext.mongo.MongoClient;

import java.util.List;

/**
 * Base for dependent lookups. Every subclass uses the Mongo client obtained when it is built and
 * reports results only through the handler.
 */
public abstract class EntityDependentStrategy {

    MongoClient dbClient;

    public EntityDependentStrategy() {
        dbClient = MongoDBClient.getInstance();
    }

    public abstract void getDownstreamDependents(Entity entity, Handler<AsyncResult<List<DependentEntity>>> io);
}
