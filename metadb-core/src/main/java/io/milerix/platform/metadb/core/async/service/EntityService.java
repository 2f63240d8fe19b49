/*
 * Asynchronous lookups of what depends on a given entity: each method reports, through a Vert.x
 * result handler, the pipelines, cubes or workflows that reference it.
 */
package io.milerix.platform.metadb.core.async.service;

import io.milerix.platform.common.model.dependency.DependentEntity;
import io.milerix.platform.metadb.core.async.model.Entity;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

import java.util.List;

public interface EntityService {

    void getDependentPipelines(Entity entity, Handler<AsyncResult<List<DependentEntity>>> resultHandler);

    void getDependentCubes(Entity entity, Handler<AsyncResult<List<DependentEntity>>> resultHandler);

    void getDependentWorkflows(Entity entity, Handler<AsyncResult<List<DependentEntity>>> resultHandler);

}
