/*
 * Finds workflows whose tasks name a given source, pipeline or cube. A lookup reads the whole
 * workflows collection on a worker thread. Once the stream ends, it compares each task's
 * properties against the entity and collects the ids of matching workflows. The entity and result
 * list are per-lookup fields, and the factory creates a new instance for each call.
 */
package io.milerix.platform.metadb.core.async.service.dependency;

import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.model.dependency.DependentEntity;
import io.milerix.platform.common.model.dependency.WorkflowDependentEntity;
import io.milerix.platform.metadb.core.async.model.Entity;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mongo.FindOptions;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowEntityDependentStrategy extends EntityDependentStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowEntityDependentStrategy.class);

    private final String COLLECTION_NAME = "workflows";
    /**
     * Result of one lookup; each matching workflow is listed once.
     */
    private List<DependentEntity> dependentEntityList;
    private Entity entity;
    private Vertx vertx;

    public WorkflowEntityDependentStrategy() {
        dependentEntityList = Lists.newArrayList();
        // Throws if built outside a Vert.x context, since currentContext then returns null.
        this.vertx = Vertx.currentContext().owner();
    }

    @Override
    public void getDownstreamDependents(Entity entity, Handler<AsyncResult<List<DependentEntity>>> io) {
        this.entity = entity;
        JsonObject query = new JsonObject();
        // The empty query fetches every workflow, in batches of 10000, and all of them are held in
        // memory until the stream ends.
        FindOptions options = new FindOptions().setBatchSize(10000);
        JsonArray workflows = new JsonArray();
        // Blocking scan whose future completes from the stream's end or exception handler; the
        // outcome goes to the caller's handler.
        vertx.executeBlocking(fut -> {
            // The stream starts reading when its handler is set, so the end handler is set before it.
            dbClient.findBatchWithOptions(COLLECTION_NAME, query, options)
                    .exceptionHandler(e -> fut.handle(Future.failedFuture(e)))
                    .endHandler(e -> {
                        try {
                            // Unlike the other strategies, the id field is chosen per task from
                            // the entity type rather than here.
                            searchForReferences(workflows, false);
                            LOGGER.info("Found '{}' dependent workflows for entity '{}' of type '{}'", dependentEntityList.size(), entity.getEntityId(), entity.getEntityType());
                            fut.handle(Future.succeededFuture(dependentEntityList));
                        } catch (RuntimeException ex) {
                            // A document of another shape fails the lookup rather than leaving it unanswered.
                            fut.fail(ex);
                        }
                    })
                    .handler(workflows::add);
        }, io);
    }

    private void searchForReferences(JsonArray workflows, boolean isTable) {
        for(Object o : workflows){
            JsonObject workflow = (JsonObject) o;
            // Workflows are identified by the $oid string of their _id.
            String workflowId = workflow.getJsonObject("_id").getString("$oid");

            JsonObject model = workflow.getJsonObject("model");
            // Workflows with no model, or with no tasks array in it, are skipped.
            if (model == null) {
                continue;
            }
            JsonArray tasks = model.getJsonArray("tasks");
            if (tasks == null) {
                continue;
            }
            findReferenceHelper(tasks, workflowId, isTable);
        }
    }

    private void findReferenceHelper(JsonArray tasks,String workflowId, boolean isTable) {

        Iterator<Object> it = tasks.iterator();
        it.forEachRemaining(taskObject -> {
            // Each element of tasks is cast to a task object whose task_properties hold the ids it
            // refers to.
            JsonObject task = (JsonObject) taskObject;
            JsonObject properties = task.getJsonObject("task_properties");
            if (properties != null) {
                String sourceId = properties.getString("source_id");
                String pipelineId = properties.getString("pipeline_id");
                String cubeId = properties.getString("cube_id");
                // The entity type picks the field: source is matched against source_id, pipeline
                // against pipeline_id and cube against cube_id. Any other type matches nothing,
                // which leaves the list empty.
                if(entity.getEntityType().equals(EntityType.source) ){
                    // Ids are compared ignoring case, so ABC123 matches abc123, unlike the exact
                    // comparison in the pipeline and cube strategies.
                    if (sourceId != null && sourceId.equalsIgnoreCase(entity.getEntityId())) {
                        populateDependentList(workflowId);
                    }
                }else if(entity.getEntityType().equals(EntityType.pipeline)){
                    if (pipelineId != null && pipelineId.equalsIgnoreCase(entity.getEntityId())) {
                        populateDependentList(workflowId);
                    }
                }else if(entity.getEntityType().equals(EntityType.cube)){
                    if (cubeId != null && cubeId.equalsIgnoreCase(entity.getEntityId())) {
                        populateDependentList(workflowId);
                    }
                }

            }
        });
    }

    private void populateDependentList(String workflowId) {
        WorkflowDependentEntity dependentEntity = new WorkflowDependentEntity(workflowId);
        // A workflow with several matching tasks is listed once, because contains finds the
        // earlier entry by equals.
        if(!dependentEntityList.contains(dependentEntity))
            dependentEntityList.add(dependentEntity);

        LOGGER.debug("Added workflow '{}' to entity dependent list ", workflowId);

    }

}
