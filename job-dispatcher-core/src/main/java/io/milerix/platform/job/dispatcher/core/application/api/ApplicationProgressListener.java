/*
 * Callbacks for application lifecycle events, one for each event, plus a general hook that
 * receives the full status.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

public interface ApplicationProgressListener {

    void onSubmit();

    void onCancel();

    void onSuccess();

    void onFail();

    void onPending();

    void onRunning();

    void onTerminate();

    void onError();

    void onStatusChange(ApplicationStatus applicationStatus);
}
