/*
 * Contract for receiving events: consume passes incoming events to the handler as JSON.
 */
package io.milerix.platform.common.event.broker;

import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

public interface EventConsumer {
    void consume(Handler<JsonObject> eventHandler);
}
