package io.milerix.platform.metadb.core.model.entities.environment.datalake;

/**
 * Kind of data lake.
 */
public enum DataLakeType {
    
}
