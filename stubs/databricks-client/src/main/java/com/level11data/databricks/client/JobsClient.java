// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client;

import com.level11data.databricks.client.entities.jobs.JobRunOutputDTO;
import com.level11data.databricks.client.entities.jobs.JobSettingsDTO;
import com.level11data.databricks.client.entities.jobs.RunDTO;
import com.level11data.databricks.client.entities.jobs.RunNowRequestDTO;
import com.level11data.databricks.client.entities.jobs.RunNowResponseDTO;
import com.level11data.databricks.client.entities.jobs.RunsSubmitRequestDTO;
import com.level11data.databricks.client.entities.jobs.RunsSubmitResponseDTO;
import com.level11data.databricks.session.WorkspaceSession;

/**
 * Jobs API 2.0: one-time runs (runs/submit), jobs (create, run-now), and a run's state, output and cancel.
 */
public class JobsClient extends AbstractDatabricksClient {
    private static final String JOBS = "/api/2.0/jobs";

    public JobsClient(WorkspaceSession session) {
        super(session);
    }

    public RunsSubmitResponseDTO submitRun(RunsSubmitRequestDTO request) throws HttpException {
        return post(JOBS + "/runs/submit", request, RunsSubmitResponseDTO.class);
    }

    /**
     * @return the id of the new job
     */
    public long createJob(JobSettingsDTO jobSettings) throws HttpException {
        return post(JOBS + "/create", jobSettings, RunNowRequestDTO.class).JobId;
    }

    public RunNowResponseDTO runJobNow(RunNowRequestDTO request) throws HttpException {
        return post(JOBS + "/run-now", request, RunNowResponseDTO.class);
    }

    public RunDTO getRun(long runId) throws HttpException {
        return get(JOBS + "/runs/get", "run_id", runId, RunDTO.class);
    }

    public JobRunOutputDTO getRunOutput(long runId) throws HttpException {
        return get(JOBS + "/runs/get-output", "run_id", runId, JobRunOutputDTO.class);
    }

    public void cancelRun(RunDTO run) throws HttpException {
        RunNowResponseDTO id = new RunNowResponseDTO();
        id.RunId = run.RunId;
        post(JOBS + "/runs/cancel", id, null);
    }
}
