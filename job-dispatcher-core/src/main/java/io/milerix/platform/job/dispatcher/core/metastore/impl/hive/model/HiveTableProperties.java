/*
 * Mutable holder for the Hive-specific settings of one table, which HiveQueryGenerator reads when
 * building CREATE TABLE. Setters fill the fields, and the interface getters return them unchanged,
 * including the list instances as they were set.
 */
package io.milerix.platform.job.dispatcher.core.metastore.impl.hive.model;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.Column;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableFormat;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableProperties;

import java.util.List;

public class HiveTableProperties implements TableProperties {

    /**
     * Consulted only for non-Delta tables, where true adds the EXTERNAL keyword.
     */
    private boolean isExternal;
    /**
     * Must be set before a create statement is generated, because the generator calls equals on it
     * and a null value throws NullPointerException.
     */
    private TableFormat tableFormat;
    /**
     * The generator adds PARTITIONED BY for a non-empty list, Delta or not.
     */
    private List<Column> partitionColumns;
    private List<Column> zOrderColumns;
    /**
     * A path without a filesystem scheme, because the generator prefixes fs.defaultFS. A null
     * value omits LOCATION, and Delta tables ignore this field.
     */
    private String location;

    @Override
    public boolean isExternal() {
        return this.isExternal;
    }

    @Override
    public TableFormat getTableFormat() {
        return this.tableFormat;
    }

    @Override
    public List<Column> getPartitionColumns() {
        return this.partitionColumns;
    }

    @Override
    public List<Column> getZOrderColumns() {
        return this.zOrderColumns;
    }

    @Override
    public String getLocation() {
        return this.location;
    }

    public void setExternal(boolean external) {
        isExternal = external;
    }

    public void setTableFormat(TableFormat tableFormat) {
        this.tableFormat = tableFormat;
    }

    public void setPartitionColumns(List<Column> partitionColumns) {
        this.partitionColumns = partitionColumns;
    }

    public void setZOrderColumns(List<Column> zOrderColumns) {
        this.zOrderColumns = zOrderColumns;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
