/*
 * Describes the outcome of one job run against an entity: which entity, which job, its status and
 * an optional polymorphic Metrics payload. Fields are written in snake_case and null ones are left
 * out. validate requires the five identifying fields and folds in the metrics' own checks,
 * gathering every problem into one ValidationContext instead of stopping at the first.
 */
package io.milerix.platform.notification.common.model.message;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.notification.common.model.JobStatus;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Summary {

    private String entityName;
    private EntityType entityType;
    private String entityId;
    private String jobName;
    /**
     * Optional: validate never checks jobUrl.
     */
    private String jobUrl;
    private JobStatus jobStatus;
    /**
     * Holds any Metrics subclass; its JSON carries the type property that decides which subclass
     * is rebuilt on reading.
     */
    private Metrics metrics;

    public String getEntityName() {
        return entityName;
    }

    public Summary setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public Summary setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public String getEntityId() {
        return entityId;
    }

    public Summary setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public String getJobName() {
        return jobName;
    }

    public Summary setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public String getJobUrl() {
        return jobUrl;
    }

    public Summary setJobUrl(String jobUrl) {
        this.jobUrl = jobUrl;
        return this;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public Summary setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
        return this;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public Summary setMetrics(Metrics metrics) {
        this.metrics = metrics;
        return this;
    }
    /**
     * Each missing field among entityId, entityType, jobName, jobStatus and entityName adds its
     * own ERROR, so a Summary with all five null yields five errors.
     */
    @JsonIgnore
    public ValidationContext validate(){
        ValidationContext vc = new ValidationContext();

        if(entityId == null)
            vc.addError(ValidationErrorLevel.ERROR,"Entity id cannot be null in summary");
        if(entityType == null){
            vc.addError(ValidationErrorLevel.ERROR,"Entity type cannot be null in summary");
        }
        if(jobName == null){
            vc.addError(ValidationErrorLevel.ERROR,"Job name cannot be null in summary");
        }
        if(jobStatus == null){
            vc.addError(ValidationErrorLevel.ERROR,"Job status cannot be null in summary");
        }
        if(entityName == null){
            vc.addError(ValidationErrorLevel.ERROR,"Entity name cannot be null in summary");
        }
        // Metrics are optional; when present their errors join the same context, though the cube,
        // generic, ingestion and workflow variants add none.
        if(metrics != null){
            vc.addAll(metrics.validate());
        }

        return vc;
    }

    @Override
    public String toString() {
        return "Summary{" +
                "entityName='" + entityName + '\'' +
                ", entityType=" + entityType +
                ", entityId='" + entityId + '\'' +
                ", jobName='" + jobName + '\'' +
                ", jobUrl='" + jobUrl + '\'' +
                ", jobStatus=" + jobStatus +
                ", metrics=" + metrics +
                '}';
    }
}
