/*
 * Answers dependency lookups by choosing the strategy for the kind of dependent wanted and passing
 * the entity and handler straight to it. Each call gets a fresh strategy from the factory, so no
 * state carries over between lookups, and the result or failure reaches the handler
 * asynchronously.
 */
package io.milerix.platform.metadb.core.async.service;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.model.dependency.DependentEntity;
import io.milerix.platform.metadb.core.async.model.Entity;
import io.milerix.platform.metadb.core.async.service.dependency.EntityDependentStrategy;
import io.milerix.platform.metadb.core.async.service.dependency.EntityDependentStrategyFactory;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.List;

public class EntityServiceImpl implements EntityService {


    @Override
    public void getDependentPipelines(Entity entity, Handler<AsyncResult<List<DependentEntity>>> resultHandler) {
        // Only pipeline, cube and workflow are requested here, and the factory supports all three,
        // so its exception for other types never fires from this class.
        EntityDependentStrategy strategy = EntityDependentStrategyFactory.getStrategy(EntityType.pipeline);
        strategy.getDownstreamDependents(entity, resultHandler);
    }

    @Override
    public void getDependentCubes(Entity entity, Handler<AsyncResult<List<DependentEntity>>> resultHandler) {
        EntityDependentStrategy strategy = EntityDependentStrategyFactory.getStrategy(EntityType.cube);
        strategy.getDownstreamDependents(entity, resultHandler);
    }

    @Override
    public void getDependentWorkflows(Entity entity, Handler<AsyncResult<List<DependentEntity>>> resultHandler) {
        EntityDependentStrategy strategy = EntityDependentStrategyFactory.getStrategy(EntityType.workflow);
        strategy.getDownstreamDependents(entity, resultHandler);
    }
}
