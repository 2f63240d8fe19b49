package io.milerix.platform.job.dispatcher.client.api;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;

import java.util.List;
import java.util.Map;

/**
 * A unit of work the dispatcher runs on a cluster, implemented by the caller: what runs (main class and its
 * arguments), for which entity, and which local files and resources go with it to the cluster.
 */
public interface Job {

    String getJobId();

    String getJobName();

    String getCreatedBy();

    String getEntityId();

    EntityType getEntityType();

    String getSubEntityId();

    EntityType getSubEntityType();

    String getMainClass();

    /**
     * Passed to the main class as "--key value" pairs.
     */
    Map<String, String> getMainClassArgs();

    /**
     * The runtime version the job needs; "label" names it.
     */
    Map<String, Object> getRuntimeVersionProperties();

    String getRuntimeResourcesBasePath();

    String getRemoteJobBasePath();

    String getRemoteJobConfBasePath(String jobId);

    /**
     * Local files (configuration) uploaded under the remote job conf base path.
     */
    List<String> getDependentFiles();

    /**
     * Local resources (jars) found under the given base path, uploaded under the remote job base path.
     */
    List<String> getDependentResources(String runtimeResourcesBasePath);

    /**
     * Spark settings of the job.
     */
    IWConfiguration getEngineConfigurations();
}
