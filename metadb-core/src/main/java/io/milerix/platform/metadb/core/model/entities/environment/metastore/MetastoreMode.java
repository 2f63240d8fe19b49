package io.milerix.platform.metadb.core.model.entities.environment.metastore;

/**
 * Whether the Hive metastore is an external database or the cluster's own.
 */
public enum MetastoreMode {
    external, internal
}
