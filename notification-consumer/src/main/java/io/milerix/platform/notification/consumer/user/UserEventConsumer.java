/*
 * Delivers user notifications for entity events by e-mail and Slack. For each broker message, the
 * body is validated as a NotificationEvent and the 'user_notification_subscription' collection is
 * searched for users subscribed to the event's entity. The matching internal and external users
 * are then fetched from two collections in parallel. Once both lookups finish, each subscription
 * is checked against the event's job type and status. Qualifying users add their e-mail address to
 * one recipient set or their Slack channels to a map keyed by Slack token, after which one e-mail
 * and one Slack message per token are sent through MessagingService.
 */
package io.milerix.platform.notification.consumer.user;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.milerix.platform.common.event.EventJobType;
import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.model.messaging.EmailMessage;
import io.milerix.platform.common.model.messaging.SlackMessage;
import io.milerix.platform.common.service.MessagingService;
import io.milerix.platform.common.service.MessagingServiceImpl;
import io.milerix.platform.common.service.MetaDbService;
import io.milerix.platform.common.service.MetaDbServiceImpl;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.notification.common.model.EventMessage;
import io.milerix.platform.notification.common.model.NotificationChannel;
import io.milerix.platform.notification.common.model.NotificationEvent;
import io.milerix.platform.notification.common.model.Subscription;
import io.milerix.platform.notification.common.model.UserSubscription;
import io.milerix.platform.notification.common.model.UserType;
import io.milerix.platform.notification.core.exception.ValidationFailureException;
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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserEventConsumer {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserEventConsumer.class);

    private MetaDbService metaDbService;
    private MessagingService messagingService;
    private JsonObject platformConfigs;
    /**
     * Loaded once in the constructor. It maps a job type name to an event type name, which is
     * upper-cased into an EventJobType.
     */
    private JsonObject entityJobTypeToEventTypeMap;
    private String serviceToken;

    public UserEventConsumer(JsonObject platformConfigs) {
        this.platformConfigs = platformConfigs;
        this.metaDbService = new MetaDbServiceImpl(platformConfigs);
        this.messagingService = new MessagingServiceImpl(CommonsUtil.getMessagingServiceConfig(platformConfigs));

        this.entityJobTypeToEventTypeMap = CoreUtil.getJobTypeToEventMapping(CommonsUtil
                .getNotificationServiceConfig(platformConfigs).getString("event.mapping.file"));
        this.serviceToken = CommonsUtil.getDefaultDelegationToken();
    }


    public Handler<JsonObject> getUserEventHandler() {
        return (JsonObject message) -> {
            LOGGER.debug("Received event: \n{}", Json.encodePrettily(message));

            JsonObject eventObject = message.getJsonObject("body");
            // A message without a 'body' fails with NullPointerException before any database work
            // starts.
            Preconditions.checkNotNull(eventObject,
                    "Event was not created properly. Event body cannot be null. Skipping this event ...");

            NotificationEvent event = eventObject.mapTo(NotificationEvent.class);
            // Validation errors abort the event with ValidationFailureException, which lists every
            // error collected in the context.
            ValidationContext context = event.validate();
            if (context.hasErrors()) {
                throw new ValidationFailureException(String.format("Invalid event. Errors %s", context.getErrorList()));
            }

            // Builds {subscriptions: {$elemMatch: {entity_id: <id>}}}, which matches user
            // documents having at least one subscription entry for this entity.
            JsonObject entityIdObj = new JsonObject()
                    .put("entity_id", event.getEventEntity().getId());
            JsonObject subscriptionObj = new JsonObject()
                    .put("$elemMatch", entityIdObj);

            JsonObject findQuery = new JsonObject()
                    .put("subscriptions", subscriptionObj);

            LOGGER.debug("Find user subscriptions by entity id query \n{}", Json.encodePrettily(findQuery));

            metaDbService.find(new Authentication().setDelegationToken(serviceToken),
                    findQuery, "user_notification_subscription",
                    findUserSubscriptionHandler(event));
        };
    }

    private Handler<AsyncResult<JsonArray>> findUserSubscriptionHandler(NotificationEvent event) {
        return (AsyncResult<JsonArray> handler) -> {
            if (handler.succeeded()) {
                try {
                    JsonArray result = handler.result();
                    LOGGER.debug("Total user subscriptions of entity id '{}' is: {}",
                            event.getEventEntity().getId(), result.size());

                    // Each list is sized to the result count, and all three are filled in a single
                    // pass over the result.
                    List<UserSubscription> userSubscriptions = Lists.newArrayListWithCapacity(result.size());
                    List<String> internalUserIds = Lists.newArrayListWithCapacity(result.size());
                    List<String> externalUserIds = Lists.newArrayListWithCapacity(result.size());

                    result.forEach(us -> {
                        UserSubscription userSubscription = ((JsonObject) us).mapTo(UserSubscription.class);
                        userSubscriptions.add(userSubscription);
                        // Any user type other than INTERNAL is treated as external.
                        if (userSubscription.getUserType().equals(UserType.INTERNAL)) {
                            internalUserIds.add(userSubscription.getUserId());
                        } else {
                            externalUserIds.add(userSubscription.getUserId());
                        }
                    });

                    Future<JsonArray> f1 = Future.future();
                    Future<JsonArray> f2 = Future.future();

                    // Both lookups start together. An empty id list completes its future at once
                    // with an empty array, so CompositeFuture.all still completes when every
                    // subscriber has the same type.
                    getUsers(internalUserIds, "users", UserType.INTERNAL, f1.completer());
                    getUsers(externalUserIds, "notification_subscribers", UserType.EXTERNAL, f2.completer());

                    // all fails if either lookup fails. In that case nothing is sent and only the
                    // cause is logged.
                    CompositeFuture.all(f1, f2)
                            .setHandler((AsyncResult<CompositeFuture> ar) -> {
                                if (ar.succeeded()) {
                                    JsonArray existingInternalUsers = f1.result();
                                    JsonArray existingExternalUsers = f2.result();
                                    LOGGER.trace("Existing internal users \n{}", Json.encode(existingInternalUsers));
                                    LOGGER.trace("Existing external users \n{}", Json.encode(existingExternalUsers));

                                    Set<String> emailRecipients = Sets.newHashSet();
                                    // Keyed by Slack token, so users sharing a token are merged
                                    // into one message carrying the union of their channels.
                                    Map<String, Set<String>> slackRecipients = new HashMap<>();
                                    userSubscriptions.forEach((UserSubscription us) -> {
                                        // Picks this entity's entry out of the user's list of
                                        // subscriptions.
                                        Subscription entitySubscription = us.findEntitySubscription(event.getEventEntity().getId());
                                        JsonObject userObject;
                                        if (us.getUserType().equals(UserType.INTERNAL)) {
                                            userObject = getUserObject(existingInternalUsers, us.getUserId(), UserType.INTERNAL);
                                        } else {
                                            userObject = getUserObject(existingExternalUsers, us.getUserId(), UserType.EXTERNAL);
                                        }

                                        // A subscription whose user is absent from the fetched
                                        // users, or whose user document has an unexpected _id
                                        // shape, gets null here and is skipped.
                                        if (userObject == null) {
                                            LOGGER.debug("User '{}' not found. Skipping ...", us.getUserId());
                                            return;
                                        }

                                        // Precondition: the mapping must hold the job type's name,
                                        // and its value, upper-cased, must name an EventJobType
                                        // constant. Otherwise this line throws.
                                        EventJobType eventJobType = EventJobType
                                                .valueOf(entityJobTypeToEventTypeMap.getString(
                                                        event.getEventEntity().getJobType().toString()).toUpperCase());
                                        // The decision to notify is made per subscription, from
                                        // the mapped event type and the event's job status.
                                        if (entitySubscription.shouldNotify(eventJobType, event.getEventEntity().getJobStatus())) {
                                            entitySubscription.getNotifyVia().forEach((NotificationChannel nv) -> {
                                                if (nv.equals(NotificationChannel.SLACK)) {
                                                    addSlackForUser(us, slackRecipients, userObject);
                                                } else if (nv.equals(NotificationChannel.EMAIL)) {
                                                    addEmailIdForUser(us, emailRecipients, userObject);
                                                } else {
                                                    // This exception leaves the forEach over all
                                                    // subscriptions, so no e-mail or Slack message is
                                                    // sent for this event.
                                                    throw new RuntimeException(String.format("Notification type '%s' is not supported", nv));
                                                }
                                            });
                                        } else {
                                            LOGGER.trace("User '{}' not subscribed for the job. Skipping ...", us.getUserId());
                                        }
                                    });

                                    LOGGER.debug("Slack notification recipients: {}", slackRecipients.toString());
                                    // Slack goes out before e-mail. Each send step logs and
                                    // returns on its own when it has no recipients.
                                    sendSlackNotification(slackRecipients, event.getMessage());

                                    LOGGER.debug("Email notification recipients: {}", emailRecipients);
                                    sendEmailNotification(emailRecipients, event.getMessage());
                                } else {
                                    LOGGER.error("Failed to retrieve user", ar.cause());
                                }
                            });
                } catch (Exception ex) {
                    LOGGER.error(ex.getMessage());
                    throw new RuntimeException(ex.getMessage());
                }
            } else {
                // The message has one placeholder, so SLF4J takes the trailing cause as the logged
                // exception.
                LOGGER.error("Failed to find user subscriptions for entity id '{}'",
                        event.getEventEntity().getId(), handler.cause());
            }
        };
    }


    /**
     * Looks up the given user ids in the collection; external user ids are matched as object ids.
     */
    private void getUsers(List<String> users, String collection, UserType userType,
                          Handler<AsyncResult<JsonArray>> handler) {
        // If the list is empty we can bail early.
        if (users == null || users.size() == 0) {
            // Completing at once with an empty array means no $in query is run with zero ids, and
            // the caller's CompositeFuture can still proceed.
            handler.handle(Future.succeededFuture(new JsonArray()));
            return;
        }

        try {
            JsonArray userArray = new JsonArray();
            // External ids are wrapped as {$oid: id} so they match object-id keys, while internal
            // ids go into $in as plain strings. For example, external ids [a, b] give {_id: {$in:
            // [{$oid: a}, {$oid: b}]}}.
            if (userType.equals(UserType.EXTERNAL)) {
                users.forEach(u -> userArray.add(new JsonObject().put("$oid", u)));
            } else {
                users.forEach(u -> userArray.add(u));
            }

            JsonObject findQuery = new JsonObject()
                    .put("_id", new JsonObject().put("$in", userArray));

            LOGGER.debug("Find users query for {} user type \n{}", userType, Json.encodePrettily(findQuery));

            metaDbService.find(new Authentication().setDelegationToken(serviceToken), findQuery,
                    collection, (AsyncResult<JsonArray> h) -> {
                        if (h.succeeded()) {
                            JsonArray arr = h.result();
                            handler.handle(Future.succeededFuture(arr));
                        } else {
                            String msg = "Failed to retrieve users";
                            LOGGER.error(msg, h.cause());
                            // The failure carries one string made of the fixed message and the
                            // cause's message, not the cause object itself.
                            handler.handle(Future.failedFuture(msg + "," + h.cause().getMessage()));
                        }
                    });
        } catch (Exception e) {
            LOGGER.error("Failed to get users", e);
            // Errors while building the query are passed to the handler rather than thrown, so the
            // caller's future still completes.
            handler.handle(Future.failedFuture(e));
        }
    }

    /**
     * Scans the fetched users in order for the one whose _id matches. Internal users compare _id
     * as a string, and external users compare the '$oid' inside _id. Returns null when no user
     * matches, when the array is null, or when a document's shape makes the comparison throw.
     */
    private JsonObject getUserObject(JsonArray usersArray, String userId, UserType userType) {
        if (usersArray == null) return null;
        try {
            for (int i = 0; i < usersArray.size(); i++) {
                if ((userType.equals(UserType.INTERNAL) && usersArray.getJsonObject(i).getString("_id").equals(userId)) ||
                        (userType.equals(UserType.EXTERNAL) && usersArray.getJsonObject(i).getJsonObject("_id").getString("$oid").equals(userId))) {
                    return usersArray.getJsonObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            LOGGER.error("Failed to get user object", e);
        }
        return null;
    }

    private void sendEmailNotification(Set<String> emailRecipients, EventMessage eventMessage) {
        // An empty set only logs and returns, so no e-mail request is made.
        if (emailRecipients == null || emailRecipients.size() == 0) {
            LOGGER.error("No recipients found to send email. skipping ...");
            return;
        }

        LOGGER.debug("Event message to send: {}", eventMessage);
        LOGGER.debug("Total Email recipients: {}", emailRecipients.size());
        EmailMessage message = new EmailMessage();
        // One message goes to all recipients together, and its subject is the event message text.
        message.setRecipients(new ArrayList<>(emailRecipients)).setSubject(eventMessage.getText());
        // The body is the pretty-printed summary, or '{}' when there is none; the Slack path uses
        // an empty string instead.
        if (eventMessage.getSummary() != null)
            message.setBody(Json.encodePrettily(eventMessage.getSummary()));
        else
            message.setBody("{}");

        LOGGER.debug("Email request body: \n{}", Json.encodePrettily(message));

        messagingService.sendEmail(new Authentication().setDelegationToken(serviceToken), message, emailHandler -> {
            if (emailHandler.succeeded()) {
                LOGGER.info("Emailed notification successfully");
            } else {
                LOGGER.error("Failed to send email", emailHandler.cause());
            }
        });
    }

    private void sendSlackNotification(Map<String, Set<String>> slackRecipients, EventMessage eventMessage) {
        if (slackRecipients == null || slackRecipients.size() == 0) {
            LOGGER.error("No recipients found to send slack. skipping ...");
            return;
        }

        // Sends one Slack request per token, carrying every channel gathered for that token. A
        // token with an empty channel set is skipped.
        slackRecipients.forEach((String slackToken, Set<String> channels) -> {
            if (channels == null || channels.size() == 0) {
                LOGGER.error("No slack channel mapping found for the token. skipping message send ...");
                return;
            }

            SlackMessage message = new SlackMessage();
            message.setToken(slackToken).setChannels(new ArrayList<>(channels)).setSubject(eventMessage.getText());
            if (eventMessage.getSummary() != null)
                message.setBody(Json.encodePrettily(eventMessage.getSummary()));
            else
                message.setBody("");

            LOGGER.debug("Slack request body: \n{}", Json.encodePrettily(message));

            messagingService.sendSlack(new Authentication().setDelegationToken(serviceToken), message, slackHandler -> {
                if (slackHandler.succeeded()) {
                    LOGGER.info("Posted slack message successfully");
                } else {
                    LOGGER.error("Failed to send slack", slackHandler.cause());
                }
            });
        });
    }

    private void addSlackForUser(UserSubscription userSubscription,
                                 Map<String, Set<String>> slackRecipients, JsonObject userObject) {
        try {
            // Reads profile.medium.slack_details, which needs a 'token' string and a 'channels'
            // array. Any missing level makes Preconditions throw, and the catch below turns that
            // into a log entry, so that user simply gets no Slack message.
            JsonObject userProfileObject = userObject.getJsonObject("profile");
            Preconditions.checkNotNull(userProfileObject, "user profile is null");
            userProfileObject = userProfileObject.getJsonObject("medium");
            Preconditions.checkNotNull(userProfileObject, "message medium is null for user");

            JsonObject slackObject = userProfileObject.getJsonObject("slack_details");
            // The slack token is left out of the log
            JsonObject loggedSlackObject = slackObject == null ? null : slackObject.copy();
            if (loggedSlackObject != null) {
                loggedSlackObject.remove("token");
            }
            LOGGER.info("slackObject:" + loggedSlackObject);
            Preconditions.checkNotNull(slackObject, "user slack information is null");
            String slackToken = slackObject.getString("token");
            Preconditions.checkNotNull(slackToken,
                    "Slack token is null for user '" + userSubscription.getUserId() + "'");

            JsonArray channels = slackObject.getJsonArray("channels");
            Preconditions.checkNotNull(channels,
                    "Slack channels are null for user '" + userSubscription.getUserId() + "'");

            Set<String> channelSet = Sets.newHashSet();
            // Channels are stringified into a set, so duplicates within one user collapse.
            channels.forEach(c -> channelSet.add(c.toString()));

            // Merge example: user A with token t and channels [a, b], then user B with token t and
            // channels [b, c], leave t mapped to {a, b, c}. The set stored for the first user is
            // the one that gets extended.
            Set<String> existingChannels = slackRecipients.get(slackToken);
            if (existingChannels != null) {
                existingChannels.addAll(channelSet);
            } else {
                slackRecipients.put(slackToken, channelSet);
            }
        } catch (Exception e) {
            LOGGER.error("Error while retrieving user slack channels for user '{}'", userSubscription.getUserId(), e);
        }
    }

    private void addEmailIdForUser(UserSubscription userSubscription,
                                   Set<String> emailRecipients, JsonObject userObject) {
        try {
            // Reads profile.email. A missing profile or email makes Preconditions throw, and the
            // catch handles it, so the user loses only the e-mail channel.
            JsonObject profileObject = userObject.getJsonObject("profile");
            Preconditions.checkNotNull(profileObject, "User profile is null");
            String emailId = profileObject.getString("email");
            Preconditions.checkNotNull(emailId, "User email information is null");

            Preconditions.checkNotNull(emailId,
                    "Email is null for user '" + userSubscription.getUserId() + "'");

            // Adding to the shared set removes duplicates when one address is reached through
            // several subscriptions.
            emailRecipients.add(emailId);
        } catch (Exception e) {
            LOGGER.error("Failed to get email id of user '{}'", userSubscription.getUserId(), e);
        }
    }


}
