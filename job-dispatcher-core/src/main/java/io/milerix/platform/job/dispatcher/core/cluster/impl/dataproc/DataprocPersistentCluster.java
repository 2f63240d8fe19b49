/*
 * Adapts a PersistentCluster to a long-lived Dataproc cluster. Most calls are passed to a
 * DataprocCluster client, and this class shares that client's configuration object. A submit first
 * reloads the existing cluster details, then requires the RUNNING state. The state is checked by
 * reloading the compute model, copying any non-empty cluster id into both this object and the
 * shared configuration, and asking the client for the status by that id. create copies the GCP
 * Dataproc init scripts to the data lake before asking the client to create the cluster.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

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

/**
 * A long-lived Dataproc cluster. Its cluster id is read from the engine model when the object
 * is built and refreshed from the repository on state checks.
 */
public class DataprocPersistentCluster extends PersistentCluster {

    private final static Logger log = LoggerFactory.getLogger( DataprocPersistentCluster.class );

    /**
     * Its dataprocClusterConfiguration is shared with this class; getStatus, isClusterRunning and
     * clusterStateCheck all write the existing cluster id into it.
     */
    DataprocCluster dataprocClusterClient;
    /**
     * May be null or empty when the model held no cluster id at construction; getStatus passes it
     * on unchanged.
     */
    String clusterId;

    public DataprocPersistentCluster(ClusterConfiguration clusterConfiguration) {
        super(clusterConfiguration);
        this.dataprocClusterClient = new DataprocCluster(clusterConfiguration);
        this.clusterId = this.dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel().getClusterId();
    }

    @Override
    public ClusterDetails create() {
        // The data lake filesystem is closed by try-with-resources before create() runs; any
        // failure in copying or closing stops creation with an IWException.
        try (IWFS dataLake = DataLakeFactory.getDataLake(this.dataprocClusterClient.dataprocClusterConfiguration).fs()) {
            ResourceUtil.copyInitScripts(dataLake, Platform.gcp, ComputeType.dataproc, null);
        } catch (Exception e) {
            throw new IWException("Failed to copy init scripts: ", e);
        }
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
    public void stop() {
        // Always throws, so a persistent Dataproc cluster cannot be stopped through this class.
        throw new UnsupportedOperationException( "Cluster stop is not supported for EMR persistent cluster" );
    }

    @Override
    public void syncClusterState() {
        // no op
    }

    @Override
    public void stopInteractiveService() {
        // A separate interactive-cluster object, built on the same configuration, does the
        // stopping; try-with-resources closes it right after.
        try (DataprocInteractiveCluster dataprocPersistentCluster
                     = new DataprocInteractiveCluster(dataprocClusterClient.dataprocClusterConfiguration)) {
            dataprocPersistentCluster.stopInteractiveService();
        }
    }

    @Override
    public ComputeType getComputeType() {
        // Reports dataprocInteractive rather than the client's own compute type.
        return ComputeType.dataprocInteractive;
    }

    @Override
    public ApplicationRun submit(final Application application) {
        // Details are reloaded on every submit, before the state check, so the client submits
        // against the cluster as it is now.
        dataprocClusterClient.existingClusterDetails = dataprocClusterClient.getExistingClusterDetails();
        if(!isClusterRunning()) {
            // Any state other than RUNNING refuses the submit, and so does a lookup that failed
            // with an IWException.
            throw new InvalidClusterStateException("Cluster is not created. Please create the cluster and retry");
        }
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
        // Unlike the ephemeral cluster, cancel here only cancels the run and leaves the cluster
        // up.
        dataprocClusterClient.cancel(application);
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
        // Always queries by the id held by this object. This overwrites any id set earlier on
        // the shared configuration.
        dataprocClusterClient.dataprocClusterConfiguration.setExistingClusterId(this.clusterId);
        return dataprocClusterClient.getStatus();
    }

    @Override
    public boolean isClusterRunning() {
        // Only RUNNING counts here; a PENDING, UPDATING or CREATING cluster is reported as not
        // running.
        if( clusterStateCheck(ClusterStatus.RUNNING) ){
            return true;
        }
        // After a failed check the shared configuration holds no existing id; the next getStatus
        // call restores it from this.clusterId.
        dataprocClusterClient.dataprocClusterConfiguration.setExistingClusterId(null);

        return false;
    }

    /**
     * Returns true when the cluster's status equals queryState, except that ACTIVE matches any of
     * RUNNING, PENDING, UPDATING or CREATING. For example, queryState ACTIVE with status PENDING
     * gives true, while queryState RUNNING with status PENDING gives false.
     */
    protected boolean clusterStateCheck(ClusterStatus queryState) {
        ClusterStatus state;
        try {
            // Reads the current model from the repository: a dataprocInteractive compute, or a
            // persistent dataproc compute (only its cluster id is read).
            ComputeEngineModel clusterModel = InteractiveComputeEngineRepository.findOne(
                    dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel().getId().toHexString());
            // A null or empty id in the repository keeps the id already held, so the lookup below
            // uses the id from construction or from an earlier check.
            if (clusterModel.getClusterId() != null && !clusterModel.getClusterId().isEmpty()) {
                log.info("Checking state for Dataproc cluster id: {}", clusterModel.getClusterId());
                dataprocClusterClient.dataprocClusterConfiguration.setExistingClusterId(clusterModel.getClusterId());
                this.clusterId = clusterModel.getClusterId();
            }
            // getStatus copies this.clusterId into the configuration, which is why the field is
            // updated above and not only the configuration.
            state = getStatus();
            if( queryState == ClusterStatus.ACTIVE ) {
                return state == ClusterStatus.RUNNING || state == ClusterStatus.PENDING || state == ClusterStatus.UPDATING || state == ClusterStatus.CREATING;
            }
        } catch(IWException e) {
            log.warn("Error while checking for cluster state: {}", e.getMessage());
            return false;
        }

        // A plain equality test for every queryState other than ACTIVE.
        return queryState == state;
    }

    @Override
    public IWClusterStatus getIWStatus() {
        // Maps the live Dataproc status for this compute's model id; calling getStatus here also
        // resets the configuration's id to this.clusterId.
        return ClusterUtil.getIWMappedClusterStatus(dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel().getId().toHexString(),
                getStatus(), null );
    }
}
