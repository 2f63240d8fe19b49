/*
 * Serves the dependents endpoint: getDependentEntities turns the entityType and entityId path
 * parameters into an Entity, validates it, and chooses which dependency lookups to run for that
 * type. Each lookup wraps an EntityService callback in a Vert.x Future.
 * accumulateDependentEntities waits on all of them and answers with one concatenated list. Any
 * failure, from bad input to a failed lookup, is answered with status 500 and the error message.
 */
package io.milerix.platform.metadb.server.controller;

import com.fasterxml.jackson.databind.MapperFeature;
import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.exception.ValidationFailureException;
import io.milerix.platform.common.model.dependency.DependentEntity;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.IWCompositeFuture;
import io.milerix.platform.metadb.core.async.model.Entity;
import io.milerix.platform.metadb.core.async.service.EntityService;
import io.milerix.platform.metadb.core.async.service.EntityServiceImpl;
import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.ext.web.RoutingContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityController {

    private final Logger LOGGER = LoggerFactory.getLogger(EntityController.class);
    /**
     * One service instance per controller, shared by every request this controller handles.
     */
    private EntityService entityService = new EntityServiceImpl();

    public EntityController() {
        // Changes the process-wide Vert.x Json mapper, so every later Json encode or decode, not
        // only this controller's, matches enum names regardless of case.
        Json.mapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
    }

    public void getDependentEntities(RoutingContext context) {
        LOGGER.debug("In getDependent entities function");
        try {
            String entityType = context.pathParam("entityType");
            String entityId = context.pathParam("entityId");
            // Exceptions thrown in this block are caught below and sent as 500 with their message.
            if (entityType == null || entityId == null) {
                throw new IWException("Get dependent entities type and id cannot be null.");
            }
            Entity entity = new Entity().setEntityId(entityId)
                    .setEntityType(EntityType.valueOf(entityType));

            LOGGER.debug("Request entity: {}", Json.encode(entity));
            // validate returns a collection of problems; any entry aborts the request with the
            // collection's string form as the message.
            if (entity.validate().size() != 0) {
                throw new ValidationFailureException(entity.validate().toString());
            }
            List<Future<List<DependentEntity>>> futures = Lists.newArrayList();

            // The lookups that run depend on the type: pipeline_target and table query pipelines
            // and cubes, source and pipeline also query workflows, and cube queries workflows
            // only. The order of the adds fixes the order of the groups in the response.
            if (entity.getEntityType().equals(EntityType.pipeline_target) ||
                    entity.getEntityType().equals(EntityType.table)) {
                futures.add(getDependentPipelines(entity));
                futures.add(getDependentCubes(entity));
            } else if (entity.getEntityType().equals(EntityType.source) ||
                    entity.getEntityType().equals(EntityType.pipeline)) {
                futures.add(getDependentPipelines(entity));
                futures.add(getDependentCubes(entity));
                futures.add(getDependentWorkflows(entity));
            } else if (entity.getEntityType().equals(EntityType.cube)) {
                futures.add(getDependentWorkflows(entity));
            } else {
                // Returning here skips accumulation, so no lookup is started for other types.
                ApiUtil.sendError(context, 500, "Entity type not supported");
                return;
            }
            accumulateDependentEntities(context, futures);
        } catch (Exception e) {
            LOGGER.error("Failed to get dependent Entities", e);
            ApiUtil.sendError(context, 500, e.getMessage());
        }
    }

    private void accumulateDependentEntities(RoutingContext context, List<Future<List<DependentEntity>>> futures) {
        // The loop reads each future's result directly, relying on the composite succeeding only
        // after every lookup has completed. For example, pipelines [p1, p2] and cubes [c1] give
        // [p1, p2, c1]; an empty list from a lookup adds nothing.
        IWCompositeFuture.all(futures).setHandler(ar -> {
            if (ar.succeeded()) {
                List<DependentEntity> dependentEntityList = Lists.newArrayList();
                for (Future<List<DependentEntity>> fu : futures) {
                    dependentEntityList.addAll(fu.result());
                }
                ApiUtil.sendResult(context, 200, dependentEntityList);
            } else {
                // One failed lookup fails the whole request, and the results of the others are
                // dropped.
                LOGGER.error(ar.cause().getMessage());
                ApiUtil.sendError(context, 500, ar.cause().getMessage());
            }
        });
    }

    /**
     * Adapts the callback-style service call into a Future so it can be combined with the other
     * lookups; getDependentCubes and getDependentWorkflows follow the same pattern.
     */
    private Future<List<DependentEntity>> getDependentPipelines(Entity entity) {
        LOGGER.debug("In getDependent pipelines function");
        Future<List<DependentEntity>> future = Future.future();
        entityService.getDependentPipelines(entity, res -> {
            if (res.succeeded()) {
                List<DependentEntity> dependentEntityList = res.result();
                future.complete(dependentEntityList);
            } else {
                LOGGER.error(res.cause().getMessage());
                future.fail(res.cause());
            }
        });
        return future;
    }

    private Future<List<DependentEntity>> getDependentCubes(Entity entity) {
        LOGGER.debug("In get dependent cubes function");
        Future<List<DependentEntity>> future = Future.future();
        entityService.getDependentCubes(entity, res -> {
            if (res.succeeded()) {
                List<DependentEntity> dependentEntityList = res.result();
                future.complete(dependentEntityList);
            } else {
                LOGGER.error(res.cause().getMessage());
                future.fail(res.cause());
            }
        });
        return future;
    }

    private Future<List<DependentEntity>> getDependentWorkflows(Entity entity) {
        LOGGER.debug("In get dependent workflows function");
        Future<List<DependentEntity>> future = Future.future();
        entityService.getDependentWorkflows(entity, res -> {
            if (res.succeeded()) {
                List<DependentEntity> dependentEntityList = res.result();
                future.complete(dependentEntityList);
            } else {
                LOGGER.error(res.cause().getMessage());
                future.fail(res.cause());
            }
        });
        return future;
    }
}
