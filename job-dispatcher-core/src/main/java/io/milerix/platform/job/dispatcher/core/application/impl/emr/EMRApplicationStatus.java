/*
 * Adapts an EMR step, its cluster description and the owning EMRCluster into the generic
 * ApplicationStatus view the dispatcher reads. The DescribeStepResult sits in the inherited result
 * field and is cast back wherever state, timings or failure details are read. The
 * DescribeClusterResult supplies the log URI and the cluster state. Stage reporting asks the
 * EMRCluster for its stage list, trims it to the execution stage for persistent clusters, then
 * overwrites status and times from the step timeline. Cluster id and name are copied from the
 * dispatcher's cluster details at construction and re-exposed as metadb cluster details.
 */
package io.milerix.platform.job.dispatcher.core.application.impl.emr;

import com.amazonaws.services.elasticmapreduce.model.DescribeClusterResult;
import com.amazonaws.services.elasticmapreduce.model.DescribeStepResult;
import com.amazonaws.services.elasticmapreduce.model.StepStatus;
import com.amazonaws.services.elasticmapreduce.model.StepTimeline;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRCluster;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRClusterDetails;
import io.milerix.platform.job.dispatcher.core.storage.utils.StorageUtils;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationMetrics;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStage;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationType;
import io.milerix.platform.metadb.core.model.entities.application.ClusterDetails;
import io.milerix.platform.metadb.core.model.entities.application.Result;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.LaunchStrategy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString(exclude = "cluster")
public class EMRApplicationStatus extends ApplicationStatus {

    private String clusterName;
    private String clusterId;
    /**
     * May be null, in which case getApplicationStage reports no stages; getClusterJobLogPath reads
     * it without a check and so requires it to be set.
     */
    private DescribeClusterResult clusterResult;
    /**
     * Source of the stage list and of the launch strategy; the class annotation keeps it out of
     * toString.
     */
    private EMRCluster cluster;

    public EMRApplicationStatus(DescribeClusterResult clusterResult, DescribeStepResult stepResult,
                                EMRCluster cluster, EMRClusterDetails clusterDetails) {
        super(ApplicationType.emr);
        // The step result goes into the inherited result field, which getApplicationState,
        // getApplicationStage and getResult cast back to DescribeStepResult.
        this.result = stepResult;
        this.clusterResult = clusterResult;
        this.cluster = cluster;
        // Id and name are read once here, so later changes made through clusterDetails setters are
        // not seen by this status.
        this.clusterId = clusterDetails.getClusterId();
        this.clusterName = clusterDetails.getClusterName();
    }

    @Override
    public ClusterDetails getClusterDetails() {
        try {
            // Builds the metadb EMRClusterDetails type, not the dispatcher class of the same
            // simple name, hence the fully qualified name; any failure is rethrown as IWException.
            io.milerix.platform.metadb.core.model.entities.application.details.EMRClusterDetails clusterDetails =
                    new io.milerix.platform.metadb.core.model.entities.application.details.EMRClusterDetails();
            clusterDetails.setClusterId(this.clusterId);
            clusterDetails.setClusterName(this.clusterName);
            return clusterDetails;
        } catch (Exception e) {
            throw new IWException("Failed to get cluster details: ", e);
        }
    }

    @Override
    public ApplicationMetrics getApplicationMetrics() {
        // No metrics are collected for EMR steps, so callers receive null.
        return null;
    }

    @Override
    public ApplicationState getApplicationState() {
        // The EMR step state string must exactly match an ApplicationState constant name, since
        // Enum.valueOf is case-sensitive and throws IllegalArgumentException otherwise.
        return ApplicationState.valueOf(((DescribeStepResult) result).getStep().getStatus().getState());
    }

    @Override
    public String getClusterJobLogPath() {
        String logPath = this.clusterResult.getCluster().getLogUri();
        URI logURI;

        try {
            logURI = new URI(logPath);
        } catch (URISyntaxException e) {
            throw new IWException("Failed to parse URI: ", e);
        }

        if (logURI.getScheme() != null) {
            logPath = logPath.replaceAll(logURI.getScheme() + "://", "");
        }

        logPath = StorageUtils.addSchemeIfNotPresent(logPath, "s3a://");

        return logPath + clusterId + "/steps/" + this.applicationRun.getRunId();
    }

    @Override
    public List<ApplicationStageDTO> getApplicationStage() {
        // Starts as an empty list so a null cluster description yields an empty list rather than
        // null.
        List<ApplicationStageDTO> stageDTOList = new ArrayList<>();
        if (clusterResult != null) {
            stageDTOList = this.cluster.getApplicationStages(clusterResult, (DescribeStepResult) result);

            // Reads the launch strategy from the cluster's configuration, which must be non-null
            // here.
            boolean isPersistent =  cluster.getClusterConfiguration().getLaunchStrategy().equals(LaunchStrategy.persistent);

            //If cluster is persistent, get only execution stage
            if (isPersistent && stageDTOList.size() == 3) {
                // Index 2 is removed before index 0 so both indices still point at the intended
                // elements; removing 0 first would shrink the list to two and make remove(2) throw
                // IndexOutOfBoundsException. Only the middle element remains, and lists of any
                // other size are left whole.
                stageDTOList.remove(2);
                stageDTOList.remove(0);
            }
            // Runs even when no trimming happened, so for a persistent cluster the first element
            // of an untrimmed list is treated as the execution stage.
            updateApplicationStages(stageDTOList, isPersistent);
        }

        return stageDTOList;
    }

    /**
     * Overwrites stage statuses and times in place from the step status and the cluster state; the
     * list is the same one getApplicationStage returns.
     */
    private void updateApplicationStages(List<ApplicationStageDTO> applicationStageDTOS, boolean isPersistentCluster) {

        DescribeStepResult stepResult = (DescribeStepResult) this.result;
        StepStatus stepStatus = stepResult.getStep().getStatus();
        StepTimeline stepTimeline = stepStatus.getTimeline();
        String resultState = stepStatus.getState();
        // Cluster state is compared by name against ClusterStatus constants below, ignoring case.
        String clusterState = this.clusterResult.getCluster().getStatus().getState();

        // For persistent clusters only the first element is updated, taken to be the execution
        // stage; the list must hold at least one element.
        if (isPersistentCluster) {

            //Update for execution stage only
            ApplicationStageDTO applicationStageDTO = applicationStageDTOS.get(0);

            Date stepStartTime = stepTimeline.getStartDateTime();
            Date stepEndTime = stepTimeline.getEndDateTime();

            // COMPLETED matches in any case and marks the stage completed, while the three failure
            // states match only in upper case; any other state, such as PENDING or RUNNING, leaves
            // the status as the cluster reported it.
            if (resultState.equalsIgnoreCase("COMPLETED")) {
                applicationStageDTO.setStageStatus(ApplicationStageStatus.completed);
            } else if (Arrays.asList("CANCELLED", "FAILED", "INTERRUPTED").contains(resultState)) {
                applicationStageDTO.setStageStatus(ApplicationStageStatus.failed);
            }

            // Times are stored as epoch milliseconds and only once EMR has recorded them, so a
            // step that has not started keeps whatever times the stage already had.
            if (stepStartTime != null) {
                applicationStageDTO.setStartTime(stepStartTime.getTime());
            }

            if (stepEndTime != null) {
                applicationStageDTO.setEndTime(stepEndTime.getTime());
            }
        } else {
            // Stages of a non-persistent cluster are only touched once the cluster is RUNNING,
            // TERMINATING, TERMINATED or TERMINATED_WITH_ERRORS; in any other state, for example
            // STARTING, they stay as the cluster reported them.
            if (ClusterStatus.TERMINATED.name().equalsIgnoreCase(clusterState) ||
                    ClusterStatus.TERMINATING.name().equalsIgnoreCase(clusterState) ||
                    ClusterStatus.TERMINATED_WITH_ERRORS.name().equalsIgnoreCase(clusterState) ||
                    ClusterStatus.RUNNING.name().equalsIgnoreCase(clusterState)) {
                //Update execution stage from the step state and let cleanup stage follow setup status
                ApplicationStageDTO setupApplicationStageDTO = null;
                // Setup is remembered during the loop so the cleanup stage can copy its status
                // afterwards, whatever order the stages come in.
                ApplicationStageDTO cleanupApplicationStageDTO = null;

                for (ApplicationStageDTO applicationStageDTO : applicationStageDTOS) {
                    ApplicationStage applicationStage = applicationStageDTO.getStage();

                    if (applicationStageDTO.getStage().equals(ApplicationStage.setup)) {
                        setupApplicationStageDTO = applicationStageDTO;
                    }

                    if (applicationStage.equals(ApplicationStage.execution)) {

                        // Same status and time mapping as the persistent branch above.
                        Date stepStartTime = stepTimeline.getStartDateTime();
                        Date stepEndTime = stepTimeline.getEndDateTime();

                        if (resultState.equalsIgnoreCase("COMPLETED")) {
                            applicationStageDTO.setStageStatus(ApplicationStageStatus.completed);
                        } else if (Arrays.asList("CANCELLED", "FAILED", "INTERRUPTED").contains(resultState)) {
                            applicationStageDTO.setStageStatus(ApplicationStageStatus.failed);
                        }

                        if (stepStartTime != null) {
                            applicationStageDTO.setStartTime(stepStartTime.getTime());
                        }

                        if (stepEndTime != null) {
                            applicationStageDTO.setEndTime(stepEndTime.getTime());
                        }
                    }

                    // Cleanup is closed when the cluster is no longer RUNNING or the step reached
                    // a terminal state; for example cluster RUNNING with step RUNNING leaves
                    // cleanup untouched, while cluster RUNNING with step COMPLETED sets its end
                    // time to now.
                    if (applicationStageDTO.getStage().equals(ApplicationStage.cleanup) &&
                            (!ClusterStatus.RUNNING.name().equalsIgnoreCase(clusterState) ||
                                    Arrays.asList("COMPLETED", "CANCELLED", "FAILED", "INTERRUPTED").contains(resultState))) {
                        cleanupApplicationStageDTO = applicationStageDTO;
                        applicationStageDTO.setEndTime(new Date().getTime());
                    }
                }

                // Cleanup takes setup's status only when both stages were found; setup's own
                // status is not changed here.
                if (cleanupApplicationStageDTO != null && setupApplicationStageDTO != null) {
                    cleanupApplicationStageDTO.setStageStatus(setupApplicationStageDTO.getStageStatus());
                }
            }
        }
    }

    @Override
    public Result getResult() {
        DescribeStepResult outputDTO = (DescribeStepResult) this.result;
        // A step with no state yet gives null instead of a Result.
        if (outputDTO.getStep().getStatus().getState() == null)
            return null;
        Result result = new Result();
        // The step state must match a ResultState constant name exactly, or valueOf throws
        // IllegalArgumentException.
        ResultState state = ResultState.valueOf(outputDTO.getStep().getStatus().getState());
        result.setEntityRunStatus(state);

        // Only FAILED, in any case, attaches an Error; CANCELLED or INTERRUPTED steps carry a
        // state but no error.
        if (outputDTO.getStep().getStatus().getState().equalsIgnoreCase("FAILED")) {
            io.milerix.platform.metadb.core.model.entities.application.Error error =
                    new io.milerix.platform.metadb.core.model.entities.application.Error();
            // Uses the EMR failure reason when present, otherwise the state string itself becomes
            // the message.
            if (outputDTO.getStep().getStatus().getFailureDetails() != null) {
                error.setErrorMessage(outputDTO.getStep().getStatus().getFailureDetails().getReason());
            } else {
                error.setErrorMessage(outputDTO.getStep().getStatus().getState());
            }
            // The error code is fixed at 500 whatever the failure reason.
            error.setErrorCode(500);
            result.setError(error);
        }
        return result;
    }
}
