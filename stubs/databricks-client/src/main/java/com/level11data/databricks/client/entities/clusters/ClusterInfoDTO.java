// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.clusters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.JsonEntity;

/**
 * Cluster description of the Clusters API (create, edit, get, list, events requests).
 */
public class ClusterInfoDTO extends JsonEntity {
    @JsonProperty("cluster_id")
    public String ClusterId;
    @JsonProperty("cluster_name")
    public String ClusterName;
    @JsonProperty("spark_version")
    public String SparkVersionKey;
    @JsonProperty("node_type_id")
    public String NodeTypeId;
    @JsonProperty("driver_node_type_id")
    public String DriverNodeTypeId;
    @JsonProperty("instance_pool_id")
    public String InstancePoolId;
    @JsonProperty("num_workers")
    public Integer NumWorkers;
    @JsonProperty("autoscale")
    public AutoScaleDTO AutoScale;
    @JsonProperty("autotermination_minutes")
    public Integer AutoTerminationMinutes;
    @JsonProperty("spark_conf")
    public java.util.Map SparkConf;
    @JsonProperty("aws_attributes")
    public AwsAttributesDTO AwsAttributes;
    @JsonProperty("cluster_log_conf")
    public ClusterLogConfDTO ClusterLogConf;
    @JsonProperty("init_scripts")
    public java.util.List<InitScriptDTO> InitScripts;
    @JsonProperty("state")
    public String State;
    @JsonProperty("state_message")
    public String StateMessage;
    @JsonProperty("start_time")
    public Long StartTime;
    @JsonProperty("terminated_time")
    public Long TerminatedTime;
    @JsonProperty("termination_reason")
    public TerminationReasonDTO TerminationReason;
}
