package io.milerix.platform.job.dispatcher.core.metastore.impl.hive.model;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Column;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Database;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Schema;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableProperties;

import java.util.List;

/**
 * Hive table model. name and columns are inherited from BaseTable, and only the database is held
 * here.
 */
public class HiveTable extends BaseTable {

    private Database database;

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
        // A new instance is built on every call. Values set on the returned object are not stored
        // in this table.
        return new HiveTableProperties();
    }
}
