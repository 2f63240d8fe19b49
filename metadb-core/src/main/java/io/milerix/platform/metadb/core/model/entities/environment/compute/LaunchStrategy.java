package io.milerix.platform.metadb.core.model.entities.environment.compute;

/**
 * Whether a cluster is created for each run (ephemeral) or kept (persistent).
 */
public enum LaunchStrategy {
    ephemeral, persistent
}
