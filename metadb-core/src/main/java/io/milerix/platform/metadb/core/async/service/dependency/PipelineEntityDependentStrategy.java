/*
 * Finds pipeline versions whose source nodes reference a given entity. A lookup loads every
 * document of pipeline_versions on a worker thread. After the stream ends, it checks each
 * version's model.nodes and groups matches by pipeline id, recording the matching versions on each
 * entry. The target entity and result list are per-lookup fields, and the factory builds a fresh
 * instance per call.
 */
package io.milerix.platform.metadb.core.async.service.dependency;

import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.model.dependency.DependentEntity;
import io.milerix.platform.common.model.dependency.PipelineDependentEntity;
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
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineEntityDependentStrategy extends  EntityDependentStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(PipelineEntityDependentStrategy.class);

    private final String COLLECTION_NAME = "pipeline_versions";
    /**
     * Result of one lookup; repeated matches of an equal pipeline entry are merged into it.
     */
    private List<DependentEntity> dependentEntityList;
    private Entity entity;
    private Vertx vertx;

    public PipelineEntityDependentStrategy() {
        this.dependentEntityList = Lists.newArrayList();
        // Throws if built outside a Vert.x context, since currentContext then returns null.
        this.vertx = Vertx.currentContext().owner();
    }

    @Override
    public void getDownstreamDependents(Entity entity, Handler<AsyncResult<List<DependentEntity>>> io) {
        this.entity = entity;
        JsonObject query = new JsonObject();
        // An empty query selects all pipeline versions. They arrive in batches of 10000 and are
        // all kept in memory until the end.
        FindOptions options = new FindOptions().setBatchSize(10000);
        JsonArray pipelines = new JsonArray();
        // Blocking scan. The future is completed from the stream's end or exception handler, and
        // executeBlocking then delivers that outcome to the caller's handler.
        vertx.executeBlocking(fut -> {
            // The stream starts reading when its handler is set, so the end handler is set before it.
            dbClient.findBatchWithOptions(COLLECTION_NAME, query, options)
                    .exceptionHandler(e -> fut.handle(Future.failedFuture(e)))
                    .endHandler(e -> {
                        try {
                            // pipeline_target and table entities are matched against table_id, and
                            // source and pipeline entities against entity_id. Other types return
                            // an empty list without searching.
                            if(entity.getEntityType().equals(EntityType.pipeline_target) || entity.getEntityType().equals(EntityType.table)) {
                                searchForReferences(pipelines, true);
                            } else if(entity.getEntityType().equals(EntityType.source) || entity.getEntityType().equals(EntityType.pipeline)) {
                                searchForReferences(pipelines, false);
                            }
                            LOGGER.info("Found '{}' dependent pipelines for entity '{}' of type '{}'", dependentEntityList.size(), entity.getEntityId(), entity.getEntityType());
                            fut.handle(Future.succeededFuture(dependentEntityList));
                        } catch (RuntimeException ex) {
                            // A document of another shape fails the lookup rather than leaving it unanswered.
                            fut.fail(ex);
                        }
                    })
                    .handler(pipelines::add);
            }, io);
    }

    private void searchForReferences(JsonArray pipelines, boolean isTable) {

        for (Object o : pipelines) {
                JsonObject pipeline = (JsonObject) o;

                // Versions are grouped by pipeline_id, not by their own _id, so several documents
                // share one pipeline id.
                String pipelineId = pipeline.getJsonObject("pipeline_id").getString("$oid");
                String version = pipeline.getInteger("version") + "";

                JsonObject model = pipeline.getJsonObject("model");
                // Versions with no model, or with no nodes in it, are skipped.
                if (model == null) {
                    continue;
                    }
                JsonObject nodes = model.getJsonObject("nodes");
                if (nodes == null) {
                    continue;
                }
                findReferenceHelper(nodes, pipelineId, version, isTable);
            }
    }

    private void findReferenceHelper(JsonObject nodes, String pipelineId, String version, boolean isTable) {

                    Iterator<Map.Entry<String, Object>> it = nodes.iterator();
                    it.forEachRemaining(pair -> {
                        String keyName = pair.getKey();
                        // Only nodes whose key starts with SOURCE_ are compared; for example,
                        // SOURCE_1 is checked and any key without that prefix is ignored.
                        if (keyName.startsWith("SOURCE_")) {
                        JsonObject jsonObject = (JsonObject) pair.getValue();
                        JsonObject properties = jsonObject.getJsonObject("properties");
                        if (properties != null) {
                            String type = properties.getString("entity_type");
                            if (type != null) {
                                String tableId = properties.getString("table_id");
                                String entityId = properties.getString("entity_id");
                                // For example, with isTable false and entity id s7, a source node
                                // whose entity_id is s7 matches even if its table_id differs.
                                if ((isTable && tableId != null && tableId.equals(entity.getEntityId()))
                                        || (!isTable && entityId != null && entityId.equals(entity.getEntityId()))) {
                                    populateDependentList(pipelineId, version);
                                }
                            }
                        }
                       }
                    });
    }

    private void populateDependentList(String pipelineId, String version) {
        PipelineDependentEntity dependentEntity = new PipelineDependentEntity(pipelineId);
        // If an equal entry already exists, the version is added to that entry instead of a new
        // one. Matches in versions 1 and 3 give one entry holding V1 and V3.
        if (dependentEntityList.contains(dependentEntity)) {
            int index = dependentEntityList.indexOf(dependentEntity);
            ((PipelineDependentEntity)dependentEntityList.get(index))
                    .addDependentVersion("V" + version);
        } else {
            dependentEntity.addDependentVersion("V" + version);
            dependentEntityList.add(dependentEntity);
        }

        LOGGER.debug("Added pipeline '{}' with version '{}' to entity dependent list ", pipelineId, version);

    }

}
