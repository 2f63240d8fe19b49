/*
 * Asynchronous contract for sending a Message by email or Slack for an authenticated caller, with
 * the outcome delivered as a String to the handler.
 */
package io.milerix.platform.common.service;

import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.model.messaging.Message;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

public interface MessagingService {

    void sendEmail(Authentication authentication, Message request, Handler<AsyncResult<String>> returnHandler);

    void sendSlack(Authentication authentication, Message request, Handler<AsyncResult<String>> returnHandler);
}
