/*
 * Describes a Dataproc cluster: storage buckets, worker count or autoscale bounds, optional
 * Kerberos, an optional custom image, node types, networking and the runtime version. Several
 * settings come as a Boolean switch plus the object or value it governs. The two are stored
 * independently, and this class never checks that they agree. Every field is nullable and omitted
 * from JSON when null.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.AutoScaleModel;

/**
 * Cluster settings of a Dataproc compute.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataprocRuntimeModel {
    /**
     * Bucket names are kept as plain strings, written staging_bucket and temp_bucket.
     */
    private String stagingBucket;
    private String tempBucket;
    /**
     * Pairs with autoScaleModel below. A null flag is distinct from false, and unboxing it without
     * a check throws NullPointerException.
     */
    private Boolean enableAutoScale;
    /**
     * The same AutoScaleModel type from the EMR package that the Databricks and EMR runtimes use.
     */
    private AutoScaleModel autoScaleModel;
    /**
     * Switch for kerberosConfig. The config object is kept even when this flag is false or null.
     */
    private Boolean enableKerberos;
    private DataprocKerberosConfigModel kerberosConfig;
    /**
     * Switch for imageUri, stored separately from it, so an image URI may be set while the flag is
     * off.
     */
    private Boolean useCustomImageUri;
    private String imageUri;
    private String driverNodeType;
    private String workerNodeType;
    /**
     * A fixed worker count that sits beside the autoscale bounds; here neither overrides the
     * other.
     */
    private Integer numWorkerNodes;
    private String clusterSubnetwork;
    /**
     * A single string, not a list; this class does not set how several tags would be separated.
     */
    private String networkTags;
    private RuntimeVersionProperties runtimeVersionProperties;

    public String getStagingBucket() {
        return stagingBucket;
    }

    public void setStagingBucket(String stagingBucket) {
        this.stagingBucket = stagingBucket;
    }

    public String getTempBucket() {
        return tempBucket;
    }

    public void setTempBucket(String tempBucket) {
        this.tempBucket = tempBucket;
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

    public Boolean getEnableKerberos() {
        return enableKerberos;
    }

    public void setEnableKerberos(Boolean enableKerberos) {
        this.enableKerberos = enableKerberos;
    }

    public DataprocKerberosConfigModel getKerberosConfig() {
        return kerberosConfig;
    }

    public void setKerberosConfig(DataprocKerberosConfigModel kerberosConfig) {
        this.kerberosConfig = kerberosConfig;
    }

    public Boolean getUseCustomImageUri() {
        return useCustomImageUri;
    }

    public void setUseCustomImageUri(Boolean useCustomImageUri) {
        this.useCustomImageUri = useCustomImageUri;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getDriverNodeType() {
        return driverNodeType;
    }

    public void setDriverNodeType(String driverNodeType) {
        this.driverNodeType = driverNodeType;
    }

    public String getWorkerNodeType() {
        return workerNodeType;
    }

    public void setWorkerNodeType(String workerNodeType) {
        this.workerNodeType = workerNodeType;
    }

    public Integer getNumWorkerNodes() {
        return numWorkerNodes;
    }

    public void setNumWorkerNodes(Integer numWorkerNodes) {
        this.numWorkerNodes = numWorkerNodes;
    }

    public String getClusterSubnetwork() {
        return clusterSubnetwork;
    }

    public void setClusterSubnetwork(String clusterSubnetwork) {
        this.clusterSubnetwork = clusterSubnetwork;
    }

    public String getNetworkTags() {
        return networkTags;
    }

    public void setNetworkTags(String networkTags) {
        this.networkTags = networkTags;
    }

    public RuntimeVersionProperties getRuntimeVersionProperties() {
        return runtimeVersionProperties;
    }

    public void setRuntimeVersionProperties(RuntimeVersionProperties runtimeVersionProperties) {
        this.runtimeVersionProperties = runtimeVersionProperties;
    }
}
