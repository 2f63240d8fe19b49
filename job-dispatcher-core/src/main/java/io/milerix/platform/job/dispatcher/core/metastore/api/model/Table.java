package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import java.io.Serializable;
import java.util.List;

//Define any basic fields needed for any table definition
public interface Table extends Serializable {
    String getName();

    Database getDatabase();

    Schema getSchema();

    List<Column> getColumns();

    /**
     * Partition and Z-order columns are reached through these properties, not getColumns.
     */
    TableProperties getTableProperties();
}
