/*
 * Runs applications on Databricks for the job dispatcher and manages the cluster they use. The
 * constructor casts the generic configuration, builds both configurations and takes a clusters
 * client and a jobs client from DatabricksClientFactory. create provisions a cluster only when the
 * configuration asks for a new one and none is held, terminate deletes it and forgets it, and
 * getStatus reads whichever cluster id applies. submit stores the run id that getClusterEvents
 * later reads, and getApplicationStages folds those events into setup, execution and cleanup
 * stages. Most remote calls go through DatabricksUtil.retry with Retryable lambdas from protected
 * getters, so subclasses can swap single calls.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks;

import com.google.common.base.Preconditions;
import com.level11data.databricks.client.HttpException;
import com.level11data.databricks.client.JobsClient;
import com.level11data.databricks.client.entities.clusters.ClusterInfoDTO;
import com.level11data.databricks.client.entities.clusters.ClustersDTO;
import com.level11data.databricks.client.entities.jobs.ClusterInstanceDTO;
import com.level11data.databricks.client.entities.jobs.JobRunOutputDTO;
import com.level11data.databricks.client.entities.jobs.JobSettingsDTO;
import com.level11data.databricks.client.entities.jobs.RunDTO;
import com.level11data.databricks.client.entities.jobs.RunNowRequestDTO;
import com.level11data.databricks.client.entities.jobs.RunNowResponseDTO;
import com.level11data.databricks.client.entities.jobs.RunsSubmitRequestDTO;
import com.level11data.databricks.client.entities.jobs.RunsSubmitResponseDTO;

import io.milerix.platform.common.clients.Retryable;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.application.impl.databricks.DatabricksApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.Cluster;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.DatabricksUtil;
import io.milerix.platform.job.dispatcher.core.cluster.util.ClusterUtil;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.application.details.dto.ClustersEventsDTO;
import io.milerix.platform.metadb.core.model.entities.application.details.dto.DatabricksClusterEventDTO;
import io.milerix.platform.metadb.core.model.entities.application.details.dto.DatabricksClustersEventDTO;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Implementation of {@link Cluster} for Databricks cluster
 *
 */

public class DatabricksCluster implements Cluster {
    private static final Logger log = LoggerFactory.getLogger(DatabricksCluster.class);
    /**
     * Cast from the client the factory builds for DatabricksClientType.cluster.
     */
    protected DatabricksClustersClient clustersClient;
    /**
     * Set only by a successful create and cleared by terminate; null means this instance holds no
     * cluster it created.
     */
    protected DatabricksClusterDetails clusterDetails;
    protected DatabricksClusterConnectionConfiguration connectionConf;
    protected DatabricksClusterConfiguration databricksClusterConfiguration;
    protected JobsClient jobsClient;
    /**
     * Shared run state: written by submit or setRunId and read by getClusterEvents, so events
     * follow the latest run.
     */
    protected long runId;
    /**
     * Written only in run-now submission mode, by the Retryable from getRunNowRetryable.
     */
    protected long jobId;

    /**
     * Constructor for creating databricks cluster for a given {@link ClusterConfiguration}
     * @param clusterConfiguration cluster configuration
     */
    public DatabricksCluster(ClusterConfiguration clusterConfiguration) {
        // Both casts throw ClassCastException when the configuration or its connection
        // configuration is of another type.
        this.databricksClusterConfiguration = (DatabricksClusterConfiguration)clusterConfiguration;
        this.connectionConf = (DatabricksClusterConnectionConfiguration)
                clusterConfiguration.getClusterConnectionConfiguration();

        // Called last because init builds the two configurations assigned just above.
        init();
    }

    /**
     * Build the configurations and initialise the clusters and jobs clients
     */
    private void init() {

        Preconditions.checkNotNull(databricksClusterConfiguration, "Databricks cluster conf cannot be null");
        // Both configurations are built before the factory reads the connection configuration to
        // open workspace sessions.
        databricksClusterConfiguration.build();
        connectionConf.build();
        // Each factory call opens its own WorkspaceSession, so the clusters and jobs clients do
        // not share one; a session failure arrives as IWException.
        this.clustersClient = (DatabricksClustersClient)DatabricksClientFactory
                .getDatabricksClient(connectionConf, DatabricksClientType.cluster);
        this.jobsClient = (JobsClient)DatabricksClientFactory
                .getDatabricksClient(connectionConf, DatabricksClientType.job);
    }

    /**
     * Lets a caller point getClusterEvents at a run this instance did not submit.
     */
    public void setRunId(long runId) {
        this.runId = runId;
    }

    public ClustersEventsDTO getClusterEvents() {
        try {
            // A run with no cluster instance yet yields null rather than an error, so callers must
            // handle a null result.
            ClusterInstanceDTO clusterInstanceDTO = jobsClient.getRun(runId).ClusterInstance;
            if (clusterInstanceDTO == null) {
                return null;
            }
            String clusterId = jobsClient.getRun(runId).ClusterInstance.ClusterId;
            JsonObject requestData = new JsonObject();
            // cluster_id is the field name the Databricks cluster events endpoint expects.
            requestData.put("cluster_id", clusterId);
            return clustersClient.getClustersEvents(requestData);
        } catch (HttpException e) {
            // Only HttpException is wrapped; other runtime failures pass through unchanged.
            throw new IWException("Error while getting cluster events information: ", e);
        }
    }

    @Override
    public ClusterDetails create() {
        // Runs before the check, so the configuration is initialised on every call, even when no
        // cluster is created.
        databricksClusterConfiguration.init();
        log.info("Creating cluster " + databricksClusterConfiguration.getClusterInfo());
        // Example: with an existing-cluster configuration, isNewCluster is false, nothing is
        // created, and clusterDetails, still null, is returned.
        if (clusterDetails == null && databricksClusterConfiguration.isNewCluster()) {
            try {
                // Any failure that DatabricksUtil.retry passes on is wrapped in IWException, and
                // clusterDetails stays null.
                String clusterId = DatabricksUtil.retry(getCreateClusterRetryable(),
                        this.databricksClusterConfiguration.getClusterInfo());
                // Keeps the ClusterInfoDTO that was sent, because terminate later passes that same
                // DTO to the delete call.
                clusterDetails = DatabricksClusterDetails.builder()
                        .clusterId(clusterId)
                        .clusterInfoDTO(databricksClusterConfiguration.getClusterInfo())
                        .build();
                log.info("Successfully created databricks cluster: {}", clusterId);
            } catch (Exception e) {
                throw new IWException("Failed to create databricks cluster: ", e);
            }
            return this.clusterDetails;
        }
        log.info("Cluster is already present");
        return this.clusterDetails;
    }

    @Override
    public ClusterDetails update() {
        return null;
    }

    @Override
    public ClusterConfiguration getClusterConfiguration() {
        return databricksClusterConfiguration;
    }

    /**
     * Get {@link Retryable} create method
     * @return create method
     */
    protected Retryable<ClusterInfoDTO, String> getCreateClusterRetryable() {
        // The create call returns the new cluster id, which create stores in clusterDetails.
        return clusterInfo -> clustersClient.create(clusterInfo);
    }

    protected Retryable<ClusterInfoDTO, String> getUpdateClusterRetryable() {
        return clusterInfo -> clustersClient.edit(clusterInfo);
    }


    protected Retryable<Void, ClustersDTO> getClusterListRetryable() {
        return t -> clustersClient.listClusters();
    }

    @Override
    public void terminate() {
        log.info("Terminating cluster");
        // Nothing to delete when create never ran or the configuration uses an existing cluster,
        // so the method returns without a remote call.
        if (clusterDetails == null) {
            log.info("Cluster not found");
            return;
        }
        try {
            DatabricksUtil.retry(getDeleteClusterRetryable(), this.clusterDetails.getClusterInfoDTO());
            log.info("Successfully terminated databricks cluster: {}", this.clusterDetails.getClusterId());
            // Cleared only after a successful delete, so a later create can provision a fresh
            // cluster and getStatus reports IW_UNKNOWN for new-cluster configurations.
            clusterDetails = null;
        } catch (Exception e) {
            throw new IWException("Failed to terminate databricks cluster", e);
        }

    }

    @Override
    public void terminateAsync() {

    }

    @Override
    public void stop() {

    }


    protected Retryable<ClusterInfoDTO, Void> getDeleteClusterRetryable() {
        // The lambda parameter shadows the field of the same name; it is the ClusterInfoDTO handed
        // to retry, not the field.
        return clusterDetails ->{
            clustersClient.delete(clusterDetails);
            return null;
        };
    }

        @Override
    public ComputeType getComputeType() {
        return ComputeType.databricks;
    }

    @Override
    public ApplicationRun submit(Application application) {
        DatabricksSubmitRequest submitRequestCreator = new DatabricksSubmitRequest(application,
                                                                    databricksClusterConfiguration);
        // Run-now mode creates a job and then triggers it, recording jobId; the other mode submits
        // a one-time run. Both leave the new run id in runId.
        if (DatabricksUtil.runNowSubmissionModeEnabled()) {
            log.info("Using create and run now job submission mode");
            JobSettingsDTO jobDto = submitRequestCreator.createRunNowRequest();
            log.debug("Databricks job configurations: \n{}", jobDto.toString());
            // The create and trigger steps retry together, so each attempt creates a job before
            // running it.
            RunNowResponseDTO responseDTO = DatabricksUtil.retry(
                    getRunNowRetryable(), jobDto);
            runId = responseDTO.RunId;

        } else {
            log.info("Using run submit job submission mode");
            RunsSubmitRequestDTO jobDto = submitRequestCreator.createSubmitRequest();
            log.debug("Databricks job configurations: \n{}", jobDto.toString());
            RunsSubmitResponseDTO responseDTO = DatabricksUtil.retry(
                    getSubmitRetryable(), jobDto);
            runId = responseDTO.RunId;

        }

        log.info("Started Databricks job run with id: {}", runId);

        ApplicationRun applicationRun = new ApplicationRun();
        // Stored as decimal text; getApplicationStatus and killApplication parse it back with
        // Long.parseLong, which throws NumberFormatException on other text.
        applicationRun.setRunId(Long.toString(runId));
        applicationRun.setJob(application.getJob());

        return applicationRun;
    }

    @Override
    public ApplicationStatus getApplicationStatus(ApplicationRun applicationRun) {
        // The lambda ignores its runIdValue argument and parses the id from the captured
        // applicationRun instead.
        JobRunOutputDTO runOutputDTO = DatabricksUtil.retry(runIdValue ->
                jobsClient.getRunOutput(Long.parseLong(applicationRun.getRunId())),
                applicationRun.getRunId());
        log.debug("Application status response for run id {}: {}", applicationRun.getRunId(), runOutputDTO.toString());
        // The status receives both the raw run output and this cluster; the same output is also
        // set as its result.
        ApplicationStatus applicationStatus = new DatabricksApplicationStatus(runOutputDTO, this);
        applicationStatus.setApplicationRun(applicationRun);
        applicationStatus.setResult(runOutputDTO);
        return applicationStatus;
    }

    @Override
    public ApplicationStatus monitor(ApplicationRun applicationRun) {
        return null;
    }

    @Override
    public boolean killApplication(ApplicationRun applicationRun) {
        RunDTO runDTO = new RunDTO();
        runDTO.RunId = Long.parseLong(applicationRun.getRunId());
        DatabricksUtil.retry(getCancelRetryable(), runDTO);
        // True whenever retry returns without throwing; a failed cancel surfaces as an exception,
        // never as false.
        return true;
    }

    @Override
    public void uploadResources() {

    }

    /**
     * Get the {@link Retryable} instance for the run submit method
     * @return run submit {@link Retryable}
     */
    protected Retryable<RunsSubmitRequestDTO, RunsSubmitResponseDTO> getSubmitRetryable() {
        return jobSettings -> jobsClient.submitRun(jobSettings);
    }

    private Retryable<RunDTO, Void> getCancelRetryable() {
        return runDTO -> {
            jobsClient.cancelRun(runDTO);
            return null;
        };
    }

    /**
     * Get {@link Retryable} for jobs and runNow
     * @return jobs and runNow {@link Retryable}
     */
    protected Retryable<JobSettingsDTO, RunNowResponseDTO> getRunNowRetryable() {
        return jobSettings -> {
            jobId = jobsClient.createJob(jobSettings);
            log.info("Databricks job id is: {}", jobId);
            RunNowRequestDTO runNowRequestDTO = new RunNowRequestDTO();
            runNowRequestDTO.JobId = jobId;
            return jobsClient.runJobNow(runNowRequestDTO);
        };
    }

    @Override
    public void cancel(ApplicationRun applicationRun) {
        // Cancelling and killing are the same remote cancel here.
        killApplication(applicationRun);
    }

    public List<ApplicationStageDTO> getApplicationStages(ClustersEventsDTO clustersEventsDTO) {
        // Needs the Databricks subtype or the cast fails; passing the null that getClusterEvents
        // returns for a run without a cluster throws NullPointerException here.
        List<DatabricksClusterEventDTO> clusterEventList = ((DatabricksClustersEventDTO) clustersEventsDTO).getClusterEvents();
        List<ApplicationStageDTO> applicationStageDTO = new ArrayList<>();
        ApplicationStageDTO setupApplicationStageDTO = ClusterUtil.getApplicationStageDTOForSetup();
        ApplicationStageDTO executionApplicationStageDTO = ClusterUtil.getApplicationStageDTOForExecution();
        ApplicationStageDTO cleanupApplicationStageDTO = ClusterUtil.getApplicationStageDTOForCleanup();
        // The list order is fixed as setup, execution, cleanup, whatever events arrive.
        applicationStageDTO.add(setupApplicationStageDTO);
        applicationStageDTO.add(executionApplicationStageDTO);
        applicationStageDTO.add(cleanupApplicationStageDTO);
        // Events apply in list order, and a repeated state overwrites earlier times. Example:
        // CREATING at 10, RUNNING at 20, TERMINATING at 30 gives setup 10 to 20 completed,
        // execution from 20 ending at 30 but still running, and cleanup from 30 running.
        for(DatabricksClusterEventDTO databricksClusterEventDTO : clusterEventList) {
            switch (databricksClusterEventDTO.getState()) {
                case CREATING:
                    setupApplicationStageDTO.setStageStatus(ApplicationStageStatus.running);
                    setupApplicationStageDTO.setStartTime(databricksClusterEventDTO.getTimestamp());
                    break;
                case RUNNING:
                    setupApplicationStageDTO.setEndTime(databricksClusterEventDTO.getTimestamp());
                    setupApplicationStageDTO.setStageStatus(ApplicationStageStatus.completed);
                    executionApplicationStageDTO.setStageStatus(ApplicationStageStatus.running);
                    executionApplicationStageDTO.setStartTime(databricksClusterEventDTO.getTimestamp());
                    break;
                case TERMINATING:
                    executionApplicationStageDTO.setEndTime(databricksClusterEventDTO.getTimestamp());
                    cleanupApplicationStageDTO.setStartTime(databricksClusterEventDTO.getTimestamp());
                    cleanupApplicationStageDTO.setStageStatus(ApplicationStageStatus.running);
                    break;
                // Any other cluster state leaves the stages untouched.
                default:
                    break;
            }
        }
        return applicationStageDTO;
    }

    @Override
    public void close() {

    }

    @Override
    public void restart() {
        // Uses the configured cluster info, not clusterDetails, so the cluster restarted is the
        // one named in the configuration.
        ClusterInfoDTO clusterInfo = databricksClusterConfiguration.getClusterInfo();
        log.info("Restarting cluster {}", clusterInfo.ClusterId);
        DatabricksUtil.retry(getRestartClusterRetryable(), clusterInfo);
        log.info("Successfully restarted cluster {}", clusterInfo.ClusterId);
    }

    @Override
    public ClusterStatus getStatus() {
        String clusterId = null;
        // A new-cluster configuration uses the id from create, and otherwise the configured
        // existing cluster id; no id or an empty one gives IW_UNKNOWN.
        if (databricksClusterConfiguration.isNewCluster()) {
            if(clusterDetails == null) {
                // null value will return IW_UNKNOWN status
                clusterId = null;
            } else {
                clusterId = this.clusterDetails.getClusterId();
            }
        } else {
            clusterId = this.databricksClusterConfiguration.getExistingClusterId();
        }
        if (clusterId != null && !clusterId.isEmpty()) {
            ClusterInfoDTO cluster;
            try {
                log.debug("Fetching Databricks cluster: {} details", clusterId);
                cluster = this.clustersClient.getCluster(clusterId);
            } catch (HttpException e) {
                // An HTTP failure while fetching the cluster is reported as IW_UNKNOWN instead of
                // being thrown.
                return ClusterStatus.IW_UNKNOWN;
            }
            // Enum.valueOf needs the exact constant name; a state text with no matching constant
            // throws IllegalArgumentException, and a null one NullPointerException.
            return ClusterStatus.valueOf(cluster.State);
        }
        return ClusterStatus.IW_UNKNOWN;
    }

    protected Retryable<ClusterInfoDTO, Void> getRestartClusterRetryable() {
        return clusterInfo -> {
            // The Void result is null because only the side effect matters to retry.
            clustersClient.reStart(clusterInfo);
            return null;
        };
    }

    protected Retryable<ClusterInfoDTO, Void> getStartClusterRetryable() {
        return clusterInfo -> {
            clustersClient.start(clusterInfo);
            return null;
        };
    }
}
