/*
 * Sort over a list of columns in one direction, declaring no accessors.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import java.util.List;

public class Sort {
    private List<Column> columnList;
    private SortType sortType;

}
