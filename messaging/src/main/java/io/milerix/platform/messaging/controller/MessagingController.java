/*
 * Serves the email and Slack POST endpoints. Each handler authenticates the request through
 * ApiUtil.doAuthentication, and only inside the success callback does it read the JSON body, map
 * it to the matching message type, validate it and pass it to the matching MessagingService. The
 * reply is written later by the handler from getMessageHandler. Auth failures answer 401, and the
 * other errors answer 500 through handleException.
 */
package io.milerix.platform.messaging.controller;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.model.messaging.EmailMessage;
import io.milerix.platform.common.model.messaging.Message;
import io.milerix.platform.common.model.messaging.SlackMessage;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.messaging.exception.InvalidMessageException;
import io.milerix.platform.messaging.service.EmailService;
import io.milerix.platform.messaging.service.MessagingService;
import io.milerix.platform.messaging.service.SlackService;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingController {
    private final Logger LOGGER = LoggerFactory.getLogger(MessagingController.class);
    private MessagingService emailService;
    private MessagingService slackService;
    private AuthenticationService authService;

    /**
     * Must be called on a Vert.x context thread, because both services read Vertx.currentContext()
     * in their constructors. All three collaborators receive the same messaging config.
     */
    public MessagingController(JsonObject messagingConfigs) {
        this.emailService = new EmailService(messagingConfigs);
        this.slackService = new SlackService(messagingConfigs);
        this.authService = new AuthenticationServiceImpl(new ServiceContext(), messagingConfigs);
    }

    public void sendEmail(RoutingContext context) {
        LOGGER.debug("In send email function");
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                try {
                    JsonObject requestBody = context.getBodyAsJson();
                    // A missing body yields null and is turned into an exception so it follows the
                    // same 500 path; malformed JSON throws DecodeException instead.
                    if (requestBody == null)
                        throw new RuntimeException("Request body not found");
                    Message message = requestBody.mapTo(EmailMessage.class);
                    LOGGER.debug("Email request received: {}", message);

                    // Validation errors travel as pretty-printed text in the exception message.
                    // handleException parses that text back with new JsonArray, so the errors must
                    // encode as a JSON array.
                    ValidationContext vc = message.validate();
                    if (vc.hasErrors()) {
                        throw new InvalidMessageException(vc.getErrors().encodePrettily());
                    }
                    // No response is written here; the service calls the handler once its blocking
                    // work finishes.
                    emailService.sendMessage(message, getMessageHandler(context));
                } catch (Exception e) {
                    LOGGER.error("Failed send email", e);
                    handleException(context, e);
                }
            } else {
                // Only the cause message of the authentication failure reaches the client.
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });
    }

    public void sendSlack(RoutingContext context) {
        LOGGER.debug("In send slack function");
        ApiUtil.doAuthentication(context, authService, auth -> {
            if (auth.succeeded()) {
                try {
                    JsonObject requestBody = context.getBodyAsJson();
                    if (requestBody == null)
                        throw new RuntimeException("Request body not found");
                    // Same steps as sendEmail, with the body mapped to SlackMessage and sent
                    // through the Slack service.
                    Message message = requestBody.mapTo(SlackMessage.class);
                    LOGGER.debug("Slack request received: {}", message);
                    ValidationContext vc = message.validate();
                    if (vc.hasErrors()) {
                        throw new InvalidMessageException(vc.getErrors().encodePrettily());
                    }
                    slackService.sendMessage(message, getMessageHandler(context));
                } catch (Exception e) {
                    LOGGER.error("Failed send slack", e);
                    handleException(context, e);
                }
            } else {
                ApiUtil.sendError(context, 401, auth.cause().getMessage());
            }
        });

    }

    /**
     * Converts the service outcome into the HTTP reply: 200 with the result string on success, 500
     * with the cause message on failure.
     */
    private Handler<AsyncResult<String>> getMessageHandler(RoutingContext context) {
        return handler -> {
            if (handler.succeeded()) {
                ApiUtil.sendResult(context, 200, handler.result());
            } else {
                LOGGER.error(handler.cause().getMessage());
                ApiUtil.sendError(context, 500, handler.cause().getMessage());
            }
        };
    }

    /**
     * Every case answers 500: validation errors as a JSON array, undecodable bodies with a fixed
     * text, and anything else with the exception message.
     */
    private void handleException(RoutingContext context, Exception e) {
        if (e instanceof InvalidMessageException)
            ApiUtil.sendError(context, 500, new JsonArray(e.getMessage()));
        else if (e instanceof DecodeException)
            ApiUtil.sendError(context, 500, "Failed to decode request body");
        else
            ApiUtil.sendError(context, 500, e.getMessage());

    }
}
