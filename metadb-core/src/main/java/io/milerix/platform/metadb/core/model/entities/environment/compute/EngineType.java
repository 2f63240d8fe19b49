package io.milerix.platform.metadb.core.model.entities.environment.compute;

/**
 * Execution engine of a compute.
 */
public enum EngineType {
    spark
}
