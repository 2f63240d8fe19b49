/*
 * Names the two messaging kinds in this package: email and Slack.
 */
package io.milerix.platform.common.model.messaging;

public enum MessagingType {
    EMAIL,
    SLACK
}
