/*
 * Describes one table that a transformation wrote to, optionally with a record count and an export
 * destination, as a JSON model. Jackson uses snake_case names and omits null fields, so the
 * one-argument constructor yields JSON holding only table_name. Unlike SchemaChangeSummary, the
 * setters return nothing and cannot be chained.
 */
package io.milerix.platform.notification.common.model.message.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class TargetSummary {

    private String schemaName;
    private String tableName;
    private Long numberOfRecords;
    /**
     * Set only through its setter; neither constructor fills it.
     */
    private String exportDestination;

    public TargetSummary() {}

    public TargetSummary(String schemaName, String tableName, Long numberOfRecords) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.numberOfRecords = numberOfRecords;
    }

    public TargetSummary(String tableName) {
        this.tableName = tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Long getNumberOfRecords() {
        return numberOfRecords;
    }

    public void setNumberOfRecords(Long numberOfRecords) {
        this.numberOfRecords = numberOfRecords;
    }

    public String getExportDestination() {
        return exportDestination;
    }

    public void setExportDestination(String exportDestination) {
        this.exportDestination = exportDestination;
    }

    /**
     * Performs no checks, so the returned context holds no errors for any field values.
     */
    public ValidationContext validate() {
        return new ValidationContext();
    }

    /**
     * Each null field is skipped entirely; with only numberOfRecords 5 and exportDestination out
     * set, the text ends NumberOfRecords='5'Export Destination='out'} with no separator between
     * them.
     */
    @Override
    public String toString() {
        return "\n{\n" +
                (schemaName != null ? "schemaName='" + schemaName + '\'' + "\n" : "") +
                (tableName != null ? "tableName='" + tableName + '\'' + "\n" : "") +
                (numberOfRecords != null ? "NumberOfRecords='" + numberOfRecords + '\'' : "") +
                (exportDestination != null ? "Export Destination='" + exportDestination + '\'' : "") +
                '}';
    }
}
