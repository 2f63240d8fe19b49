package io.milerix.platform.metadb.core.model.entities.environment.execution;

/**
 * Kind of execution engine configuration.
 */
public enum ExecutionType {
    
}
