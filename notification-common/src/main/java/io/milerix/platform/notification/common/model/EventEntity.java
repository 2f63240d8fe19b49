/*
 * Describes the entity an event concerns: its id, type, job type, job status and, for table
 * entities, a source id. validate reports each missing required field. Equality uses only id, type
 * and job type, so two entities that differ only in job status or source id are equal and hash the
 * same.
 */
package io.milerix.platform.notification.common.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

import java.util.Objects;

/**
 * Jackson maps the camelCase fields to snake_case JSON names, e.g. jobStatus as job_status and
 * sourceId as source_id.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EventEntity {
    private String id;
    private EntityType type;
    private EntityJobType jobType;
    private JobStatus jobStatus;
    /**
     * Required only when the entity type is a table. Other types may leave it null.
     */
    private String sourceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public EntityType getType() {
        return type;
    }

    public void setType(EntityType type) {
        this.type = type;
    }

    public EntityJobType getJobType() {
        return jobType;
    }

    public void setJobType(EntityJobType jobType) {
        this.jobType = jobType;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if (id == null) vc.addError(ValidationErrorLevel.ERROR,
            "entity id cannot be null in event entity");
        if (type == null) vc.addError(ValidationErrorLevel.ERROR,
            "entity type cannot be null in event entity");
        if (jobType == null) vc.addError(ValidationErrorLevel.ERROR,
            "entity job type cannot be null in event entity");
        if (jobStatus == null) vc.addError(ValidationErrorLevel.ERROR,
            "entity job status cannot be null in event entity");
        // table entities must also carry their source id
        if (type != null && type.name().equalsIgnoreCase("table")) {
            // Reached only for a non-null type whose constant name is "table" ignoring case, such
            // as TABLE. The null check on type before it avoids calling name() on null.
            if (sourceId == null) {
                vc.addError(ValidationErrorLevel.ERROR,
                        "entity source id cannot be null in event entity");
            }
        }
        return vc;
    }

    /**
     * Compares id, type and job type only; job status and source id are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EventEntity)) {
            return false;
        }
        EventEntity other = (EventEntity) o;
        return Objects.equals(this.id, other.id)
            && Objects.equals(this.type, other.type)
            && Objects.equals(this.jobType, other.jobType);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal entities hash equally.
        return Objects.hash(this.id, this.type, this.jobType);
    }

    @Override
    public String toString() {
        return "EventEntity{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", jobType=" + jobType +
                ", jobStatus=" + jobStatus +
                ", sourceId=" + sourceId +
                '}';
    }
}
