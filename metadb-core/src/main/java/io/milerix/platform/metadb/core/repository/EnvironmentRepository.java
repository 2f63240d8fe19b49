package io.milerix.platform.metadb.core.repository;

import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;

/**
 * Environments in the environments collection.
 */
public class EnvironmentRepository {

    /**
     * The environment with that id, or null.
     */
    public static EnvironmentModel findOne(String id) {
        return ExtendedJson.fromDocument(MetaDBCollections.get(MetaDBCollections.ENVIRONMENTS).find(MetaDBCollections.byId(id)).first(),
                EnvironmentModel.class);
    }
}
