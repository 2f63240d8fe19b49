package io.milerix.platform.metadb.core.repository;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.core.util.CoreUtil;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;

import org.bson.Document;

/**
 * The interactive cluster of an entity: the compute template its document names (computeTemplateId), which holds the
 * id of the interactive service (run) running on it.
 */
public class InteractiveClusterRepository {
    public static final String COMPUTE_TEMPLATE_KEY = "computeTemplateId";

    /**
     * The compute template of the entity, or null when the entity or its template is missing.
     */
    public static ComputeEngineModel findOneFromEntity(EntityType entityType, String entityId) {
        String computeTemplateId = computeTemplateIdOf(entityType, entityId);
        return computeTemplateId == null ? null : ComputeEngineRepository.findOne(computeTemplateId);
    }

    public static void setInteractiveServiceId(EntityType entityType, String entityId, String interactiveServiceId) {
        String computeTemplateId = computeTemplateIdOf(entityType, entityId);
        if (computeTemplateId == null) {
            return;
        }
        InteractiveComputeEngineRepository.set(computeTemplateId,
                new Document("interactive_service_id", interactiveServiceId));
    }

    public static void clearInteractiveServiceId(EntityType entityType, String entityId) {
        String computeTemplateId = computeTemplateIdOf(entityType, entityId);
        if (computeTemplateId == null) {
            return;
        }
        InteractiveComputeEngineRepository.unset(computeTemplateId, "interactive_service_id");
    }

    /**
     * The hex id of the compute template the entity's document names, or null.
     */
    public static String computeTemplateIdOf(EntityType entityType, String entityId) {
        Document entity = MetaDBCollections.get(CoreUtil.getCollectionName(entityType)).find(MetaDBCollections.byId(entityId)).first();
        Object id = entity == null ? null : entity.get(COMPUTE_TEMPLATE_KEY);
        return id == null ? null : id.toString();
    }
}
