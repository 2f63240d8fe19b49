/*
 * Holds the metrics for one pipeline job: the job type, the target and schema-change summaries,
 * and a description header chosen from the job type. The constructor sets the type and empty
 * lists, and setVerboseSummary reads jobType, so call it after setJobType or the description stays
 * empty. Fields are written in snake_case, and null ones are left out of the JSON.
 */
package io.milerix.platform.notification.common.model.message;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.notification.common.model.message.transformation.SchemaChangeSummary;
import io.milerix.platform.notification.common.model.message.transformation.TargetSummary;

import java.util.List;

/**
 * With NON_NULL, description is left out of the JSON until setVerboseSummary or setDescription
 * gives it a value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class PipelineMetrics extends Metrics {

    private String description;
    private List<TargetSummary> targetList;
    private EntityJobType jobType;
    private List<SchemaChangeSummary> schemaChangeTargetList;

    /**
     * Both lists start empty rather than null, so their getters return non-null unless a setter is
     * given null. The type must equal the "pipeline" name registered on Metrics.
     */
    public PipelineMetrics() {
        setType("pipeline");
        this.targetList = Lists.newArrayListWithCapacity(0);
        this.schemaChangeTargetList = Lists.newArrayListWithCapacity(0);
    }

    /**
     * Builds the description from the current jobType and overwrites any value set earlier. It is
     * reset to "" first, so a null job type or one with no case gives an empty string rather than
     * an old header. For example, schema_change gives the schema-change header.
     */
    public void setVerboseSummary() {
        description = "";
        if (this.jobType == null) {
            return;
        }
        switch (this.jobType) {
            case pipeline_build:
                description = "Successfully built following targets : \n";
                break;
            case delete_entity:
                description = "Following pipeline targets has been deleted : \n";
                break;
            case generate_sample:
                description = "Sample tables are created for the following tables : \n ";
                break;
            case export_data:
                description = "Following tables have been exported : \n ";
                break;
            case schema_change:
                description = "Schema changed for the following pipeline targets : \n";
                break;
            default:
                break;
        }
    }

    /**
     * No pipeline fields are checked; the result is always empty.
     */
    @Override
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        return vc;
    }

    public List<TargetSummary> getTargetList() {
        return targetList;
    }

    /**
     * The list is stored as passed, not copied. Passing null replaces the empty default, and the
     * key is then dropped from the JSON.
     */
    public void setTargetList(List<TargetSummary> targetList) {
        this.targetList = targetList;
    }

    public EntityJobType getJobType() {
        return jobType;
    }

    /**
     * Null is allowed here and is dropped from the JSON by the NON_NULL setting.
     */
    public void setJobType(EntityJobType jobType) {
        this.jobType = jobType;
    }

    public List<SchemaChangeSummary> getSchemaChangeTargetList() {
        return schemaChangeTargetList;
    }

    /**
     * Same as setTargetList: the list is stored as passed, and null removes the key from the JSON.
     */
    public void setSchemaChangeTargetList(List<SchemaChangeSummary> schemaChangeTargetList) {
        this.schemaChangeTargetList = schemaChangeTargetList;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
