/*
 * Ascending or descending direction used by Sort's sortType field.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

public enum SortType {
    ASC,
    DESC
}
