/*
 * Maps raw cluster states to the platform's IWClusterStatus values and persists both for a compute
 * template, and also builds pending stage DTOs. updateClusterStatus parses the state string,
 * passes it with the request status to getIWMappedClusterStatus, and stores the raw string, the
 * request status and the mapped result through the repository. The mapping lets an in-flight
 * request decide transitional states first, then falls back to a fixed table, and any failure maps
 * to ERROR.
 */
package io.milerix.platform.job.dispatcher.core.cluster.util;

import io.milerix.platform.metadb.core.model.entities.application.ApplicationStage;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterRequestStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.IWClusterStatus;
import io.milerix.platform.metadb.core.repository.InteractiveComputeEngineRepository;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterUtil {

    private static final Logger log = LoggerFactory.getLogger(ClusterUtil.class);

    /**
     * This fallback table folds several raw states into one; for example, BOOTSTRAPPING and
     * PENDING become CREATING, WAITING becomes RUNNING, and RESIZING becomes RESTARTING. A state
     * missing from the table makes get return null.
     */
    private static final Map<ClusterStatus, IWClusterStatus> clusterStatusMap =
        new HashMap<ClusterStatus, IWClusterStatus>(){{
            put(ClusterStatus.CREATING , IWClusterStatus.CREATING);
            put(ClusterStatus.BOOTSTRAPPING , IWClusterStatus.CREATING);
            put(ClusterStatus.PENDING , IWClusterStatus.CREATING);
            put(ClusterStatus.RUNNING , IWClusterStatus.RUNNING);
            put(ClusterStatus.WAITING , IWClusterStatus.RUNNING);
            put(ClusterStatus.DELETING , IWClusterStatus.RESTARTING);
            put(ClusterStatus.UPDATING , IWClusterStatus.RESTARTING);
            put(ClusterStatus.RESIZING , IWClusterStatus.RESTARTING);
            put(ClusterStatus.RESTARTING , IWClusterStatus.RESTARTING);
            put(ClusterStatus.STARTING , IWClusterStatus.RESTARTING);
            put(ClusterStatus.STOPPING , IWClusterStatus.STOPPING);
            put(ClusterStatus.STOPPED , IWClusterStatus.STOPPED);
            put(ClusterStatus.TERMINATED , IWClusterStatus.TERMINATED);
            put(ClusterStatus.TERMINATING , IWClusterStatus.TERMINATING);
            put(ClusterStatus.ERROR , IWClusterStatus.ERROR);
            put(ClusterStatus.TERMINATED_WITH_ERRORS , IWClusterStatus.ERROR);
            put(ClusterStatus.IW_UNKNOWN , IWClusterStatus.ERROR);
            put(ClusterStatus.UNKNOWN , IWClusterStatus.ERROR);
        }};

    /**
     * The three factories differ only in their stage, and each returns a new DTO whose status is
     * pending.
     */
    public static ApplicationStageDTO getApplicationStageDTOForSetup() {
        // This method returns a new ApplicationStageDTO object with some parameters initialized
        ApplicationStageDTO applicationStageDTO =  new ApplicationStageDTO();
        applicationStageDTO.setStageStatus(ApplicationStageStatus.pending);
        applicationStageDTO.setStage(ApplicationStage.setup);
        return applicationStageDTO;
    }

    public static ApplicationStageDTO getApplicationStageDTOForExecution() {
        // This method returns a new ApplicationStageDTO object with some parameters initialized
        ApplicationStageDTO applicationStageDTO =  new ApplicationStageDTO();
        applicationStageDTO.setStageStatus(ApplicationStageStatus.pending);
        applicationStageDTO.setStage(ApplicationStage.execution);
        return applicationStageDTO;
    }

    public static ApplicationStageDTO getApplicationStageDTOForCleanup() {
        // This method returns a new ApplicationStageDTO object with some parameters initialized
        ApplicationStageDTO applicationStageDTO =  new ApplicationStageDTO();
        applicationStageDTO.setStageStatus(ApplicationStageStatus.pending);
        applicationStageDTO.setStage(ApplicationStage.cleanup);
        return applicationStageDTO;
    }

    /**
     * Updates the request status of the Compute template.
     * Also updates the IW mapped status.
     */
    public static void updateClusterStatus(String computeTemplateId, ClusterRequestStatus requestStatus, String clusterState) {
        ClusterStatus clusterRequestStatus;
        // valueOf throws for an unknown name or for null. The status is then left null, so the
        // request status alone can still drive the mapping.
        try{
            clusterRequestStatus = ClusterStatus.valueOf(clusterState);
        } catch (Exception e) {
            log.warn("Unable to map the cluster state: {} to IW cluster status", clusterState);
            clusterRequestStatus = null;
        }
        IWClusterStatus iwState = getIWMappedClusterStatus(computeTemplateId, clusterRequestStatus, requestStatus);
        // The raw string is stored as it was given, even when it could not be parsed.
        InteractiveComputeEngineRepository.updateStatus(computeTemplateId, requestStatus, clusterState, iwState);
    }

    /**
     * Maps the cluster status to the platform cluster status.
     */
    public static IWClusterStatus getIWMappedClusterStatus(String computeTemplateId, ClusterStatus status, ClusterRequestStatus requestStatus) {
        IWClusterStatus iwStatus;
        try {
            // If no request status is passed in, the one stored for the template is read from the
            // repository.
            ClusterRequestStatus request = requestStatus;
            if (request == null) {
                request = InteractiveComputeEngineRepository.findOne(computeTemplateId).getRequestStatus();
            }
            // The branches are tried in order, so an active request overrides the table. For
            // example, request UPDATING with status TERMINATING gives RESTARTING, and request
            // STOPPED with TERMINATED gives STOPPED.
            if (request == ClusterRequestStatus.CREATING &&
                    (status == null || status.name().equals(ClusterStatus.STARTING.name()))) {
                iwStatus = IWClusterStatus.CREATING;
            } else if (request == ClusterRequestStatus.UPDATING &&
                    (status == null || status.name().equals(ClusterStatus.TERMINATING.name()))) {
                iwStatus = IWClusterStatus.RESTARTING;
            } else if (request == ClusterRequestStatus.RESTARTING &&
                            (status.name().equals(ClusterStatus.STOPPING.name()) ||
                             status.name().equals(ClusterStatus.STOPPED.name()))) {
                iwStatus = IWClusterStatus.RESTARTING;
            } else if (request == ClusterRequestStatus.STOPPED &&
                        status.name().equals(ClusterStatus.TERMINATED.name())) {
                iwStatus = IWClusterStatus.STOPPED;
            } else if (request == ClusterRequestStatus.STOPPING && status == null) {
                iwStatus = IWClusterStatus.STOPPING;
            } else {
                // The RESTARTING and STOPPED branches and this fallback call status.name(), so a
                // null status that reaches them throws and ends as ERROR.
                ClusterStatus clusterStatus = ClusterStatus.valueOf(status.name());
                iwStatus = clusterStatusMap.get(clusterStatus);
            }
        } catch (Exception e) {
            // Every exception, including a failed repository lookup, is logged and mapped to
            // ERROR.
            log.warn(e.getMessage());
            iwStatus =  IWClusterStatus.ERROR;
        }
        return iwStatus;
    }


}
