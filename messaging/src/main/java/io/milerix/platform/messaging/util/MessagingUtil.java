/*
 * Returns a fixed path prefix for the message API.
 */
package io.milerix.platform.messaging.util;

public class MessagingUtil {
    public static String getApiVersion()
    {
        return "/api/v1/message";

    }
}
