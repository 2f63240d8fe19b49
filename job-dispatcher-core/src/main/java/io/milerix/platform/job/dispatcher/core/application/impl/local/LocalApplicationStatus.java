/*
 * Reports an application run in local mode, where there is no cluster, stage list, metrics or log
 * path, so those getters return null and callers must allow for that. State and result come
 * straight from the inherited applicationState and result fields, which other code sets; result
 * must hold a Result or null, because it is cast on the way out.
 */
package io.milerix.platform.job.dispatcher.core.application.impl.local;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationMetrics;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationStageDTO;
import io.milerix.platform.metadb.core.model.entities.application.ApplicationType;
import io.milerix.platform.metadb.core.model.entities.application.ClusterDetails;
import io.milerix.platform.metadb.core.model.entities.application.Result;

import java.util.List;

public class LocalApplicationStatus extends ApplicationStatus {

    public LocalApplicationStatus() {
        super(ApplicationType.local);
    }

    @Override
    public ClusterDetails getClusterDetails() {
        return null;
    }

    @Override
    public ApplicationMetrics getApplicationMetrics() {
        return null;
    }

    @Override
    public ApplicationState getApplicationState() {
        return this.applicationState;
    }

    @Override
    public List<ApplicationStageDTO> getApplicationStage() {
        return null;
    }

    @Override
    public String getClusterJobLogPath() {
        return null;
    }

    @Override
    public Result getResult() {
        return (Result) this.result;
    }
}
