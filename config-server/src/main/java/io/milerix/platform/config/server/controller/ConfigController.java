/*
 * Serves the config service's HTTP endpoints by passing each RoutingContext to a ConfigService,
 * which receives the context so it can answer the request. The add, get, update, delete and merge
 * handlers follow the same path: authenticate through ApiUtil with authService, map the JSON body
 * to that endpoint's request type, validate it, and only then call the service. A failed
 * authentication answers 401, while validation errors or any exception inside the callback answer
 * 500. discovery, healthCheck and landingPage skip authentication.
 */
package io.milerix.platform.config.server.controller;

import io.milerix.platform.common.model.ServiceContext;
import io.milerix.platform.common.service.AuthenticationService;
import io.milerix.platform.common.service.AuthenticationServiceImpl;
import io.milerix.platform.common.util.ApiUtil;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.config.common.model.requests.AddConfigRequest;
import io.milerix.platform.config.common.model.requests.DeleteConfigRequest;
import io.milerix.platform.config.common.model.requests.GetConfigRequest;
import io.milerix.platform.config.common.model.requests.MergeConfigRequest;
import io.milerix.platform.config.common.model.requests.UpdateConfigRequest;
import io.milerix.platform.config.core.service.ConfigService;
import io.milerix.platform.config.core.service.ConfigServiceImpl;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigController {
	private final Logger logger = LoggerFactory.getLogger(ConfigController.class);
	/**
	 * Both services are built once per controller instance, so every request routed to this
	 * controller shares them.
	 */
	ConfigService configService = new ConfigServiceImpl();
	AuthenticationService authService = new AuthenticationServiceImpl(new ServiceContext(), CommonsUtil.getPlatformConfig());


	/**
	 * No authentication here; any exception the service throws is logged and answered with 500 and
	 * its message.
	 */
	public void discovery(RoutingContext routingContext){
		try{
			configService.discovery(routingContext);
		} catch(Exception e){
			logger.error("Error in Discovery: ", e);
			ApiUtil.sendError(routingContext, 500, e.getMessage());
		}
	}

	public void get(RoutingContext routingContext) {

		logger.debug("Inside GET function");

		// The callback runs once the authentication result is known, and the try block sits inside
		// it, so only failures after authentication reach the catch below.
		ApiUtil.doAuthentication(routingContext, authService, auth -> {

			if (auth.succeeded()) {
				try {
					// A missing or malformed body, or fields that don't map to GetConfigRequest,
					// throw here and are answered by the catch with 500.
					GetConfigRequest getConfigRequest = routingContext.getBodyAsJson().mapTo(GetConfigRequest.class);
					ValidationContext vc = getConfigRequest.validate();
					// When validation fails, the error list is sent with status 500 and the
					// service is never called.
					if (vc.hasErrors()) {
						ApiUtil.sendError(routingContext, 500, vc.getErrors());
					} else {
						configService.get(routingContext, getConfigRequest);
					}
				} catch (Exception e) {
					logger.error("Error in GET API: ", e);
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				// The message of the failure cause becomes the 401 response.
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}
		});
	}

	public void add(RoutingContext routingContext) {

		logger.debug("Inside Add Function");

		ApiUtil.doAuthentication(routingContext, authService, auth -> {

			if (auth.succeeded()) {
				try {
					// Same flow as get: parse, validate, and hand off to the service only when
					// validation passes.
					AddConfigRequest addConfigRequest = routingContext.getBodyAsJson().mapTo(AddConfigRequest.class);
					ValidationContext vc = addConfigRequest.validate();
					if (vc.hasErrors()) {
						ApiUtil.sendError(routingContext, 500, vc.getErrors());
					} else {
						configService.add(routingContext, addConfigRequest);
					}
				} catch (Exception e) {
					logger.error("Error in ADD API: ", e);
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}

		});
	}

	public void update(RoutingContext routingContext) {
		logger.debug("Inside Update function");

		ApiUtil.doAuthentication(routingContext, authService, auth -> {

			if (auth.succeeded()) {
				try {
					UpdateConfigRequest updateConfigRequest = routingContext.getBodyAsJson()
							.mapTo(UpdateConfigRequest.class);
					ValidationContext vc = updateConfigRequest.validate();
					if (vc.hasErrors()) {
						ApiUtil.sendError(routingContext, 500, vc.getErrors());
					} else {
						configService.update(routingContext, updateConfigRequest);
					}
				} catch (Exception e) {
					logger.error("Error in UPDATE API: ", e);
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}

		});
	}

	public void delete(RoutingContext routingContext) {
		logger.debug("Inside Delete function");

		ApiUtil.doAuthentication(routingContext, authService, auth -> {

			if (auth.succeeded()) {
				try {
					DeleteConfigRequest deleteConfigRequest = routingContext.getBodyAsJson()
							.mapTo(DeleteConfigRequest.class);
					ValidationContext vc = deleteConfigRequest.validate();
					if (vc.hasErrors()) {
						ApiUtil.sendError(routingContext, 500, vc.getErrors());
					} else {
						configService.delete(routingContext, deleteConfigRequest);
					}
				} catch (Exception e) {
					logger.error("Error in DELETE API: ", e);
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}

		});
	}

	public void merge(RoutingContext routingContext) {
		logger.debug("Inside Merge function");

		ApiUtil.doAuthentication(routingContext, authService, auth -> {

			if (auth.succeeded()) {
				try {
					MergeConfigRequest mergeConfigRequest = routingContext.getBodyAsJson()
							.mapTo(MergeConfigRequest.class);
					ValidationContext vc = mergeConfigRequest.validate();
					if (vc.hasErrors()) {
						ApiUtil.sendError(routingContext, 500, vc.getErrors());
					} else {
						configService.merge(routingContext, mergeConfigRequest);
					}
				} catch (Exception e) {
					logger.error("Error in MERGE API: ", e);
					ApiUtil.sendError(routingContext, 500, e.getMessage());
				}
			} else {
				ApiUtil.sendError(routingContext, 401, auth.cause().getMessage());
			}
		});
	}

	/**
	 * Passes straight to the service with no authentication and no try block, so an exception here
	 * is not turned into a 500 by this controller.
	 */
	public void healthCheck(RoutingContext routingContext) {
		configService.healthCheck(routingContext);
	}

	public void landingPage(RoutingContext routingContext) {
		configService.landingPage(routingContext);
	}
}
