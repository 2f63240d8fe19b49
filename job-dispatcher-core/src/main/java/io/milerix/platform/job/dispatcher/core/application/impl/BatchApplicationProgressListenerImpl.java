/*
 * Mirrors an application run's lifecycle into the metastore's Application records. The first
 * status given to onStatusChange inserts a new record built from the run's BatchJob. Each later
 * status whose state differs from the previous one goes to a callback. That callback reloads the
 * record by job, entity and sub-entity id, copies in cluster details, state and stages, sets
 * progress or end time, and writes the record back by id. Progress is 0 on submit, 10 while
 * pending, 20 while running and 100 on success; failure and cancel keep the stored progress. Every
 * callback reads currentApplicationStatus, so it must be set before any of them runs.
 */
package io.milerix.platform.job.dispatcher.core.application.impl;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.client.api.BatchJob;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.metadb.core.model.entities.application.ClusterDetails;
import io.milerix.platform.metadb.core.model.entities.application.Result;
import io.milerix.platform.metadb.core.repository.ApplicationRepository;

import java.util.Date;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchApplicationProgressListenerImpl extends ApplicationProgressListenerBase {
    private static final Logger log = LoggerFactory.getLogger(BatchApplicationProgressListenerImpl.class);
    /**
     * Last status accepted by onStatusChange. It is volatile so that a status set on one thread is
     * seen by callbacks run on another.
     */
    private volatile ApplicationStatus currentApplicationStatus;

    private String getJobIdFromApplicationStatus(ApplicationStatus applicationStatus) {
        return applicationStatus.getApplicationRun().getJob().getJobId();
    }

    private String getEntityIdFromApplicationStatus(ApplicationStatus applicationStatus) {
        return applicationStatus.getApplicationRun().getJob().getEntityId();
    }

    private String getSubEntityIdFromApplicationStatus(ApplicationStatus applicationStatus) {
        return applicationStatus.getApplicationRun().getJob().getSubEntityId();
    }

    private io.milerix.platform.metadb.core.model.entities.Job getJobFromApplicationStatus(ApplicationStatus applicationStatus) {
        // Throws IllegalStateException for a non-batch job, so no starting record can be built for
        // it.
        Preconditions.checkState(applicationStatus.getApplicationRun().getJob() instanceof BatchJob, "Job is not an instance of BatchJob!");
        return ((BatchJob) applicationStatus.getApplicationRun().getJob()).getIWJob();
    }

    private io.milerix.platform.metadb.core.model.entities.application.Application loadApplicationFromMetastore() {
        // The lookup keys come from the client job, and the sub-entity id is passed as is,
        // possibly null.
        return ApplicationRepository.findByJobAndEntity(getJobIdFromApplicationStatus(currentApplicationStatus), getEntityIdFromApplicationStatus(currentApplicationStatus), getSubEntityIdFromApplicationStatus(currentApplicationStatus));
    }

    @Override
    public void onSuccess() {
        io.milerix.platform.metadb.core.model.entities.application.Application application = getApplicationDTO();
        application.setEndedAt(new Date());
        // Only success forces progress to 100. The failure and cancel paths keep the last stored
        // value, for example 20 if the run failed while running.
        application.setApplicationProgress(100L);
        application.setEntityRunDetails(currentApplicationStatus.getResult());
        //update application
        //@see onTerminate call.
        updateProgressInMetastore(application);
    }

    @Override
    public void onTerminate() {
        // Chooses by the result's entity run status, not the application state, so a TERMINATED
        // application can end in onSuccess, onFail or onCancel. Any other result status writes
        // nothing, and a null result throws.
        switch (currentApplicationStatus.getResult().getEntityRunStatus()) {
            case SUCCESS:
            case DONE:
            case COMPLETED:
                onSuccess();
                break;
            case FAILED:
            case ATTEMPT_FAILURE:
            case TIMEDOUT:
            case ERROR:
                onFail();
                break;
            case CANCELED:
            case CANCELLED:
                onCancel();
                break;
            default:
                break;
        }
    }

    @Override
    public void onError() {
        onFail();
    }

    @Override
    public void onFail() {
        io.milerix.platform.metadb.core.model.entities.application.Application application = getApplicationDTO();
        application.setEndedAt(new Date());
        application.setEntityRunDetails(currentApplicationStatus.getResult());
        //update application
        updateProgressInMetastore(application);
    }

    @Override
    public void onSubmit() {
        io.milerix.platform.metadb.core.model.entities.application.Application application = getInitialApplicationDTO();
        // The only insert. Every other callback updates this record and throws if it cannot find
        // it.
        ApplicationRepository.insert(application);
    }

    @Override
    public void onPending() {
        io.milerix.platform.metadb.core.model.entities.application.Application application = getApplicationDTO();
        // Pending and running replace the stored run details with a new Result that holds only the
        // state.
        application.setApplicationProgress(10L);
        Result result = new Result();
        result.setEntityRunStatus(ResultState.PENDING);
        application.setEntityRunDetails(result);
        updateProgressInMetastore(application);
    }

    @Override
    public void onRunning() {
        io.milerix.platform.metadb.core.model.entities.application.Application application = getApplicationDTO();
        application.setApplicationProgress(20L);
        Result result = new Result();
        result.setEntityRunStatus(ResultState.RUNNING);
        application.setEntityRunDetails(result);
        updateProgressInMetastore(application);
    }

    @Override
    public void onCancel() {
        io.milerix.platform.metadb.core.model.entities.application.Application application = getApplicationDTO();
        application.setEndedAt(new Date());
        application.setEntityRunDetails(currentApplicationStatus.getResult());
        //update application
        updateProgressInMetastore(application);
    }

    @Override
    public void onStatusChange(ApplicationStatus applicationStatus) {
        log.info("Application state: {}, Run ID: {}", applicationStatus.getApplicationState().name(), applicationStatus.getApplicationRun().getRunId());
        // The very first status always counts as submission, whatever its state. A run first seen
        // as RUNNING therefore gets a record at progress 0, and onRunning is not called until its
        // state changes again.
        if (currentApplicationStatus == null) {
            currentApplicationStatus = applicationStatus;
            onSubmit();
        } else {
            // Enum identity comparison. A repeat of the same state, such as RUNNING polled twice,
            // is ignored and writes nothing.
            if (applicationStatus.getApplicationState() != (currentApplicationStatus.getApplicationState())) {
                currentApplicationStatus = applicationStatus;
                switch (currentApplicationStatus.getApplicationState()) {
                    case PENDING:
                    case SETUP_DONE:
                        onPending();
                        break;
                    case RUNNING:
                        onRunning();
                        break;
                    // TERMINATED and SUCCESS both go through onTerminate, which uses the result to
                    // pick the outcome; SKIPPED below is treated as an error.
                    case SUCCESS:
                    case TERMINATED:
                    case DONE:
                    case COMPLETED:
                        onTerminate();
                        break;
                    case CANCELED:
                    case CANCELLED:
                        onCancel();
                        break;
                    case INTERNAL_ERROR:
                    case ERROR:
                    case FAILED:
                    case SKIPPED:
                        onError();
                        break;
                    case CANCEL_PENDING:
                    case CANCEL_STARTED:
                        log.info("Cancel request accepted, cancellation in process");
                        break;
                    default:
                        // TIMEDOUT, UNKNOWN and other unlisted states land here.
                        // currentApplicationStatus is already updated, so the same state is not
                        // reported again.
                        log.warn("Unknown state to process: {}", currentApplicationStatus.getApplicationState().name());
                }
            }
        }
    }

    private io.milerix.platform.metadb.core.model.entities.application.Application getApplicationDTO() {
        io.milerix.platform.metadb.core.model.entities.application.Application application = loadApplicationFromMetastore();
        // If no record matches the job, entity and sub-entity keys, the whole callback fails with
        // IWException.
        if(application == null) {
            log.warn("Application metadata not found in metastore");
            throw new IWException("Failed to retrieve application. Metadata unavailable in metastore");
        }
        ClusterDetails clusterDetails = currentApplicationStatus.getClusterDetails();
        // Cluster fields are overwritten only when the status carries cluster details; a status
        // without them keeps what is stored.
        if(clusterDetails != null) {
            application.setClusterId(clusterDetails.getClusterId());
            application.setClusterName(clusterDetails.getClusterName());
            application.setClusterEvents(clusterDetails.getClustersEvents());
        }
        application.setApplicationState(currentApplicationStatus.getApplicationState());
        application.setApplicationStages(currentApplicationStatus.getApplicationStage());
        return application;
    }

    private io.milerix.platform.metadb.core.model.entities.application.Application getInitialApplicationDTO() {
        io.milerix.platform.metadb.core.model.entities.application.Application application = new io.milerix.platform.metadb.core.model.entities.application.Application();

        ApplicationRun applicationRun = currentApplicationStatus.getApplicationRun();
        String jobId = applicationRun.getJob().getJobId();
        application.setEntityId(getJobFromApplicationStatus(currentApplicationStatus).getEntityId());
        application.setEntityType(getJobFromApplicationStatus(currentApplicationStatus).getEntityType());

        // Both the sub-entity id and its type are needed. Otherwise the entity id and type are
        // copied into the sub-entity fields, so the stored sub-entity always has a value.
        if(applicationRun.getJob().getSubEntityId() != null && applicationRun.getJob().getSubEntityType() != null) {
            // ObjectId needs a 24-digit hex string and throws IllegalArgumentException otherwise;
            // the same holds for the job id below.
            application.setSubEntityId(new ObjectId(applicationRun.getJob().getSubEntityId()));
            application.setSubEntityType(applicationRun.getJob().getSubEntityType());
        } else {
            application.setSubEntityId(new ObjectId(applicationRun.getJob().getEntityId()));
            application.setSubEntityType(applicationRun.getJob().getEntityType());
        }

        application.setEntityName(applicationRun.getJob().getJobName());
        application.setApplicationProgress(0L);
        application.setApplicationRunId(applicationRun.getRunId());
        application.setApplicationState(currentApplicationStatus.getApplicationState());
        application.setApplicationType(currentApplicationStatus.getApplicationType());
        application.setJobId(new ObjectId(jobId));
        application.setJobName(applicationRun.getJob().getJobName());
        application.setClusterJobLogPath(currentApplicationStatus.getClusterJobLogPath());
        // The created and started times are both set to the submit moment.
        application.setCreatedAt(new Date());
        application.setStartedAt(new Date());
        application.setCreatedBy(getJobFromApplicationStatus(currentApplicationStatus).getCreatedBy());
        return application;
    }

    private void updateProgressInMetastore(io.milerix.platform.metadb.core.model.entities.application.Application update) {
        // Needs the id that only a record loaded from the metastore carries. The newly built
        // starting record is inserted and never passed here.
        ApplicationRepository.updateById(update.getId().toHexString(), update);
    }

    public ApplicationStatus getCurrentApplicationStatus() {
        return currentApplicationStatus;
    }

    public void setCurrentApplicationStatus(ApplicationStatus currentApplicationStatus) {
        // Setting a status before the first onStatusChange makes that call count as a change
        // rather than a submission, so no record is inserted.
        this.currentApplicationStatus = currentApplicationStatus;
    }
}
