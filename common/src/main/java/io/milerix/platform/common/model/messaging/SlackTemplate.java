/*
 * Template choices for a Slack message; SlackMessage defaults to NOTIFICATION.
 */
package io.milerix.platform.common.model.messaging;

public enum SlackTemplate {
    NOTIFICATION,
    GENERIC;
}
