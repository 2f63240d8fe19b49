/*
 * Delivery channels a subscription can list in notifyVia.
 */
package io.milerix.platform.notification.common.model;

public enum NotificationChannel {
    SLACK,
    EMAIL,
    SMS;
}
