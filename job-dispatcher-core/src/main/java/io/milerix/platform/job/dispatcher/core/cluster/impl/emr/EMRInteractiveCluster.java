/*
 * Manages a long-lived EMR cluster tied to one interactive compute template and mirrors its
 * lifecycle into InteractiveComputeEngineRepository, keyed by the template's hex id. create()
 * reuses an active cluster or starts a new one, stores the job flow id, then polls until WAITING
 * or RUNNING and records the request status. update() rebuilds the cluster, by terminate()
 * followed by create(name, true), only when clusterMetadataChanged() finds a difference between
 * the live cluster and the configured settings. syncClusterState() derives the stored request
 * status from the live cluster status. create() and update() return null while another request of
 * the same kind is in progress.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import com.amazonaws.services.elasticmapreduce.model.CancelStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.CancelStepsResult;
import com.amazonaws.services.elasticmapreduce.model.ComputeLimitsUnitType;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterResult;
import com.amazonaws.services.elasticmapreduce.model.GetManagedScalingPolicyRequest;
import com.amazonaws.services.elasticmapreduce.model.GetManagedScalingPolicyResult;
import com.amazonaws.services.elasticmapreduce.model.InstanceGroup;
import com.amazonaws.services.elasticmapreduce.model.ListInstanceGroupsRequest;
import com.amazonaws.services.elasticmapreduce.model.ListInstanceGroupsResult;
import com.amazonaws.services.elasticmapreduce.model.ManagedScalingPolicy;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowResult;
import com.amazonaws.services.elasticmapreduce.model.TerminateJobFlowsResult;

import io.milerix.platform.common.clients.Retryable;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util.DatabricksUtil;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.util.ClusterUtil;
import io.milerix.platform.job.dispatcher.core.datalake.api.DataLakeFactory;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.util.ResourceUtil;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterRequestStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRInteractiveCluster extends EMRPersistentCluster {
  private static final Logger log = LoggerFactory.getLogger(EMRInteractiveCluster.class);
  /**
   * Hex form of the compute engine model id; every repository and ClusterUtil call in this class
   * is keyed by it.
   */
  private final String computeTemplateId;

  public EMRInteractiveCluster(ClusterConfiguration clusterConfiguration) {
    super(clusterConfiguration);
    computeTemplateId = emrClusterClient.emrClusterConfiguration.getEmrComputeEngineModel().getId().toHexString();
  }

  @Override
  public ClusterDetails create() {
    // Builds the name as "<configured clusterName>-interactive-<template hex id>", so each
    // template gets its own cluster name.
    return create(String.format("%s-interactive-%s", EMRUtil.getEMRDefaults().getString("clusterName"),
            computeTemplateId), false);
  }

  /**
   * With isUpdate true, CREATING is not written, leaving the UPDATING status that update() set,
   * and a failure records UPDATION_FAILED instead of CREATION_FAILED.
   */
  private ClusterDetails create(String clusterName, boolean isUpdate) {
    Future<RunJobFlowResult> clusterRequest;
    log.info("Creating EMR cluster: {}, compute template id: {}", clusterName, computeTemplateId);
    // Interactive clusters are created with auto-termination disabled; the flag is set before
    // init() runs.
    emrClusterClient.emrClusterConfiguration.setDisableAutoTerminate(true);
    emrClusterClient.emrClusterConfiguration.init();
    // An ACTIVE cluster is reused rather than created again; its repository state is refreshed
    // through syncClusterState() and the details are returned as they are.
    if (clusterExists()) {
      log.info("EMR cluster: {} already exists", clusterName);
      emrClusterClient.clusterDetails = EMRClusterDetails.builder()
              .clusterName(clusterName)
              .emrClusterInfoDTO(emrClusterClient.emrClusterConfiguration.getClusterInfo())
              .build();
      syncClusterState();
      return emrClusterClient.clusterDetails;
    }
    try {
      // The request status in the repository guards against a second concurrent create: the check
      // also sets CREATING. In that case null is returned, so callers must handle a null result.
      if (clusterCreating()) {
        log.error("EMR cluster: {} is being created. Please wait before submitting another request", clusterName);
        syncClusterState();
        return null;
      }
      long startTime = System.currentTimeMillis();
      // Init scripts are copied into the data lake before the cluster is requested, and the file
      // system handle is closed by try-with-resources right after the copy.
      try (IWFS s3fs = DataLakeFactory.getDataLake(emrClusterClient.emrClusterConfiguration).fs()) {
        ResourceUtil.copyInitScripts(s3fs, Platform.aws, ComputeType.emrInteractive, null);
      }
      // Any error left over from an earlier attempt is cleared, so after this call the stored
      // error can only come from this attempt.
      InteractiveComputeEngineRepository.clearError(computeTemplateId);
      if (!isUpdate) {
        ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.CREATING, null);
      }
      // The retry wrapper returns a Future; the cast matches what getCreateClusterRetryable
      // yields.
      clusterRequest = (Future<RunJobFlowResult>) DatabricksUtil.retry(emrClusterClient.getCreateClusterRetryable(clusterName),
              emrClusterClient.emrClusterConfiguration.getClusterInfo());
      // get() blocks until the request completes, so the new job flow id is persisted before
      // polling starts and syncClusterState() can find the cluster through the model's cluster id.
      InteractiveComputeEngineRepository.updateClusterId(computeTemplateId, clusterRequest.get().getJobFlowId());
      ClusterStatus state = ClusterStatus.IW_UNKNOWN;
      ClusterStatus currentStatus = ClusterStatus.IW_UNKNOWN;

      while (!clusterRequest.isDone()) {
        Thread.sleep(2000L);
        currentStatus = this.getStatus();
      }
      String clusterId = clusterRequest.get().getJobFlowId();
      // getStatus reads the new cluster from here on, not one whose id was stored before it.
      this.clusterId = clusterId;
      emrClusterClient.clusterDetails = EMRClusterDetails.builder()
              .clusterId(clusterId)
              .emrClusterInfoDTO(emrClusterClient.emrClusterConfiguration.getClusterInfo())
              .build();
      //wait until the cluster is ready
      try {
        currentStatus = this.getStatus();
        // Budget in seconds: 900 with 60 s sleeps gives at most 15 polls, about 15 minutes, before
        // giving up on readiness.
        int ticker = 900;
        while (currentStatus != ClusterStatus.WAITING && currentStatus != ClusterStatus.RUNNING &&
                currentStatus != ClusterStatus.TERMINATED_WITH_ERRORS && ticker > 0) {
          log.info("Waiting for EMR cluster: {} ({}) to start...", clusterName, clusterId);
          Thread.sleep(60000L);
          ticker -= 60;
          currentStatus = this.getStatus();
          // Only status changes are written during polling, so a cluster sitting in STARTING for
          // several polls causes a single repository update.
          if (currentStatus != state) {
            ClusterUtil.updateClusterStatus(computeTemplateId, null, currentStatus.name());
            state = currentStatus;
          }
        }
        // When the budget ran out, ticker is 0 and this final write is skipped; the readiness
        // check below then decides whether the create fails.
        if (ticker > 0) {
          ClusterUtil.updateClusterStatus(computeTemplateId, null, currentStatus.name());
        }
      } catch (InterruptedException e) {
        // After an interrupt the last polled status is kept, and the readiness check below still
        // decides the outcome.
        log.error("Interruption during status poll");
      }
      // CREATED is written only once the cluster has reached WAITING or RUNNING.
      if (currentStatus != ClusterStatus.WAITING && currentStatus != ClusterStatus.RUNNING) {
        throw new IllegalStateException(String.format("EMR cluster: %s (%s) is not ready, status: %s",
                clusterName, clusterId, currentStatus.name()));
      }
      ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.CREATED, currentStatus.name());
      log.info("Successfully created EMR cluster: {} with id: {}, duration: {} mins", clusterName, clusterId,
              (System.currentTimeMillis() - startTime) / 60000);
      InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId, System.currentTimeMillis());
    } catch (Exception e) {
      // The live status at the time of failure is recorded, with IW_UNKNOWN stored as an empty
      // string; syncClusterState() skips entries whose stored cluster status is empty unless the
      // request is CREATING.
      String stateString = getStatus().name();
      if (getStatus() == ClusterStatus.IW_UNKNOWN) {
        stateString = "";
      }
      log.error("Failed to create EMR cluster: {}", clusterName, e);
      // The root cause text is stored when one exists, otherwise the exception's own text.
      if(e.getCause() != null) {
        InteractiveComputeEngineRepository.updateError(computeTemplateId, e.getCause().toString());
      } else {
        InteractiveComputeEngineRepository.updateError(computeTemplateId, e.toString());
      }
      if (isUpdate) {
        ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATION_FAILED, stateString);
        // In the update path the old cluster has already been terminated, so the stored cluster id
        // is cleared after a failed recreate.
        InteractiveComputeEngineRepository.clearClusterId(computeTemplateId);
      } else {
        ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.CREATION_FAILED, stateString);
      }
      throw new IWException(String.format("Failed to create EMR cluster: %s for: %s",
              clusterName, computeTemplateId), e);
    }
    return emrClusterClient.clusterDetails;
  }

  @Override
  public ClusterDetails update() {
    emrClusterClient.emrClusterConfiguration.init();
    // With no active cluster, update falls back to a plain create(), which may also return null.
    if (!clusterExists()) {
      log.info("Cluster does not exist, creating");
      return create();
    }

    // The details of the existing cluster replace clusterDetails, so clusterMetadataChanged()
    // compares the live cluster with these settings.
    EMRClusterInfoDTO clusterInfoDTO = emrClusterClient.getExistingClusterDetails().getEmrClusterInfoDTO();
    emrClusterClient.clusterDetails = EMRClusterDetails.builder()
            .clusterName(clusterInfoDTO.ClusterName)
            .emrClusterInfoDTO(clusterInfoDTO)
            .build();

    log.info("Preparing to update EMR cluster: {}", clusterInfoDTO.getClusterName());
    if (clusterUpdating()) {
      log.error("EMR cluster: {} is already updating. Please wait before submitting another request",
              clusterInfoDTO.getClusterName());
      syncClusterState();
      return null;
    }

    // When anything differs, the cluster is terminated and recreated under the same name; UPDATING
    // is set first so create(name, true) keeps it and a concurrent update() returns null.
    if (clusterMetadataChanged()) {
      log.info("Detected a change in metadata. Terminating and then starting the cluster");
      ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATING, null);
      emrClusterClient.emrClusterConfiguration.setExistingClusterId(clusterInfoDTO.ClusterId);
      terminate();
      // If the recreate fails it throws after writing UPDATION_FAILED, so UPDATED below is written
      // only on success.
      create(clusterInfoDTO.ClusterName, true);
      log.info("Successfully updated EMR cluster {}", clusterInfoDTO.getClusterId());
      ClusterUtil.updateClusterStatus(computeTemplateId, ClusterRequestStatus.UPDATED, this.getStatus().name());
    } else {
      log.info("No metadata change. Skipping update");
    }
    return emrClusterClient.clusterDetails;
  }

  /**
   * Compares the live cluster (describeCluster, managed scaling policy, instance groups) with the
   * configured DTO field by field and returns true at the first difference, logging which one; any
   * exception, including a null value hit by an equals call, is wrapped in IWException.
   */
  private boolean clusterMetadataChanged() {
    try {
      emrClusterClient.emrClusterConfiguration.init();
      DescribeClusterRequest clusterRequest =  new DescribeClusterRequest()
              .withClusterId(emrClusterClient.emrClusterConfiguration.getExistingClusterId());
      DescribeClusterResult summary = emrClusterClient.emrClient.describeCluster(clusterRequest);
      EMRClusterInfoDTO clusterInfo = emrClusterClient.clusterDetails.getEmrClusterInfoDTO();
      //if the subnet id is changed
      if (!summary.getCluster().getEc2InstanceAttributes().getEc2SubnetId().equals(clusterInfo.SubnetId)) {
        log.info("Subnet id is changed");
        return true;
      }
      //if the ssh key name in the template has changed
      if (!compare(summary.getCluster().getEc2InstanceAttributes().getEc2KeyName(), clusterInfo.SshKey)) {
        log.info("SSH key name is changed");
        return true;
      }
      GetManagedScalingPolicyRequest getScalingPolicyRequest = new GetManagedScalingPolicyRequest();
      getScalingPolicyRequest.setClusterId(emrClusterClient.emrClusterConfiguration.getExistingClusterId());
      // The scaling policy is fetched through the retry wrapper; the loop waits for completion and
      // get() is also bounded to 10 minutes.
      Future<GetManagedScalingPolicyResult> scalingPolicyResultFuture = (Future<GetManagedScalingPolicyResult>)
              DatabricksUtil.retry(emrClusterClient.getScalingPolicyRetryable(emrClusterClient.emrClusterConfiguration.getExistingClusterId()),
              emrClusterClient.emrClusterConfiguration.getClusterInfo());
      while (!scalingPolicyResultFuture.isDone()) {
        Thread.sleep(2000L);
      }
      ManagedScalingPolicy scalingPolicy = scalingPolicyResultFuture.get(10, TimeUnit.MINUTES).getManagedScalingPolicy();
      // A policy present on only one side, either the live cluster or the configuration, counts as
      // a change in the enabled flag.
      if ((scalingPolicy == null && clusterInfo.AutoScale != null) ||
              (scalingPolicy != null && clusterInfo.AutoScale == null)) {
        log.info("Scaling policy enable flag has changed");
        return true;
      }
      if (scalingPolicy != null) {
        // Example: live maximum 10 units against a configured max of 8 workers returns true here
        // without checking the minimum.
        if (scalingPolicy.getComputeLimits().getMaximumCapacityUnits().intValue() != clusterInfo.AutoScale.getMaxWorkerNodes()) {
          log.info("Number of max worker nodes in autoscale policy has changed");
          return true;
        } else if (!(scalingPolicy.getComputeLimits().getMinimumCapacityUnits().intValue() == clusterInfo.AutoScale.getMinWorkerNodes())) {
          log.info("Number of min worker nodes in autoscale policy has changed");
          return true;
        } else if (!(ComputeLimitsUnitType.Instances.toString().equals(scalingPolicy.getComputeLimits().getUnitType()))) {
          log.info("Instance type in autoscale policy has changed");
          return true;
        }
      }
      //check if any of the nodes is changed
      ListInstanceGroupsRequest listInstanceGroupsRequest = new ListInstanceGroupsRequest();
      listInstanceGroupsRequest.setClusterId(emrClusterClient.emrClusterConfiguration.getExistingClusterId());
      ListInstanceGroupsResult listInstanceGroupsResult = emrClusterClient.emrClient.listInstanceGroups(listInstanceGroupsRequest);
      for (InstanceGroup instanceGroup : listInstanceGroupsResult.getInstanceGroups()) {
        // Only MASTER and CORE groups are compared; groups of any other type are ignored.
        if(instanceGroup.getInstanceGroupType().equals("MASTER")) {
          if (!(instanceGroup.getInstanceType().equals(clusterInfo.DriverNodeTypeId))) {
            log.info("Master node type is changed");
            return true;
          }
        } else if (instanceGroup.getInstanceGroupType().equals("CORE")) {
          if (!(instanceGroup.getInstanceType().equals(clusterInfo.NodeTypeId))) {
            log.info("Driver node type is changed");
            return true;
          }
          //if scaling policy is null, check for the number of worker nodes
          else if (scalingPolicy == null && !(instanceGroup.getRequestedInstanceCount().equals(clusterInfo.NumWorkerNodes))) {
            log.info("Number of worker nodes changed");
            return true;
          }
        }
      }
      // Both log locations pass through PathUtil.removeSchemeIfContains before comparison, so they
      // match when they differ only in the scheme it removes.
      if (!(PathUtil.removeSchemeIfContains(summary.getCluster().getLogUri())
              .equals(PathUtil.removeSchemeIfContains(clusterInfo.LogUrl)))) {
        log.info("Log URI is changed");
        return true;
      } else if (!summary.getCluster().getServiceRole().equals(clusterInfo.EMRRole)) {
        log.info("Service role is changed");
        return true;
      } else if (!compare(summary.getCluster().getAutoScalingRole(), clusterInfo.AutoScalingRole)) {
        log.info("Autoscaling role is changed");
        return true;
      } else if (!summary.getCluster().getEbsRootVolumeSize().equals(clusterInfo.ClusterMemoryMb)) {
        log.info("EBS Root volume size is changed");
        return true;
      } else if (summary.getCluster().isVisibleToAllUsers() != clusterInfo.getVisibleToAllUsers()) {
        log.info("Visible to all users flag is changed");
        return true;
      } else if (!summary.getCluster().getStepConcurrencyLevel().equals(clusterInfo.ConcurrencyLevel)) {
        log.info("Step concurrency level is changed");
        return true;
      } else if (!compare(summary.getCluster().getSecurityConfiguration(), clusterInfo.SecurityConfigurationName)) {
        log.info("Security configuration is changed");
        return true;
      } else if (summary.getCluster().getKerberosAttributes() != null) {
        if (!compare(summary.getCluster().getKerberosAttributes().getRealm(), clusterInfo.Realm)) {
          log.info("Kerberos realm has changed");
          return true;
        }
        return false;
      }
      //check for kerberos change
      else if (clusterInfo.Realm != null) {
        log.info("Kerberos setting has changed");
        return true;
      }
      return false;
    } catch (Exception e) {
      throw new IWException("Error while detecting change in metadata for EMR cluster", e);
    }
  }

  /**
   * Null-safe string equality: two nulls are equal, one null against a value is not.
   */
  public static boolean compare(String str1, String str2) {
    return Objects.equals(str1, str2);
  }

  @Override
  public void terminate() {
    EMRClusterInfoDTO clusterInfoDTO = emrClusterClient.clusterDetails.getEmrClusterInfoDTO();
    emrClusterClient.clusterDetails = EMRClusterDetails.builder()
            .clusterName(clusterInfoDTO.ClusterName)
            .emrClusterInfoDTO(clusterInfoDTO)
            .build();

    if (emrClusterClient.clusterDetails == null) {
      log.warn("Cluster not found");
      return;
    }
    // The cluster to terminate comes from the configuration's existing cluster id, which is also
    // written back into the DTO.
    String clusterId = emrClusterClient.emrClusterConfiguration.getExistingClusterId();
    log.info("Terminating EMR cluster: {}, id: {}", clusterInfoDTO.getClusterName(), clusterId);
    clusterInfoDTO.ClusterId = clusterId;
    String clusterName = emrClusterClient.clusterDetails.getClusterName();
    ClusterStatus state = getStatus();
    ClusterStatus currentStatus = state;
    try {
      // Termination is requested through the retry wrapper with the cluster id; the status is
      // re-read while the request is pending.
      Future<TerminateJobFlowsResult> clusterRequest = (Future<TerminateJobFlowsResult>) DatabricksUtil.retry(emrClusterClient.getTerminateClusterRetryable(), clusterId);
      while (!clusterRequest.isDone()) {
        Thread.sleep(2000L);
        currentStatus = this.getStatus();
      }
      //wait until the cluster is terminated
      try {
        currentStatus = this.getStatus();
        // Budget in seconds: 300 with 15 s sleeps gives at most 20 polls, about 5 minutes, waiting
        // for TERMINATED.
        int ticker = 300;
        while (currentStatus != ClusterStatus.TERMINATED && ticker > 0) {
          log.info("Waiting for EMR cluster: {} ({}) to terminate...", clusterName, clusterId);
          Thread.sleep(15000L);
          ticker -= 15;
          currentStatus = this.getStatus();
          if (currentStatus != state) {
            ClusterUtil.updateClusterStatus(computeTemplateId, null, currentStatus.name());
            state = currentStatus;
          }
        }
        if (ticker > 0) {
          ClusterUtil.updateClusterStatus(computeTemplateId, null, currentStatus.name());
        }
      } catch (InterruptedException e) {
        log.error("Interruption during status poll");
        // The interrupt flag is restored before rethrowing, and the outer catch wraps the
        // exception in IWException.
        Thread.currentThread().interrupt();
        throw e;
      }
      // Details and existing cluster id are cleared so a following create() does not treat the
      // terminated cluster as existing.
      emrClusterClient.clusterDetails = null;
      emrClusterClient.emrClusterConfiguration.setExistingClusterId(null);
      ClusterUtil.updateClusterStatus(computeTemplateId, null, currentStatus.name());
      InteractiveComputeEngineRepository.updateModifiedAt(computeTemplateId, System.currentTimeMillis());
      log.info("Successfully terminated emr cluster: {}, id: {}", clusterName, clusterId);
    } catch (Exception e) {
      throw new IWException("Failed to terminate cluster", e);
    }
  }

  /**
   * this is to cancel a step of the interactive cluster which terminates the interactive service
   */
  protected Retryable<String, Future<CancelStepsResult>> getCancelStepRequest(String clusterId, String stepId) {
    log.info("Trying to terminate cluster: {}", clusterId);
    // The returned Retryable cancels the captured step on the captured cluster id; the argument
    // passed to it is not read.
    return (clusterId1) -> {
      CancelStepsRequest request = new CancelStepsRequest();
      request.setClusterId(clusterId);
      request.setStepIds(Collections.singleton(stepId));
      return emrClusterClient.emrClient.cancelStepsAsync(request);
    };
  }

  //in emr it is to stop the corresponding step
  @Override
  public void stopInteractiveService() {
    log.info("Stopping DT interactive service");
    emrClusterClient.emrClusterConfiguration.init();
    EMRClusterInfoDTO clusterInfoDTO = emrClusterClient.getExistingClusterDetails().getEmrClusterInfoDTO();
    emrClusterClient.clusterDetails = EMRClusterDetails.builder()
            .clusterName(clusterInfoDTO.ClusterName)
            .emrClusterInfoDTO(clusterInfoDTO)
            .build();

    if (emrClusterClient.clusterDetails == null) {
      log.warn("Cluster not found");
      return;
    }
    // Cluster id and step id come from the repository model rather than from the live cluster.
    final EMRInteractiveComputeEngineModel computeEngineModel = (EMRInteractiveComputeEngineModel)
            InteractiveComputeEngineRepository.findOne(computeTemplateId);
    emrClusterClient.emrClusterConfiguration.setExistingClusterId(computeEngineModel.getClusterId());
    final String clusterId = computeEngineModel.getClusterId();
    final String stepId = computeEngineModel.getInteractiveServiceId();
    // A null or empty interactive service id means nothing is stopped; only a warning is logged.
    if (stepId != null && !stepId.isEmpty()) {
      log.info("Stopping interactive service on cluster {} with step id {}", clusterId, stepId);
      clusterInfoDTO.ClusterId = clusterId;
      try {
        // Failures while stopping are wrapped in IWException.
        emrClusterClient.killApplication(stepId, clusterId);
        log.info("Successfully initiated stop for interactive service");
      } catch (Exception e) {
        throw new IWException("Failed to stop interactive service", e);
      }
    } else {
      log.warn("DT interactive service id not found in the metadata, Skip stopping the service");
    }
  }

  private boolean clusterExists() {
    if (clusterStateCheck(ClusterStatus.ACTIVE)) {
      return true;
    } else {
      // The existing cluster id is cleared whenever the cluster is not ACTIVE, so later calls do
      // not target that cluster.
      emrClusterClient.emrClusterConfiguration.setExistingClusterId(null);
      return false;
    }
  }

  private boolean clusterCreating() {
    // Only the request that sets CREATING goes on (markCreating).
    if (InteractiveComputeEngineRepository.markCreating(computeTemplateId)) {
      return false;
    }
    // If CREATING could not be set here, the stored status decides: CREATING means another request
    // holds it; any other status lets create go on.
    EMRInteractiveComputeEngineModel model = (EMRInteractiveComputeEngineModel) InteractiveComputeEngineRepository.findOne(computeTemplateId);
    return  model.getRequestStatus() == ClusterRequestStatus.CREATING;
  }

  /**
   * Reads the stored request status only; unlike clusterCreating() it does not mark anything.
   */
  private boolean clusterUpdating() {
    EMRInteractiveComputeEngineModel model = (EMRInteractiveComputeEngineModel)
            InteractiveComputeEngineRepository.findOne(computeTemplateId);
    return model.getRequestStatus() == ClusterRequestStatus.UPDATING;
  }

  @Override
  public void syncClusterState() {
    EMRInteractiveComputeEngineModel model = (EMRInteractiveComputeEngineModel) InteractiveComputeEngineRepository
            .findOne(emrClusterClient.emrClusterConfiguration.getEmrComputeEngineModel().getId().toHexString());
    // A stored cluster id takes precedence over the configuration's, so getStatus() reads the
    // cluster recorded for this template.
    if (model.getClusterId() != null && !model.getClusterId().isEmpty()) {
      emrClusterClient.emrClusterConfiguration.setExistingClusterId(model.getClusterId());
    }
    ClusterStatus state = this.getStatus();
    ClusterRequestStatus currentRequestState = model.getRequestStatus();
    InteractiveComputeEngineRepository.updateLastUpdatedAt(computeTemplateId, System.currentTimeMillis());
    // Only templates with a stored cluster status, or a request still CREATING, are synced; others
    // get only the last-updated timestamp.
    if ((model.getClusterStatus() != null && !model.getClusterStatus().isEmpty()) ||
            currentRequestState == ClusterRequestStatus.CREATING) {
      log.info("Syncing metadata... ");
      ClusterRequestStatus requestState = currentRequestState;
      // Example: stored CREATING with the live cluster RUNNING becomes CREATED; stored UPDATING
      // with TERMINATED stays UPDATING, since the update is in its terminate phase.
      switch (state) {
        case WAITING:
        case RUNNING:
          if (currentRequestState == ClusterRequestStatus.CREATING) {
            requestState = ClusterRequestStatus.CREATED;
          } else if (currentRequestState == ClusterRequestStatus.UPDATING) {
            requestState = ClusterRequestStatus.UPDATED;
          }
          InteractiveComputeEngineRepository.clearError(computeTemplateId);
          break;
        case BOOTSTRAPPING:
        case STARTING:
          requestState = ClusterRequestStatus.CREATING;
          InteractiveComputeEngineRepository.clearError(computeTemplateId);
          break;
        case TERMINATED:
        case TERMINATING:
          if (currentRequestState == ClusterRequestStatus.UPDATING) {
            requestState = ClusterRequestStatus.UPDATING;
            InteractiveComputeEngineRepository.clearError(computeTemplateId);
          }
          break;
        // Failure states turn an open CREATING or UPDATING request into the matching failed
        // status; with no open request, UNKNOWN is written.
        case TERMINATED_WITH_ERRORS:
        case ERROR:
        case IW_UNKNOWN:
          if (currentRequestState == ClusterRequestStatus.CREATING) {
            requestState = ClusterRequestStatus.CREATION_FAILED;
          } else if (currentRequestState == ClusterRequestStatus.UPDATING) {
            requestState = ClusterRequestStatus.UPDATION_FAILED;
          } else {
            log.warn("Cluster state is {}. Unable to resolve request state.", state);
            requestState = ClusterRequestStatus.UNKNOWN;
          }
          break;
        case UPDATING:
          requestState = ClusterRequestStatus.UPDATING;
          InteractiveComputeEngineRepository.clearError(computeTemplateId);
      }
      // The request status and the live cluster status name are written together, the request
      // status left unchanged when no case altered it.
      ClusterUtil.updateClusterStatus(computeTemplateId, requestState, state.name());
    }
  }
}
