/*
 * Plain Spark model of a table that holds a schema and a Spark properties object, which callers
 * fill in through the setters and read through the overridden getters.
 */
package io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Schema;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableProperties;

/**
 * Spark implementation of the Table.
 */
public class SparkTable extends BaseTable {

    Schema schema;

    SparkTableProperties tableProperties;

    @Override
    public Schema getSchema() {
        return schema;
    }

    @Override
    public TableProperties getTableProperties() {
        return tableProperties;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    /**
     * The parameter is the concrete Spark type, so getTableProperties can only return a
     * SparkTableProperties or null, even though it is declared to return the wider interface.
     */
    public void setTableProperties(SparkTableProperties tableProperties) {
        this.tableProperties = tableProperties;
    }
}
