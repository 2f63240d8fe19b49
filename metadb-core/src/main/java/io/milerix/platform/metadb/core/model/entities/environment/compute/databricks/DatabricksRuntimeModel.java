/*
 * Describes the shape of a Databricks cluster: node types, a fixed worker count or autoscale
 * bounds, an optional instance pool, idle termination, runtime version, ML support and cluster
 * mode. Every field is a wrapper or object type, so null stands for "not given" and is dropped
 * from JSON output. Nothing here chooses between overlapping settings. It reuses AutoScaleModel
 * from the EMR package and the shared RuntimeVersionProperties.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.databricks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.AutoScaleModel;

/**
 * Cluster settings of a Databricks compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabricksRuntimeModel {
    /**
     * A Boolean wrapper with three states: true, false, or null when absent. Unboxing it directly
     * throws NullPointerException on null.
     */
    private Boolean useInstancePool;
    /**
     * Stored apart from useInstancePool, so an id may be present while the flag is false or null.
     */
    private String instancePoolId;
    private String workerNodeType;
    private String driverNodeType;
    /**
     * Written as auto_scale_model. Both this and numWorkerNodes can be set at once, and this class
     * does not pick one.
     */
    private AutoScaleModel autoScaleModel;
    private Integer numWorkerNodes;
    /**
     * An Integer whose unit this class does not fix; Jackson names it idle_termination_timeout.
     */
    private Integer idleTerminationTimeout;
    private RuntimeVersionProperties runtimeVersionProperties;
    private Boolean mlSupport;
    /**
     * The values are standard and high_concurrency. By default Jackson reads and writes the
     * constant name, so any other text fails to deserialize; ignoreUnknown does not cover bad enum
     * values.
     */
    private ClusterMode clusterMode;

    public Boolean getUseInstancePool() {
        return useInstancePool;
    }

    public void setUseInstancePool(Boolean useInstancePool) {
        this.useInstancePool = useInstancePool;
    }

    public String getInstancePoolId() {
        return instancePoolId;
    }

    public void setInstancePoolId(String instancePoolId) {
        this.instancePoolId = instancePoolId;
    }

    public String getWorkerNodeType() {
        return workerNodeType;
    }

    public void setWorkerNodeType(String workerNodeType) {
        this.workerNodeType = workerNodeType;
    }

    public String getDriverNodeType() {
        return driverNodeType;
    }

    public void setDriverNodeType(String driverNodeType) {
        this.driverNodeType = driverNodeType;
    }

    public AutoScaleModel getAutoScaleModel() {
        return autoScaleModel;
    }

    public void setAutoScaleModel(AutoScaleModel autoScaleModel) {
        this.autoScaleModel = autoScaleModel;
    }

    public Integer getNumWorkerNodes() {
        return numWorkerNodes;
    }

    public void setNumWorkerNodes(Integer numWorkerNodes) {
        this.numWorkerNodes = numWorkerNodes;
    }

    public Integer getIdleTerminationTimeout() {
        return idleTerminationTimeout;
    }

    public void setIdleTerminationTimeout(Integer idleTerminationTimeout) {
        this.idleTerminationTimeout = idleTerminationTimeout;
    }

    public RuntimeVersionProperties getRuntimeVersionProperties() {
        return runtimeVersionProperties;
    }

    public void setRuntimeVersionProperties(RuntimeVersionProperties runtimeVersionProperties) {
        this.runtimeVersionProperties = runtimeVersionProperties;
    }

    public Boolean getMlSupport() {
        return mlSupport;
    }

    public void setMlSupport(Boolean mlSupport) {
        this.mlSupport = mlSupport;
    }

    public ClusterMode getClusterMode() {
        return clusterMode;
    }

    public void setClusterMode(ClusterMode clusterMode) {
        this.clusterMode = clusterMode;
    }
}
