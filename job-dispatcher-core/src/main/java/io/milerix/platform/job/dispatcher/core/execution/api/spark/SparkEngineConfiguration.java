/*
 * Base for every Spark engine configuration: it fixes the engine type to spark, while the compute
 * type, entity type, storage settings and user settings come from the subclass. Jackson reads JSON
 * with snake_case field names and uses the compute_type value to pick which of the six concrete
 * subclasses to build. Subclasses supply their own default settings through
 * loadDefaultEngineConfigurations.
 */
package io.milerix.platform.job.dispatcher.core.execution.api.spark;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.api.EngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.databricks.DatabricksInteractiveSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.databricks.DatabricksSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.dataproc.DataprocInteractiveSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.dataproc.DataprocSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.emr.EMRInteractiveSparkEngineConfiguration;
import io.milerix.platform.job.dispatcher.core.execution.impl.emr.EMRSparkEngineConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.EngineType;

/**
 * EXISTING_PROPERTY makes Jackson take the type id from the compute_type field the object already
 * carries instead of writing a separate one. A JSON value such as "emrInteractive" selects
 * EMRInteractiveSparkEngineConfiguration, and any other value has no subtype mapped here.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "compute_type")
@JsonSubTypes({@JsonSubTypes.Type(value = DatabricksSparkEngineConfiguration.class, name = "databricks"),
        @JsonSubTypes.Type(value = DatabricksInteractiveSparkEngineConfiguration.class, name = "databricksInteractive"),
        @JsonSubTypes.Type(value = DataprocSparkEngineConfiguration.class, name = "dataproc"),
        @JsonSubTypes.Type(value = DataprocInteractiveSparkEngineConfiguration.class, name = "dataprocInteractive"),
        @JsonSubTypes.Type(value = EMRSparkEngineConfiguration.class, name = "emr"),
        @JsonSubTypes.Type(value = EMRInteractiveSparkEngineConfiguration.class, name = "emrInteractive")
})
/**
 * This class will be common for all spark engines. The concrete subtype is
 * selected by the compute type.
 */
public abstract class SparkEngineConfiguration extends EngineConfiguration {

    // The Databricks subclasses pass ComputeType.databricks and ComputeType.databricksInteractive,
    // the same names they have in the mapping above, so the compute_type they carry leads back to
    // their own class.
    public SparkEngineConfiguration(ComputeType computeType, EntityType entityType, IWConfiguration storageConfiguration,
                                    IWConfiguration userEngineConfiguration) {
        super(computeType,EngineType.spark, entityType, storageConfiguration, userEngineConfiguration);
    }

    /**
     * Default configurations of the engine.
     */
    public abstract IWConfiguration loadDefaultEngineConfigurations();

}
