/*
 * Pairs a job with the run id of one execution; Lombok generates the accessors and toString.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

import io.milerix.platform.job.dispatcher.client.api.Job;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ApplicationRun {
    private Job job;
    private String runId;
}
