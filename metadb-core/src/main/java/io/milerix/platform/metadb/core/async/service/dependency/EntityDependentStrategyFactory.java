package io.milerix.platform.metadb.core.async.service.dependency;

import io.milerix.platform.common.core.EntityType;

public class EntityDependentStrategyFactory {

    /**
     * Returns a new instance on every call. Types other than pipeline, cube and workflow throw
     * here, before any handler is invoked.
     */
    public static EntityDependentStrategy getStrategy(EntityType entityType){

        switch (entityType) {
            case pipeline:
                return new PipelineEntityDependentStrategy();
            case cube:
                return new CubeEntityDependentStrategy();
            case workflow:
                return new WorkflowEntityDependentStrategy();
            default:
                throw new RuntimeException("Dependent entity type not supported : " + entityType);
        }

    }
}
