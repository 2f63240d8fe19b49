/*
 * Adapts an EphemeralCluster to Dataproc by passing almost every call to one DataprocCluster
 * client built from the same configuration. submit is the exception: it stores the application on
 * the client, creates a fresh cluster, and records that cluster's details on the client before the
 * job is sent. cancel cancels the run and then also ends the cluster. getStatus is not supported
 * and always throws.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.api.EphemeralCluster;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

public class DataprocEphemeralCluster extends EphemeralCluster {

    /**
     * A single client used by every method, so state it holds, such as the existingClusterDetails
     * set in submit, carries over between calls.
     */
    DataprocCluster dataprocClusterClient;

    public DataprocEphemeralCluster(ClusterConfiguration clusterConfiguration) {
        super( clusterConfiguration );
        dataprocClusterClient = new DataprocCluster( clusterConfiguration );
    }

    @Override
    public ClusterDetails create() {
        return dataprocClusterClient.create();
    }

    @Override
    public ClusterDetails update() {
        return dataprocClusterClient.update();
    }

    @Override
    public ClusterConfiguration getClusterConfiguration() {
        return dataprocClusterClient.getClusterConfiguration();
    }

    @Override
    public void terminate() {
        dataprocClusterClient.terminate();
    }

    @Override
    public void terminateAsync() {
        dataprocClusterClient.terminateAsync();
    }

    @Override
    public ComputeType getComputeType() {
        return dataprocClusterClient.getComputeType();
    }

    @Override
    public ApplicationRun submit(Application application) {
        // The application is set before create(), so the client already holds it when it builds
        // the cluster.
        dataprocClusterClient.setApplication(application);
        // Every submit creates a new cluster; the details returned become the client's existing
        // cluster for the submit call below.
        dataprocClusterClient.existingClusterDetails = dataprocClusterClient.create();
        return dataprocClusterClient.submit(application);
    }

    @Override
    public ApplicationStatus getApplicationStatus(ApplicationRun applicationRun) {
        return dataprocClusterClient.getApplicationStatus(applicationRun);
    }

    @Override
    public ApplicationStatus monitor(ApplicationRun applicationRun) {
        return dataprocClusterClient.monitor(applicationRun);
    }

    @Override
    public boolean killApplication(ApplicationRun applicationRun) {
        return dataprocClusterClient.killApplication(applicationRun);
    }

    @Override
    public void uploadResources() {
         dataprocClusterClient.uploadResources();
    }

    @Override
    public void cancel(ApplicationRun application) {
        dataprocClusterClient.cancel(application);
        // Calls this class's terminateAsync, which forwards to the client, so cancelling a run
        // also ends its ephemeral cluster.
        terminateAsync();
    }

    @Override
    public void close() {
        dataprocClusterClient.close();
    }

    @Override
    public void restart() {
        dataprocClusterClient.restart();
    }

    @Override
    public ClusterStatus getStatus() {
        // Always throws, so callers must not ask an ephemeral cluster for its status.
        throw new UnsupportedOperationException("Get status is not supported for ephemeral cluster");
    }
}
