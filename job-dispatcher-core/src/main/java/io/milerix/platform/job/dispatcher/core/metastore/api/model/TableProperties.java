/*
 * Serializable table settings covering external flag, storage format, partition and Z-order
 * columns, and location.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import java.io.Serializable;
import java.util.List;

public interface TableProperties extends Serializable {

    boolean isExternal();

    TableFormat getTableFormat();

    List<Column> getPartitionColumns();

    List<Column> getZOrderColumns();

    String getLocation();

}
