/*
 * Finds cubes whose table definitions reference a given entity. A lookup reads every document of
 * the cubes collection into memory on a worker thread. Once the stream ends, it walks each cube's
 * definition.tables and collects the ids of cubes with a matching reference. The target entity and
 * the result list live in fields, so an instance serves one lookup, and the factory builds one per
 * call.
 */
package io.milerix.platform.metadb.core.async.service.dependency;

import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.model.dependency.CubeDependentEntity;
import io.milerix.platform.common.model.dependency.DependentEntity;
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

public class CubeEntityDependentStrategy extends  EntityDependentStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(CubeEntityDependentStrategy.class);

    private final String COLLECTION_NAME = "cubes";
    /**
     * Collects matches across all cubes of one lookup; this same list is handed to the handler.
     */
    private List<DependentEntity> dependentEntityList;
    private Entity entity;
    private Vertx vertx;

    public CubeEntityDependentStrategy() {
        this.dependentEntityList = Lists.newArrayList();
        // Throws if built outside a Vert.x context, since currentContext then returns null.
        this.vertx = Vertx.currentContext().owner();
    }

    @Override
    public void getDownstreamDependents(Entity entity, Handler<AsyncResult<List<DependentEntity>>> io) {
        this.entity = entity;
        JsonObject query = new JsonObject();
        // An empty query matches every cube, so the whole collection is fetched, 10000 documents
        // per batch.
        FindOptions options = new FindOptions().setBatchSize(10000);
        JsonArray cubes = new JsonArray();
        // Runs as blocking work. The future completes only when the stream ends or fails, and
        // executeBlocking passes that outcome to the caller's handler.
        vertx.executeBlocking(fut -> {
            // The stream starts reading when its handler is set, so the end handler is set before it.
            dbClient.findBatchWithOptions(COLLECTION_NAME, query, options)
                    .exceptionHandler(e -> fut.handle(Future.failedFuture(e)))
                    .endHandler(e -> {
                        try {
                            // Table and pipeline_target entities are matched on table_id, and
                            // source and pipeline entities on entity_id. Any other type skips the
                            // search and succeeds with an empty list.
                            if(entity.getEntityType().equals(EntityType.pipeline_target) || entity.getEntityType().equals(EntityType.table)) {
                                searchForReferences(cubes, true);
                            } else if(entity.getEntityType().equals(EntityType.source) || entity.getEntityType().equals(EntityType.pipeline)) {
                                searchForReferences(cubes, false);
                            }
                            LOGGER.info("Found '{}' dependent cubes for entity '{}' of type '{}'", dependentEntityList.size(), entity.getEntityId(), entity.getEntityType());
                            fut.handle(Future.succeededFuture(dependentEntityList));
                        } catch (RuntimeException ex) {
                            // A document of another shape fails the lookup rather than leaving it unanswered.
                            fut.fail(ex);
                        }
                    })
                    .handler(cubes::add);
        }, io);
    }

    private void searchForReferences(JsonArray cubes, boolean isTable) {
        for (Object o : cubes) {
            JsonObject cube = (JsonObject) o;
            String cubeId = cube.getJsonObject("_id").getString("$oid");

            JsonObject definition = cube.getJsonObject("definition");
            // Cubes with no definition, or with no tables in it, cannot reference anything and are
            // skipped.
            if (definition == null) {
                continue;
            }
            JsonObject tables = definition.getJsonObject("tables");
            if (tables == null) {
                continue;
            }
            findReferenceHelper(tables,cubeId, isTable);
        }
    }

    private void findReferenceHelper(JsonObject tables, String cubeId, boolean isTable) {

        Iterator<Map.Entry<String, Object>> it = tables.iterator();
        it.forEachRemaining(pair -> {
            JsonObject jsonObject = (JsonObject) pair.getValue();
            JsonObject properties = jsonObject.getJsonObject("properties");
            // A table counts only if its properties carry an entity_type; the value itself is
            // never compared.
            if (properties != null) {
                String type = properties.getString("entity_type");
                if (type != null) {
                    String tableId = properties.getString("table_id");
                    String entityId = properties.getString("entity_id");
                    // For example, with isTable true and entity id t1, a table whose table_id is
                    // t1 adds the cube, and its entity_id is ignored.
                    if ((isTable && tableId != null && tableId.equals(entity.getEntityId()))
                            || (!isTable && entityId != null && entityId.equals(entity.getEntityId()))) {
                        populateDependentList(cubeId);
                    }
                }
            }
        });
    }

    private void populateDependentList(String cubeId) {
        CubeDependentEntity dependentEntity = new CubeDependentEntity(cubeId);
        // A cube that references the entity from several tables is listed once, because contains
        // finds the earlier entry by equals.
        if(!dependentEntityList.contains(dependentEntity))
            dependentEntityList.add(dependentEntity);

        LOGGER.debug("Added cube '{}' to entity dependent list ", cubeId);
    }

}
