/*
 * Turns a Google Cloud Dataproc `Job` into the platform's generic application status. The
 * constructor records the job's cluster name and UUID from its placement and keeps the job in the
 * inherited `result` field. The getters read state, history and output locations back from that
 * job. Stages come from `DataprocCluster`, looked up by cluster name and the inherited
 * `applicationRun`'s run id, so `applicationRun` must be set before `getApplicationStage` is
 * called.
 */
package io.milerix.platform.job.dispatcher.core.application.impl.dataproc;

import com.google.cloud.dataproc.v1.Job;
import com.google.cloud.dataproc.v1.JobStatus;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc.DataprocCluster;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationMetrics;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageStatus;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationType;
import io.milerix.platform.metadb.core.model.entities.application.ClusterDetails;
import io.milerix.platform.metadb.core.model.entities.application.Result;
import io.milerix.platform.metadb.core.model.entities.application.details.DataprocClusterDetails;
import io.milerix.platform.metadb.core.model.entities.application.metrics.DataprocApplicationMetrics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@ToString(exclude = "cluster")
@Setter
public class DataprocApplicationStatus extends ApplicationStatus {
    private static final Logger log = LoggerFactory.getLogger(DataprocApplicationStatus.class);

    private String clusterName;

    private String clusterId;

    /**
     * This suffix is appended to the job's driver output URI to form the log path.
     */
    private final String DRIVER_LOG_EXTENSION=".000000000";
    private static Map<ApplicationStageStatus, List<ApplicationStageStatus>> stateMapForApplicationStageStatus = null;

    private DataprocCluster cluster;

    public DataprocApplicationStatus(Job jobRunOutputDTO,DataprocCluster cluster) {
        super(ApplicationType.dataproc);
        this.result= jobRunOutputDTO;
        this.cluster=cluster;
        this.clusterId=jobRunOutputDTO.getPlacement().getClusterUuid();
        this.clusterName=jobRunOutputDTO.getPlacement().getClusterName();
    }


    @Override
    public ClusterDetails getClusterDetails() {
        try {
            DataprocClusterDetails clusterDetails = new DataprocClusterDetails();
            // Both the id and the name fields are set from the cluster name; `clusterId` is not
            // used here.
            clusterDetails.setClusterId(clusterName);
            clusterDetails.setClusterName(clusterName);
            return clusterDetails;
        }catch(Exception e){
            throw new IWException("Failed to get cluster details",e);
        }
    }


    @Override
    public ApplicationMetrics getApplicationMetrics() {
        DataprocApplicationMetrics applicationMetrics=new DataprocApplicationMetrics();
        Job outputDTO=(Job) this.result;
        List<DataprocApplicationMetrics.DataprocJobStatusHistory> statusHistoryList=new ArrayList<>();
        // Each history entry keeps its state, substate and details, and its start time is
        // truncated to whole seconds.
        for(JobStatus jobStatus:outputDTO.getStatusHistoryList()) {
           DataprocApplicationMetrics.DataprocJobStatusHistory status=new DataprocApplicationMetrics.DataprocJobStatusHistory();
            status.setState(jobStatus.getState().name());
            status.setSubState(jobStatus.getSubstate().name());
            status.setDetails(jobStatus.getDetails());
            // Seconds are scaled to milliseconds and the nanosecond part is dropped, so 90 seconds
            // becomes a `Date` of 90000 ms.
            status.setStartTime(new Date(jobStatus.getStateStartTime().getSeconds() * 1000L));
            statusHistoryList.add(status);
        }
        applicationMetrics.setJobId(outputDTO.getJobUuid());
        // The start time comes from the first status history entry, or from the current status
        // when the history is still empty.
        JobStatus firstStatus = outputDTO.getStatusHistoryCount() > 0 ? outputDTO.getStatusHistory(0) : outputDTO.getStatus();
        applicationMetrics.setStartTime(new Date(firstStatus.getStateStartTime().getSeconds() * 1000L));
        applicationMetrics.setOperationType(outputDTO.getTypeJobCase().name());
        applicationMetrics.setStatus(outputDTO.getStatus().getState().name());
        applicationMetrics.setJobStatusHistoryList(statusHistoryList);
        return applicationMetrics;
    }

    @Override
    public ApplicationState getApplicationState() {
        // Relies on the Dataproc state name matching an ApplicationState constant; `valueOf`
        // throws IllegalArgumentException when it does not.
        return ApplicationState.valueOf(((Job) this.result).getStatus().getState().name());
    }

    @Override
    public String getClusterJobLogPath() {
        // The path is the driver output URI with the suffix appended as is, with no separator.
        return ((Job) this.result).getDriverOutputResourceUri() + this.DRIVER_LOG_EXTENSION;
    }

    @Override
    public List<ApplicationStageDTO> getApplicationStage() {
        // Reads `applicationRun`, which must already be set, or this call throws a
        // NullPointerException.
        return cluster.getApplicationStages(this.clusterName,this.applicationRun.getRunId());
    }

    @Override
    public Result getResult() {
        Job outputDTO= (Job) this.result;
        if(outputDTO.getStatus().getState()!=null){
            Result result=new Result();
            // The Dataproc state name must also be a ResultState constant, or `valueOf` throws.
            ResultState state = ResultState.valueOf(outputDTO.getStatus().getState().name());
            // ERROR is reported as FAILED, so callers see one failure value, and only this case
            // gets an error with the status details as its message and the fixed code 500.
            state = ResultState.ERROR.equals(state) ? ResultState.FAILED : state;
            result.setEntityRunStatus(state);
            if(outputDTO.getStatus().getState().equals(JobStatus.State.ERROR)){
                io.milerix.platform.metadb.core.model.entities.application.Error error=new io.milerix.platform.metadb.core.model.entities.application.Error();
                error.setErrorMessage(outputDTO.getStatus().getDetails());
                error.setErrorCode(500);
                result.setError(error);
            }
            return result;
        }
        return null;
    }

}
