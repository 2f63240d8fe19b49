/*
 * Describes an EMR cluster: staging bucket, auto-termination, runtime version, node types, and
 * worker and task node counts with optional autoscaling for each. It also covers an optional
 * security configuration and network and SSH settings. Each optional feature is a Boolean switch
 * kept next to the model it governs, and the two are stored independently. All fields are nullable
 * and left out of JSON when null.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.emr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;

/**
 * Cluster settings of an EMR compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EMRRuntimeModel {
    /**
     * A bucket name as plain text, written staging_bucket_name. The Dataproc runtime's counterpart
     * is named stagingBucket instead.
     */
    private String stagingBucketName;
    /**
     * Phrased in the negative, so true means auto-termination is off. Null is distinct from false
     * and is omitted from JSON.
     */
    private Boolean disableAutoTerminate;
    private RuntimeVersionProperties runtimeVersionProperties;
    private String workerNodeType;
    private String driverNodeType;
    /**
     * Switch for autoScaleModel; the bounds are kept even while this is false or null.
     */
    private Boolean enableAutoScale;
    private AutoScaleModel autoScaleModel;
    /**
     * A separate switch and model for task nodes, independent of the worker autoscale settings
     * above.
     */
    private Boolean enableTaskNodeAutoScale;
    private TaskNodeAutoScaleModel taskNodeAutoScaleModel;
    /**
     * A fixed task node count kept beside taskNodeAutoScaleModel; this class does not choose
     * between them.
     */
    private Integer numTaskNodes;
    /**
     * An upper worker count stored apart from the autoscale maximum and numWorkerNodes; nothing
     * here relates the three.
     */
    private Integer maxAllowedWorkers;
    private Integer numWorkerNodes;
    /**
     * Switch for securityConfigModel, stored independently of it.
     */
    private Boolean enableSecurityConfiguration;
    private EMRSecurityConfigModel securityConfigModel;
    /**
     * VPC and subnet ids as plain strings, written cluster_vpc and cluster_subnet_id.
     */
    private String clusterVpc;
    private String clusterSubnetId;
    /**
     * Written ssh_key; the value is kept as a string and its form is not checked here.
     */
    private String sshKey;

    public String getStagingBucketName() {
        return stagingBucketName;
    }

    public void setStagingBucketName(String stagingBucketName) {
        this.stagingBucketName = stagingBucketName;
    }

    public Boolean getDisableAutoTerminate() {
        return disableAutoTerminate;
    }

    public void setDisableAutoTerminate(Boolean disableAutoTerminate) {
        this.disableAutoTerminate = disableAutoTerminate;
    }

    public RuntimeVersionProperties getRuntimeVersionProperties() {
        return runtimeVersionProperties;
    }

    public void setRuntimeVersionProperties(RuntimeVersionProperties runtimeVersionProperties) {
        this.runtimeVersionProperties = runtimeVersionProperties;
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

    public Boolean getEnableAutoScale() {
        return enableAutoScale;
    }

    public void setEnableAutoScale(Boolean enableAutoScale) {
        this.enableAutoScale = enableAutoScale;
    }

    public AutoScaleModel getAutoScaleModel() {
        return autoScaleModel;
    }

    public void setAutoScaleModel(AutoScaleModel autoScaleModel) {
        this.autoScaleModel = autoScaleModel;
    }

    public Boolean getEnableTaskNodeAutoScale() {
        return enableTaskNodeAutoScale;
    }

    public void setEnableTaskNodeAutoScale(Boolean enableTaskNodeAutoScale) {
        this.enableTaskNodeAutoScale = enableTaskNodeAutoScale;
    }

    public TaskNodeAutoScaleModel getTaskNodeAutoScaleModel() {
        return taskNodeAutoScaleModel;
    }

    public void setTaskNodeAutoScaleModel(TaskNodeAutoScaleModel taskNodeAutoScaleModel) {
        this.taskNodeAutoScaleModel = taskNodeAutoScaleModel;
    }

    public Integer getNumTaskNodes() {
        return numTaskNodes;
    }

    public void setNumTaskNodes(Integer numTaskNodes) {
        this.numTaskNodes = numTaskNodes;
    }

    public Integer getMaxAllowedWorkers() {
        return maxAllowedWorkers;
    }

    public void setMaxAllowedWorkers(Integer maxAllowedWorkers) {
        this.maxAllowedWorkers = maxAllowedWorkers;
    }

    public Integer getNumWorkerNodes() {
        return numWorkerNodes;
    }

    public void setNumWorkerNodes(Integer numWorkerNodes) {
        this.numWorkerNodes = numWorkerNodes;
    }

    public Boolean getEnableSecurityConfiguration() {
        return enableSecurityConfiguration;
    }

    public void setEnableSecurityConfiguration(Boolean enableSecurityConfiguration) {
        this.enableSecurityConfiguration = enableSecurityConfiguration;
    }

    public EMRSecurityConfigModel getSecurityConfigModel() {
        return securityConfigModel;
    }

    public void setSecurityConfigModel(EMRSecurityConfigModel securityConfigModel) {
        this.securityConfigModel = securityConfigModel;
    }

    public String getClusterVpc() {
        return clusterVpc;
    }

    public void setClusterVpc(String clusterVpc) {
        this.clusterVpc = clusterVpc;
    }

    public String getClusterSubnetId() {
        return clusterSubnetId;
    }

    public void setClusterSubnetId(String clusterSubnetId) {
        this.clusterSubnetId = clusterSubnetId;
    }

    public String getSshKey() {
        return sshKey;
    }

    public void setSshKey(String sshKey) {
        this.sshKey = sshKey;
    }
}
