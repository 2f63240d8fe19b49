/*
 * Handles the notification REST endpoints. Every public handler first authenticates through
 * ApiUtil.doAuthentication and answers 401 with the failure message if that fails. Body-based
 * handlers then decode the JSON into a request model, run doValidation, build a RequestContext
 * with the authentication result and the current time, and hand off to a private method that calls
 * the NotificationPublisher; path-based handlers read route parameters instead. Publisher outcomes
 * become a 200 result or a 500 error, and exceptions thrown while parsing also become 500. One
 * publisher and one authentication service are built per controller and shared by all requests.
 */
package io.milerix.platform.notification.server.controller;

import com.fasterxml.jackson.databind.MapperFeature;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.event.EventBase;
import io.milerix.platform.common.model.RequestContext;
import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.notification.common.model.NotificationEvent;
import io.milerix.platform.notification.common.model.UserType;
import io.milerix.platform.notification.core.exception.ValidationFailureException;
import io.milerix.platform.notification.core.model.SubscribeRequest;
import io.milerix.platform.notification.core.model.UnsubscribeRequest;
import io.milerix.platform.notification.core.service.NotificationPublisher;
import io.milerix.platform.notification.core.service.NotificationPublisherImpl;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationController {
	private final Logger LOGGER = LoggerFactory.getLogger(NotificationController.class);
	/**
	 * Created once in the constructor and used by every handler, so it is shared across concurrent
	 * requests.
	 */
	NotificationPublisher notificationService;
	AuthenticationService authService;

	public NotificationController(JsonObject platformConfigs) {
		this.notificationService = new NotificationPublisherImpl(platformConfigs);
		this.authService = new AuthenticationServiceImpl(new ServiceContext(), platformConfigs);
		// Json.mapper is global, so this setting affects all Jackson mapping in the process,
		// including the mapTo calls below: enum values in request bodies match whatever their
		// case.
		Json.mapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
	}

	public void subscribe(RoutingContext routingContext) {
		LOGGER.debug("In subscribe function");
		ApiUtil.doAuthentication(routingContext, authService, auth -> {
			if (auth.succeeded()) {
				try {
					// Invalid JSON makes the JsonObject constructor throw, and a body that does
					// not fit the model makes mapTo throw; both end in the catch with 500.
					JsonObject json = new JsonObject(routingContext.getBodyAsString());
					SubscribeRequest subscribeRequest = json.mapTo(SubscribeRequest.class);
					LOGGER.debug("subscribe request {}", Json.encodePrettily(subscribeRequest));
					// The callback runs only when validation passes; on errors doValidation has
					// already sent the response, so nothing more is written here.
					doValidation(routingContext, subscribeRequest, result -> {
						RequestContext rc = new RequestContext();
						rc.setAuthentication(auth.result());
						rc.setRequestTime(new Date());
						// doValidation calls this callback synchronously inside the try, so an
						// exception thrown while starting the subscription is still caught below.
						subscribeUsers(routingContext, rc, subscribeRequest);
					});
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}
		});

	}

	public void unsubscribe(RoutingContext routingContext) {
		LOGGER.debug("In unsubscribe function");
		ApiUtil.doAuthentication(routingContext, authService, auth -> {
			if (auth.succeeded()) {
				try {
					JsonObject json = new JsonObject(routingContext.getBodyAsString());
					UnsubscribeRequest unsubscribeRequest = json.mapTo(UnsubscribeRequest.class);
					LOGGER.debug("unsubscribe request {}", Json.encodePrettily(unsubscribeRequest));
					doValidation(routingContext, unsubscribeRequest, result -> {
						RequestContext rc = new RequestContext();
						rc.setAuthentication(auth.result());
						rc.setRequestTime(new Date());
						unsubscribeUser(routingContext, rc, unsubscribeRequest);
					});
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}
		});

	}

	public void publish(RoutingContext routingContext) {
		LOGGER.debug("In publish function");
		ApiUtil.doAuthentication(routingContext, authService, auth -> {
			if (auth.succeeded()) {
				try {
					JsonObject json = new JsonObject(routingContext.getBodyAsString());
					NotificationEvent event = json.mapTo(NotificationEvent.class);
					LOGGER.debug("publish event request {}", Json.encodePrettily(event));
					// Same validate-then-act sequence as subscribe; publishEventToQueue sends the
					// response.
					doValidation(routingContext, event, result -> {
						RequestContext rc = new RequestContext();
						rc.setAuthentication(auth.result());
						rc.setRequestTime(new Date());
						publishEventToQueue(routingContext, rc, event);
					});
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}
		});

	}

	public void getEntitySubscribers(RoutingContext routingContext) {
		LOGGER.debug("In getEntitySubscribers function");
		ApiUtil.doAuthentication(routingContext, authService, auth -> {
			if (auth.succeeded()) {
				try {
					String entityId = routingContext.request().getParam("entityId");
					String entityType = routingContext.request().getParam("entityType");
					// The path segment is passed to valueOf unchanged, unlike userType below, and
					// the mapper's case-insensitive setting does not apply to this direct call;
					// any exception from the lookup is answered with 500 by the catch.
					EntityType type = EntityType.valueOf(entityType);
					if (type == null) {
						throw new ValidationFailureException(String.format("Invalid entity type '%s'", entityType));
					}
					RequestContext rc = new RequestContext();
					rc.setAuthentication(auth.result());
					rc.setRequestTime(new Date());
					// The subscriber result is logged pretty-printed at debug level and sent
					// unchanged as the 200 body.
					notificationService.getSubscribers(type, entityId, rc, h -> {
						if (h.succeeded()) {
							LOGGER.debug("Entity subscribers for entity '{}' is {}", entityId,
									Json.encodePrettily(h.result()));
							ApiUtil.sendResult(routingContext, 200, h.result());
						} else {
							ApiUtil.sendError(routingContext, 500, h.cause().getMessage());
						}
					});
				} catch (Exception e) {
					// Every exception in this try lands here, including parameter lookup failures,
					// and is answered with 500.
					LOGGER.error("Validation failed with errors {}", e.getMessage());
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}
		});
	}

	public void deleteUserSubscription(RoutingContext routingContext) {
		LOGGER.debug("In deleteExternalUser function");
		ApiUtil.doAuthentication(routingContext, authService, auth -> {
			if (auth.succeeded()) {
				try {
					String userId = routingContext.request().getParam("userId");
					String userType = routingContext.request().getParam("userType");
					// Upper-casing first lets the path segment match constants written in upper
					// case whatever case the client used.
					UserType type = UserType.valueOf(userType.toUpperCase());
					if (type == null) {
						throw new ValidationFailureException(String.format("Invalid user type '%s'", userType));
					}
					RequestContext rc = new RequestContext();
					rc.setAuthentication(auth.result());
					rc.setRequestTime(new Date());
					// On success a fixed message is returned and the publisher's result value is
					// not used.
					notificationService.deleteUserSubscriptions(type, userId, rc, h -> {
						if (h.succeeded()) {
							LOGGER.debug("Entity subscriptions deleted for user '{}' of type {}", userId, userType);
							ApiUtil.sendResult(routingContext, 200, "Successfully deleted user subscriptions");
						} else {
							ApiUtil.sendError(routingContext, 500, h.cause().getMessage());
						}
					});
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}
		});

	}

	/**
	 * Typed on EventBase so the same check serves subscribe, unsubscribe and publish bodies. If
	 * validate reports errors, the error list string goes back as a 500 and handler is never
	 * called; otherwise handler gets a succeeded future with a null value, which callers ignore.
	 */
	private void doValidation(RoutingContext routingContext, EventBase request,
			Handler<AsyncResult<String>> handler) {
		ValidationContext vc = request.validate();
		if (vc.hasErrors()) {
			String validationErrors = vc.getErrorList().toString();
			LOGGER.error("Validation failed with errors {}", validationErrors);
			ApiUtil.sendError(routingContext, 500, validationErrors);
		} else {
			handler.handle(Future.succeededFuture());
		}
	}

	/**
	 * The response echoes the event's id and type with a fixed message, so the client can refer to
	 * the event it published.
	 */
	private void publishEventToQueue(RoutingContext routingContext, RequestContext requestContext,
			NotificationEvent event) {
		notificationService.publishEvent(event, requestContext, h -> {
			if (h.succeeded()) {
				LOGGER.info("Event '{}' of type '{}' published.", event.getId(), event.getEventType());
				ApiUtil.sendResult(routingContext, 200, new JsonObject().put("id", event.getId())
						.put("type", event.getEventType()).put("message", "Event published."));
			} else {
				ApiUtil.sendError(routingContext, 500, h.cause().getMessage());
			}
		});
	}

	private void unsubscribeUser(RoutingContext routingContext, RequestContext requestContext,
			UnsubscribeRequest unsubscribeRequest) {
		// The request names a single user, whose id is logged after success.
		notificationService.unSubscribe(unsubscribeRequest, requestContext, h -> {
			if (h.succeeded()) {
				LOGGER.debug("User '{}' successfully un subscribed for the notifications",
						unsubscribeRequest.getUser().getId());
				ApiUtil.sendResult(routingContext, 200, "Successfully unsubscribed");
			} else {
				ApiUtil.sendError(routingContext, 500, h.cause().getMessage());
			}
		});
	}

	private void subscribeUsers(RoutingContext routingContext, RequestContext requestContext,
			SubscribeRequest subscribeRequest) {
		notificationService.subscribe(subscribeRequest, requestContext, h -> {
			if (h.succeeded()) {
				// Each user in the request is logged only after the publisher reports success; on
				// failure none are logged and the cause message is sent with 500.
				subscribeRequest.getUsers().forEach(
						user -> LOGGER.debug("User '{}' successfully subscribed for the notifications", user.getId()));
				ApiUtil.sendResult(routingContext, 200, "Successfully subscribed");
			} else {
				ApiUtil.sendError(routingContext, 500, h.cause().getMessage());
			}
		});

	}

}
