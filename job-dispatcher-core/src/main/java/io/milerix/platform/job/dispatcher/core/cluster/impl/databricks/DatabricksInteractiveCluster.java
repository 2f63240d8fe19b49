/*
 * Manages one long-lived Databricks interactive cluster for a compute template and keeps the
 * template's repository record in step with the live cluster. The lifecycle methods (create,
 * update, restart, stop and terminate) call the Databricks API through DatabricksUtil.retry, then
 * poll getStatus every 15 seconds for a bounded time. They write request and cluster status
 * through ClusterUtil and InteractiveComputeEngineRepository. All methods share the inherited
 * databricksClusterClient: its configuration carries the existing cluster id, its clusterDetails
 * holds the cluster last created or targeted, and its runId holds the latest run. The state checks
 * copy the cluster id from the repository record into the configuration before they read status.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

import com.level11data.databricks.client.HttpException;
import com.level11data.databricks.client.entities.clusters.ClusterInfoDTO;
import com.level11data.databricks.client.entities.clusters.ClustersDTO;
import com.level11data.databricks.client.entities.jobs.JobSettingsDTO;
import com.level11data.databricks.client.entities.jobs.RunNowResponseDTO;
import com.level11data.databricks.client.entities.jobs.RunsSubmitRequestDTO;
import com.level11data.databricks.client.entities.jobs.RunsSubmitResponseDTO;

import io.milerix.platform.common.clients.Retryable;
import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.client.api.InvalidClusterStateException;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.DatabricksUtil;
import io.milerix.platform.job.dispatcher.core.cluster.util.ClusterUtil;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.util.ResourceUtil;
import io.milerix.platform.job.dispatcher.core.util.databricks.DBFSUtil;
import io.milerix.platform.metadb.core.model.entities.environment.EnvironmentModel;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterRequestStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreMode;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreType;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreConfigurationModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.hive.HiveMetastoreModel;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent cluster keyed by its compute template: the cluster is named
 * databricks-interactive-<template id>, and its id, status, JDBC URL, org id and last error are
 * stored on that template's repository record.
 */
public class DatabricksInteractiveCluster extends DatabricksPersistentCluster {

    private static final Logger log = LoggerFactory.getLogger(DatabricksInteractiveCluster.class);
    /**
     * Hex id of the compute template, used as the repository key by most status and repository
     * calls. As a field initializer it runs after the superclass constructor returns, so
     * databricksClusterClient and its configuration must already be set by then. create(String),
     * update and syncClusterState declare a local with the same name and use that local instead.
     */
    String computeTemplateId = databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine().getId().toHexString();

    public DatabricksInteractiveCluster(ClusterConfiguration clusterConfiguration) {
        // The computeTemplateId field above is evaluated right after this super call completes.
        super(clusterConfiguration);
    }

    private Retryable<ClusterInfoDTO, ClusterDetails> getCreateClusterRetryable() {
        // Wraps the clusters client create call so DatabricksUtil.retry can repeat it.
        // create(String) casts the returned ClusterDetails to DatabricksClusterDetails to read its
        // cluster id and org id.
        return clusterInfo -> databricksClusterClient.clustersClient.createWithClusterDetails(clusterInfo);
    }

    @Override
    public ApplicationRun submit(Application application) {
        // The guard accepts a cluster that is running, or one that counts as terminated under
        // clusterStateCheck's rule. isClusterRunning clears the existing cluster id when it
        // returns false, and clusterStateCheck then reloads it from the repository. Example: a
        // RESIZING cluster fails both checks, so the submit is refused with
        // InvalidClusterStateException.
        if (!isClusterRunning() &&
                !clusterStateCheck(ClusterStatus.TERMINATED)) {
            throw new InvalidClusterStateException("Cluster is not created. Please create the cluster and retry");
        }

        log.info("Validating job configuration ...");
        // The request builder gets the application and the shared cluster configuration, which
        // holds the existing cluster id set by the state checks above.
        DatabricksSubmitRequest submitRequestCreator = new DatabricksSubmitRequest(application, databricksClusterClient.databricksClusterConfiguration);

        // The submission mode is a global switch read from DatabricksUtil. Both branches retry the
        // remote call and store the returned run id on the shared client, and the ApplicationRun
        // below is built from that field.
        if (DatabricksUtil.runNowSubmissionModeEnabled()) {
            log.info("Using create and run now job submission mode");
            JobSettingsDTO jobDto = submitRequestCreator.createRunNowRequest();
            log.debug("Databricks job configurations: \n{}", jobDto.toString());
            RunNowResponseDTO responseDTO = DatabricksUtil.retry(databricksClusterClient.getRunNowRetryable(), jobDto);
            databricksClusterClient.runId = responseDTO.RunId;
        } else {
            log.info("Using run submit job submission mode");
            RunsSubmitRequestDTO jobDto = submitRequestCreator.createSubmitRequest();
            log.debug("Databricks job configurations: \n{}", jobDto.toString());
            RunsSubmitResponseDTO responseDTO = DatabricksUtil.retry(databricksClusterClient.getSubmitRetryable(), jobDto);

            databricksClusterClient.runId = responseDTO.RunId;
        }

        log.info("Started databricks run with id: {}", databricksClusterClient.runId);

        ApplicationRun applicationRun = new ApplicationRun();
        // The run id is returned as a decimal string, for example run id 42 becomes "42".
        applicationRun.setRunId(Long.toString(databricksClusterClient.runId));
        applicationRun.setJob(application.getJob());
        return applicationRun;
    }

    @Override
    public ComputeType getComputeType() {
        return ComputeType.databricksInteractive;
    }

    @Override
    public ClusterDetails create() {
        // The cluster name is fixed per template, for example template id "abc123" gives
        // "databricks-interactive-abc123". getExistingClusterDetails looks clusters up by the same
        // name, so both places must build it the same way.
        return create("databricks-interactive-" + computeTemplateId);
    }

    /**
     * Steps run in this order: refresh the configuration, reuse an active cluster, back off if
     * another create or update is in flight, then build and create a new cluster, wait for it, and
     * record its ids and JDBC URL. Any exception inside the try records CREATION_FAILED with the
     * root cause and is rethrown wrapped.
     */
    private ClusterDetails create(String clusterName) {
        log.info("Creating Databricks cluster: {}, compute template id: {}", clusterName, computeTemplateId);
        // init() is called before anything reads the configuration, as the other lifecycle methods
        // also do.
        databricksClusterClient.databricksClusterConfiguration.init();
        // An active cluster (running, pending, starting, restarting, resizing or terminating) is
        // reused. Its id comes from the repository record, not the live list, and syncClusterState
        // then reconciles the stored request status. This return happens before the try, so it
        // never writes CREATION_FAILED.
        if(clusterExists()) {
            log.info("Databricks cluster: {} already exists", clusterName);
            databricksClusterClient.clusterDetails = DatabricksClusterDetails.builder()
                    .clusterId(InteractiveComputeEngineRepository.findOne(databricksClusterClient.databricksClusterConfiguration
                            .getDatabricksComputeEngine().getId().toHexString()).getClusterId()).build();
            syncClusterState();
            return databricksClusterClient.clusterDetails;
        }
        String computeTemplateId =  databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine().getId().toHexString();

        try {
            // clusterCreating claims the CREATING mark through markCreating. If another request
            // already holds it, this call returns null without creating, after syncing so that a
            // stale mark can resolve from the live state. Example: stored CREATING with a live
            // RUNNING cluster becomes CREATED.
            if(clusterCreating()) {
                log.error("Databricks cluster: {} is being created. Please wait before submitting another request", clusterName);
                syncClusterState();
                return null;
            }
            // This null return, like the one above, skips the catch block, so no failure status is
            // written and callers must handle a null result.
            if(clusterUpdating()) {
                log.error("Databricks cluster: {} is currently updating, Skipping create", clusterName);
                return null;
            }
            log.debug("Creating databricks cluster");
            // The existing id is cleared before the cluster info for the new cluster is read from
            // the configuration.
            databricksClusterClient.databricksClusterConfiguration.setExistingClusterId(null);
            ClusterInfoDTO clusterInfo = databricksClusterClient.databricksClusterConfiguration.getClusterInfo();
            clusterInfo.ClusterName = clusterName;

            // Idle auto-termination minutes come from the interactive template's runtime settings.
            // The cast requires the configured engine to be an interactive model.
            clusterInfo.AutoTerminationMinutes = ((DatabricksInteractiveComputeEngineModel)databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine())
                    .getConfigurationModel().getRuntime().getIdleTerminationTimeout();

            // Spark settings are added to the configuration before the create call below.
            addSparkConfigs();

            // The old error is cleared and CREATING is recorded before any remote work, so any
            // failure below replaces it with CREATION_FAILED in the catch block.
            InteractiveComputeEngineRepository.clearError(computeTemplateId);
            ClusterUtil.updateClusterStatus(computeTemplateId,
                    ClusterRequestStatus.CREATING, "");
            // Init scripts are copied to DBFS before the cluster is created. Try-with-resources
            // closes the DBFS handle even when the copy throws.
            try (IWFS dbfs = new DBFSUtil(databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine())) {
                ResourceUtil.copyInitScripts(dbfs, databricksClusterClient.databricksClusterConfiguration.getPlatform(), ComputeType.databricksInteractive, null);
            }

            DatabricksClusterDetails details = (DatabricksClusterDetails) DatabricksUtil.retry(getCreateClusterRetryable(), clusterInfo);
            String clusterId = details.getClusterId();
            String orgId = details.getOrgId();

            // clusterDetails now points at the new cluster, with the info it was created from;
            // terminate later deletes using this info.
            databricksClusterClient.clusterDetails = DatabricksClusterDetails.builder().clusterId(clusterId).clusterInfoDTO(clusterInfo).build();

            // The cluster id is stored before the wait, so syncClusterState and clusterStateCheck
            // calls made during the wait can find the cluster.
            InteractiveComputeEngineRepository.updateClusterId(computeTemplateId, clusterId);

            //Waiting for cluster creation
            ClusterStatus state = getStatus();

            ClusterUtil.updateClusterStatus(computeTemplateId, null, state.name());

            boolean created = false;
            // The budget is 900 seconds, reduced by 15 per 15-second sleep. Because the loop runs
            // while ticker >= 0, a cluster that stays PENDING causes at most 61 sleeps, about 915
            // seconds. Any other state, including TERMINATING or ERROR, ends the wait at once.
            int ticker = 15 * 60; // Ticker for 15 minutes
            while (!created && ticker >= 0) {
                state = getStatus();
                if (state == ClusterStatus.PENDING) {
                    Thread.sleep(15 * 1000);
                    ticker -= 15;
                } else {
                    created = true;
                }
            }

            state = getStatus();
            // A cluster that is TERMINATING, or no longer counts as active, is a failure. A
            // cluster still PENDING after the budget counts as active and passes this check.
            if(state == ClusterStatus.TERMINATING || !clusterExists()) {
                log.warn("Error during cluster creation");
                String stateMessage = "";
                // Looking up the failure message is best effort: any exception here is only
                // logged, and the IWException below is still thrown. The termination parameters
                // are read only when the state is TERMINATED.
                try {
                    log.debug("Fetching Databricks cluster: {} details", clusterId);
                    ClusterInfoDTO cluster = databricksClusterClient.clustersClient.getCluster(clusterId);
                    log.warn(cluster.StateMessage);
                    if(state == ClusterStatus.TERMINATED) {
                        stateMessage = cluster.TerminationReason.Parameters.toString();
                    }
                } catch (Exception e) {
                    log.error("Unable to get cluster details");
                }
                // This is thrown inside the outer try, so the catch block records CREATION_FAILED
                // and the error before wrapping it again.
                throw new IWException(
                        String.format("Failed to create Databricks cluster: %s Cluster in %s state: %s", clusterName, state, stateMessage));
            }

            ComputeEngineModel computeEngineModel = databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine();
            String dbUrl, token;
            // The workspace URL and token come from the classic or the interactive engine model,
            // depending on the compute type. The scheme is removed through PathUtil before the URL
            // is used.
            if (computeEngineModel.getComputeType() == ComputeType.databricks) {
                dbUrl = PathUtil.removeSchemeIfContains(((DatabricksComputeEngineModel) computeEngineModel).getConfigurationModel().getConnection().getDbUrl());
                token = ((DatabricksComputeEngineModel) computeEngineModel).getConfigurationModel().getConnection().getDbToken();
            } else {
                dbUrl = PathUtil.removeSchemeIfContains(((DatabricksInteractiveComputeEngineModel) computeEngineModel).getConfigurationModel().getConnection().getDbUrl());
                token = ((DatabricksInteractiveComputeEngineModel) computeEngineModel).getConfigurationModel().getConnection().getDbToken();
            }
            // The JDBC URL targets port 443 over HTTP transport with SSL and token authentication.
            // Its path combines the org id from the create response with the new cluster id, and
            // the token is placed in PWD, so the stored URL carries the credential.
            String jdbcUrl = String.format("jdbc:spark://%s:443/default;transportMode=http;ssl=1;httpPath=sql/protocolv1/o/%s/%s;AuthMech=3;UID=token;PWD=%s", dbUrl, orgId, clusterId, token);

            log.info("Successfully created Databricks cluster: {}, id: {}", clusterName, clusterId);
            // On success the request becomes CREATED with the live state name, and the JDBC URL,
            // org id and modification time are stored.
            ClusterUtil.updateClusterStatus(computeTemplateId,
                    ClusterRequestStatus.CREATED, state.name());
            InteractiveComputeEngineRepository.updateJdbcUrl(computeTemplateId, jdbcUrl);
            InteractiveComputeEngineRepository.updateOrgId(computeTemplateId, orgId);
            InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId, System.currentTimeMillis());

        } catch (Exception e) {
            // A live status of IW_UNKNOWN is recorded as ERROR, so the record never holds the
            // internal unknown value after a failed create.
            String stateString = getStatus().name();
            if (getStatus() == ClusterStatus.IW_UNKNOWN) {
                stateString = ClusterStatus.ERROR.name();
            }
            log.error("Failed to create Databricks cluster: {}", clusterName, e);
            ClusterUtil.updateClusterStatus(computeTemplateId,
                    ClusterRequestStatus.CREATION_FAILED, stateString);
            // Record the root cause of the failure
            Throwable eCause = e;
            // The walk goes down to the deepest cause. Example: an IWException caused by an
            // HttpException caused by an IOException stores the IOException's toString.
            while (eCause.getCause() != null) {
                eCause = eCause.getCause();
            }
            InteractiveComputeEngineRepository.updateError(computeTemplateId, eCause.toString());
            throw new IWException(String.format("Failed to create Databricks cluster: %s", clusterName), e);
        }

        return databricksClusterClient.clusterDetails;
    }

    @Override
    public ClusterDetails update() {
        databricksClusterClient.databricksClusterConfiguration.init();
        if (databricksClusterClient.databricksClusterConfiguration.isNewCluster()) {
            throw new IWException("Cluster does not exist");
        }
        final String computeTemplateId = databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine().getId().toHexString();

        if(databricksClusterClient.databricksClusterConfiguration.getExistingClusterId() == null) {
            throw new IWException(String.format("Cluster does not exist for %s. Please create the cluster", computeTemplateId));
        }
        
        try {
            // A stored request of UPDATING returns null at once, with no status or error writes.
            if (clusterUpdating()) {
                log.error("Databricks cluster is already updating");
                return null;
            }
            log.info("Updating Databricks cluster: {}", databricksClusterClient.databricksClusterConfiguration.getClusterInfo().ClusterId);

            // The old error is cleared and UPDATING is recorded before the remote update, so a
            // failure below replaces it with UPDATION_FAILED.
            InteractiveComputeEngineRepository.clearError(computeTemplateId);
            ClusterUtil.updateClusterStatus(computeTemplateId,
                    ClusterRequestStatus.UPDATING, null);

            ClusterInfoDTO clusterInfo = databricksClusterClient.databricksClusterConfiguration.getClusterInfo();

            clusterInfo.AutoTerminationMinutes =
                    ((DatabricksInteractiveComputeEngineModel) databricksClusterClient
                            .databricksClusterConfiguration.getDatabricksComputeEngine())
                                    .getConfigurationModel().getRuntime().getIdleTerminationTimeout();
            addSparkConfigs();

            ClusterInfoDTO cloudClusterInfo = databricksClusterClient.clustersClient.getCluster(databricksClusterClient.databricksClusterConfiguration.getExistingClusterId());
            // The name is copied from the live cluster, so the update keeps the name the cluster
            // already has.
            clusterInfo.ClusterName = cloudClusterInfo.ClusterName;

            // The response text from the update is logged below only when it is non-empty.
            String response = DatabricksUtil.retry(databricksClusterClient.getUpdateClusterRetryable(), clusterInfo);

            //Wait for cluster update to finish and get cluster state
            ClusterStatus state = getStatus();
            ClusterUtil.updateClusterStatus(computeTemplateId, null, state.name());

            // clusterDetails is pointed at the updated cluster, so a later terminate deletes this
            // one.
            databricksClusterClient.clusterDetails = DatabricksClusterDetails.builder().clusterId(clusterInfo.ClusterId).clusterInfoDTO(clusterInfo).build();
            if (!response.isEmpty()) {
                log.info("Response from Databricks API: {}", response);
            }

            boolean updated = false;
            // The budget is 600 seconds in 15-second steps, so a cluster that stays RESTARTING or
            // RESIZING causes at most 41 sleeps, about 615 seconds. Any other state ends the wait.
            int ticker = 10 * 60; // Ticker for 10 minutes
            while (!updated && ticker >= 0) {
                state = getStatus();
                if (state == ClusterStatus.RESTARTING || state == ClusterStatus.RESIZING) {
                    log.info("Waiting for Databricks cluster to restart...");
                    Thread.sleep(15 * 1000);
                    ticker -= 15;
                } else {
                    updated = true;
                }
            }

            state = getStatus();
            ClusterUtil.updateClusterStatus(computeTemplateId, null, state.name());
            // Only ERROR or UNKNOWN count as failure. Any other final state, for example
            // TERMINATED, is recorded as UPDATED.
            if (state == ClusterStatus.ERROR || state == ClusterStatus.UNKNOWN) {
                throw new IWException(
                        String.format("Failed to update Databricks cluster: %s Cluster in %s state", clusterInfo.ClusterId, state));
            }

            log.info("Successfully updated Databricks cluster: {}", clusterInfo.ClusterId);
            ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATED, null);
            InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId, System.currentTimeMillis());
        } catch (Exception e) {
            // On failure an IW_UNKNOWN status is stored as an empty state string, while create and
            // restart store ERROR. The error stored is the outer exception's toString, not its
            // root cause.
            String stateString = getStatus().name();
            if (getStatus() == ClusterStatus.IW_UNKNOWN) {
                stateString = "";
            }
            log.error("Failed to update Databricks cluster: ", e);
            ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATION_FAILED, stateString);
            InteractiveComputeEngineRepository.updateError(computeTemplateId, e.toString());
            throw new IWException("Failed to update Databricks cluster: ", e);
        }

        return databricksClusterClient.clusterDetails;
    }

    @Override
    public void restart() {
        try {
            databricksClusterClient.databricksClusterConfiguration.init();
            ClusterInfoDTO clusterInfo = databricksClusterClient.databricksClusterConfiguration.getClusterInfo();
            ClusterStatus clusterState = getStatus();
            // The existing cluster id is placed in the cluster info that the restart and start
            // retryables receive.
            clusterInfo.ClusterId = databricksClusterClient.databricksClusterConfiguration.getExistingClusterId();

            ClusterStatus currentClusterState = clusterState;
            boolean polling = false;

            if (clusterState == ClusterStatus.RUNNING) {
                log.info("Restarting Databricks cluster: {}", clusterInfo.ClusterId);
                InteractiveComputeEngineRepository.clearError(computeTemplateId);
                ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.RESTARTING, null);
                DatabricksUtil.retry(databricksClusterClient.getRestartClusterRetryable(), clusterInfo);
                polling = true;
            } else if (clusterState == ClusterStatus.TERMINATED) {
                ClusterInfoDTO cluster = databricksClusterClient.clustersClient.getCluster(clusterInfo.ClusterId);
                // Termination codes are matched by substring. The public create() writes its own
                // statuses, and any IWException it throws is caught below and also recorded as
                // RESTART_FAILED.
                if(!cluster.TerminationReason.TerminationCode.contains("INACTIVITY") && !cluster.TerminationReason.TerminationCode.contains("USER_REQUEST")) {
                    log.warn("Cluster is in terminated due to {}: {}. Submitting create request for new cluster",
                            cluster.TerminationReason.TerminationCode, cluster.TerminationReason.Parameters.toString());
                    this.create();
                } else {
                    log.info("Databricks cluster: {} is in TERMINATED state. Starting it now", clusterInfo.ClusterId);
                    InteractiveComputeEngineRepository.clearError(computeTemplateId);
                    ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.RESTARTING, null);
                    DatabricksUtil.retry(databricksClusterClient.getStartClusterRetryable(), clusterInfo);
                    polling = true;
                }
            } else if (clusterState == ClusterStatus.PENDING ||
                    clusterState == ClusterStatus.TERMINATING ||
                    clusterState == ClusterStatus.RESTARTING ||
                    clusterState == ClusterStatus.RESIZING) {
                log.warn("Databricks cluster: {} is in {} state. Please try again after some time",
                        clusterInfo.ClusterId, clusterState);
            } else {
                log.warn("Could not restart Databricks cluster: {}, state is {}", clusterInfo.ClusterId, clusterState);
                throw new UnsupportedOperationException(String.format("Cannot restart cluster when in %s state", clusterState));
            }

            if (polling) {
                // The request status is read before polling, and it decides the final request
                // status written after a successful restart.
                DatabricksInteractiveComputeEngineModel model =
                        (DatabricksInteractiveComputeEngineModel) InteractiveComputeEngineRepository
                        .findOne(databricksClusterClient.databricksClusterConfiguration
                        .getDatabricksComputeEngine().getId().toHexString());
                ClusterRequestStatus currentRequestState = model.getRequestStatus();
                ClusterUtil.updateClusterStatus(computeTemplateId, null, clusterState.name());
                boolean updated = false;
                int ticker = 10 * 60; // Ticker for 10 minutes
                // The budget is 600 seconds, so a cluster that stays RESTARTING or PENDING causes
                // at most 41 sleeps. Cluster status is written only when the state changes.
                // Example: TERMINATED, then PENDING, then RUNNING gives one write for PENDING and
                // one for RUNNING.
                while (!updated && ticker >= 0) {
                    clusterState = getStatus();
                    if (clusterState != currentClusterState) {
                        ClusterUtil.updateClusterStatus(computeTemplateId, null, clusterState.name());
                        currentClusterState = clusterState;
                    }
                    if (clusterState == ClusterStatus.RESTARTING
                            || clusterState == ClusterStatus.PENDING) {
                        log.info("Waiting for Databricks cluster to start...");
                        Thread.sleep(15 * 1000);
                        ticker -= 15;
                    } else {
                        updated = true;
                    }
                }
                clusterState = getStatus();
                ClusterUtil.updateClusterStatus(computeTemplateId, null, clusterState.name());
                // Only ERROR or UNKNOWN fail the restart. That exception is caught below and
                // recorded as RESTART_FAILED.
                if (clusterState == ClusterStatus.ERROR || clusterState == ClusterStatus.UNKNOWN) {
                    throw new IWException(
                            String.format("Failed to restart Databricks cluster: %s. Cluster in %s state", clusterInfo.ClusterId, clusterState));
                }

                log.info("Successfully restarted Databricks cluster: {}", clusterInfo.ClusterId);
                InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId, System.currentTimeMillis());
                // A request status of CREATED stays CREATED. Every other value becomes UPDATED.
                // Both are written with the final cluster state.
                switch(currentRequestState) {
                    case CREATED:
                        ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.CREATED, clusterState.name());
                        break;
                    default:
                        ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATED, clusterState.name());
                }
            }
        } catch (Exception e) {
            // IW_UNKNOWN is recorded as ERROR, the same as in create.
            String stateString = getStatus().name();
            if (getStatus() == ClusterStatus.IW_UNKNOWN) {
                stateString = ClusterStatus.ERROR.name();
            }
            log.error("Failed to restart databricks cluster: ", e);
            ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.RESTART_FAILED, stateString);
            InteractiveComputeEngineRepository.updateError(computeTemplateId, e.toString());
            throw new IWException("Failed to restart databricks cluster: ", e);
        }
    }

    @Override
    public void terminate() {
        log.info("Terminating Databricks cluster");
        // Needs clusterDetails set by create, update or stop. Otherwise it returns quietly, for
        // example on a second terminate after a successful one.
        if (databricksClusterClient.clusterDetails == null) {
            log.info("Databricks cluster not found");
            return;
        }

        try {
            ClusterStatus currentClusterState;
            currentClusterState = getStatus();
            // The delete request uses the cluster info held in clusterDetails, not the
            // configuration.
            DatabricksUtil.retry(databricksClusterClient.getDeleteClusterRetryable(), databricksClusterClient.clusterDetails.getClusterInfoDTO());

            // The budget is 600 seconds in 15-second steps, at most 41 sleeps. The wait stops at
            // TERMINATED or ERROR, and status is written only on change. If the budget runs out
            // first, the code still goes on to the final write below.
            int ticker = 10 * 60; // Ticker for 10 minutes
            while (ticker >= 0) {
                ClusterStatus clusterState = getStatus();
                if (clusterState != currentClusterState) {
                    ClusterUtil.updateClusterStatus(computeTemplateId, null, clusterState.name());
                    currentClusterState = clusterState;
                }
                if (clusterState == ClusterStatus.TERMINATED || clusterState == ClusterStatus.ERROR) {
                    break;
                }
                log.info("Waiting for Databricks cluster: {} to terminate...", databricksClusterClient.clusterDetails.getClusterId());
                Thread.sleep(15 * 1000);
                ticker -= 15;
            }

            ClusterStatus clusterState = getStatus();
            ClusterUtil.updateClusterStatus(computeTemplateId, null, clusterState.name());
            InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId, System.currentTimeMillis());
            log.info("Successfully terminated Databricks cluster: {}", databricksClusterClient.clusterDetails.getClusterId());
            // Cleared so a later terminate does nothing until clusterDetails is set again.
            databricksClusterClient.clusterDetails = null;
        } catch (Exception e) {
            // Unlike the other lifecycle methods, this failure path writes no request status or
            // error to the repository.
            throw new IWException("Failed to terminate Databricks cluster: ", e);
        }

    }

    @Override
    public void stop() {
        // clusterDetails is built from the configuration and the existing id, so terminate has a
        // cluster to delete even when this instance never created one.
        databricksClusterClient.databricksClusterConfiguration.init();
        ClusterInfoDTO clusterInfo = databricksClusterClient.databricksClusterConfiguration.getClusterInfo();
        ClusterStatus clusterState = getStatus();
        clusterInfo.ClusterId = databricksClusterClient.databricksClusterConfiguration.getExistingClusterId();
        databricksClusterClient.clusterDetails = DatabricksClusterDetails.builder()
                .clusterInfoDTO(clusterInfo)
                .clusterId(clusterInfo.ClusterId).build();

        // Only a RUNNING cluster is stopped. STOPPING is written before terminate and STOPPED
        // after it. If terminate throws, STOPPED is not written and STOPPING remains.
        if (clusterState == ClusterStatus.RUNNING) {
            log.info("Stopping Databricks cluster {}", clusterInfo.ClusterId);
            ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.STOPPING, null);
            terminate();
            ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.STOPPED, getStatus().name());
        } else {
            log.debug("Databricks cluster: {} is not running. Skipping stop", clusterInfo.ClusterId);
        }
    }

    public boolean clusterRunnable() {
        // True for RUNNING, or for TERMINATED under clusterStateCheck's rule. On false the
        // existing cluster id is cleared from the configuration, and the next state check loads it
        // again from the repository.
        if (clusterStateCheck(ClusterStatus.RUNNING) ||
                clusterStateCheck(ClusterStatus.TERMINATED)) {
            return true;
        }
        this.databricksClusterClient.databricksClusterConfiguration.setExistingClusterId(null);
        return false;
    }

    @Override
    public boolean isClusterRunning() {
        // Same pattern with RUNNING only: a false result also clears the existing cluster id.
        if (clusterStateCheck(ClusterStatus.RUNNING))
            return true;
        this.databricksClusterClient.databricksClusterConfiguration.setExistingClusterId(null);
        return false;
    }

    public boolean isClusterTerminated() {
        // Same pattern with TERMINATED only.
        if (clusterStateCheck(ClusterStatus.TERMINATED))
            return true;
        this.databricksClusterClient.databricksClusterConfiguration.setExistingClusterId(null);
        return false;
    }

    @Override
    public void syncMetadata() {
        // Metadata sync resolves which cluster belongs to the template and, if it is active,
        // rewrites its id, status and JDBC URL.
        updateExistingClusterDetails();
    }

    @Override
    public void syncClusterState() {
        // Reconciles the stored request status with the live cluster state.
        DatabricksInteractiveComputeEngineModel model =
                (DatabricksInteractiveComputeEngineModel) InteractiveComputeEngineRepository
                .findOne(databricksClusterClient.databricksClusterConfiguration
                .getDatabricksComputeEngine().getId().toHexString());
        // With no stored cluster id, null or empty, there is nothing to reconcile and nothing is
        // written.
        if (model.getClusterId() == null || model.getClusterId().isEmpty()) {
            return;
        }

        // The stored id is placed in the configuration before getStatus is read.
        databricksClusterClient.databricksClusterConfiguration.setExistingClusterId(model.getClusterId());

        String computeTemplateId =  databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine().getId().toHexString();
        ClusterStatus state = getStatus();

        ClusterRequestStatus currentRequestState = model.getRequestStatus();

        // The last-updated time is written on every call that has a cluster id, even when nothing
        // else changes.
        InteractiveComputeEngineRepository.updateLastUpdatedAt(computeTemplateId, System.currentTimeMillis());
        // Runs only when the stored cluster status names a state different from the live one, or
        // while the request is still CREATING. Example: stored RUNNING, live RUNNING and request
        // UPDATED write nothing more. A stored name that is not a ClusterStatus constant makes
        // valueOf throw IllegalArgumentException.
        if ((model.getClusterStatus() != null && !model.getClusterStatus().isEmpty() &&  state != ClusterStatus.valueOf(model.getClusterStatus())) || currentRequestState == ClusterRequestStatus.CREATING) {
            log.info("Syncing metadata... ");
            ClusterRequestStatus requestState = currentRequestState;
            // A creation or update in flight resolves to FAILED on terminating, terminated, error
            // or unknown, and to CREATED or UPDATED on running. Any other request status becomes
            // UNKNOWN with a warning.
            switch (state) {
                case TERMINATING:
                case TERMINATED:
                    if (currentRequestState == ClusterRequestStatus.CREATING) {
                        requestState = ClusterRequestStatus.CREATION_FAILED;
                    } else if (currentRequestState == ClusterRequestStatus.UPDATING) {
                        requestState = ClusterRequestStatus.UPDATION_FAILED;
                    } else {
                        log.warn("Databricks cluster state is {}. Unable to resolve request state.", state);
                        requestState = ClusterRequestStatus.UNKNOWN;
                    }
                    break;
                case RESIZING:
                case RESTARTING:
                case UPDATING:
                    requestState = ClusterRequestStatus.UPDATING;
                    InteractiveComputeEngineRepository.clearError(computeTemplateId);
                    break;
                case ERROR:
                case UNKNOWN:
                    if (currentRequestState == ClusterRequestStatus.CREATING) {
                        requestState = ClusterRequestStatus.CREATION_FAILED;
                    } else if (currentRequestState == ClusterRequestStatus.UPDATING) {
                        requestState = ClusterRequestStatus.UPDATION_FAILED;
                    } else {
                        log.warn("Databricks cluster state is {}. Unable to resolve request state.", state);
                        requestState = ClusterRequestStatus.UNKNOWN;
                    }
                    break;
                // PENDING is treated as a creation in progress, whatever the earlier request
                // status was.
                case PENDING:
                    requestState = ClusterRequestStatus.CREATING;
                    InteractiveComputeEngineRepository.clearError(computeTemplateId);
                    break;
                case RUNNING:
                    if (currentRequestState == ClusterRequestStatus.CREATING) {
                        requestState = ClusterRequestStatus.CREATED;
                    } else if (currentRequestState == ClusterRequestStatus.UPDATING) {
                        requestState = ClusterRequestStatus.UPDATED;
                    } else {
                        log.warn("Databricks cluster state is {}. Unable to resolve request state.", state);
                        requestState = ClusterRequestStatus.UNKNOWN;
                    }
                    InteractiveComputeEngineRepository.clearError(computeTemplateId);
                    break;
                default:
                    // Other states keep the current request status, and the live state is still
                    // written below.
                    break;
            }
            ClusterUtil.updateClusterStatus(computeTemplateId,
                    requestState, state.name());
        }
    }

    /**
     * Here "exists" means any state in clusterStateCheck's ACTIVE set, including TERMINATING.
     */
    private boolean clusterExists() { return clusterStateCheck(ClusterStatus.ACTIVE); }

    /**
     * Resolves the cluster id in this order: the repository record, then the configuration's
     * cluster info, then active clusters with the standard name, then any cluster with that name.
     * When nothing is found it returns details whose id is null together with the configuration's
     * cluster info.
     */
    private DatabricksClusterDetails getExistingClusterDetails() {
        String clusterId = null;
        databricksClusterClient.databricksClusterConfiguration.init();
        ClusterInfoDTO clusterInfo = databricksClusterClient.databricksClusterConfiguration.getClusterInfo();
        DatabricksClusterDetails clusterInfoDTO = DatabricksClusterDetails
                .builder()
                .clusterId(clusterId)
                .clusterInfoDTO(clusterInfo).build();
        DatabricksInteractiveComputeEngineModel model =
                (DatabricksInteractiveComputeEngineModel) InteractiveComputeEngineRepository
                .findOne(databricksClusterClient.databricksClusterConfiguration
                .getDatabricksComputeEngine().getId().toHexString());
        if (model.getClusterId() != null && !(model.getClusterId().isEmpty())) {
            databricksClusterClient.databricksClusterConfiguration.setExistingClusterId(model.getClusterId());
            clusterId = model.getClusterId();
        }
        if(clusterId == null && clusterInfo != null) {
            clusterId = clusterInfo.ClusterId;
        }
        if (clusterId == null) {
            String clusterName = "databricks-interactive-" + computeTemplateId;
            // With several active matches the first one in the list is used, and its info replaces
            // the configuration's.
            List<ClusterInfoDTO> clusters = getActiveClustersByName(clusterName);
            if (clusters.size() == 1) {
                clusterId = clusters.get(0).ClusterId;
                clusterInfo = clusters.get(0);
            } else if (clusters.size() > 1) {
                log.warn("Multiple persistent clusters found with name {} in ACTIVE state. Will use the first one", clusterName);
                clusterId = clusters.get(0).ClusterId;
                clusterInfo = clusters.get(0);
            } else {
                clusters = getClustersByName(clusterName);
                if(clusters.size() == 0) {
                    log.info("No cluster exists for compute {}", computeTemplateId);
                    return clusterInfoDTO;
                } else if (clusters.size() > 1) {
                    log.warn("Multiple persistent clusters found with name {}", clusterName);
                }
                // Only the first matching cluster is considered
                for (ClusterInfoDTO cluster : clusters) {
                    // A match found by name alone is taken only if it is TERMINATED after
                    // inactivity or a user request. Otherwise clusterId stays null and the details
                    // below carry no id.
                    if (cluster.State.equalsIgnoreCase(ClusterStatus.TERMINATED.name()) &&
                            (cluster.TerminationReason.TerminationCode.contains("INACTIVITY") ||
                                    cluster.TerminationReason.TerminationCode.contains("USER_REQUEST"))) {
                        clusterId = cluster.ClusterId;
                        clusterInfo = cluster;
                    }
                    log.info("Detected cluster {} in terminated state. Will update this cluster in metadata", clusterId);
                    break;
                }
            }
        }

        // The id and info are set on the details object built above, which started with a null id.
        clusterInfoDTO.setClusterId(clusterId);
        clusterInfoDTO.setClusterInfoDTO(clusterInfo);
        return clusterInfoDTO;
    }


    private void updateExistingClusterDetails() {
        // Writes back the resolved cluster only if it is active; otherwise only the
        // configuration's existing id is changed.
        DatabricksClusterDetails details = getExistingClusterDetails();

        DatabricksInteractiveComputeEngineModel model =
                (DatabricksInteractiveComputeEngineModel) InteractiveComputeEngineRepository
                .findOne(databricksClusterClient.databricksClusterConfiguration
                        .getDatabricksComputeEngine().getId().toHexString());
        String dbUrl = PathUtil.removeSchemeIfContains(model.getConfigurationModel().getConnection().getDbUrl());
        String token = model.getConfigurationModel().getConnection().getDbToken();


        String clusterId = details.getClusterId();
        // The org id is taken from the host name, between the first hyphen and the next dot.
        // Example: host "ws-42.x" gives "42.x" after the split, then "42".
        String orgId = dbUrl.split("-")[1].split("\\.")[0];
        String jdbcUrl = String.format("jdbc:spark://%s:443/default;transportMode=http;ssl=1;httpPath=sql/protocolv1/o/%s/%s;AuthMech=3;UID=token;PWD=%s", dbUrl, orgId, clusterId, token);

        databricksClusterClient.databricksClusterConfiguration.setExistingClusterId(clusterId);

        ClusterStatus status = getStatus();
        // The active set here is RUNNING, PENDING, RESTARTING or RESIZING. A missing request
        // status is recorded as UPDATED.
        if (checkClusterActive(status)) {
            log.info("Found an active cluster running. Updating all fields");
            log.info("Cluster ID: {}", clusterId);
            log.info("Cluster State: {}", status);
            ClusterRequestStatus requestStatus = model.getRequestStatus();
            if (requestStatus == null) {
                requestStatus = ClusterRequestStatus.UPDATED;
            }
            InteractiveComputeEngineRepository.updateClusterId(computeTemplateId, clusterId);
            ClusterUtil.updateClusterStatus(computeTemplateId, requestStatus, status.name());
            InteractiveComputeEngineRepository.updateJdbcUrl(computeTemplateId, jdbcUrl);
            InteractiveComputeEngineRepository.updateLastUpdatedAt(computeTemplateId, System.currentTimeMillis());
        }
    }

    /**
     * Answers whether the live cluster matches queryState, after loading the stored cluster id
     * into the configuration.
     */
    private boolean clusterStateCheck(ClusterStatus queryState) {
        ClusterStatus state;
        try {
            DatabricksInteractiveComputeEngineModel model =
                    (DatabricksInteractiveComputeEngineModel) InteractiveComputeEngineRepository
                    .findOne(databricksClusterClient.databricksClusterConfiguration
                    .getDatabricksComputeEngine().getId().toHexString());
            if (model.getClusterId() != null && !model.getClusterId().isEmpty()) {
                databricksClusterClient.databricksClusterConfiguration.setExistingClusterId(model.getClusterId());
            }
            state = getStatus();
            // ACTIVE is a query value that matches RUNNING, PENDING, STARTING, RESTARTING,
            // RESIZING or TERMINATING.
            if(queryState == ClusterStatus.ACTIVE) {
                return state == ClusterStatus.RUNNING ||
                        state == ClusterStatus.PENDING ||
                        state == ClusterStatus.STARTING ||
                        state == ClusterStatus.RESTARTING ||
                        state == ClusterStatus.RESIZING ||
                        state == ClusterStatus.TERMINATING;
            } else if(state == ClusterStatus.TERMINATED) {
                // For any queried state other than ACTIVE, a TERMINATED cluster yields true only
                // when its termination code contains INACTIVITY or USER_REQUEST, and false for any
                // other reason.
                ClusterInfoDTO cluster = databricksClusterClient.clustersClient.getCluster(model.getClusterId());
                if (cluster.TerminationReason.TerminationCode.contains("INACTIVITY") ||
                        cluster.TerminationReason.TerminationCode.contains("USER_REQUEST")) {
                    return true;
                } else {
                    log.warn("Detected databricks cluster in terminated state with reason {}:{}. " +
                            "Assuming cluster is not active", cluster.TerminationReason.TerminationCode, cluster.TerminationReason.Parameters.toString());
                    return false;
                }
            } else {
                // Otherwise it is an exact comparison between the queried state and the live
                // state.
                return queryState == state;
            }
        } catch (IWException | HttpException e) {
            // IWException and HttpException count as a non-match. Other exceptions propagate to
            // the caller.
            log.warn("Error while checking for cluster state: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Reads the request status from the repository, not the live cluster, so it reflects what this
     * service last recorded. Only the request that sets CREATING goes on (markCreating).
     */
    private boolean clusterCreating() {
        String computeTemplateId = databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine().getId().toHexString();
        if (InteractiveComputeEngineRepository.markCreating(computeTemplateId)) {
            return false;
        }
        DatabricksInteractiveComputeEngineModel model = (DatabricksInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(computeTemplateId);

        return model.getRequestStatus() == ClusterRequestStatus.CREATING;
    }

    /**
     * Reads the stored request status, not the live cluster, so it reflects only what this service
     * last recorded.
     */
    private boolean clusterUpdating() {
        String computeTemplateId = databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine().getId().toHexString();
        DatabricksInteractiveComputeEngineModel model = (DatabricksInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(computeTemplateId);

        return model.getRequestStatus() == ClusterRequestStatus.UPDATING;
    }

    private void addSparkConfigs() {
        // Driver and executor JVMs get IW_HOME under DBFS. Example: environment home "iw/home"
        // gives "-DIW_HOME=dbfs:/iw/home".
        String javaOpts = String.format("-DIW_HOME=dbfs:/%s", PathUtil.getEnvironmentHome());
        // These settings go into the shared configuration, which create and update call this
        // method to fill before they send the cluster info.
        databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.databricks.service.port", "8787");
        databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.databricks.service.server.enabled", "true");
        databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.driver.extraJavaOptions", javaOpts);
        databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.executor.extraJavaOptions", javaOpts);

        EnvironmentModel environmentTemplate = EnvironmentRepository.findOne(
                databricksClusterClient.databricksClusterConfiguration.getDatabricksComputeEngine().getEnvironmentId().toHexString());

        // Metastore settings are added only for a Hive metastore in external mode. Other
        // metastores leave the Spark settings above unchanged.
        if (MetastoreType.hive.equals(environmentTemplate.getMetastoreModel().getMetastoreType())) {
            HiveMetastoreModel hiveMetastoreModel = (HiveMetastoreModel) environmentTemplate.getMetastoreModel();

            if (hiveMetastoreModel.getConfigurationModel().getMetastoreMode().equals(MetastoreMode.external)) {
                HiveMetastoreConfigurationModel configurationModel = hiveMetastoreModel.getConfigurationModel();
                databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.hadoop.javax.jdo.option.ConnectionURL", configurationModel.getConnectionUrl());
                databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.hadoop.javax.jdo.option.ConnectionDriverName", configurationModel.getDriverName());
                databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.hadoop.javax.jdo.option.ConnectionUserName", configurationModel.getUserName());
                // The stored password is decrypted before it is set, so the cluster configuration
                // carries it in plain form.
                databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.hadoop.javax.jdo.option.ConnectionPassword", EncryptionUtil.decryptPassword(configurationModel.getPassword()));
                databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.sql.hive.metastore.version", configurationModel.getVersion());
                databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.sql.hive.metastore.jars", "builtin");
                databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.hadoop.datanucleus.autoCreateSchema", "true");
                databricksClusterClient.databricksClusterConfiguration.addSparkConf("spark.hadoop.datanucleus.fixedDatastore", "false");
            }
        }
    }

    /**
     * Lists every cluster through the retry helper and keeps exact, case-sensitive name matches
     * whose state is RUNNING, PENDING, RESTARTING or RESIZING. Each state string from the list
     * must match a ClusterStatus constant name for valueOf.
     */
    public List<ClusterInfoDTO> getActiveClustersByName(String clusterName) {
        List<ClusterInfoDTO> clusters = new ArrayList<>();
        ClustersDTO clustersList = DatabricksUtil.retry(databricksClusterClient.getClusterListRetryable(), null);
        for (ClusterInfoDTO cluster : clustersList.Clusters) {
            if (cluster.ClusterName.equals(clusterName) &&
                    checkClusterActive(ClusterStatus.valueOf(cluster.State))) {
                clusters.add(cluster);
            }
        }
        return clusters;
    }

    /**
     * Same listing, keeping exact name matches in any state, in the order the list returns them.
     */
    public List<ClusterInfoDTO> getClustersByName(String clusterName) {

        List<ClusterInfoDTO> clusters = new ArrayList<>();
        ClustersDTO clustersList = DatabricksUtil.retry(databricksClusterClient.getClusterListRetryable(), null);
        for (ClusterInfoDTO cluster : clustersList.Clusters) {
            if (cluster.ClusterName.equals(clusterName)) {
                clusters.add(cluster);
            }
        }
        return clusters;
    }

    /**
     * A narrower active set than clusterStateCheck(ACTIVE): STARTING and TERMINATING do not count
     * here.
     */
    private boolean checkClusterActive(ClusterStatus status) {
        return status == ClusterStatus.RUNNING ||
                status == ClusterStatus.PENDING ||
                status == ClusterStatus.RESTARTING ||
                status == ClusterStatus.RESIZING;
    }
}
