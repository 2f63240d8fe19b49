/*
 * Contract for sending a JSON event; the outcome arrives asynchronously through resultHandler as a
 * String result.
 */
package io.milerix.platform.common.event.broker;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

public interface EventProducer {
    void produce(JsonObject event, Handler<AsyncResult<String>> resultHandler);
}
