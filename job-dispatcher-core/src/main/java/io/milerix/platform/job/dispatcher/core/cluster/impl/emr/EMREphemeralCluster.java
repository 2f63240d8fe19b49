/*
 * Fits an EMRCluster client to the EphemeralCluster contract, and most calls are forwarded
 * unchanged to the one client built in the constructor from the same configuration. Submitting
 * hands the application to the client, then calls create and stores the resulting details on the
 * client before the job is sent. Killing or cancelling a run also terminates the cluster. Restart
 * and status queries are rejected with exceptions instead.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.api.EphemeralCluster;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMREphemeralCluster extends EphemeralCluster {

    private static final Logger log = LoggerFactory.getLogger(EMREphemeralCluster.class);
    /**
     * The single client that the overrides delegate to; it is created once per instance and never
     * replaced.
     */
    EMRCluster emrClusterClient;

    public EMREphemeralCluster(ClusterConfiguration clusterConfiguration){
        super(clusterConfiguration);
        this.emrClusterClient = new EMRCluster(clusterConfiguration);
    }

    @Override
    public ClusterDetails create(){
        return this.emrClusterClient.create();
    }

    @Override
    public ClusterDetails update() {
        return this.emrClusterClient.update();
    }

    @Override
    public ClusterConfiguration getClusterConfiguration() {
        return this.emrClusterClient.getClusterConfiguration();
    }

    @Override
    public void terminate() {
        this.emrClusterClient.terminate();
    }

    @Override
    public void terminateAsync(){
        this.emrClusterClient.terminateAsync();
    }

    @Override
    public ComputeType getComputeType() {
        return this.emrClusterClient.getComputeType();
    }

    @Override
    public ApplicationRun submit(Application application) {
        // Order matters: the application is set on the client before create is called, and
        // create's result is stored in the client's existingClusterDetails before submit runs with
        // it.
        this.emrClusterClient.setApplication(application);
        this.emrClusterClient.existingClusterDetails = this.emrClusterClient.create();
        return this.emrClusterClient.submit(application);
    }

    @Override
    public ApplicationStatus getApplicationStatus(ApplicationRun applicationRun) {
        return this.emrClusterClient.getApplicationStatus(applicationRun);
    }

    @Override
    public ApplicationStatus monitor(ApplicationRun applicationRun) {
        return this.emrClusterClient.monitor(applicationRun);
    }

    @Override
    public boolean killApplication(ApplicationRun applicationRun) {
        try {
            // The cluster is terminated right after the kill, so a killed run also tears down its
            // cluster; if the kill throws, terminate is never attempted, and either failure is
            // logged and reported as false instead of thrown.
            this.emrClusterClient.killApplication(applicationRun);
            terminate();
            return true;
        } catch (Exception e) {
            log.error("Failed to kill application: ", e);
            return false;
        }
    }

    @Override
    public void uploadResources() {
        this.emrClusterClient.uploadResources();
    }

    @Override
    public void cancel(ApplicationRun application) {
        // The boolean result is dropped, so a failed cancel shows up only in the log.
        this.killApplication(application);
    }

    @Override
    public void close() {
        this.emrClusterClient.close();
    }

    @Override
    public void restart() {
        // Restart throws IWException while getStatus throws UnsupportedOperationException, so a
        // caller catching only one of these types will not catch the other.
        throw new IWException("Restart is not supported for ephemeral cluster");
    }

    @Override
    public ClusterStatus getStatus() {
        throw new UnsupportedOperationException("Get status is not supported for ephemeral cluster");
    }
}
