/*
 * Contract for one delivery channel: send a Message and report a result string or failure to the
 * handler.
 */
package io.milerix.platform.messaging.service;

import io.milerix.platform.common.model.messaging.Message;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

public interface MessagingService {

    void sendMessage(Message message, Handler<AsyncResult<String>> handler);
}
