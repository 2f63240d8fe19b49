/*
 * Wraps an EMRCluster client as a persistent cluster, passing most lifecycle and application calls
 * straight to it. The cluster id is kept both in a field and in the client configuration's
 * existing id. clusterStateCheck re-reads the compute model from the repository and updates both.
 * getStatus then points the client back at the field's id before each query. submit refreshes the
 * client's existing cluster details and refuses to run unless the cluster reports WAITING or
 * RUNNING. create copies init scripts to the data lake before creating, while stop and restart are
 * rejected.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.client.api.InvalidClusterStateException;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.api.PersistentCluster;
import io.milerix.platform.job.dispatcher.core.cluster.util.ClusterUtil;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLakeFactory;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.util.ResourceUtil;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRPersistentCluster extends PersistentCluster {

    private static final Logger log = LoggerFactory.getLogger(EMRPersistentCluster.class);
    /**
     * Client that receives every delegated call; status checks also change its configuration's
     * existing cluster id.
     */
    EMRCluster emrClusterClient;
    String clusterId;

    public EMRPersistentCluster(ClusterConfiguration clusterConfiguration) {
        super(clusterConfiguration);
        this.emrClusterClient = new EMRCluster(clusterConfiguration);
        // This cluster id is read at construction and refreshed by clusterStateCheck. getStatus
        // points the client back at it before every status query.
        this.clusterId = emrClusterClient.emrClusterConfiguration.getEmrComputeEngineModel().getClusterId();
    }

    @Override
    public ClusterDetails create() {
        // The filesystem is closed before the cluster is created; any failure while copying
        // becomes an IWException and create stops there.
        try (IWFS s3fs = DataLakeFactory.getDataLake(emrClusterClient.emrClusterConfiguration).fs()) {
            // Init scripts are copied for the aws platform and emr compute type before the cluster
            // exists, so the cluster can pick them up from the data lake.
            ResourceUtil.copyInitScripts(s3fs, Platform.aws, ComputeType.emr, null);
        } catch (Exception e) {
            throw new IWException("Failed to copy init scripts: ", e);
        }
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
    public void terminateAsync() {
        this.emrClusterClient.terminateAsync();
    }

    @Override
    public void stop() {
        // Stopping is refused outright, so callers must use terminate or terminateAsync instead.
        throw new UnsupportedOperationException("Cluster stop is not supported for EMR persistent cluster");
    }

    @Override
    public void syncClusterState() {

    }

    @Override
    public void stopInteractiveService() {
        // A separate EMRInteractiveCluster is built on the same configuration, and
        // try-with-resources closes it once the service is stopped.
        try (EMRInteractiveCluster cluster = new EMRInteractiveCluster(this.emrClusterClient.getClusterConfiguration())) {
            cluster.stopInteractiveService();
        }
    }

    @Override
    public ComputeType getComputeType() {
        // Every instance reports emrInteractive, whatever the configured compute type.
        return ComputeType.emrInteractive;
    }

    @Override
    public ApplicationRun submit(final Application application) {
        // Reloads the existing cluster details before the running check, so the client submits
        // against the cluster as it is now.
        this.emrClusterClient.existingClusterDetails = this.emrClusterClient.getExistingClusterDetails();
        if (!isClusterRunning()) {
            throw new InvalidClusterStateException("Cluster is not created. Please create the cluster and retry");
        }
        return this.emrClusterClient.submit(application);
    }

    @Override
    public boolean isClusterRunning() {
        // Each check re-reads the repository and queries the status again, so this makes up to two
        // round trips. For example, a status of STARTING fails both checks and counts as not
        // running.
        if (!clusterStateCheck(ClusterStatus.WAITING) && !clusterStateCheck(ClusterStatus.RUNNING)) {
            // The configuration's existing id is cleared when the cluster is not running; the next
            // getStatus sets it again from the field.
            this.emrClusterClient.emrClusterConfiguration.setExistingClusterId(null);
            return false;
        }
        return true;
    }

    @Override
    public ApplicationStatus getApplicationStatus(final ApplicationRun applicationRun) {
        // A context built to read or stop a service has not attached to the compute's cluster yet, as submit does
        if (this.emrClusterClient.getClusterDetails() == null) {
            this.emrClusterClient.existingClusterDetails = this.emrClusterClient.getExistingClusterDetails();
        }
        return this.emrClusterClient.getApplicationStatus(applicationRun);
    }

    @Override
    public ApplicationStatus monitor(final ApplicationRun applicationRun) {
        return this.emrClusterClient.monitor(applicationRun);
    }

    @Override
    public boolean killApplication(final ApplicationRun applicationRun) {
        return this.emrClusterClient.killApplication(applicationRun);
    }

    @Override
    public void uploadResources() {
        this.emrClusterClient.uploadResources();
    }

    @Override
    public void cancel(final ApplicationRun application) {
        this.emrClusterClient.cancel(application);
    }

    @Override
    public void close() {
        this.emrClusterClient.close();
    }

    @Override
    public void restart() {
        // Restart is refused in the same way as stop.
        throw new UnsupportedOperationException("Restart is not supported for EMR persistent cluster");
    }

    @Override
    public ClusterStatus getStatus() {
        // Every status query goes to the stored cluster id, whatever existing id was
        // set before.
        this.emrClusterClient.emrClusterConfiguration.setExistingClusterId(clusterId);
        return this.emrClusterClient.getStatus();
    }

    /**
     * A requested state of ACTIVE matches RUNNING, WAITING or STARTING. Any other requested state
     * must equal the reported status exactly. An IWException during the check yields false, while
     * other exceptions propagate.
     */
    protected boolean clusterStateCheck(final ClusterStatus queryState) {
        // A persistent emr compute is an EMRComputeEngineModel, an emrInteractive one an EMRInteractiveComputeEngineModel:
        // both carry the cluster id.
        ComputeEngineModel model;
        ClusterStatus state;
        try {
            // The model is looked up by the hex string of the configured compute model's id, so
            // the id stored there is the freshest one.
            model = InteractiveComputeEngineRepository.findOne(this.emrClusterClient.emrClusterConfiguration
                    .getEmrComputeEngineModel().getId().toHexString());

            // Only a non-empty id replaces the stored one; a null or empty id leaves the earlier
            // clusterId in use.
            if (model.getClusterId() != null && !model.getClusterId().isEmpty()) {
                log.info("Checking state for EMR cluster id: {}", model.getClusterId());
                this.emrClusterClient.emrClusterConfiguration.setExistingClusterId(model.getClusterId());
                this.clusterId = model.getClusterId();
            }
            // getStatus copies clusterId back into the configuration, so the status always comes
            // from the id chosen above.
            state = getStatus();

            // For example, if ACTIVE is requested and the status is STARTING, the method returns
            // true; if the status is TERMINATED, it returns false.
            if (queryState == ClusterStatus.ACTIVE) {
                return (state == ClusterStatus.RUNNING ||
                        state == ClusterStatus.WAITING ||
                        state == ClusterStatus.STARTING);
            }

        } catch (IWException e) {
            // Only the message is logged, and the check reports the state as not matched.
            log.warn("Error while checking for cluster state: {}", e.getMessage());
            return false;
        }

        // For example, WAITING requested against a RUNNING status gives false, which is why
        // isClusterRunning checks both.
        if (queryState == state) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public IWClusterStatus getIWStatus() {
        // The native status is mapped to an IWClusterStatus keyed by the compute model's id in
        // hex.
        return ClusterUtil.getIWMappedClusterStatus(this.emrClusterClient.emrClusterConfiguration.getEmrComputeEngineModel()
                .getId().toHexString(), getStatus(), null);
    }
}
