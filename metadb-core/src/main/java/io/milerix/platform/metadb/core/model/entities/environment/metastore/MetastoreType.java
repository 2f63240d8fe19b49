package io.milerix.platform.metadb.core.model.entities.environment.metastore;

/**
 * Kind of metastore.
 */
public enum MetastoreType {
    hive
}
