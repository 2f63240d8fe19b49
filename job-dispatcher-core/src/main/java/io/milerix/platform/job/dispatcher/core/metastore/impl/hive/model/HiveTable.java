package io.milerix.platform.job.dispatcher.core.metastore.impl.hive.model;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Column;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Database;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Schema;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableProperties;

import java.util.List;

/**
 * Hive table model. name, database and columns are inherited from BaseTable, and only the table
 * properties are held here.
 */
public class HiveTable extends BaseTable {

    private final TableProperties tableProperties = new HiveTableProperties();

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Database getDatabase() {
        return database;
    }

    @Override
    public Schema getSchema() {
        // Callers must use getColumns instead, because every call throws.
        throw new UnsupportedOperationException("Schema object is not supported");
    }

    @Override
    public List<Column> getColumns() {
        return this.columns;
    }

    @Override
    public TableProperties getTableProperties() {
        // The same instance is returned on every call. Values set on the returned object are
        // stored in this table.
        return tableProperties;
    }
}
