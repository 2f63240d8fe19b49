/*
 * Job outcomes that events report and that subscriptions filter on.
 */
package io.milerix.platform.notification.common.model;

public enum JobStatus {
    FAILED,
    SUCCESS,
    ABORTED,
    CANCELLED
}
