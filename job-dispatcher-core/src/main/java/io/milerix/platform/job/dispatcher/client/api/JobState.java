package io.milerix.platform.job.dispatcher.client.api;

/**
 * State of a job as reported to its listeners; one constant for each application state name.
 */
public enum JobState implements JobStatus {
    PENDING, QUEUED, SETUP_DONE, RUNNING, BLOCKED, WAITING_FOR_RETRY, TERMINATING, TERMINATED, SKIPPED,
    INTERNAL_ERROR, DONE, COMPLETED, SUCCESS, ERROR, FAILED, CANCELED, CANCELLED, CANCEL_PENDING, CANCEL_STARTED,
    ATTEMPT_FAILURE, INTERRUPTED, TIMEDOUT, NOT_RUNNING, STATE_UNSPECIFIED, UNRECOGNIZED, UNKNOWN
}
