/*
 * Carries the identity of one table affected by a schema change (id, name and schema) as a JSON
 * model. Jackson writes the fields in snake_case and drops any that are null. Callers can fill it
 * through either constructor or the chained setters, then call validate to collect one error per
 * missing field, and summary to get a multi-line text form for logs.
 */
package io.milerix.platform.notification.common.model.message.transformation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class SchemaChangeSummary {

    private String tableId;
    private String tableName;
    private String schemaName;

    /**
     * The no-argument constructor leaves every field null, so validate reports all three errors
     * until the setters run.
     */
    public SchemaChangeSummary() {
    }

    public SchemaChangeSummary(String tableId, String tableName, String schemaName) {
        this.tableId = tableId;
        this.tableName = tableName;
        this.schemaName = schemaName;
    }


    public String getTableId() {
        return tableId;
    }

    /**
     * Each setter returns this, so calls can be chained, e.g. new
     * SchemaChangeSummary().setTableId(a).setTableName(b).
     */
    public SchemaChangeSummary setTableId(String tableId) {
        this.tableId = tableId;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public SchemaChangeSummary setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public SchemaChangeSummary setSchemaName(String schemaName) {
        this.schemaName = schemaName;
        return this;
    }

    /**
     * Never throws; a fresh context gathers every problem at once, so an object with only tableId
     * set yields two ERROR entries. Only null is checked, so an empty string passes.
     */
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if(this.tableId == null) {
            vc.addError(ValidationErrorLevel.ERROR, "table id is null in target schema change summary");
        }
        if(this.tableName == null) {
            vc.addError(ValidationErrorLevel.ERROR, "table name is null in target schema change summary");
        }
        if(this.schemaName == null) {
            vc.addError(ValidationErrorLevel.ERROR, "schema name is null in target schema change summary");
        }
        return vc;
    }

    /**
     * Kept out of JSON output; null fields print as the text null inside the quotes.
     */
    @JsonIgnore
    public String summary() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SchemaChangeSummary{");
        sb.append("tableId='").append(tableId).append('\'');
        sb.append("\n, tableName='").append(tableName).append('\'');
        sb.append("\n, schemaName='").append(schemaName).append('\'');
        sb.append("\n");
        sb.append('}');
        return sb.toString();
    }
}
