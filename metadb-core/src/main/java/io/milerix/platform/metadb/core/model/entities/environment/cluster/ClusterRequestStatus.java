package io.milerix.platform.metadb.core.model.entities.environment.cluster;

/**
 * Progress of the last request made on an interactive cluster (create, update, restart, stop).
 */
public enum ClusterRequestStatus {
    CREATING, CREATED, CREATION_FAILED, UPDATING, UPDATED, UPDATION_FAILED, RESTARTING, RESTART_FAILED, STOPPING, STOPPED, UNKNOWN
}
