/*
 * Base snapshot of one application run: it holds the run, its state, its type, any exception and a
 * raw result, with Lombok accessors. Subclasses supply cluster details, metrics, stages, the log
 * path and the typed result. Lombok skips a getter whose name is already declared, so
 * getApplicationState and getResult come from subclasses rather than from the fields.
 */
package io.milerix.platform.job.dispatcher.core.application.api;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationMetrics;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationType;
import io.milerix.platform.metadb.core.model.entities.application.ClusterDetails;
import io.milerix.platform.metadb.core.model.entities.application.Error;
import io.milerix.platform.metadb.core.model.entities.application.Result;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public abstract class ApplicationStatus {

    protected ApplicationRun applicationRun;
    protected ApplicationState applicationState;
    protected ApplicationType applicationType;
    protected Exception exception;
    protected Object result;

    public ApplicationStatus(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    /**
     * Builds an error with the fixed code 500 and the stored exception's message, so exception
     * must be set before calling.
     */
    public Error getError() {
        Error error = new Error();
        error.setErrorCode(500);
        error.setErrorMessage(exception.getMessage());
        return error;
    }

    public abstract ClusterDetails getClusterDetails();

    public abstract ApplicationMetrics getApplicationMetrics();

    public abstract ApplicationState getApplicationState();

    public abstract List<ApplicationStageDTO> getApplicationStage();

    public abstract String getClusterJobLogPath();

    public abstract Result getResult();

}
