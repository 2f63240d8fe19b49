package io.milerix.platform.notification.common.exception;

/**
 * Declared by NotificationClient.publishEvent for a failed publish.
 */
public class PublishEventException extends Exception {
}
