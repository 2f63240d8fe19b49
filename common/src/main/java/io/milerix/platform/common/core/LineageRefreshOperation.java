/*
 * Operation kinds a lineage refresh can be requested under, DEFAULT being the general case.
 */
package io.milerix.platform.common.core;

public enum LineageRefreshOperation {
    DEFAULT,
    DELETE,
    CLONE,
    CONFIG_MIGRATION,
    SQL_IMPORT,
    BULK
}
