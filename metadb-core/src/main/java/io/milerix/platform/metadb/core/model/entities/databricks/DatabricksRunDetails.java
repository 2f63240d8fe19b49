/*
 * Holds the detailed record of one Databricks run: the owning job and entity, an ObjectId in
 * iwDatabricksRunId, start and end times, the run properties, a status and the list of Spark jobs
 * the run executed. It is serialized like DatabricksRun, with snake_case keys and null fields
 * omitted, and its setters return this for chaining. setCreatedAt copies its value into updatedAt,
 * so when the two differ the update time must be set after it.
 */
package io.milerix.platform.metadb.core.model.entities.databricks;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.metadb.core.annotation.StoreTable;
import io.milerix.platform.metadb.core.model.entities.BaseDocument;

import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;

@StoreTable(name = "databricks_run_details")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class DatabricksRunDetails extends BaseDocument {

    private ObjectId iwJobId;
    /**
     * Kept as a String, whereas DatabricksRun keeps entityId as an ObjectId; callers copying
     * between the two must convert, with toString one way and new ObjectId(...) the other.
     */
    private String entityId;
    private EntityType entityType;
    private ObjectId iwDatabricksRunId;
    /**
     * Start and end times are stored as given; nothing here checks that endTime follows startTime
     * or derives a duration from them.
     */
    private Date startTime;
    private Date endTime;
    private DatabricksRunProperties databricksRunProperties;
    /**
     * This is null until set, and then omitted from JSON; an empty list is not null, so it is
     * written as an empty array.
     */
    private List<DatabricksSparkJob> jobs;
    private String status;
    private Date createdAt;
    private Date updatedAt;
    private String createdBy;

    public ObjectId getIwJobId() {
        return iwJobId;
    }

    public DatabricksRunDetails setIwJobId(ObjectId iwJobId) {
        this.iwJobId = iwJobId;
        return this;
    }

    public String getEntityId() {
        return entityId;
    }

    public DatabricksRunDetails setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public DatabricksRunDetails setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public Date getStartTime() {
        return startTime;
    }

    public DatabricksRunDetails setStartTime(Date startTime) {
        this.startTime = startTime;
        return this;
    }

    public Date getEndTime() {
        return endTime;
    }

    public DatabricksRunDetails setEndTime(Date endTime) {
        this.endTime = endTime;
        return this;
    }

    public DatabricksRunProperties getDatabricksRunProperties() {
        return databricksRunProperties;
    }

    public DatabricksRunDetails setDatabricksRunProperties(DatabricksRunProperties databricksRunProperties) {
        this.databricksRunProperties = databricksRunProperties;
        return this;
    }

    public List<DatabricksSparkJob> getJobs() {
        return jobs;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes to that list
     * show in this record.
     */
    public DatabricksRunDetails setJobs(List<DatabricksSparkJob> jobs) {
        this.jobs = jobs;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public DatabricksRunDetails setStatus(String status) {
        this.status = status;
        return this;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Overwrites updatedAt with the same Date as well, so passing null clears both fields.
     */
    public DatabricksRunDetails setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        setUpdatedAt(createdAt);
        return this;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public DatabricksRunDetails setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public DatabricksRunDetails setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public ObjectId getIwDatabricksRunId() {
        return iwDatabricksRunId;
    }

    public DatabricksRunDetails setIwDatabricksRunId(ObjectId iwDatabricksRunId) {
        this.iwDatabricksRunId = iwDatabricksRunId;
        return this;
    }

    @Override
    public ValidationContext validate() {
        return null;
    }
}
