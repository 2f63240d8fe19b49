/*
 * Template choices for an email; EmailMessage defaults to NOTIFICATION.
 */
package io.milerix.platform.common.model.messaging;

public enum EmailTemplate {
    NOTIFICATION,
    GENERIC
}
