/*
 * Turns the output of a Databricks job run, together with the Databricks cluster it ran on, into
 * the platform's generic application status. The run output is kept in the inherited `result`
 * field, and each getter casts it back to `JobRunOutputDTO` to read its `Metadata`.
 * `getApplicationStage` builds stages from the cluster's event history and then adjusts them from
 * the run's lifecycle through `updateApplicationStages`. `getClusterJobLogPath` reads the
 * inherited `applicationRun`, so that must be set before it is called.
 */
package io.milerix.platform.job.dispatcher.core.application.impl.databricks;

import com.level11data.databricks.client.entities.jobs.ClusterInstanceDTO;
import com.level11data.databricks.client.entities.jobs.JobRunOutputDTO;
import com.level11data.databricks.client.entities.jobs.RunStateDTO;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.DatabricksCluster;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationMetrics;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStage;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationType;
import io.milerix.platform.metadb.core.model.entities.application.ClusterDetails;
import io.milerix.platform.metadb.core.model.entities.application.Result;
import io.milerix.platform.metadb.core.model.entities.application.details.DatabricksClusterDetails;
import io.milerix.platform.metadb.core.model.entities.application.details.dto.ClustersEventsDTO;
import io.milerix.platform.metadb.core.model.entities.application.metrics.DatabricksApplicationMetrics;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@ToString(exclude = "cluster")
@Setter
public class DatabricksApplicationStatus extends ApplicationStatus {
    private static final Logger log = LoggerFactory.getLogger(DatabricksApplicationStatus.class);
    private JobRunOutputDTO jobRunOutputDTO;
    /**
     * Supplies the cluster event history used for both the cluster details and the application
     * stages; it is left out of `toString`.
     */
    private DatabricksCluster cluster;
    public DatabricksApplicationStatus(JobRunOutputDTO jobRunOutputDTO,DatabricksCluster cluster) {
        super(ApplicationType.databricks);
        this.result= jobRunOutputDTO;
        this.cluster=cluster;
    }


    @Override
    public ClusterDetails getClusterDetails() {
        DatabricksClusterDetails clusterDetails=new DatabricksClusterDetails();
        clusterDetails.setClustersEvents(cluster.getClusterEvents());
        JobRunOutputDTO outputDTO= (JobRunOutputDTO) this.result;
        // `ClusterInstance` may be absent, and then the details carry only the cluster events;
        // both the id and the name are filled from `ClusterId`.
        ClusterInstanceDTO clusterInstanceDTO=outputDTO.Metadata.ClusterInstance;
        if(clusterInstanceDTO!=null) {
            clusterDetails.setClusterId(clusterInstanceDTO.ClusterId);
            clusterDetails.setClusterName(clusterInstanceDTO.ClusterId);
        }
        return clusterDetails;
    }


    @Override
    public ApplicationMetrics getApplicationMetrics() {
        DatabricksApplicationMetrics applicationMetrics=new DatabricksApplicationMetrics();
        JobRunOutputDTO outputDTO= (JobRunOutputDTO) this.result;
        applicationMetrics.setCleanupDuration(outputDTO.Metadata.CleanupDuration);
        applicationMetrics.setExecutionDuration(outputDTO.Metadata.ExecutionDuration);
        applicationMetrics.setSetupDuration(outputDTO.Metadata.SetupDuration);
        // The total is the sum of the three phase durations, for example setup 30 plus execution
        // 120 plus cleanup 10 gives 160.
        applicationMetrics.setTotalDuration(outputDTO.Metadata.SetupDuration+outputDTO.Metadata.ExecutionDuration+outputDTO.Metadata.CleanupDuration);
        applicationMetrics.setTriggerType(outputDTO.Metadata.TriggerType);
        // `StartTime` is passed straight to `Date(long)`, which reads it as epoch milliseconds.
        applicationMetrics.setStartTime(new Date(outputDTO.Metadata.StartTime));
        return applicationMetrics;
    }

    @Override
    public ApplicationState getApplicationState() {
        RunStateDTO runStateDTO=((JobRunOutputDTO) this.result).Metadata.State;
        String lifeCycleState=runStateDTO.LifeCycleState;
        // For a terminal lifecycle the outcome matters more than the lifecycle, so TERMINATED with
        // ResultState SUCCESS yields SUCCESS, while a null ResultState yields FAILED. These
        // comparisons are case-sensitive.
        if(lifeCycleState.equals(ApplicationState.TERMINATING.name())||lifeCycleState.equals(ApplicationState.INTERNAL_ERROR.name())||lifeCycleState.equals(ApplicationState.TERMINATED.name())){
            lifeCycleState=runStateDTO.ResultState!=null? runStateDTO.ResultState:ApplicationState.FAILED.name();
        }
        // `valueOf` throws IllegalArgumentException if the resulting string is not an
        // ApplicationState constant name.
        return ApplicationState.valueOf(lifeCycleState);
    }

    @Override
    public String getClusterJobLogPath() {
        return JobDispatcherUtils.getClusterJobLogPath(this.applicationRun.getJob());
    }

    @Override
    public List<ApplicationStageDTO> getApplicationStage() {
        List<ApplicationStageDTO> stageDTOList=new ArrayList<>();
        ClustersEventsDTO clusterInfoDTO=cluster.getClusterEvents();
        // With no cluster events the method returns an empty list, and the stages are left
        // unadjusted.
        if(clusterInfoDTO!=null){
            stageDTOList=cluster.getApplicationStages(clusterInfoDTO);
            // Updating execution,cleanup status
            this.updateApplicationStages(stageDTOList);
        }
        return stageDTOList;
    }

    /**
     * Adjusts the stages in place, and only once the run's lifecycle, upper-cased, is TERMINATED
     * or TERMINATING. The execution stage becomes completed only on ResultState SUCCESS, and any
     * other value, including null, marks it failed. The cleanup stage gets the current time as its
     * end time and copies the setup stage's status. If a stage appears more than once, the last
     * occurrence is the one used for setup and cleanup.
     */
    public void updateApplicationStages(List<ApplicationStageDTO> applicationStageDTOS){
        JobRunOutputDTO outputDTO= (JobRunOutputDTO) this.result;
        String state=outputDTO.Metadata.State.LifeCycleState.toUpperCase();
        if(ClusterStatus.TERMINATED.name().equals(state)||ClusterStatus.TERMINATING.name().equals(state)){
            String resultState=outputDTO.Metadata.State.ResultState;
            ApplicationStageDTO setupApplicationStageDTO=null,cleanupApplicationStageDTO=null;
            for(ApplicationStageDTO applicationStageDTO:applicationStageDTOS){
                if(applicationStageDTO.getStage().equals(ApplicationStage.setup)){
                    setupApplicationStageDTO=applicationStageDTO;
                }
                if(applicationStageDTO.getStage().equals(ApplicationStage.execution)){
                    if(ApplicationState.SUCCESS.name().equals(resultState)){
                        applicationStageDTO.setStageStatus(ApplicationStageStatus.completed);
                    }else{
                        applicationStageDTO.setStageStatus(ApplicationStageStatus.failed);
                    }
                }
                if(applicationStageDTO.getStage().equals(ApplicationStage.cleanup)){
                    cleanupApplicationStageDTO=applicationStageDTO;
                    applicationStageDTO.setEndTime(new Date().getTime());
                }
            }
            // The status is copied only when both a setup stage and a cleanup stage were found, so
            // a missing setup stage leaves the cleanup status unchanged.
            if(cleanupApplicationStageDTO!=null&&setupApplicationStageDTO!=null) {
                cleanupApplicationStageDTO.setStageStatus(setupApplicationStageDTO.getStageStatus());
            }
        }
    }

    @Override
    public Result getResult() {
        JobRunOutputDTO outputDTO= (JobRunOutputDTO) this.result;
        // A run with no ResultState yet has no result, and null is returned.
        if(outputDTO.Metadata.State.ResultState!=null){
            Result result=new Result();
            result.setEntityRunStatus(ResultState.valueOf(outputDTO.Metadata.State.ResultState));
            if(outputDTO.Error!=null){
                io.milerix.platform.metadb.core.model.entities.application.Error error=new io.milerix.platform.metadb.core.model.entities.application.Error();
                error.setErrorMessage(outputDTO.Error);
                // Every error from a run gets the fixed code 500, with the run's error text as the
                // message.
                error.setErrorCode(500);
                result.setError(error);
            }
            return result;
        }
        return null;
    }


}
