/*
 * Asynchronous contract for managing notification subscriptions on top of the general event
 * publisher. Each call takes a request context and reports completion through a Vert.x handler.
 * Subscribe, unsubscribe and user-wide deletion report a string result, and the subscriber lookup
 * reports a JSON object.
 */
package io.milerix.platform.notification.core.service;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.event.broker.EventPublisher;
import io.milerix.platform.common.model.RequestContext;
import io.milerix.platform.notification.common.model.UserType;
import io.milerix.platform.notification.core.model.SubscribeRequest;
import io.milerix.platform.notification.core.model.UnsubscribeRequest;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

public interface NotificationPublisher extends EventPublisher {

    void subscribe(SubscribeRequest request, RequestContext context, Handler<AsyncResult<String>> handler);

    void unSubscribe(UnsubscribeRequest request, RequestContext context, Handler<AsyncResult<String>> handler);

    void deleteUserSubscriptions(UserType userType, String userId, RequestContext context, Handler<AsyncResult<String>> handler);

    void getSubscribers(EntityType entityType, String entityId, RequestContext context, Handler<AsyncResult<JsonObject>> handler);
}
