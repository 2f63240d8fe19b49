/*
 * Lifecycle of a broker connection: configure to connect, isConnected to check, cleanup to
 * disconnect.
 */
package io.milerix.platform.common.event.broker;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

public interface MessageBroker {
    void configure(Handler<AsyncResult<String>> resultHandler);
    boolean isConnected();
    void cleanup(Handler<AsyncResult<String>> returnHandler);
}
