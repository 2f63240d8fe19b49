package io.milerix.platform.metadb.core.model.entities.environment.cluster;

/**
 * State of an interactive cluster as the platform shows it.
 */
public enum IWClusterStatus {
    CREATING, RUNNING, RESTARTING, STOPPING, STOPPED, TERMINATING, TERMINATED, ERROR
}
