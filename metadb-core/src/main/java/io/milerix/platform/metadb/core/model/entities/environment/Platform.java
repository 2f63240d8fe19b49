package io.milerix.platform.metadb.core.model.entities.environment;

/**
 * Cloud platform an environment runs on.
 */
public enum Platform {
    aws, azure, gcp
}
