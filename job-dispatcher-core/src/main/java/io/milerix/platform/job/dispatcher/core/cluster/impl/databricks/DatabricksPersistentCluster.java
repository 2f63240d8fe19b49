/*
 * Adapts an existing, long-lived Databricks cluster to the PersistentCluster contract by wrapping
 * a DatabricksCluster built from the same configuration and forwarding most calls to it. The
 * cluster id is read once, at construction, from the configuration's compute engine. It is written
 * back into the wrapped configuration before every status query, so status always refers to this
 * cluster. Stopping is done by terminating the wrapped cluster; stopping the interactive service
 * throws.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.api.PersistentCluster;
import io.milerix.platform.job.dispatcher.core.cluster.util.ClusterUtil;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

public class DatabricksPersistentCluster extends PersistentCluster {

    /**
     * Delegate that does the Databricks work; its databricksClusterConfiguration field is read and
     * written directly by this class.
     */
    DatabricksCluster databricksClusterClient;
    /**
     * Persistent cluster id captured from the compute engine in the constructor and reused by
     * getStatus.
     */
    String clusterId;

    public DatabricksPersistentCluster(ClusterConfiguration clusterConfiguration) {
        super(clusterConfiguration);
        databricksClusterClient = new DatabricksCluster(clusterConfiguration);
        clusterId = databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine().getClusterId();
    }

    /**
     * Stop uses the delegate's terminate, not this class's own terminate, whose body is empty.
     */
    @Override
    public void stop() {
        // Pause the cluster
        databricksClusterClient.terminate();
    }

    @Override
    public void syncClusterState() {

    }

    @Override
    public void stopInteractiveService() {
        // Every call throws, so callers must not rely on stopping an interactive service on this
        // cluster type.
        throw new UnsupportedOperationException("Stop interactive service API is not supported");
    }

    @Override
    public ClusterDetails create() {
        return null;
    }

    @Override
    public ClusterDetails update() {
        return null;
    }

    @Override
    public ClusterConfiguration getClusterConfiguration() {
        // Configuration, compute type, submission, monitoring and lifecycle calls below go
        // straight to the delegate.
        return databricksClusterClient.getClusterConfiguration();
    }

    @Override
    public void terminate() {
    }


    @Override
    public ComputeType getComputeType() {
        return databricksClusterClient.getComputeType();
    }

    @Override
    public ApplicationRun submit(Application application) {
        return databricksClusterClient.submit(application);
    }

    @Override
    public ApplicationStatus getApplicationStatus(ApplicationRun applicationRun) {
        return databricksClusterClient.getApplicationStatus(applicationRun);
    }

    @Override
    public ApplicationStatus monitor(ApplicationRun applicationRun) {
        return databricksClusterClient.monitor(applicationRun);
    }

    @Override
    public boolean killApplication(ApplicationRun applicationRun) {
        return databricksClusterClient.killApplication(applicationRun);
    }

    @Override
    public void uploadResources() {
        databricksClusterClient.uploadResources();
    }

    @Override
    public void cancel(ApplicationRun application) {
        databricksClusterClient.cancel(application);
    }

    @Override
    public void close() {
        databricksClusterClient.close();
    }

    @Override
    public void restart() {
        databricksClusterClient.restart();
    }

    @Override
    public void terminateAsync() {
        databricksClusterClient.terminateAsync();
    }

    @Override
    public ClusterStatus getStatus() {
        // Set ClusterId to fetch the state of the persistent cluster
        databricksClusterClient.databricksClusterConfiguration.setExistingClusterId(clusterId);
        // The stored id overwrites whatever existing cluster id the shared configuration held, so
        // the delegate reports the state of this persistent cluster.
        return databricksClusterClient.getStatus();

    }
    @Override
    public IWClusterStatus getIWStatus() {
        // Maps the delegate status to the platform status, keyed by the compute engine's id in hex
        // form; getStatus is reused here, so the cluster id is reset first.
        return ClusterUtil.getIWMappedClusterStatus(
                databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine().getId().toHexString(),
                this.getStatus(), null);
    }
}
