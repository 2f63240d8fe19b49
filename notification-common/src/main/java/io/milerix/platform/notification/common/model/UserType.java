/*
 * Two kinds of user, half of a UserSubscription's identity.
 */
package io.milerix.platform.notification.common.model;

public enum UserType {
    INTERNAL,
    EXTERNAL
}
