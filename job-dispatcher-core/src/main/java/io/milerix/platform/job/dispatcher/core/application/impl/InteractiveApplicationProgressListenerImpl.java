/*
 * Follows the same state transitions as the batch listener but only logs them, keeping the last
 * accepted status in currentApplicationStatus. The first status fires onSubmit. Later ones fire a
 * callback only when the state differs from the previous one, and each callback logs the stored
 * status at debug level.
 */
package io.milerix.platform.job.dispatcher.core.application.impl;

import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractiveApplicationProgressListenerImpl extends ApplicationProgressListenerBase {
    private static final Logger log = LoggerFactory.getLogger(InteractiveApplicationProgressListenerImpl.class);
    private volatile ApplicationStatus currentApplicationStatus;

    @Override
    public void onSuccess() {
        log.debug("Application successful: {}", currentApplicationStatus.toString());
    }

    @Override
    public void onTerminate() {
        // Only SUCCESS or DONE count as success here; a COMPLETED result falls to the default
        // branch and logs nothing.
        switch (currentApplicationStatus.getResult().getEntityRunStatus()) {
            case SUCCESS:
            case DONE:
                onSuccess();
                break;
            case FAILED:
            case ATTEMPT_FAILURE:
            case TIMEDOUT:
            case ERROR:
                onFail();
                break;
            case CANCELED:
            case CANCELLED:
                onCancel();
                break;
            default:
                break;
        }
    }

    @Override
    public void onError() {
        // Errors are logged as failures; there is no separate error message.
        onFail();
    }

    @Override
    public void onFail() {
        log.debug("Application failed: {}", currentApplicationStatus.toString());
    }

    @Override
    public void onSubmit() {
        log.debug("Application submitted: {}", currentApplicationStatus.toString());
    }

    @Override
    public void onPending() {
        log.debug("Application pending: {}", currentApplicationStatus.toString());
    }

    @Override
    public void onRunning() {
        log.debug("Application running: {}", currentApplicationStatus.toString());
    }

    @Override
    public void onCancel() {
        log.debug("Application cancelled: {}", currentApplicationStatus.toString());
    }

    @Override
    public void onStatusChange(ApplicationStatus applicationStatus) {
        log.info("Application state: {}, Run ID: {}", applicationStatus.getApplicationState().name(), applicationStatus.getApplicationRun().getRunId());
        // The first status always counts as submission, whatever its state.
        if (currentApplicationStatus == null) {
            currentApplicationStatus = applicationStatus;
            onSubmit();
        } else {
            if (applicationStatus.getApplicationState() != (currentApplicationStatus.getApplicationState())) {
                currentApplicationStatus = applicationStatus;
                switch (currentApplicationStatus.getApplicationState()) {
                    case PENDING:
                    case SETUP_DONE:
                        onPending();
                        break;
                    case RUNNING:
                        onRunning();
                        break;
                    // Unlike the batch listener, FAILED goes through onTerminate here, so its
                    // outcome depends on the result status; SKIPPED still counts as an error.
                    case COMPLETED:
                    case TERMINATED:
                    case DONE:
                    case FAILED:
                    case SUCCESS:
                        onTerminate();
                        break;
                    case CANCELED:
                    case CANCELLED:
                        onCancel();
                        break;
                    case INTERNAL_ERROR:
                    case ERROR:
                    case SKIPPED:
                        onError();
                        break;
                    case CANCEL_PENDING:
                    case CANCEL_STARTED:
                        log.info("Cancel request accepted, cancellation in process");
                        break;
                    default:
                        // TIMEDOUT, UNKNOWN and any other unlisted state only log a warning,
                        // though each still becomes the stored status.
                        log.warn("Unknown state to process: {}", currentApplicationStatus.getApplicationState().name());
                }
            }
        }
    }

    public ApplicationStatus getCurrentApplicationStatus() {
        return currentApplicationStatus;
    }

    public void setCurrentApplicationStatus(ApplicationStatus currentApplicationStatus) {
        // Setting a status before the first onStatusChange skips the onSubmit log.
        this.currentApplicationStatus = currentApplicationStatus;
    }
}
