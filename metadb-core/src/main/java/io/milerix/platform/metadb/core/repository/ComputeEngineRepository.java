package io.milerix.platform.metadb.core.repository;

import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;

/**
 * Compute templates of environments in the environment_compute_templates collection.
 */
public class ComputeEngineRepository {

    /**
     * The compute template with that id, as the model of its compute_type, or null.
     */
    public static ComputeEngineModel findOne(String id) {
        return ExtendedJson.fromDocument(MetaDBCollections.get(MetaDBCollections.COMPUTE_TEMPLATES).find(MetaDBCollections.byId(id)).first(),
                ComputeEngineModel.class);
    }
}
