/*
 * Maps one stored run of a job to Java and back through Jackson. It carries ids, the entity and
 * sub-entity the run is for, state and progress, and timestamps. The outcome sits in a Result,
 * per-stage status in ApplicationStageDTO, and the cluster used comes with that cluster's events.
 * Keys are snake_case, null fields are dropped on write and unknown keys are ignored on read, so
 * records with extra fields still load. ObjectId and Date fields go through ExtendedJson
 * serializer pairs, so writing and reading use the same form.
 */
package io.milerix.platform.metadb.core.model.entities.application;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.metadb.core.model.entities.application.details.dto.ClustersEventsDTO;
import io.milerix.platform.metadb.core.repository.ExtendedJson;

import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * A run of a job for an entity on a cluster (collection applications).
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Application {
    /**
     * The explicit name _id overrides the snake_case strategy, which would otherwise give id; a
     * null id is left out on write.
     */
    @JsonProperty("_id")
    @JsonSerialize(using = ExtendedJson.ObjectIdSerializer.class)
    @JsonDeserialize(using = ExtendedJson.ObjectIdDeserializer.class)
    private ObjectId id;
    /**
     * Each ObjectId field pairs an ExtendedJson serializer with its matching deserializer;
     * changing only one side risks writing a form the other no longer reads.
     */
    @JsonSerialize(using = ExtendedJson.ObjectIdSerializer.class)
    @JsonDeserialize(using = ExtendedJson.ObjectIdDeserializer.class)
    private ObjectId jobId;
    private String jobName;
    /**
     * entityId and entityType go together, as do subEntityId and subEntityType; either pair can be
     * missing from a record and then reads as null.
     */
    @JsonSerialize(using = ExtendedJson.ObjectIdSerializer.class)
    @JsonDeserialize(using = ExtendedJson.ObjectIdDeserializer.class)
    private ObjectId entityId;
    private EntityType entityType;
    @JsonSerialize(using = ExtendedJson.ObjectIdSerializer.class)
    @JsonDeserialize(using = ExtendedJson.ObjectIdDeserializer.class)
    private ObjectId subEntityId;
    private EntityType subEntityType;
    private String entityName;
    /**
     * A Long rather than long, so an unknown progress stays null and is left out on write instead
     * of being stored as 0.
     */
    private Long applicationProgress;
    private String applicationRunId;
    private ApplicationState applicationState;
    /**
     * Written by enum name, so the stored value is one of the lowercase ApplicationType constants,
     * such as databricks or local.
     */
    private ApplicationType applicationType;
    private String clusterJobLogPath;
    /**
     * The three timestamps share the ExtendedJson date pair rather than Jackson's default Date
     * handling; any of them stays null, and absent from the record, until it is set.
     */
    @JsonSerialize(using = ExtendedJson.DateSerializer.class)
    @JsonDeserialize(using = ExtendedJson.DateDeserializer.class)
    private Date createdAt;
    @JsonSerialize(using = ExtendedJson.DateSerializer.class)
    @JsonDeserialize(using = ExtendedJson.DateDeserializer.class)
    private Date startedAt;
    @JsonSerialize(using = ExtendedJson.DateSerializer.class)
    @JsonDeserialize(using = ExtendedJson.DateDeserializer.class)
    private Date endedAt;
    private String createdBy;
    /**
     * Written as entity_run_details: a nested Result holding the run's outcome state and, when
     * set, its Error.
     */
    private Result entityRunDetails;
    /**
     * Stored as application_stages, an array of ApplicationStageDTO objects; nothing here limits
     * it to one entry per ApplicationStage or keeps any order.
     */
    private List<ApplicationStageDTO> applicationStages;
    /**
     * clusterId, clusterName and clusterEvents mirror the fields of ClusterDetails, but that class
     * writes its events under clusters_events while this one writes cluster_events, so the two
     * JSON shapes differ.
     */
    private String clusterId;
    private String clusterName;
    /**
     * Read polymorphically through its events_type property; the only subtype ClustersEventsDTO
     * registers is databricks, which becomes a DatabricksClustersEventDTO.
     */
    private ClustersEventsDTO clusterEvents;

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public ObjectId getJobId() {
        return jobId;
    }

    public void setJobId(ObjectId jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public ObjectId getEntityId() {
        return entityId;
    }

    public void setEntityId(ObjectId entityId) {
        this.entityId = entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public ObjectId getSubEntityId() {
        return subEntityId;
    }

    public void setSubEntityId(ObjectId subEntityId) {
        this.subEntityId = subEntityId;
    }

    public EntityType getSubEntityType() {
        return subEntityType;
    }

    public void setSubEntityType(EntityType subEntityType) {
        this.subEntityType = subEntityType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getApplicationProgress() {
        return applicationProgress;
    }

    public void setApplicationProgress(Long applicationProgress) {
        this.applicationProgress = applicationProgress;
    }

    public String getApplicationRunId() {
        return applicationRunId;
    }

    public void setApplicationRunId(String applicationRunId) {
        this.applicationRunId = applicationRunId;
    }

    public ApplicationState getApplicationState() {
        return applicationState;
    }

    public void setApplicationState(ApplicationState applicationState) {
        this.applicationState = applicationState;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    public String getClusterJobLogPath() {
        return clusterJobLogPath;
    }

    public void setClusterJobLogPath(String clusterJobLogPath) {
        this.clusterJobLogPath = clusterJobLogPath;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Date endedAt) {
        this.endedAt = endedAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Result getEntityRunDetails() {
        return entityRunDetails;
    }

    public void setEntityRunDetails(Result entityRunDetails) {
        this.entityRunDetails = entityRunDetails;
    }

    public List<ApplicationStageDTO> getApplicationStages() {
        return applicationStages;
    }

    public void setApplicationStages(List<ApplicationStageDTO> applicationStages) {
        this.applicationStages = applicationStages;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public ClustersEventsDTO getClusterEvents() {
        return clusterEvents;
    }

    public void setClusterEvents(ClustersEventsDTO clusterEvents) {
        this.clusterEvents = clusterEvents;
    }
}
