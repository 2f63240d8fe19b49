/*
 * Two event categories, notification and lineage; EventBase.validate requires one to be set.
 */
package io.milerix.platform.common.event;

public enum EventType {
    NOTIFICATION, LINEAGE
}
