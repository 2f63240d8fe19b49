/*
 * Contract for publishing an EventBase together with its request context, reporting the outcome
 * asynchronously.
 */
package io.milerix.platform.common.event.broker;

import io.milerix.platform.common.event.EventBase;
import io.milerix.platform.common.model.RequestContext;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

public interface EventPublisher {
    void publishEvent(EventBase event, RequestContext requestContext, Handler<AsyncResult<String>> resultHandler);
}
