package io.milerix.platform.job.dispatcher.client.api;

import io.milerix.platform.common.core.ApplicationState;

/**
 * State of an interactive service: its application (run) id and the run's state.
 */
public class InteractiveServiceStatus implements JobStatus {
    private final String applicationId;
    private final ApplicationState jobState;

    public InteractiveServiceStatus(String applicationId, ApplicationState jobState) {
        this.applicationId = applicationId;
        this.jobState = jobState;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public ApplicationState getJobState() {
        return jobState;
    }
}
