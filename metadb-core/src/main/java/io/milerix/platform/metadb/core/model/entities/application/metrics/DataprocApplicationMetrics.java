/*
 * Collects a Dataproc job's id, start time, operation type, current status and status history as
 * an ApplicationMetrics, filled through setters only.
 */
package io.milerix.platform.metadb.core.model.entities.application.metrics;

import io.milerix.platform.metadb.core.model.entities.application.ApplicationMetrics;

import java.util.Date;
import java.util.List;

/**
 * Status and status history of a Dataproc job.
 */
public class DataprocApplicationMetrics extends ApplicationMetrics {
    /**
     * A plain String id of the Dataproc job, unlike the ObjectId ids of the stored records in this
     * package.
     */
    private String jobId;
    private Date startTime;
    private String operationType;
    private String status;
    /**
     * Each entry is a DataprocJobStatusHistory; the setter keeps the list it is passed, without
     * copying or sorting it.
     */
    private List<DataprocJobStatusHistory> jobStatusHistoryList;

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setJobStatusHistoryList(List<DataprocJobStatusHistory> jobStatusHistoryList) {
        this.jobStatusHistoryList = jobStatusHistoryList;
    }
    /**
     * One state of a Dataproc job's status history.
     */
    public static class DataprocJobStatusHistory {
        /**
         * State and sub-state are free-form Strings rather than enums, so any value reported for
         * the job is kept as it is.
         */
        private String state;
        private String subState;
        private String details;
        private Date startTime;

        public void setState(String state) {
            this.state = state;
        }

        public void setSubState(String subState) {
            this.subState = subState;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }
    }
}
