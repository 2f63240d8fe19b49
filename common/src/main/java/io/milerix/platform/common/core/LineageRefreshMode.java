/*
 * Says whether a lineage refresh runs synchronously or asynchronously.
 */
package io.milerix.platform.common.core;

public enum LineageRefreshMode {
    SYNC, ASYNC
}
