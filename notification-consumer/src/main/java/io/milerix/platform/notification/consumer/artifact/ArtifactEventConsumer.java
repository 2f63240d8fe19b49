/*
 * Turns artifact job events from the broker into notification records stored in the metadata
 * database. Each message body is mapped to a NotificationEvent and kept only if its job type name
 * appears in the job-type-to-event mapping file named in the notification service config. A kept
 * event becomes a Notification with an empty affected-entity list. For schema changes that list is
 * first filled with the entity's dependents from MetaDbService. The record is then inserted into
 * the 'event_notifications' collection, with both database calls using the default delegation
 * token held since construction.
 */
package io.milerix.platform.notification.consumer.artifact;

import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.service.MetaDbService;
import io.milerix.platform.common.service.MetaDbServiceImpl;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.notification.common.model.EntityAffected;
import io.milerix.platform.notification.common.model.EventEntity;
import io.milerix.platform.notification.common.model.Notification;
import io.milerix.platform.notification.common.model.NotificationEvent;
import io.milerix.platform.notification.core.util.CoreUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactEventConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArtifactEventConsumer.class);

    private JsonObject platformConfigs;
    private MetaDbService metaDbService;
    private String serviceToken;

    public ArtifactEventConsumer(JsonObject platformConfigs) {
        this.platformConfigs = platformConfigs;
        this.metaDbService = new MetaDbServiceImpl(platformConfigs);
        // Fetched once and reused for every database call this consumer makes.
        this.serviceToken = CommonsUtil.getDefaultDelegationToken();
    }

    public Handler<JsonObject> getArtifactEventHandler() {
        return (JsonObject message) -> {
            LOGGER.debug("Received message : {}", message);
            NotificationEvent event = message.getJsonObject("body").mapTo(NotificationEvent.class);

            // The mapping is looked up for each incoming message here, whereas UserEventConsumer
            // loads it once in its constructor.
            JsonObject entityJobTypeToEventTypeMap = CoreUtil
                    .getJobTypeToEventMapping(CommonsUtil
                            .getNotificationServiceConfig(platformConfigs).getString("event.mapping.file"));
            EventEntity eventEntity = event.getEventEntity();
            // Only the presence of the job type's name as a key matters here; the mapped event
            // type value is not used by this consumer.
            if (entityJobTypeToEventTypeMap.containsKey(eventEntity.getJobType().name())) {
                Notification notification = new Notification();
                notification.setEvent(event);
                notification.setCreatedAt(new Date());
                notification.setCreatedBy("Artifact Consumer");
                // Starts empty so that non-schema events, and schema changes whose dependent
                // lookup fails, are still stored with an empty list.
                notification.setEntitiesAffected(Lists.newArrayList());
                if (event.getEventEntity().getJobType().equals(EntityJobType.schema_change)) {
                    // The insert waits for the dependent lookup and runs whether or not that
                    // lookup succeeded.
                    getDependentEntities(eventEntity, res -> {
                        if (res.succeeded()) {
                            notification.setEntitiesAffected(res.result());
                        }
                        insertNotificationToMetaDB(notification);
                    });
                } else {
                    insertNotificationToMetaDB(notification);
                }
            } else {
                LOGGER.debug("Job to event type mapping not found for job type '{}'. skipping event {}",
                        eventEntity.getJobType().name(), message);
            }
        };
    }

    private void getDependentEntities(EventEntity eventEntity,
                                      Handler<AsyncResult<List<EntityAffected>>> handler) {
        // Selects dependents of this entity by its id and type, for example {entity_id: <id>,
        // entity_type: <type>}.
        JsonObject query = new JsonObject().put("entity_id", eventEntity.getId())
                .put("entity_type", eventEntity.getType());
        metaDbService.getDependentEntities(new Authentication().setDelegationToken(serviceToken),
                query, res -> {
                    if (res.succeeded()) {
                        JsonArray dependents = res.result();
                        List<EntityAffected> affectedEntities = Lists.newArrayList();
                        dependents.forEach(i -> {
                            JsonObject entry = (JsonObject) i;
                            // Each dependent's entity_id arrives as an object holding the id under
                            // '$oid'. entity_type must equal an EntityType constant name exactly,
                            // because valueOf throws otherwise.
                            affectedEntities.add(new EntityAffected(
                                    entry.getJsonObject("entity_id").getString("$oid"),
                                    EntityType.valueOf(entry.getString("entity_type"))));
                        });
                        handler.handle(Future.succeededFuture(affectedEntities));
                    } else {
                        LOGGER.error("Notification failed to insert : {}", res.cause());
                        handler.handle(Future.failedFuture(res.cause()));
                    }
                });
    }

    private void insertNotificationToMetaDB(Notification notification) {
        LOGGER.info("Publishing notification \n{}",
                Json.encodePrettily(notification));
        // The notification is serialized with JsonObject.mapFrom. The insert result is only logged
        // and is not retried.
        metaDbService.insert(new Authentication().setDelegationToken(serviceToken),
                JsonObject.mapFrom(notification),
                "event_notifications", insRes -> {
                    if (insRes.succeeded()) {
                        LOGGER.info("Notification published successfully");
                    } else {
                        LOGGER.error("Notification failed to publish : {}",
                                insRes.cause());
                    }
                });
    }

}
