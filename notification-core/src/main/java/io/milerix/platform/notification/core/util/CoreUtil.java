/*
 * Static helpers for the notification module: an API path prefix, loading an event to job type
 * mapping from a JSON file and inverting it, a UTC date formatter, and lookups of named sections
 * in a platform configuration object. Each config lookup fails fast with a NullPointerException
 * that names the missing section.
 */
package io.milerix.platform.notification.core.util;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.util.CommonsUtil;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class CoreUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm a z";

    public static String getApiPrefix() {
        return "/api/v1";
    }

    public static JsonObject getEventToJobTypeMapping(String eventMappingFilePath) {
        // A null path throws here, before any file access, with a message pointing at the
        // configuration.
        Preconditions.checkNotNull(eventMappingFilePath, "event mappings json file path is not provided. Please check platform configurations file.");
        return CommonsUtil.getJsonFromFile(eventMappingFilePath);
    }

    // Inverts the event -> job types mapping into job type -> event
    public static JsonObject getJobTypeToEventMapping(String eventMappingFilePath) {
        JsonObject eventTojobMappingObject = getEventToJobTypeMapping(eventMappingFilePath);

        JsonObject jobToEventMap = new JsonObject();
        eventTojobMappingObject.getMap().forEach((k, v) -> {
            // Each value must decode to an ArrayList of strings; any other shape fails the cast
            // with a ClassCastException.
            JsonArray arr = new JsonArray((ArrayList) v);
            // For {"e1":["j1","j2"]} the result is {"j1":"e1","j2":"e1"}; a job type listed under
            // two events keeps whichever event is visited last, since put overwrites.
            arr.forEach(i -> jobToEventMap.put((String) i, k));
        });

        return jobToEventMap;
    }

    public static DateFormat getDateFormatter() {
        // A new instance per call keeps callers from sharing one SimpleDateFormat, which is not
        // thread-safe; output is in UTC, with hours 00-23 followed by an AM/PM marker and the zone
        // name.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    static JsonObject getNotificationServiceConfig(JsonObject platformConfigs) {
        JsonObject notificationConfigs = platformConfigs.getJsonObject("notification-service");
        Preconditions.checkNotNull(notificationConfigs, String.format("%s configurations are not provided. Please check platform configurations file.", "notification-service"));
        return notificationConfigs;
    }

    static JsonObject getMetaDBServiceConfig(JsonObject platformConfigs) {
        JsonObject metadbServiceConfigs = platformConfigs.getJsonObject("metadb-service");
        Preconditions.checkNotNull(metadbServiceConfigs, String.format("%s configurations are not provided. Please check platform configurations file.", "metadb-service"));
        return metadbServiceConfigs;
    }

    static JsonObject getRabbitMQConfig(JsonObject platformConfigs) {
        JsonObject rabbitMQConfig = platformConfigs.getJsonObject("rabbitmq");
        Preconditions.checkNotNull(rabbitMQConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "rabbitmq"));
        return rabbitMQConfig;
    }

    static JsonObject getMessageBrokerConfig(JsonObject platformConfigs) {
        // Goes through CommonsUtil for the notification-service section, not the local helper of
        // the same name; the broker, producer and consumer lookups all do this.
        JsonObject notificationConfigs = CommonsUtil.getNotificationServiceConfig(platformConfigs);
        JsonObject messageBrokerConfig = notificationConfigs.getJsonObject("broker");
        Preconditions.checkNotNull(messageBrokerConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "broker"));
        return messageBrokerConfig;
    }

    static JsonObject getProducerConfig(JsonObject platformConfigs) {
        JsonObject notificationConfigs = CommonsUtil.getNotificationServiceConfig(platformConfigs);
        JsonObject producerConfig = notificationConfigs.getJsonObject("producer");
        Preconditions.checkNotNull(producerConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "producer"));
        return producerConfig;
    }

    static JsonObject getConsumerConfig(JsonObject platformConfigs) {
        JsonObject notificationConfigs = CommonsUtil.getNotificationServiceConfig(platformConfigs);
        JsonObject messageBrokerConfig = notificationConfigs.getJsonObject("consumer");
        Preconditions.checkNotNull(messageBrokerConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "consumer"));
        return messageBrokerConfig;
    }



}
