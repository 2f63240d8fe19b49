package io.milerix.platform.common.core;

/**
 * Result of an application run; valueOf takes the result and state names of Databricks, Dataproc and EMR.
 */
public enum ResultState {
    PENDING, QUEUED, SETUP_DONE, RUNNING, DONE, COMPLETED, SUCCESS, ERROR, FAILED, TIMEDOUT, CANCELED, CANCELLED,
    CANCEL_PENDING, CANCEL_STARTED, ATTEMPT_FAILURE, INTERRUPTED, STATE_UNSPECIFIED, UNRECOGNIZED, UNKNOWN
}
