/*
 * Holds one tracked Databricks run as a document: links to an entity and a job by ObjectId, the
 * run's status, life-cycle state and message, a log path, nested run properties and metrics,
 * progress and audit times. Jackson writes each field under its snake_case key, such as
 * life_cycle_state for lifeCycleState, and leaves out fields that are null. Every setter returns
 * this, so a record is built by chaining calls. setCreatedAt also overwrites updatedAt, so a
 * distinct update time must be set after it.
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

import org.bson.types.ObjectId;

/**
 * Names the store table databricks_runs, which is distinct from the databricks_run_details name on
 * DatabricksRunDetails.
 */
@StoreTable(name = "databricks_runs")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class DatabricksRun extends BaseDocument {

    private ObjectId _id;
    /**
     * DatabricksRunDetails keeps entityId as a String, but this class keeps it as an ObjectId, so
     * copying the value between the two needs a conversion.
     */
    private ObjectId entityId;

    private EntityType entityType;
    private ObjectId iwJobId;
    private String status;

    private String lifeCycleState;
    private String stateMessage;

    private String description;
    private String dbfsLogPath;
    /**
     * The same value type is also nested in DatabricksRunDetails; an instance set on both is one
     * shared object, so a change made through one record shows in the other.
     */
    private DatabricksRunProperties databricksRunProperties;

    private DatabricksRunMetrics metrics;
    /**
     * Starts at 0.0 rather than null, so with NON_NULL inclusion the field is written even for a
     * run that never reported progress; setting it to null drops it from the output.
     */
    private Double completePercent = 0.0;
    private String error;

    private String createdBy;
    private Date createdAt;
    private Date updatedAt;

    public EntityType getEntityType() {
        return entityType;
    }

    public DatabricksRun setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public DatabricksRun setStatus(String status) {
        this.status = status;
        return this;
    }

    public DatabricksRunProperties getDatabricksRunProperties() {
        return databricksRunProperties;
    }

    public DatabricksRun setDatabricksRunProperties(DatabricksRunProperties databricksRunProperties) {
        this.databricksRunProperties = databricksRunProperties;
        return this;
    }

    public ObjectId get_id() {
        return _id;
    }

    public DatabricksRun set_id(ObjectId _id) {
        this._id = _id;
        return this;
    }

    public ObjectId getEntityId() {
        return entityId;
    }

    public DatabricksRun setEntityId(ObjectId entityId) {
        this.entityId = entityId;
        return this;
    }

    public ObjectId getIwJobId() {
        return iwJobId;
    }

    public DatabricksRun setIwJobId(ObjectId iwJobId) {
        this.iwJobId = iwJobId;
        return this;
    }

    public DatabricksRunMetrics getMetrics() {
        return metrics;
    }

    public DatabricksRun setMetrics(DatabricksRunMetrics metrics) {
        this.metrics = metrics;
        return this;
    }

    public Double getCompletePercent() {
        return completePercent;
    }

    public DatabricksRun setCompletePercent(Double completePercent) {
        this.completePercent = completePercent;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public DatabricksRun setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Also sets updatedAt to the same Date, so a record built with createdAt and then updatedAt
     * keeps both values, but the reverse order loses the earlier updatedAt.
     */
    public DatabricksRun setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        setUpdatedAt(createdAt);
        return this;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public DatabricksRun setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public DatabricksRun setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getError() {
        return error;
    }

    public DatabricksRun setError(String error) {
        this.error = error;
        return this;
    }

    public String getLifeCycleState() {
        return lifeCycleState;
    }

    public DatabricksRun setLifeCycleState(String lifeCycleState) {
        this.lifeCycleState = lifeCycleState;
        return this;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    public DatabricksRun setStateMessage(String stateMessage) {
        this.stateMessage = stateMessage;
        return this;
    }

    public String getDbfsLogPath() {
        return dbfsLogPath;
    }

    public DatabricksRun setDbfsLogPath(String dbfsLogPath) {
        this.dbfsLogPath = dbfsLogPath;
        return this;
    }

    @Override
    public ValidationContext validate() {
        return null;
    }
}
