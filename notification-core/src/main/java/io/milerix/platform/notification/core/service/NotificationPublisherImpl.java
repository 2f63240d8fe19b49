/*
 * Manages per-user notification subscriptions kept in the user_notification_subscription
 * collection through MetaDbService, and publishes notification events through a broker producer.
 * Each public operation except deleteUserSubscriptions first checks that the target entity exists
 * in the collection for its type. subscribe and unSubscribe also check the named users against the
 * internal users or external subscribers collections before reading or writing subscription
 * documents. A user's document, keyed by user_id and user_type, holds a list of per-entity
 * subscriptions, so subscribing and unsubscribing rewrite that whole list. All work is
 * asynchronous: callbacks nest validation, lookup and write steps, and each path ends by passing
 * success or a failure cause to the caller's handler.
 */
package io.milerix.platform.notification.core.service;

import com.google.common.collect.Lists;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.event.EventBase;
import io.milerix.platform.common.event.broker.EventFactory;
import io.milerix.platform.common.event.broker.EventProducer;
import io.milerix.platform.common.event.broker.config.ProducerConfig;
import io.milerix.platform.common.event.util.BrokerUtil;
import io.milerix.platform.common.model.RequestContext;
import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.service.MetaDbService;
import io.milerix.platform.common.service.MetaDbServiceImpl;
import io.milerix.platform.common.util.ServiceType;
import io.milerix.platform.notification.common.model.NotificationEvent;
import io.milerix.platform.notification.common.model.Subscription;
import io.milerix.platform.notification.common.model.User;
import io.milerix.platform.notification.common.model.UserSubscription;
import io.milerix.platform.notification.common.model.UserType;
import io.milerix.platform.notification.core.exception.ServiceInitializationException;
import io.milerix.platform.notification.core.exception.SubscriptionProcessingException;
import io.milerix.platform.notification.core.exception.ValidationFailureException;
import io.milerix.platform.notification.core.model.SubscribeRequest;
import io.milerix.platform.notification.core.model.UnsubscribeRequest;
import io.milerix.platform.notification.core.util.CoreUtil;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one broker producer and one metadata-store client, both built in the constructor and
 * shared by every request; no per-request data is stored in fields, so each call's state lives
 * only in its own callback chain.
 */
public class NotificationPublisherImpl implements NotificationPublisher {

    private final Logger LOGGER = LoggerFactory.getLogger(NotificationPublisherImpl.class);

    /**
     * Sends the encoded events in publishEvent; created once by the constructor.
     */
    EventProducer eventProducer;
    /**
     * Performs every find, insert, update and delete in this class, each call carrying the
     * caller's Authentication.
     */
    MetaDbService metaDbService;

    /**
     * Builds both collaborators from the platform configuration, with the producer settings
     * derived for the notification service type.
     */
    public NotificationPublisherImpl(JsonObject platformConfigs) {
        ProducerConfig producerConfig = BrokerUtil.getProducerConfig(ServiceType.NOTIFICATION, platformConfigs);
        // A failed producer start raises ServiceInitializationException from inside this callback;
        // a successful start needs no further action.
        this.eventProducer = EventFactory.getDefaultMessageProducer(producerConfig, evePro -> {
            if (evePro.succeeded()) {
            } else {
                throw new ServiceInitializationException("Failed to initialise notification event producer");
            }
        });
        this.metaDbService = new MetaDbServiceImpl(platformConfigs);
    }

    /**
     * Adds or replaces the subscription to one entity for each requested user, updating users that
     * already have a document and inserting documents for the rest. The reply is sent only after
     * every write callback has returned, and it fails with a SubscriptionProcessingException
     * listing each failed write even when other writes succeeded.
     */
    @Override
    public void subscribe(SubscribeRequest request, RequestContext requestContext, Handler<AsyncResult<String>> requestHandler) {
        LOGGER.debug("In subscribe function");
        // Check if entity id and entity type are valid
        validateEntity(request.getEntityId(), request.getEntityType(), null, requestContext.authentication, valEntity -> {
            if (valEntity.succeeded()) {
                // Check if users present in request are valid
                Map<String, User> userRequestMap = new HashMap<>();
                // Keyed by user id, so a user listed twice keeps only the last entry. The map is
                // later shrunk to users without a matching stored document, so it must be complete
                // before the lookup runs.
                request.getUsers().forEach(u -> {
                    User user = userRequestMap.put(u.getId(), u);
                });
                // Validates the de-duplicated users rather than the raw request list.
                validateUsers(new ArrayList<User>(userRequestMap.values()), requestContext.authentication, valUser -> {
                    if (valUser.succeeded()) {
                        // Filters on user_id only; the user type is compared afterwards in memory.
                        JsonObject findQuery = new JsonObject()
                                .put("user_id", new JsonObject()
                                        .put("$in", new JsonArray(new ArrayList<>(userRequestMap.keySet()))));

                        LOGGER.debug("Find user subscription list query \n{}", Json.encodePrettily(findQuery));
                        // Check if any user level subscriptions entries exists
                        metaDbService.find(requestContext.authentication, findQuery, "user_notification_subscription", findRes -> {
                            if (findRes.succeeded()) {
                                try {
                                    JsonArray userSubscriptionArray = findRes.result();
                                    List<UserSubscription> existingSubscriptions = Lists.newArrayListWithCapacity((userSubscriptionArray.size()));
                                    List<UserSubscription> newSubscriptions = Lists.newArrayListWithCapacity(userRequestMap.size());
                                    // A stored document whose user is in the request with the same
                                    // type gets this entity's subscription replaced and its user
                                    // removed from the map. A document whose type differs is
                                    // skipped, leaving that user in the map to be inserted with
                                    // the requested type. Example: request a/INTERNAL and
                                    // b/EXTERNAL with only a/INTERNAL stored gives a in
                                    // existingSubscriptions and b left for insert.
                                    userSubscriptionArray.forEach(uo -> {
                                        JsonObject userObj = (JsonObject) uo;
                                        UserSubscription userSubscription = userObj.mapTo(UserSubscription.class);
                                        User user = userRequestMap.get(userSubscription.getUserId());
                                        // This return only ends the lambda for this element;
                                        // iteration continues with the next document.
                                        if (user == null || !user.getType().equals(userSubscription.getUserType())) {
                                            return;
                                        }
                                        Subscription subscription = new Subscription(request.getEntityId(), request.getEntityType(), user.getNotifyVia(), user.getNotifyEvents());
                                        subscription.setUpdatedAt(requestContext.getRequestTime());
                                        subscription.setUpdatedBy(requestContext.getAuthentication().getUserName());
                                        // List.remove drops the first element equal to the new
                                        // subscription and add appends the new one, so an equal
                                        // earlier entry gives way to the request's channels and
                                        // events instead of staying alongside it.
                                        userSubscription.getSubscriptions().remove(subscription);
                                        userSubscription.getSubscriptions().add(subscription);
                                        userSubscription.setUpdatedAt(requestContext.getRequestTime());
                                        userSubscription.setUpdatedBy(requestContext.getAuthentication().getUserName());
                                        existingSubscriptions.add(userSubscription);
                                        // Removing the id here is what keeps this user out of the
                                        // insert loop below.
                                        userRequestMap.remove(userSubscription.getUserId());
                                    });
                                    // Whatever remains in the map had no matching stored document;
                                    // each such user gets a new document whose only subscription
                                    // is this entity.
                                    userRequestMap.forEach((id, newUser) -> {
                                        Subscription subscription = new Subscription(request.getEntityId(), request.getEntityType(),
                                                newUser.getNotifyVia(), newUser.getNotifyEvents());
                                        subscription.setUpdatedAt(requestContext.getRequestTime());
                                        subscription.setUpdatedBy(requestContext.getAuthentication().getUserName());
                                        UserSubscription userSubscription = new UserSubscription(newUser.getId(), newUser.getType(), Lists.newArrayList(subscription));
                                        userSubscription.setUpdatedAt(requestContext.getRequestTime());
                                        userSubscription.setUpdatedBy(requestContext.getAuthentication().getUserName());
                                        newSubscriptions.add(userSubscription);
                                    });
                                    LOGGER.trace("Existing user subscriptions: \n{}", Json.encode(existingSubscriptions));
                                    LOGGER.trace("New user subscriptions: \n{}", Json.encode(newSubscriptions));

                                    // Filled by the write callbacks below; its size, not the
                                    // composite result, decides whether the reply fails.
                                    List<String> errorList = Lists.newArrayList();
                                    // the reply waits until every update and insert has ended
                                    List<Future> writes = Lists.newArrayList();
                                    // update existing user level subscription entries
                                    existingSubscriptions.forEach(es -> {
                                        // Each update gets its own future, registered before the
                                        // call starts, so the composite below waits for every
                                        // write.
                                        Future<Void> write = Future.future();
                                        writes.add(write);
                                        // Writes the whole subscriptions list back, replacing the
                                        // stored array rather than patching one element; updatedAt
                                        // is stored as a string formatted by the core date
                                        // formatter.
                                        JsonObject updateObj = new JsonObject()
                                                .put("subscriptions", new JsonArray(es.getSubscriptions()))
                                                .put("updatedAt", CoreUtil.getDateFormatter().format(requestContext.requestTime))
                                                .put("updatedBy", requestContext.getAuthentication().getUserName());
                                        // The filter uses both user_id and user_type, the same
                                        // pair compared in memory above.
                                        JsonObject query = new JsonObject().put("user_id", es.getUserId())
                                                .put("user_type", es.getUserType());

                                        LOGGER.debug("Update user subscription find query \n{}", Json.encodePrettily(query));
                                        LOGGER.debug("Update user subscription update object \n{}", Json.encodePrettily(updateObj));

                                        metaDbService.update(requestContext.authentication, updateObj, query, "user_notification_subscription", updateRes -> {
                                            if (updateRes.succeeded()) {
                                                LOGGER.debug("Successfully updated user subscription list for user: {} and type: {}", es.getUserId(), es.getUserType());
                                            } else {
                                                String msg = String.format("Failed to update user subscription list for user: '%s' and type: '%s'. Error msg : %s", es.getUserId(), es.getUserType(), updateRes.cause().getMessage());
                                                LOGGER.error(msg);
                                                errorList.add(msg);
                                            }
                                            // Completed on success and failure alike, so none of
                                            // these futures fails and the composite waits for all
                                            // callbacks; failures surface only through errorList.
                                            write.complete();
                                        });
                                    });

                                    // create new user level subscription entries
                                    newSubscriptions.forEach(ns -> {
                                        Future<Void> write = Future.future();
                                        writes.add(write);
                                        // Round-trips the model through JSON so the inserted
                                        // document carries the same field names that mapTo reads
                                        // back later.
                                        JsonObject insertObj = new JsonObject(Json.encode(ns));
                                        LOGGER.debug("Insert user subscription object \n{}", Json.encodePrettily(insertObj));

                                        metaDbService.insert(requestContext.authentication, insertObj, "user_notification_subscription", insertRes -> {
                                            if (insertRes.succeeded()) {
                                                LOGGER.debug("Successfully created user subscription list '{}' for user: {} and type: {}", insertRes.result(), ns.getUserId(), ns.getUserType());
                                            } else {
                                                String msg = String.format("Failed to update user subscription list for user: '%s' and type: '%s'. Error msg : %s", ns.getUserId(), ns.getUserType(), insertRes.cause().getMessage());
                                                LOGGER.error(msg);
                                                errorList.add(msg);
                                            }
                                            // As with updates, completion here does not depend on
                                            // whether the insert succeeded.
                                            write.complete();
                                        });
                                    });
                                    // With no existing and no new subscriptions the list is empty
                                    // and the composite completes at once, giving a plain success.
                                    CompositeFuture.all(writes).setHandler(done -> {
                                    // Example: two updates and one insert with one update failing
                                    // give one message, so the caller receives a failure naming
                                    // that user while the other two writes remain in place.
                                    if (errorList.size() != 0) {
                                        requestHandler.handle(Future.failedFuture(new SubscriptionProcessingException(errorList.toString())));
                                    } else {
                                        requestHandler.handle(Future.succeededFuture());
                                    }
                                    });
                                } catch (Exception e) {
                                    // Catches exceptions raised while mapping stored documents or
                                    // building the writes, such as a stored document that cannot
                                    // be mapped to UserSubscription.
                                    LOGGER.error("Unexpected error", e);
                                    requestHandler.handle(Future.failedFuture(e));
                                }
                            } else {
                                // Each failed stage passes its own cause through unchanged, so the
                                // caller sees the error of the first step that failed.
                                requestHandler.handle(Future.failedFuture(findRes.cause()));
                            }
                        });
                    } else {
                        requestHandler.handle(Future.failedFuture(valUser.cause()));
                    }
                });
            } else {
                requestHandler.handle(Future.failedFuture(valEntity.cause()));
            }
        });
    }

    /**
     * Removes one entity from a single user's subscription list. It fails when the user has no
     * subscription document, and succeeds without writing when the document does not contain that
     * entity.
     */
    @Override
    public void unSubscribe(UnsubscribeRequest request, RequestContext requestContext, Handler<AsyncResult<String>> requestHandler) {
        LOGGER.debug("In unsubscribe function");
        // Check if entity id and entity type are valid
        validateEntity(request.getEntityId(), request.getEntityType(), null, requestContext.authentication, val -> {
            if (val.succeeded()) {
                // Check if user id and user type are valid
                List<User> users = new ArrayList<>();
                // Wrapped in a list so the same user validation used by subscribe applies here.
                users.add(request.getUser());
                validateUsers(users, requestContext.authentication, userVal -> {
                    if (userVal.succeeded()) {
                        // Unlike subscribe, this lookup filters on both user_id and user_type and
                        // fetches at most one document; JsonObject stores the enum type by its
                        // name.
                        JsonObject findQuery = new JsonObject().put("user_id", new JsonObject().put("$in", new JsonArray().add(request.getUser().getId())))
                                .put("user_type", request.getUser().getType());
                        LOGGER.debug("Find user subscription query \n{}", Json.encodePrettily(findQuery));
                        // Check if any user level subscriptions entries exists
                        metaDbService.findWithLimit(requestContext.authentication, findQuery, "user_notification_subscription", 1L, h -> {
                            if (h.succeeded()) {
                                try {
                                    JsonArray usersArray = h.result();
                                    // A null or empty result means the user has no subscription
                                    // document, reported as a failure rather than treated as
                                    // nothing to do.
                                    if (usersArray == null || usersArray.size() == 0) {
                                        String msg = String.format("User '%s' is not subscribed to notifications yet.", request.getUser().getId());
                                        LOGGER.debug(msg);
                                        requestHandler.handle(Future.failedFuture(new SubscriptionProcessingException(msg)));
                                        return;
                                    }
                                    JsonObject userObj = usersArray.getJsonObject(0);
                                    LOGGER.info("unsubscribe user '{}' user type '{}'", userObj.getString("user_id"), userObj.getString("user_type"));
                                    UserSubscription userSubscription = userObj.mapTo(UserSubscription.class);
                                    // A probe with no channels or events, used only to look the
                                    // entity up in the stored list through List.indexOf and
                                    // List.remove.
                                    Subscription subscription = new Subscription(request.getEntityId(), request.getEntityType(), null, null);
                                    // When the entity is absent the reply is success with no
                                    // write, so repeating an unsubscribe after the first one still
                                    // succeeds.
                                    if (userSubscription.getSubscriptions().indexOf(subscription) != -1) {
                                        userSubscription.getSubscriptions().remove(subscription);
                                        userSubscription.setUpdatedAt(requestContext.getRequestTime());
                                        userSubscription.setUpdatedBy(requestContext.getAuthentication().getUserName());
                                        LOGGER.trace("Existing user subscription after unsubscribe: \n{}", Json.encode(userSubscription));
                                        // As in subscribe, the full remaining list replaces the
                                        // stored array; removing the last entry writes an empty
                                        // array and keeps the document.
                                        JsonObject updateObj = new JsonObject()
                                                .put("subscriptions", new JsonArray(userSubscription.getSubscriptions()))
                                                .put("updatedAt", CoreUtil.getDateFormatter().format(requestContext.requestTime))
                                                .put("updatedBy", requestContext.getAuthentication().getUserName());
                                        JsonObject query = new JsonObject().put("user_id", userSubscription.getUserId())
                                                .put("user_type", userSubscription.getUserType());
                                        LOGGER.debug("Update user subscription query \n{}", Json.encodePrettily(query));
                                        LOGGER.debug("Update user subscription object \n{}", Json.encodePrettily(updateObj));
                                        metaDbService.update(requestContext.authentication, updateObj, query, "user_notification_subscription", res -> {
                                            if (res.succeeded()) {
                                                LOGGER.debug("Successfully updated user subscription list for user: {} and type: {}", userSubscription.getUserId(), userSubscription.getUserType());
                                                requestHandler.handle(Future.succeededFuture());
                                            } else {
                                                String msg = String.format("Failed to update user subscription list for user: '%s' and type: '%s'. Error msg : %s", userSubscription.getUserId(), userSubscription.getUserType(), res.cause().getMessage());
                                                LOGGER.error(msg);
                                                requestHandler.handle(Future.failedFuture(new SubscriptionProcessingException(msg)));
                                            }
                                        });
                                    } else {
                                        requestHandler.handle(Future.succeededFuture());
                                    }
                                } catch (Exception e) {
                                    LOGGER.error("Unexpected error", e);
                                    requestHandler.handle(Future.failedFuture(e));
                                }
                            } else {
                                requestHandler.handle(Future.failedFuture(h.cause()));
                            }
                        });

                    } else {
                        requestHandler.handle(Future.failedFuture(userVal.cause()));
                    }
                });
            } else {
                requestHandler.handle(Future.failedFuture(val.cause()));
            }
        });
    }

    /**
     * Validates the event's entity, assigns a new id and hands the JSON-encoded event to the
     * producer. The request must be a NotificationEvent, since the casts below throw
     * ClassCastException otherwise. Events for delete_entity jobs pass without an existence check
     * because validateEntity returns early for that job type.
     */
    public void publishEvent(EventBase request, RequestContext requestContext, Handler<AsyncResult<String>> requestHandler) {
        LOGGER.debug("In publishEvent function");
        // Check if entity id and entity type are valid
        validateEntity(((NotificationEvent) request).getEventEntity().getId(),
                ((NotificationEvent) request).getEventEntity().getType(),
                ((NotificationEvent) request).getEventEntity().getJobType(),
                requestContext.authentication,
                val -> {
                    if (val.succeeded()) {
                        // Replaces any id already on the event with a new ObjectId hex string; it
                        // runs before encoding so the new id is part of the produced payload.
                        request.setId(new ObjectId().toString());
                        // Only success or the producer's failure cause reaches the caller; the
                        // producer's result value is not passed on.
                        eventProducer.produce(new JsonObject(Json.encode(request)), h -> {
                            if (h.succeeded()) {
                                requestHandler.handle(Future.succeededFuture());
                            } else {
                                requestHandler.handle(Future.failedFuture(h.cause()));
                            }
                        });
                    } else {
                        requestHandler.handle(Future.failedFuture(val.cause()));
                    }
                });
    }

    /**
     * Deletes the subscription documents matching one user id and type, with no user or entity
     * validation; the outcome is whatever the delete call reports.
     */
    @Override
    public void deleteUserSubscriptions(UserType userType, String userId, RequestContext requestContext, Handler<AsyncResult<String>> requestHandler) {
        LOGGER.debug("In get subscribers function");
        // JsonObject stores the enum by its name, so user_type is compared against the constant's
        // name.
        JsonObject findQuery = new JsonObject().put("user_id", userId)
                .put("user_type", userType);
        LOGGER.debug("Find user subscribers query \n{}", Json.encodePrettily(findQuery));
        metaDbService.delete(requestContext.authentication, findQuery, "user_notification_subscription", findRes -> {
            if (findRes.succeeded()) {
                LOGGER.debug("Successfully deleted subscriptions for user {} of type {}", userId, userType);
                requestHandler.handle(Future.succeededFuture());
            } else {
                requestHandler.handle(Future.failedFuture(findRes.cause()));
            }
        });
    }

    /**
     * Lists the users subscribed to one entity, each with the channels and events of their
     * subscription to it, returned as a JSON-encoded SubscribeRequest. With no subscribers the
     * reply is still a success carrying an empty users list.
     */
    @Override
    public void getSubscribers(EntityType entityType, String entityId, RequestContext requestContext, Handler<AsyncResult<JsonObject>> requestHandler) {
        LOGGER.debug("In get subscribers function");
        // Check if entity id and entity type are valid
        validateEntity(entityId, entityType, null, requestContext.authentication, valEntity -> {
            if (valEntity.succeeded()) {
                // Find user subscriptions that contain this entity
                JsonObject findQuery = new JsonObject()
                        .put("subscriptions", new JsonObject().put("$elemMatch", new JsonObject().put("entity_id", entityId)));

                // $elemMatch selects documents whose subscriptions array has at least one element
                // with this entity_id; the entity type is not part of the filter.
                LOGGER.debug("Find entity subscribers query \n{}", Json.encodePrettily(findQuery));
                metaDbService.find(requestContext.authentication, findQuery, "user_notification_subscription", findRes -> {
                    if (findRes.succeeded()) {
                        try {
                            JsonArray users = findRes.result();
                            // Pre-filled with the requested id and type so both branches below
                            // return the same shape.
                            SubscribeRequest result = new SubscribeRequest();
                            result.setEntityId(entityId);
                            result.setEntityType(entityType);
                            if (users != null && users.size() != 0) {
                                List<User> entitySubscribers = Lists.newArrayListWithCapacity(users.size());
                                users.forEach(s -> {
                                    UserSubscription userSubscription = ((JsonObject) s).mapTo(UserSubscription.class);
                                    List<Subscription> subscriptions = userSubscription.getSubscriptions();
                                    // Locates this entity's entry inside the matched document
                                    // through List.indexOf with an id-only probe, then reads its
                                    // notify settings.
                                    Subscription subscription = subscriptions.get(subscriptions.indexOf(new Subscription(entityId)));
                                    // Per-entity fields come from the subscription, but updatedBy
                                    // comes from the document level, so it names whoever last
                                    // changed any of this user's subscriptions.
                                    User user = new User();
                                    user.setId(userSubscription.getUserId()).setType(userSubscription.getUserType())
                                            .setNotifyEvents(subscription.getNotifyEvents())
                                            .setNotifyVia(subscription.getNotifyVia())
                                            .setUpdatedAt(subscription.getUpdatedAt())
                                            .setUpdatedBy(userSubscription.getUpdatedBy());
                                    // Overwrites the result's entity type with the stored one on
                                    // every iteration, so the value from the last matched document
                                    // is what gets returned.
                                    result.setEntityType(subscription.getEntityType());
                                    entitySubscribers.add(user);
                                });
                                result.setUsers(entitySubscribers);
                                requestHandler.handle(Future.succeededFuture(new JsonObject(Json.encode(result))));
                            } else {
                                LOGGER.debug("No entity subscription found for entity id \n{}", entityId);
                                result.setUsers(Lists.newArrayListWithCapacity(0));
                                requestHandler.handle(Future.succeededFuture(new JsonObject(Json.encode(result))));
                            }
                        } catch (Exception e) {
                            requestHandler.handle(Future.failedFuture(e));
                        }
                    } else {
                        requestHandler.handle(Future.failedFuture(findRes.cause()));
                    }
                });
            } else {
                requestHandler.handle(Future.failedFuture(valEntity.cause()));
            }
        });
    }


    /**
     * Splits users by type, looks up each group in its own collection in parallel, and fails with
     * one ValidationFailureException listing the unknown ids of both groups. Any type other than
     * EXTERNAL is checked against the users collection.
     */
    private void validateUsers(List<User> users, Authentication authentication, Handler<AsyncResult<String>> handler) {
        LOGGER.debug("In validate users function");
        List<User> internalUser = Lists.newArrayList();
        List<User> externalUser = Lists.newArrayList();
        users.forEach(u -> {
            if (u.getType().equals(UserType.EXTERNAL)) {
                externalUser.add(u);
            } else {
                internalUser.add(u);
            }
        });
        // Both lookups run even when a group is empty; an empty group yields equal counts in
        // getInvalidUserList and therefore no messages.
        Future<JsonArray> f1 = Future.future();
        Future<JsonArray> f2 = Future.future();

        getUsers(internalUser, "users", UserType.INTERNAL, authentication, f1.completer());
        getUsers(externalUser, "notification_subscribers", UserType.EXTERNAL, authentication, f2.completer());

        // CompositeFuture.all fails as soon as either lookup fails, and that cause is passed on
        // without the per-user comparison.
        CompositeFuture.all(f1, f2).setHandler(ar -> {
            if (ar.succeeded()) {
                JsonArray existingInternalUsers = f1.result();
                JsonArray existingExternalUsers = f2.result();

                LOGGER.trace("Existing internal users \n{}", Json.encode(existingInternalUsers));
                LOGGER.trace("Existing external users \n{}", Json.encode(existingExternalUsers));

                // Messages from both groups are combined so one failure reports every missing
                // user.
                List<String> errorMsgs = Lists.newArrayList();
                errorMsgs.addAll(getInvalidUserList(existingInternalUsers, internalUser, UserType.INTERNAL));
                errorMsgs.addAll(getInvalidUserList(existingExternalUsers, externalUser, UserType.EXTERNAL));
                if (errorMsgs.size() != 0) {
                    LOGGER.error("Failed to validate users with errors: {}", errorMsgs);
                    handler.handle(Future.failedFuture(new ValidationFailureException(errorMsgs.toString())));
                } else {
                    handler.handle(Future.succeededFuture());
                }
            } else {
                handler.handle(Future.failedFuture(ar.cause()));
            }
        });

    }

    /**
     * Returns one message per requested id of this type that the lookup did not return. The
     * comparison only runs when the counts differ, so equal counts yield no messages. Example:
     * requested a, b, c and found a, c: counts 3 and 2 differ, removing the found ids leaves b,
     * giving "User with id 'b' and type 'INTERNAL' not found".
     */
    private List<String> getInvalidUserList(JsonArray existingUsers, List<User> requestUsers, UserType userType) {
        LOGGER.debug("In get invalidate user list function");
        List<String> errorMsgs = Lists.newArrayList();
        if (!(existingUsers.size() == requestUsers.size())) {
            List<String> extIds = Lists.newArrayListWithCapacity(existingUsers.size());
            List<String> reqIds = Lists.newArrayListWithCapacity(requestUsers.size());
            existingUsers.forEach(eu -> {
                JsonObject user = (JsonObject) eu;
                // external users have object ids, which come back as {"$oid": id}
                extIds.add(userType.equals(UserType.EXTERNAL) ? user.getJsonObject("_id").getString("$oid") : user.getString("_id"));
            });
            requestUsers.forEach(u -> {
                reqIds.add(u.getId());
            });
            // removeAll drops every occurrence of each found id, so only ids missing from the
            // lookup remain.
            reqIds.removeAll(extIds);
            if (reqIds.size() != 0) {
                reqIds.forEach(id -> errorMsgs.add(String.format("User with id '%s' and type '%s' not found", id, userType)));
            }
        }
        return errorMsgs;
    }

    /**
     * Queries one collection for documents whose _id is among the given users' ids and passes the
     * raw result array on. On failure it reports a message joining a fixed text and the cause's
     * message, not the original exception.
     */
    private void getUsers(List<User> users, String collection, UserType userType, Authentication authentication, Handler<AsyncResult<JsonArray>> handler) {
        LOGGER.debug("In getUsers function");
        JsonArray usersArray = new JsonArray();
        // External ids are wrapped as {"$oid": id} so the query matches ObjectId keys, while other
        // ids are matched as plain strings. For example ids x and y become
        // [{"$oid":"x"},{"$oid":"y"}] for EXTERNAL and ["x","y"] otherwise.
        if (userType.equals(UserType.EXTERNAL)) {
            users.forEach(u -> usersArray.add(new JsonObject().put("$oid", u.getId())));
        } else {
            users.forEach(u -> usersArray.add(u.getId()));
        }
        JsonObject findQuery = new JsonObject().put("_id", new JsonObject().put("$in", usersArray));
        LOGGER.debug("Find users query for {} user type \n{}", userType, Json.encodePrettily(findQuery));
        metaDbService.find(authentication, findQuery, collection, h -> {
            if (h.succeeded()) {
                JsonArray arr = h.result();
                handler.handle(Future.succeededFuture(arr));
            } else {
                String msg = "Failed to validate users";
                LOGGER.error(msg, h.cause());
                handler.handle(Future.failedFuture(msg + "," + h.cause().getMessage()));
            }
        });
    }

    /**
     * Succeeds with the stored entity document when an entity with this _id exists in the
     * collection for its type. delete_entity jobs skip the lookup and succeed with a null result,
     * so an event about an entity being deleted is not rejected for missing it.
     */
    private void validateEntity(String entityId, EntityType entityType, EntityJobType entityJobType, Authentication authentication, Handler<AsyncResult<JsonObject>> handler) {
        LOGGER.debug("In validate entity function");
        if (entityJobType != null && entityJobType.equals(EntityJobType.delete_entity)) {
            LOGGER.debug("Skipping validation as this is delete entity job");
            handler.handle(Future.succeededFuture());
            return;
        }
        JsonObject findQuery = new JsonObject().put("_id", entityId);
        LOGGER.debug("find entity query \n{}", Json.encodePrettily(findQuery));
        metaDbService.findOne(authentication, findQuery, getCollectionName(entityType), h -> {
            if (h.succeeded()) {
                JsonObject entityObj = h.result();
                // Both a null document and one with no backing map count as not found, reported as
                // ValidationFailureException rather than as a lookup error.
                if (entityObj == null || entityObj.getMap() == null) {
                    String msg = String.format("Entity with id '%s' and type '%s' not found", entityId, entityType);
                    LOGGER.error(msg, h.cause());
                    handler.handle(Future.failedFuture(new ValidationFailureException(msg)));
                } else {
                    handler.handle(Future.succeededFuture(entityObj));
                }
            } else {
                // A failed lookup yields a string failure combining this message with the cause's
                // message, unlike the not-found exception above.
                String msg = String.format("Failed to validate entity '%s' of type '%s'", entityId, entityType);
                LOGGER.error(msg, h.cause());
                handler.handle(Future.failedFuture(msg + "," + h.cause().getMessage()));
            }
        });
    }

    /**
     * Maps each of six entity types to the collection holding that kind of entity; any other type
     * returns the initial value unchanged.
     */
    private String getCollectionName(EntityType entityType) {
        LOGGER.debug("In get collection name function");
        String collectionName = "";
        if (entityType.equals(EntityType.source)) {
            collectionName = "sources";
        } else if (entityType.equals(EntityType.pipeline)) {
            collectionName = "pipelines";
        } else if (entityType.equals(EntityType.cube)) {
            collectionName = "cubes";
        } else if (entityType.equals(EntityType.table)) {
            collectionName = "tables";
        } else if (entityType.equals(EntityType.workflow)) {
            collectionName = "workflows";
        } else if(entityType.equals(EntityType.table_group)){
            collectionName = "table_groups";
        }
        return collectionName;
    }


}
