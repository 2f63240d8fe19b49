/*
 * Maps one compute template of an environment to one of six subclasses registered by name:
 * databricks, dataproc and emr, each also in an Interactive form. Jackson reads compute_type first
 * to pick the subclass. Because that property is existing and visible, the same value also fills
 * computeType. On write no extra type key is added, so computeType itself carries the type. Keys
 * are snake_case, nulls are dropped and unknown keys are ignored.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterRequestStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.repository.ExtendedJson;

import org.bson.types.ObjectId;

/**
 * A compute template of an environment (collection environment_compute_templates). compute_type picks the subclass.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "compute_type", visible = true)
@JsonSubTypes({
        // Each name must equal the compute_type text that computeType writes; for example, a
        // DatabricksInteractiveComputeEngineModel needs computeType written as
        // databricksInteractive, or the stored record reads back as a different subclass or not at
        // all.
        @JsonSubTypes.Type(value = DatabricksComputeEngineModel.class, name = "databricks"),
        @JsonSubTypes.Type(value = DatabricksInteractiveComputeEngineModel.class, name = "databricksInteractive"),
        @JsonSubTypes.Type(value = DataprocComputeEngineModel.class, name = "dataproc"),
        @JsonSubTypes.Type(value = DataprocInteractiveComputeEngineModel.class, name = "dataprocInteractive"),
        @JsonSubTypes.Type(value = EMRComputeEngineModel.class, name = "emr"),
        @JsonSubTypes.Type(value = EMRInteractiveComputeEngineModel.class, name = "emrInteractive")
})
public abstract class ComputeEngineModel {
    // Stored as _id through the ExtendedJson ObjectId pair, like environmentId, so both keep the
    // same form in both directions.
    @JsonProperty("_id")
    @JsonSerialize(using = ExtendedJson.ObjectIdSerializer.class)
    @JsonDeserialize(using = ExtendedJson.ObjectIdDeserializer.class)
    private ObjectId id;
    @JsonSerialize(using = ExtendedJson.ObjectIdSerializer.class)
    @JsonDeserialize(using = ExtendedJson.ObjectIdDeserializer.class)
    private ObjectId environmentId;
    // A null computeType is dropped on write by NON_NULL, leaving no compute_type, and such a
    // record cannot then be read back into this abstract type.
    private ComputeType computeType;
    private LaunchStrategy launchStrategy;
    // clusterId, requestStatus and interactiveServiceId are optional; requestStatus holds a
    // ClusterRequestStatus constant, such as CREATING, written by name.
    private String clusterId;
    private ClusterRequestStatus requestStatus;
    private String interactiveServiceId;

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public ObjectId getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(ObjectId environmentId) {
        this.environmentId = environmentId;
    }

    public ComputeType getComputeType() {
        return computeType;
    }

    // Set this to the name matching the concrete subclass; the setter does not check the value
    // against the object's actual class.
    public void setComputeType(ComputeType computeType) {
        this.computeType = computeType;
    }

    public LaunchStrategy getLaunchStrategy() {
        return launchStrategy;
    }

    public void setLaunchStrategy(LaunchStrategy launchStrategy) {
        this.launchStrategy = launchStrategy;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public ClusterRequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(ClusterRequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public String getInteractiveServiceId() {
        return interactiveServiceId;
    }

    public void setInteractiveServiceId(String interactiveServiceId) {
        this.interactiveServiceId = interactiveServiceId;
    }
}
