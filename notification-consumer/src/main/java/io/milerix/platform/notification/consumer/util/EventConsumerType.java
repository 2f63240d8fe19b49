/*
 * Maps a consumer name, compared without regard to case, to one of three event consumer constants
 * and rejects any other name with an exception.
 */
package io.milerix.platform.notification.consumer.util;

import io.milerix.platform.notification.core.exception.UnSupportedConsumerException;

public enum EventConsumerType {
    ARTIFACT("artifact"),
    USER("user"),
    LINEAGE_SERVICE("lineage_service");

    public String value;

    EventConsumerType(String value){
        this.value = value;
    }

    /**
     * Checks the name against each constant's value ignoring case, so "USER" and "user" both give
     * USER; a null name throws NullPointerException before any match.
     */
    public static EventConsumerType getConsumer(String name) {
        if (name.equalsIgnoreCase(ARTIFACT.value)){
            return ARTIFACT;
        }else if (name.equalsIgnoreCase(USER.value)){
            return USER;
        }
        else if (name.equalsIgnoreCase(LINEAGE_SERVICE.value)){
            return LINEAGE_SERVICE;
        }
        else {
            // Any unmatched name ends here, quoted in the exception message.
            throw new UnSupportedConsumerException(String.format("Invalid event consumer '%s'", name));
        }
    }
}
