package io.milerix.platform.metadb.core.model.entities.application.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.metadb.core.model.entities.application.ApplicationMetrics;
import io.milerix.platform.metadb.core.repository.ExtendedJson;

import java.util.Date;
import java.util.List;

/**
 * Status and status history of a Dataproc job.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataprocApplicationMetrics extends ApplicationMetrics {
    private String jobId;
    @JsonSerialize(using = ExtendedJson.DateSerializer.class)
    @JsonDeserialize(using = ExtendedJson.DateDeserializer.class)
    private Date startTime;
    private String operationType;
    private String status;
    private List<DataprocJobStatusHistory> jobStatusHistoryList;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<DataprocJobStatusHistory> getJobStatusHistoryList() {
        return jobStatusHistoryList;
    }

    public void setJobStatusHistoryList(List<DataprocJobStatusHistory> jobStatusHistoryList) {
        this.jobStatusHistoryList = jobStatusHistoryList;
    }
    /**
     * One state of a Dataproc job's status history.
     */
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DataprocJobStatusHistory {
        private String state;
        private String subState;
        private String details;
        @JsonSerialize(using = ExtendedJson.DateSerializer.class)
        @JsonDeserialize(using = ExtendedJson.DateDeserializer.class)
        private Date startTime;

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getSubState() {
            return subState;
        }

        public void setSubState(String subState) {
            this.subState = subState;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }
    }
}
