package io.milerix.platform.metadb.core.model.entities.environment.storage;

/**
 * Kind of storage of an environment.
 */
public enum StorageType {
    adls_gen1, adls_gen2, dbfs, gcs, s3, wasb
}
