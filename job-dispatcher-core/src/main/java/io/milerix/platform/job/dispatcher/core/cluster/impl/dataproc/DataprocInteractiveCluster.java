/*
 * Manages an interactive Dataproc cluster tied to one compute template and keeps that template's
 * record in InteractiveComputeEngineRepository in step with the cloud. Create, update, terminate,
 * restart and stop call the cluster controller client or the cluster's stop/start REST endpoints,
 * then write request status and live cluster status through ClusterUtil.updateClusterStatus,
 * recording errors when they fail. Update either resizes in place (worker count or autoscaling
 * bounds) or, when clusterMetadataChanged finds a difference, terminates the cluster and recreates
 * it under the same name through the private create with isUpdate set. Every method shares the
 * inherited dataprocClusterClient and reads and overwrites its configuration's existing cluster id
 * and its clusterDetails. Terminate does nothing until clusterDetails has been set.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import com.google.api.gax.longrunning.OperationFuture;
import com.google.cloud.dataproc.v1.AutoscalingConfig;
import com.google.cloud.dataproc.v1.AutoscalingPolicy;
import com.google.cloud.dataproc.v1.Cluster;
import com.google.cloud.dataproc.v1.ClusterConfig;
import com.google.cloud.dataproc.v1.ClusterOperationMetadata;
import com.google.cloud.dataproc.v1.InstanceGroupAutoscalingPolicyConfig;
import com.google.protobuf.Empty;
import com.google.protobuf.FieldMask;

import io.milerix.platform.common.clients.Retryable;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.DatabricksUtil;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.util.ClusterUtil;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLakeFactory;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.util.ResourceUtil;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterRequestStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocRuntimeModel;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets getStatus, clusterStateCheck and dataprocClusterClient from DataprocPersistentCluster, and
 * keys every repository write on computeTemplateId.
 */
public class DataprocInteractiveCluster extends DataprocPersistentCluster {

    private static final Logger log = LoggerFactory.getLogger(DataprocInteractiveCluster.class);
    /**
     * Hex form of the compute engine model's ObjectId, used as the key for every repository and
     * ClusterUtil status write in this class.
     */
    private final String computeTemplateId;

    public DataprocInteractiveCluster(ClusterConfiguration clusterConfiguration) {
        super(clusterConfiguration);
        // Computed once at construction, so the key stays fixed for the life of this object.
        computeTemplateId = dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel().getId().toHexString();
    }

    /**
     * The Retryable wraps a ClusterConfig into a Cluster message with the given name; callers pass
     * it to DatabricksUtil.retry together with the generated getClusterInfo() config.
     */
    private Retryable<ClusterConfig, Cluster> getCreateClusterRetryable(final String clusterName) {
        return clusterConfig -> Cluster.newBuilder()
                .setClusterName(clusterName)
                .setConfig(clusterConfig)
                .build();
    }

    @Override
    public ClusterDetails create() {
        // Builds a unique name from the configured default, for example "dp" becomes
        // "dp-interactive-" followed by the 24 hex characters of a fresh ObjectId.
        return create(DataprocUtil.getDataprocDefaults().getString("clusterName")+"-interactive-"+(new ObjectId()).toHexString());
    }

    /**
     * Fresh creation: isUpdate is false, so the request status goes CREATING then CREATED and the
     * new name is stored as the cluster id.
     */
    private ClusterDetails create(String clusterName){
        return create(clusterName,false);
    }

    /**
     * Starts the create asynchronously, runs a short status poller beside it, and then waits for
     * the result. With isUpdate true (the recreate step of update) it leaves the request status
     * and the stored id alone on success, and on failure it marks UPDATION_FAILED instead of
     * CREATION_FAILED.
     */
    private ClusterDetails create(String clusterName,boolean isUpdate) {
        log.info("Creating Dataproc cluster: {}, compute template id: {}", clusterName,computeTemplateId);
        // When the cluster is not ACTIVE, clusterExists also clears the configuration's existing
        // cluster id before returning false.
        if (clusterExists()) {
            log.info("Dataproc cluster: {} already exists", clusterName);
            dataprocClusterClient.clusterDetails = DataprocClusterDetails.builder()
                    .clusterName(clusterName)
                    .clusterConfig(dataprocClusterClient.dataprocClusterConfiguration.getClusterInfo())
                    .build();
            syncClusterState();
            return dataprocClusterClient.clusterDetails;
        }
        try {
            // When another request already holds CREATING, this call only syncs the stored state
            // and returns null.
            if(clusterCreating()){
                log.error("Cluster is being created. Please wait before submitting another request");
                syncClusterState();
                return null;
            }
            // An update in progress blocks a fresh create, but with isUpdate true this check never
            // stops the call.
            if(clusterUpdating() && !isUpdate){
                log.error("Dataproc cluster: {} is being created. Please wait before submitting another request",clusterName);
                return null;
            }
            // Init scripts are copied into the data lake before the config is generated, and the
            // try block closes the file system handle.
            try(IWFS iwfs = DataLakeFactory.getDataLake(dataprocClusterClient.dataprocClusterConfiguration).fs()){
            ResourceUtil.copyInitScripts(iwfs, Platform.gcp, ComputeType.dataprocInteractive,null);
            }
            // Regenerates getClusterInfo from the current metadata and autoscale config, and the
            // Cluster message below is built from it.
            dataprocClusterClient.dataprocClusterConfiguration.generateClusterConfig(null, dataprocClusterClient.getAutoScaleConfig());
            Cluster cluster = DatabricksUtil.retry(getCreateClusterRetryable(clusterName), dataprocClusterClient.dataprocClusterConfiguration.getClusterInfo());
            // Returns at once with a future, so the status poller below can run while the create
            // is in progress.
            OperationFuture<Cluster,ClusterOperationMetadata> createClusterAsyncRequest=dataprocClusterClient.clusterControllerClient.createClusterAsync(
                    dataprocClusterClient.connectionConf.getProjectId(), dataprocClusterClient.connectionConf.getRegion(), cluster);
            // Removes any error recorded by an earlier attempt before the new one is reported.
            InteractiveComputeEngineRepository.clearError(computeTemplateId);
            if(!isUpdate) {
                // The cluster status argument is the live state name, or empty when getStatus
                // gives IW_UNKNOWN.
                ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.CREATING,getStatus()!= ClusterStatus.IW_UNKNOWN?getStatus().name():"");
                InteractiveComputeEngineRepository.updateClusterId(computeTemplateId, clusterName);
            }
            // Set before the wait so that clusterDetails names the cluster even if the wait fails;
            // terminate takes the cluster name from this field.
            dataprocClusterClient.clusterDetails = DataprocClusterDetails.builder()
                    .clusterName(clusterName)
                    .clusterConfig(dataprocClusterClient.dataprocClusterConfiguration.getClusterInfo())
                    .build();
            ClusterStatus initState = getStatus();
            // Polls every 2 seconds for at most 20 seconds (ticker 20 drops by 2 to 0 over 10
            // sleeps) until the state is known and differs from initState. It then writes only the
            // cluster status and passes null for the request status. A change first seen after the
            // tenth sleep leaves ticker at 0 and is not written.
            Thread statusChecker = new Thread(() -> {
                try {
                    ClusterStatus state = getStatus();
                    int ticker = 20;
                    while ((state == ClusterStatus.IW_UNKNOWN || state == initState) && ticker>0) {
                        Thread.sleep(2000);
                        ticker-=2;
                        state = getStatus();
                    }
                    if(ticker>0)
                        ClusterUtil.updateClusterStatus(computeTemplateId, null, state.name());
                } catch (InterruptedException ie) {
                    log.error("Interruption during status poll");
                }
            });
            statusChecker.start();
            // Blocks for up to 15 minutes. A timeout or a failed operation throws into the catch
            // below, and a failed operation arrives wrapped in an ExecutionException.
            Cluster response = createClusterAsyncRequest.get(15, TimeUnit.MINUTES);
            // Waits up to 54 seconds for the poller, which finishes after about 20 seconds of
            // sleeps plus status calls, so its write normally comes before CREATED is recorded.
            statusChecker.join(54000);
            if(!isUpdate) {
                ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.CREATED, getStatus().name());
            }
            log.info("Successfully created Dataproc cluster: {}, id: {}", response.getClusterName(), clusterName);
            InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId,System.currentTimeMillis());
        }catch (Exception e) {
            // An IW_UNKNOWN state is stored as an empty cluster status, the same way as in the
            // CREATING write above.
            String stateString = getStatus().name();
            if(getStatus()==ClusterStatus.IW_UNKNOWN){
                stateString="";
            }
            log.error("Failed to create Dataproc cluster: {}", clusterName, e);
            // The cause of a wrapping exception carries the underlying service message, so it is
            // stored in preference to the wrapper.
            if(e.getCause()!=null) {
                InteractiveComputeEngineRepository.updateError(computeTemplateId, e.getCause().toString());
            }else{
                InteractiveComputeEngineRepository.updateError(computeTemplateId,e.toString());
            }
            // On the recreate path the old cluster has already been terminated, so the stored
            // cluster id is cleared along with the failure status.
            if(isUpdate) {
                ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATION_FAILED, stateString);
                InteractiveComputeEngineRepository.clearClusterId(computeTemplateId);
            }else {
                ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.CREATION_FAILED, stateString);
            }
            throw new IWException(String.format("Failed to create Dataproc cluster: %s", clusterName), e);
        }
        return dataprocClusterClient.clusterDetails;
    }

    /**
     * Runs up to three stages in order: an in-place change to the autoscaling policy or the worker
     * count, a rebuild of clusterDetails, and then a full terminate-and-recreate if
     * clusterMetadataChanged reports a difference. Returns null while another update is recorded.
     * Any failure is stored as UPDATION_FAILED and rethrown.
     */
    @Override
    public ClusterDetails update() {
        try {
            // This throw is caught by the method's own catch, so a missing id is also recorded as
            // UPDATION_FAILED.
            if(dataprocClusterClient.dataprocClusterConfiguration.getExistingClusterId()==null){
                throw new IWException(String.format("Dataproc cluster does not exist for %s. Please create the cluster",computeTemplateId));
            }
            if(clusterUpdating()){
                log.error("Dataproc cluster for compute template id: {} is already updating",computeTemplateId);
                return null;
            }
            String clusterId=dataprocClusterClient.dataprocClusterConfiguration.getExistingClusterId();
            log.info("Preparing to update Dataproc cluster: {}", clusterId);
            dataprocClusterClient.dataprocClusterConfiguration.generateClusterConfig(null, dataprocClusterClient.getAutoScaleConfig());
            // clusterExists has just cleared the configuration's id, so the stored id is cleared
            // too and a new cluster with a generated name is created instead.
            if(!clusterExists()){
                log.info("Unable to find existing Dataproc cluster: {}. Creating",clusterId);
                InteractiveComputeEngineRepository.clearClusterId(computeTemplateId);
                return create();
            }
            // Built under the existing name; only the fields named in the field mask below are
            // applied from it.
            Cluster cluster = DatabricksUtil.retry(getCreateClusterRetryable(dataprocClusterClient.dataprocClusterConfiguration.getExistingClusterId()), dataprocClusterClient.dataprocClusterConfiguration.getClusterInfo());
            String clusterName=dataprocClusterClient.dataprocClusterConfiguration.getExistingClusterId();
            List<String> masks = new ArrayList<>();
            ComputeEngineModel computeEngineModel = dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel();
            if(!clusterExists()){
                log.info("Unable to find existing Dataproc cluster: {}. Creating",clusterId);
                InteractiveComputeEngineRepository.clearClusterId(computeTemplateId);
                return create();
            }
            // With autoscaling on, only the policy's worker bounds are compared and changed, and
            // the cluster itself is not resized here.
            Boolean autoscaleEnabled = ((DataprocInteractiveComputeEngineModel)computeEngineModel).getConfigurationModel().getRuntime().getEnableAutoScale();
            if (autoscaleEnabled) {
                AutoscalingConfig autoscaleConfig = dataprocClusterClient.getAutoScaleConfig();
                AutoscalingPolicy existingPolicy = dataprocClusterClient.getPolicy(autoscaleConfig.getPolicyUri());
                if(existingPolicy != null){
                    DataprocRuntimeModel runtimeModel = ((DataprocInteractiveComputeEngineModel) dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel()).getConfigurationModel().getRuntime();
                    // Example: a policy with min 2, max 5 against a model with min 2, max 8
                    // differs in max, so a policy with min 2 and max 8 replaces it. The
                    // replacement worker config sets only these two counts.
                    if (existingPolicy.getWorkerConfig().getMaxInstances() != runtimeModel.getAutoScaleModel().getMaxWorkerNodes()
                            || existingPolicy.getWorkerConfig().getMinInstances() != runtimeModel.getAutoScaleModel().getMinWorkerNodes()) {
                        log.info("Detected change in existing auto scale policy");
                        InteractiveComputeEngineRepository.clearError(computeTemplateId);
                        ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.UPDATING,null);
                        AutoscalingPolicy updatedPolicy = existingPolicy.toBuilder()
                                .setWorkerConfig(InstanceGroupAutoscalingPolicyConfig.newBuilder()
                                        .setMinInstances(runtimeModel.getAutoScaleModel().getMinWorkerNodes())
                                        .setMaxInstances(runtimeModel.getAutoScaleModel().getMaxWorkerNodes())
                                        .build()).build();
                        dataprocClusterClient.updateAutoscalingPolicy(updatedPolicy);
                        ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.UPDATED,getStatus().name());
                        log.info("Successfully updated autos cale policy for Dataproc cluster: {}", clusterName);
                    }
                }
            }else {
                // Without autoscaling, the worker count in the freshly generated config is
                // compared with the live cluster's worker count.
                ClusterConfig metadataConfig = dataprocClusterClient.dataprocClusterConfiguration.getClusterInfo();
                Cluster existingCluster = dataprocClusterClient.clusterControllerClient.getCluster(
                        dataprocClusterClient.connectionConf.getProjectId(), dataprocClusterClient.connectionConf.getRegion(), dataprocClusterClient.dataprocClusterConfiguration.getExistingClusterId());
                ClusterConfig cloudConfig = existingCluster.getConfig();
                if (metadataConfig.getWorkerConfig().getNumInstances() != cloudConfig.getWorkerConfig().getNumInstances()) {
                    log.info("Detected a change in worker count");
                    InteractiveComputeEngineRepository.clearError(computeTemplateId);
                    ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATING, null);
                    // The mask limits the update to the worker count, so other differences in the
                    // Cluster message are not sent. For example, 4 generated against 2 live
                    // resizes the cluster to 4 without a restart.
                    masks.add("config.worker_config.num_instances");
                    FieldMask fieldMask = FieldMask.newBuilder().addAllPaths(masks).build();
                    OperationFuture<Cluster, ClusterOperationMetadata> updateClusterAsyncRequest =
                            dataprocClusterClient.clusterControllerClient.updateClusterAsync(
                                    dataprocClusterClient.connectionConf.getProjectId(),
                                    dataprocClusterClient.connectionConf.getRegion(),
                                    clusterName, cluster, fieldMask);
                    log.info("Trying to update Dataproc cluster: {}", clusterName);
                    // Blocks for up to 10 minutes; a timeout or a failed resize reaches the
                    // method's catch.
                    Cluster response = updateClusterAsyncRequest.get(10, TimeUnit.MINUTES);
                    ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATED, getStatus().name());
                    log.info("Successfully updated number of workers for cluster: {}", clusterName);
                }
            }
            // Refreshed before the metadata check because terminate takes the cluster name to
            // delete from clusterDetails.
            dataprocClusterClient.clusterDetails = DataprocClusterDetails.builder()
                    .clusterName(clusterName)
                    .clusterConfig(dataprocClusterClient.dataprocClusterConfiguration.getClusterInfo())
                    .build();
            // Any other difference needs a restart: the cluster is deleted and recreated under the
            // same name with isUpdate true, which keeps the UPDATING request status through the
            // recreate.
            if (clusterMetadataChanged()) {
                log.info("Detected a change in metadata. Restarting Dataproc cluster: {}", clusterName);
                InteractiveComputeEngineRepository.clearError(computeTemplateId);
                ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATING, null);
                terminate();
                create(clusterName,true);
                ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATED, getStatus().name());
                log.info("Successfully updated Dataproc cluster: {}", clusterName);
            } else {
                log.info("No config change detected. Skipping Dataproc cluster: {} restart", clusterName);
            }
        } catch (Exception e) {
            // Failures from every stage end here, including those from the recreate, which has
            // already recorded UPDATION_FAILED and cleared the id. The cluster status argument is
            // null.
            if(e.getCause()!=null) {
                InteractiveComputeEngineRepository.updateError(computeTemplateId, e.getCause().toString());
            }else{
                InteractiveComputeEngineRepository.updateError(computeTemplateId,e.toString());
            }
            ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATION_FAILED, null);
            throw new IWException("Failed to update Dataproc cluster", e);
        }
        return dataprocClusterClient.clusterDetails;
    }

    /**
     * Deletes the cluster named in clusterDetails and clears that field once the delete completes.
     * When clusterDetails is null it only logs and returns. Update calls it as the first half of
     * its recreate step.
     */
    @Override
    public void terminate() {
        log.info("Terminating Dataproc cluster...");
        if (dataprocClusterClient.clusterDetails == null) {
            log.warn("Cluster not found");
            return;
        }
        String clusterName = dataprocClusterClient.clusterDetails.getClusterName();
        log.info("Terminating Dataproc cluster: {}", clusterName);
        try {
            // Runs the client's delete retryable through the retry helper with the cluster's
            // config before the delete request is sent.
            DatabricksUtil.retry(dataprocClusterClient.getDeleteClusterRetryable(),
                    dataprocClusterClient.clusterDetails.getClusterConfig());
            OperationFuture<Empty,ClusterOperationMetadata> deleteClusterAsyncRequest = dataprocClusterClient.clusterControllerClient.deleteClusterAsync(dataprocClusterClient.connectionConf.getProjectId(), dataprocClusterClient.connectionConf.getRegion(), clusterName);
            // Same 2-second, 20-second poll as in create, but the ticker>=0 test always holds
            // after the loop, so the last state read is written even if it never changed.
            ClusterStatus initState = getStatus();
            Thread statusChecker = new Thread(() -> {
                try {
                    ClusterStatus state = getStatus();
                    int ticker = 20;
                    while ((state == ClusterStatus.IW_UNKNOWN || state == initState) && ticker>0) {
                        Thread.sleep(2000);
                        ticker-=2;
                        state = getStatus();
                    }
                    if(ticker>=0)
                        ClusterUtil.updateClusterStatus(computeTemplateId,null,state.name());
                } catch (InterruptedException ie) {
                    log.error("Interruption during status poll");
                }
            });
            statusChecker.start();
            // Waits up to 5 minutes for the delete, then up to 18 seconds for the poller.
            deleteClusterAsyncRequest.get(5, TimeUnit.MINUTES);
            statusChecker.join(18000);
            // Cleared only after a successful delete, so a second terminate call returns early.
            dataprocClusterClient.clusterDetails=null;
            InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId,System.currentTimeMillis());
            log.info("Successfully terminated Dataproc cluster: {}", clusterName);
        } catch (Exception e) {
            throw new IWException(String.format("Failed to terminate Dataproc cluster: %s", clusterName), e);
        }
    }

    /**
     * Stops a RUNNING cluster through the stop endpoint and waits for it to leave STOPPING and
     * RUNNING. It then starts the cluster only if it is STOPPED, and finally restores a request
     * status of CREATED or UPDATED. A cluster that is already STOPPED is just started; any other
     * state throws.
     */
    @Override
    public void restart() {
        // Read before any status write, so the final request status can reflect what the template
        // had before RESTARTING.
        ClusterRequestStatus requestStatus = dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel().getRequestStatus();
        try {
            ClusterStatus currentClusterState = getStatus();
            // Base for the REST calls; the trailing colon lets the verb, stop or start, be
            // appended directly.
            String url = String.format("https://dataproc.googleapis.com/v1beta2/projects/%s/regions/%s/clusters/%s:",
                    dataprocClusterClient.dataprocClusterConfiguration.getProjectId(), dataprocClusterClient.dataprocClusterConfiguration.getRegion(), dataprocClusterClient.dataprocClusterConfiguration.getExistingClusterId());
            String response = null;
            String clusterId = dataprocClusterClient.getClusterConfiguration().getExistingClusterId();
            ClusterStatus clusterStatus = currentClusterState;
            log.info("Dataproc cluster: {} state is: {}", clusterId, currentClusterState);
            if (currentClusterState == ClusterStatus.RUNNING) {
                log.info("Dataproc cluster: {} is running. Stopping now", clusterId);
                try {
                    ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.RESTARTING, null);
                    response = DataprocUtil.sendRequest("POST", url + "stop", dataprocClusterClient.dataprocClusterConfiguration);
                    log.info("Response from Dataproc API: {}", response);
                    boolean updated = false;
                    // A 600-second budget at 15 seconds per poll: ticker runs 600, 585, ... 0,
                    // which allows up to 41 status reads, roughly 10 minutes. Each state change is
                    // written as it is seen. No timeout check follows, and the STOPPED test below
                    // decides what happens next.
                    for (int ticker = 600; ((!updated) && ticker >= 0); ) {
                        clusterStatus = getStatus();
                        if(clusterStatus!=currentClusterState){
                            ClusterUtil.updateClusterStatus(computeTemplateId,null,clusterStatus.name());
                            currentClusterState=clusterStatus;
                        }
                        if (clusterStatus != ClusterStatus.STOPPING && clusterStatus != ClusterStatus.RUNNING) {
                            updated = true;
                            break;
                        } else {
                            log.info("Waiting for Dataproc cluster: {} to stop...", clusterId);
                            Thread.sleep(15 * 1000);
                            ticker -= 15;
                        }
                    }
                } catch (IOException e) {
                    throw new IWException(String.format("Unable to stop Dataproc cluster: %s Response: %s", clusterId, response), e);
                }
            } else {
                log.info("Dataproc cluster: {} is not running. Skipping stop", clusterId);
            }
            // Read again after the stop; a stop that ended in any state other than STOPPED falls
            // to the else and throws.
            currentClusterState = getStatus();
            if (currentClusterState == ClusterStatus.STOPPED) {
                log.info("Dataproc cluster: {} is stopped. Starting now", clusterId);
                try {
                    response = DataprocUtil.sendRequest("POST", url + "start", dataprocClusterClient.dataprocClusterConfiguration);
                    log.info("Response from Dataproc API: {}", response);
                    ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.RESTARTING, null);
                    boolean updated = false;
                    // Same 41-read budget. The loop ends as soon as the state leaves STARTING and
                    // PENDING, whether it moves to RUNNING, ERROR or another state.
                    for (int ticker = 600; ((!updated) && ticker >= 0); ) {
                        clusterStatus = getStatus();
                        if(clusterStatus!=currentClusterState){
                            ClusterUtil.updateClusterStatus(computeTemplateId,null,clusterStatus.name());
                            currentClusterState=clusterStatus;
                        }
                        if (clusterStatus != ClusterStatus.STARTING && clusterStatus != ClusterStatus.PENDING) {
                            updated = true;
                            break;
                        } else {
                            log.info("Waiting for Dataproc cluster: {} to start...", clusterId);
                            Thread.sleep(15 * 1000);
                            ticker -= 15;
                        }
                    }
                    if (!updated) {
                        throw new IWException(String.format("Timed out... Dataproc cluster: %s may not be started. State: %s", clusterId, clusterStatus.name()));
                    }
                } catch (IOException e) {
                    throw new IWException(String.format("Unable to start cluster: %s. Response from Dataproc API: %s", clusterId, response), e);
                }
            }else {
                throw new IWException(String.format("Unknown Dataproc cluster: %s state: %s Unable to start", clusterId, currentClusterState.name()));
            }
            // Restores the earlier request status: CREATED stays CREATED, anything else becomes
            // UPDATED, each stored with the last polled state. A null requestStatus makes the
            // switch throw, which the catch turns into RESTART_FAILED.
            switch (requestStatus) {
                case  CREATED:
                    ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.CREATED, clusterStatus.name());
                    break;
                default:
                    ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.UPDATED, clusterStatus.name());
                    break;
            }
            InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId,System.currentTimeMillis());
        } catch (Exception e) {
            // Also catches the IWExceptions thrown above, so every failure path records
            // RESTART_FAILED and is wrapped once more.
            ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.RESTART_FAILED, null);
            throw new IWException("Unable to restart Dataproc cluster: ", e);
        }
    }

    /**
     * Stops a RUNNING cluster through the stop endpoint and polls until it leaves STOPPING and
     * RUNNING. In any other state it only logs and leaves the stored record unchanged.
     */
    @Override
    public void stop() {
        // Kept so that a timed-out stop can put back the request status that was there before
        // STOPPING.
        ClusterRequestStatus requestStatus = dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel().getRequestStatus();
        try {
            ClusterStatus currentClusterState = getStatus();
            String url = String.format("https://dataproc.googleapis.com/v1beta2/projects/%s/regions/%s/clusters/%s:",
                    dataprocClusterClient.dataprocClusterConfiguration.getProjectId(), dataprocClusterClient.dataprocClusterConfiguration.getRegion(), dataprocClusterClient.dataprocClusterConfiguration.getExistingClusterId());
            String clusterId = dataprocClusterClient.getClusterConfiguration().getExistingClusterId();
            log.info("Dataproc cluster: {}, state is {}", clusterId, currentClusterState);
            if (currentClusterState == ClusterStatus.RUNNING) {
                log.info("Dataproc cluster: {} is running. Stopping now", clusterId);
                try {
                    ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.STOPPING, null);
                    String response = DataprocUtil.sendRequest("POST", url + "stop", dataprocClusterClient.dataprocClusterConfiguration);
                    log.info("Response from Dataproc API: {}", response);
                    boolean updated = false;
                    // A 600-second budget at 10 seconds per poll: ticker runs 600, 590, ... 0,
                    // which allows up to 61 reads, about 10 minutes.
                    for (int ticker = 600; ((!updated) && ticker >= 0); ) {
                        ClusterStatus clusterStatus = getStatus();
                        if(clusterStatus!=currentClusterState){
                            ClusterUtil.updateClusterStatus(computeTemplateId,null,clusterStatus.name());
                            currentClusterState=clusterStatus;
                        }
                        if (clusterStatus != ClusterStatus.STOPPING && clusterStatus != ClusterStatus.RUNNING) {
                            updated = true;
                            break;
                        } else {
                            log.info("Waiting for Dataproc cluster: {} to stop...", clusterId);
                            Thread.sleep(10 * 1000);
                            ticker -= 10;
                        }
                    }
                    // On timeout the earlier request status is restored with the current state
                    // instead of STOPPED, and modifiedAt is left alone.
                    if (!updated) {
                        log.warn("Timed out... Dataproc cluster: {} may not be stopped", clusterId);
                        currentClusterState = getStatus();
                        ClusterUtil.updateClusterStatus(computeTemplateId,requestStatus, currentClusterState.name());
                    }else {
                        currentClusterState = getStatus();
                        ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.STOPPED, currentClusterState.name());
                        InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId,System.currentTimeMillis());
                    }
                }catch (IOException e) {
                    throw new IWException(String.format("Unable to stop Dataproc cluster: %s ", clusterId), e);
                }
            }else {
                log.info("Dataproc cluster: {} is not running. Skipping stop", clusterId);
            }
        }catch (Exception e) {
            // Every failure in this method, including an IOException from the stop call, is
            // recorded with the RESTART_FAILED request status.
            ClusterUtil.updateClusterStatus(computeTemplateId,ClusterRequestStatus.RESTART_FAILED, null);
            throw new IWException("Unable to stop Dataproc cluster: ", e);
        }
    }

    /**
     * Reads the template fresh from the repository to get its current cluster id and interactive
     * service id, points the configuration at that cluster and regenerates the config. It then
     * kills the service's application through the client. Without a stored service id it returns
     * before contacting the cluster.
     */
    @Override
    public void stopInteractiveService() {
        log.info("Stopping DT interactive service");
        DataprocInteractiveComputeEngineModel computeEngineModel= (DataprocInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(computeTemplateId);
        dataprocClusterClient.dataprocClusterConfiguration.setExistingClusterId(computeEngineModel.getClusterId());
        String clusterId = computeEngineModel.getClusterId();
        log.info("Preparing to stop interactive service on dataproc cluster: {}", clusterId);
        dataprocClusterClient.dataprocClusterConfiguration.generateClusterConfig(null, dataprocClusterClient.getAutoScaleConfig());
        String serviceId=computeEngineModel.getInteractiveServiceId();
        if (serviceId == null || serviceId.isEmpty()) {
            log.warn("DT interactive service id not found in the metadata, Skip stopping the service");
            return;
        }
        try {
            log.info("Stopping interactive service on cluster {} with job id {}",clusterId, serviceId);
            // Only the kill call sits inside the try; its failures are wrapped in IWException.
            dataprocClusterClient.killApplication(serviceId);
        }catch (Exception e) {
            throw new IWException("Failed to stop interactive service: ",e);
        }
    }

    /**
     * True when sublist occurs in list as one contiguous run in the same order, so [a,b,c]
     * contains [b,c] but not [c,b] or [a,c]. An empty sublist gives index 0 and counts as
     * contained.
     */
    private boolean listContains(List<?> list, List<?> sublist) {
        return Collections.indexOfSubList(list, sublist) != -1;
    }

    /**
     * Regenerates the config from metadata, fetches the live cluster and compares the two field by
     * field, returning true at the first difference. Update treats true as needing a delete and
     * recreate. Worker count is not checked here because update resizes it in place first.
     */
    private boolean clusterMetadataChanged() {
        dataprocClusterClient.dataprocClusterConfiguration.generateClusterConfig(null, dataprocClusterClient.getAutoScaleConfig());
        Cluster cluster = dataprocClusterClient.clusterControllerClient.getCluster(dataprocClusterClient.connectionConf.getProjectId(), dataprocClusterClient.connectionConf.getRegion(), dataprocClusterClient.dataprocClusterConfiguration.getExistingClusterId());
        ClusterConfig metadataConfig = dataprocClusterClient.dataprocClusterConfiguration.getClusterInfo();
        ClusterConfig cloudConfig = cluster.getConfig();
        DataprocInteractiveComputeEngineModel computeEngineModel = (DataprocInteractiveComputeEngineModel) dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel();
        Boolean autoscaleEnabled = computeEngineModel.getConfigurationModel().getRuntime().getEnableAutoScale();
        // Unboxes the model flag and compares it with whether the live config carries autoscaling,
        // so switching autoscaling on or off forces a recreate.
        if (!(autoscaleEnabled == cloudConfig.hasAutoscalingConfig())) {
            log.debug("Auto scale setting has changed");
            return true;
        }
        if (!metadataConfig.getSecurityConfig().getKerberosConfig().equals(cloudConfig.getSecurityConfig().getKerberosConfig())) {
            log.debug("Kerberos security config changed");
            return true;
        }
        if (!metadataConfig.getInitializationActionsList().equals(cloudConfig.getInitializationActionsList())) {
            log.debug("Initialization actions changed");
            return true;
        }
        // Substring test: the generated value counts as unchanged when it appears inside the live
        // one, such as a short machine type name inside a full resource URI. The image URI checks
        // below work the same way.
        if (!cloudConfig.getWorkerConfig().getMachineTypeUri().contains(metadataConfig.getWorkerConfig().getMachineTypeUri())) {
            log.debug("Worker machine type changed");
            return true;
        }
        if (!cloudConfig.getWorkerConfig().getImageUri().contains(metadataConfig.getWorkerConfig().getImageUri())) {
            log.debug("Worker machine image uri changed");
            return true;
        }
        if (!cloudConfig.getGceClusterConfig().getTagsList().equals(metadataConfig.getGceClusterConfig().getTagsList())) {
            log.debug("Tag list changed");
            return true;
        }
        // The master count counts as a change only when the generated config has no autoscaling
        // config.
        if (metadataConfig.getMasterConfig().getNumInstances() != cloudConfig.getMasterConfig().getNumInstances()
                && !metadataConfig.hasAutoscalingConfig()) {
            log.debug("Number of master nodes changed");
            return true;
        }
        if (!cloudConfig.getMasterConfig().getMachineTypeUri().contains(metadataConfig.getMasterConfig().getMachineTypeUri())) {
            log.debug("Master machine type changed");
            return true;
        }
        if (!cloudConfig.getMasterConfig().getImageUri().contains(metadataConfig.getMasterConfig().getImageUri())) {
            log.debug("Master machine image uri changed");
            return true;
        }
        // The live scopes must contain the generated scopes as one ordered, contiguous run; extra
        // live scopes before or after that run are not a change.
        if (!listContains(cloudConfig.getGceClusterConfig().getServiceAccountScopesList(), metadataConfig.getGceClusterConfig().getServiceAccountScopesList())) {
            log.debug("Service Account scope list changed");
            return true;
        }
        if (!metadataConfig.getGceClusterConfig().getSubnetworkUri().equals(cloudConfig.getGceClusterConfig().getSubnetworkUri())) {
            log.debug("Subnetwork URI changed");
            return true;
        }
        // These four keys are read from each config's instance metadata map and compared with
        // equals called on the generated value.
        if (!metadataConfig.getGceClusterConfig().getMetadataMap().get("db-admin-password-uri").equals(cloudConfig.getGceClusterConfig().getMetadataMap().get("db-admin-password-uri"))) {
            log.debug("DB Admin password URI key changed");
            return true;
        }
        if (!metadataConfig.getGceClusterConfig().getMetadataMap().get("db-hive-password-uri").equals(cloudConfig.getGceClusterConfig().getMetadataMap().get("db-hive-password-uri"))) {
            log.debug("DB Hive password URI key changed");
            return true;
        }
        if (!metadataConfig.getGceClusterConfig().getMetadataMap().get("hive-metastore-instance").equals(cloudConfig.getGceClusterConfig().getMetadataMap().get("hive-metastore-instance"))) {
            log.debug("Hive metastore instance key changed");
            return true;
        }
        if (!metadataConfig.getGceClusterConfig().getMetadataMap().get("use-cloud-sql-private-ip").equals(cloudConfig.getGceClusterConfig().getMetadataMap().get("use-cloud-sql-private-ip"))) {
            log.debug("Use sql private IP value changed");
            return true;
        }
        return false;
    }

    /**
     * True only when the inherited state check reports ACTIVE. Otherwise it clears the
     * configuration's existing cluster id as a side effect, and create and update rely on that
     * when they go on.
     */
    private boolean clusterExists() {
        if (clusterStateCheck(ClusterStatus.ACTIVE)) {
            return true;
        }
        dataprocClusterClient.dataprocClusterConfiguration.setExistingClusterId(null);
        return false;
    }

    /**
     * Returns false to let the caller continue and true when another request's CREATING is already
     * recorded. When markCreating declines but the stored status is something other than CREATING,
     * the caller continues as well.
     */
    private boolean clusterCreating() {
        // Only the request that sets CREATING goes on (markCreating).
        if (InteractiveComputeEngineRepository.markCreating(computeTemplateId)) {
            return false;
        }
        DataprocInteractiveComputeEngineModel model = (DataprocInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(computeTemplateId);
        return model.getRequestStatus()==ClusterRequestStatus.CREATING;
    }

    /**
     * Reads the stored request status fresh on each call, so a status written by another request
     * is seen.
     */
    private boolean clusterUpdating() {
        DataprocInteractiveComputeEngineModel model = (DataprocInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(computeTemplateId);
        return model.getRequestStatus()==ClusterRequestStatus.UPDATING;
    }

    /**
     * Reconciles the stored request and cluster status with the live state. It acts when the
     * stored cluster status is non-empty and differs from the live one, or when the request is
     * CREATING. For example, request CREATING with live state RUNNING is stored as CREATED with
     * RUNNING.
     */
    @Override
    public void syncClusterState() {
        DataprocInteractiveComputeEngineModel model = (DataprocInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(dataprocClusterClient.dataprocClusterConfiguration.getDataprocComputeEngineModel().getId().toHexString());
        // Points the configuration at the stored cluster so later status checks use it; an empty
        // stored id leaves the configuration as it is.
        if(model.getClusterId()!=null && !model.getClusterId().isEmpty())
            dataprocClusterClient.dataprocClusterConfiguration.setExistingClusterId(model.getClusterId());
        ClusterStatus state = getStatus();
        ClusterRequestStatus currentRequestState = model.getRequestStatus();
        if ((model.getClusterStatus()!=null && !model.getClusterStatus().isEmpty() && !(state.name().equals(model.getClusterStatus()))) || currentRequestState == ClusterRequestStatus.CREATING) {
            log.info("Syncing metadata... ");
            ClusterRequestStatus requestState = currentRequestState;
            // The live state decides the new request status. States not listed keep the current
            // request status, and only the cluster status name is rewritten.
            switch (state) {
                case PENDING:
                case CREATING:
                    requestState = ClusterRequestStatus.CREATING;
                    InteractiveComputeEngineRepository.clearError(computeTemplateId);
                    break;
                case UPDATING:
                    requestState = ClusterRequestStatus.UPDATING;
                    InteractiveComputeEngineRepository.clearError(computeTemplateId);
                    break;
                case RUNNING:
                    // RUNNING completes whichever request was pending; without a pending create or
                    // update, the request status becomes UNKNOWN.
                    if (currentRequestState == ClusterRequestStatus.CREATING) {
                        requestState = ClusterRequestStatus.CREATED;
                    } else if (currentRequestState == ClusterRequestStatus.UPDATING) {
                        requestState = ClusterRequestStatus.UPDATED;
                    } else {
                        log.warn("Cluster state is {}. Unable to resolve request state.", state);
                        requestState = ClusterRequestStatus.UNKNOWN;
                    }
                    InteractiveComputeEngineRepository.clearError(computeTemplateId);
                    break;
                // ERROR turns the pending request into its failed form and, unlike the other
                // cases, keeps the stored error.
                case ERROR:
                    if (currentRequestState == ClusterRequestStatus.CREATING) {
                        requestState = ClusterRequestStatus.CREATION_FAILED;
                    } else if (currentRequestState == ClusterRequestStatus.UPDATING) {
                        requestState = ClusterRequestStatus.UPDATION_FAILED;
                    } else {
                        log.warn("Cluster state is {}. Unable to resolve request state.", state);
                        requestState = ClusterRequestStatus.UNKNOWN;
                    }
                    break;
                default:
                    break;
            }
            ClusterUtil.updateClusterStatus(computeTemplateId, requestState, state.name());
        }
    }
}
