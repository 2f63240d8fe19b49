/*
 * Builds the notification controller's route prefix and reads its required "controller" block from
 * platform configuration, failing fast when that block is absent.
 */
package io.milerix.platform.notification.server.util;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.notification.core.util.CoreUtil;
import io.vertx.core.json.JsonObject;

public class ControllerUtil {

    public static String getControllerApiPrefix() {
        // Plain concatenation with no separator added, so an API prefix of "/api" yields
        // "/api/notification".
        return String.format("%s%s", CoreUtil.getApiPrefix(), "/notification");
    }

    public static JsonObject getControllerConfig(JsonObject platformConfigs) {
        JsonObject notificationConfigs = CommonsUtil.getNotificationServiceConfig(platformConfigs);
        JsonObject controllerConfigs = notificationConfigs.getJsonObject("controller");
        // getJsonObject returns null for a missing key, so this throws NullPointerException at
        // startup instead of failing later on use.
        Preconditions.checkNotNull(controllerConfigs, "Notification controller configurations are not provided. " +
                "Please check platform configurations file.");
        return controllerConfigs;
    }
}
