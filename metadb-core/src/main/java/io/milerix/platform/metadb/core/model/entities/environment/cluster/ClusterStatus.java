package io.milerix.platform.metadb.core.model.entities.environment.cluster;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * State of a cluster: the state names of Databricks, Dataproc and EMR clusters (valueOf takes each), plus IW_UNKNOWN.
 */
public enum ClusterStatus {
    PENDING, CREATING, STARTING, BOOTSTRAPPING, RUNNING, WAITING, ACTIVE, RESIZING, RESTARTING, UPDATING, REPAIRING, STOPPING, STOPPED, TERMINATING, TERMINATED, TERMINATED_WITH_ERRORS, DELETING, ERROR, ERROR_DUE_TO_UPDATE, UNKNOWN, UNRECOGNIZED, IW_UNKNOWN;

    /**
     * Read from JSON: a name without a constant (e.g. a cluster event type such as EDITED) gives IW_UNKNOWN.
     */
    @JsonCreator
    public static ClusterStatus fromName(String name) {
        for (ClusterStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return IW_UNKNOWN;
    }
}
