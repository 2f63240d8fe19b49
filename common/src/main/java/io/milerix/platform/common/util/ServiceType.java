/*
 * Names seven kinds of platform service.
 */
package io.milerix.platform.common.util;

public enum ServiceType {
    NOTIFICATION,
    MESSAGING,
    SECURITY,
    METADB,
    LINEAGE,
    ENGAGEMENT,
    SCHEDULER;
}
