package io.milerix.platform.common.core;

/**
 * Life-cycle state of an application run on a cluster; valueOf takes the state names of
 * Databricks, Dataproc and EMR.
 */
public enum ApplicationState {
    PENDING, QUEUED, SETUP_DONE, RUNNING, BLOCKED, WAITING_FOR_RETRY, TERMINATING, TERMINATED, SKIPPED,
    INTERNAL_ERROR, DONE, COMPLETED, SUCCESS, ERROR, FAILED, CANCELED, CANCELLED, CANCEL_PENDING, CANCEL_STARTED,
    ATTEMPT_FAILURE, INTERRUPTED, TIMEDOUT, NOT_RUNNING, STATE_UNSPECIFIED, UNRECOGNIZED, UNKNOWN;

    public String getValue() {
        return name();
    }
}
