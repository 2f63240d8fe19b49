/*
 * Turns stored compute engine models into EngineConfiguration objects, and those configurations
 * into Engine instances. Callers normally call getEngineConfiguration first and pass the result,
 * with the same entity type, to getExecutionEngine. Both methods split databricksInteractive on
 * whether the entity is a source, so passing different entity types to the two calls pairs a
 * configuration with the engine of the other branch. An unhandled compute type or a non-spark
 * engine type ends in an IWException that names the value.
 */
package io.milerix.platform.job.dispatcher.core.execution.api;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.databricks.DatabricksConnectSparkEngine;
import io.milerix.platform.job.dispatcher.core.execution.impl.databricks.DatabricksInteractiveSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.databricks.DatabricksSparkEngine;
import io.milerix.platform.job.dispatcher.core.execution.impl.databricks.DatabricksSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.dataproc.DataprocInteractiveSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.dataproc.DataprocSparkEngine;
import io.milerix.platform.job.dispatcher.core.execution.impl.dataproc.DataprocSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.emr.EMRInteractiveSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.emr.EMRSparkEngine;
import io.milerix.platform.job.dispatcher.core.execution.impl.emr.EMRSparkEngineConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.EngineType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.databricks.DatabricksInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocInteractiveComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRInteractiveComputeEngineModel;

public class ExecutionEngineFactory {

    /**
     * Only spark engines are accepted. The engine type and compute type must be non-null, because
     * equals is called on the engine type and a switch on a null enum throws NullPointerException.
     */
    public static Engine getExecutionEngine(EngineConfiguration executionEngineConfiguration, EntityType entityType) {
        if (executionEngineConfiguration.getEngineType().equals(EngineType.spark)) {
            // The interactive and job variants of Dataproc share one engine class, and so do those
            // of EMR; only Databricks treats the two differently.
            switch (executionEngineConfiguration.getComputeType()) {
                case dataprocInteractive:
                case dataproc:
                    return new DataprocSparkEngine(executionEngineConfiguration);
                case emrInteractive:
                case emr:
                    return new EMRSparkEngine(executionEngineConfiguration);
                case databricksInteractive:
                    // Example: databricksInteractive with entity source gives
                    // DatabricksSparkEngine, the same class as plain databricks, while any other
                    // entity type gets DatabricksConnectSparkEngine. The entityType argument
                    // decides this, not the configuration's own entity type.
                    if (entityType.equals(EntityType.source)) {
                        return new DatabricksSparkEngine(executionEngineConfiguration);
                    } else {
                        return new DatabricksConnectSparkEngine(executionEngineConfiguration);
                    }
                case databricks:
                    return new DatabricksSparkEngine(executionEngineConfiguration);
                default:
                    // The handled compute types are dataproc, emr and databricks plus their
                    // interactive forms; every other value lands here.
                    throw new IWException(String.format("Unsupported compute type: %s", executionEngineConfiguration.getComputeType().name()));
            }
        } else {
            throw new IWException(String.format("Unsupported execution engine type: %s", executionEngineConfiguration.getEngineType().name()));
        }
    }

    /**
     * Convenience overload that passes a newly constructed IWConfiguration as the user engine
     * configuration.
     */
    public static EngineConfiguration getEngineConfiguration(ComputeEngineModel computeEngineModel, EntityType entityType, IWConfiguration storageConfiguration) {
        return getEngineConfiguration(computeEngineModel, entityType, storageConfiguration, new IWConfiguration());
    }

    /**
     * Casts the model to the subclass that matches its compute type and in most branches passes on
     * only its runtime. A model whose class does not match the compute type it reports fails with
     * ClassCastException.
     */
    public static EngineConfiguration getEngineConfiguration(ComputeEngineModel computeEngineModel, EntityType entityType, IWConfiguration storageConfiguration, IWConfiguration userEngineConfiguration) {
        switch (computeEngineModel.getComputeType()) {
            case dataprocInteractive:
                // Every interactive branch passes userEngineConfiguration on. The dataproc, emr
                // and databricks branches do not, so user settings given for those compute types
                // are not carried into the result.
                return new DataprocInteractiveSparkEngineConfiguration(((DataprocInteractiveComputeEngineModel) computeEngineModel).getConfigurationModel().getRuntime(), entityType, storageConfiguration, userEngineConfiguration);
            case dataproc:
                return new DataprocSparkEngineConfiguration(((DataprocComputeEngineModel) computeEngineModel).getConfigurationModel().getRuntime(), entityType, storageConfiguration);
            case emrInteractive:
                return new EMRInteractiveSparkEngineConfiguration(((EMRInteractiveComputeEngineModel) computeEngineModel).getConfigurationModel().getRuntime(), entityType, storageConfiguration, userEngineConfiguration);
            case emr:
                return new EMRSparkEngineConfiguration(((EMRComputeEngineModel) computeEngineModel).getConfigurationModel().getRuntime(), entityType, storageConfiguration);
            case databricksInteractive:
                // Source entities get a runtime-only DatabricksSparkEngineConfiguration that still
                // carries the user settings. Other entities get the whole interactive model,
                // matching the DatabricksConnectSparkEngine that getExecutionEngine picks for
                // them.
                if (entityType.equals(EntityType.source)) {
                    return new DatabricksSparkEngineConfiguration(((DatabricksInteractiveComputeEngineModel) computeEngineModel).getConfigurationModel().getRuntime(), entityType, storageConfiguration, userEngineConfiguration);
                } else {
                    return new DatabricksInteractiveSparkEngineConfiguration((DatabricksInteractiveComputeEngineModel) computeEngineModel, entityType,storageConfiguration,userEngineConfiguration);
                }
            case databricks:
                return new DatabricksSparkEngineConfiguration(((DatabricksComputeEngineModel) computeEngineModel).getConfigurationModel().getRuntime(), entityType, storageConfiguration);
            default:
                throw new IWException(String.format("Unsupported compute type: %s", computeEngineModel.getComputeType().name()));
        }
    }
}
