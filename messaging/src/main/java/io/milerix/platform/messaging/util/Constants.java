/*
 * Two fixed strings: a sender display name and an icon image URL.
 */
package io.milerix.platform.messaging.util;

public class Constants {

    public static final String SLACK_USER_NAME  = "Postman";
    public static final String SLACK_USER_ICON_URL  = "https://assets.example/bot_logo.png";
}
