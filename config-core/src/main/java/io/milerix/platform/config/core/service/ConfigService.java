/*
 * Declares the HTTP handlers of the configuration service. Each handler writes its own reply
 * through the Vert.x RoutingContext it receives, and the add, get, update, delete and merge
 * handlers also take an already parsed request object.
 */
package io.milerix.platform.config.core.service;

import io.milerix.platform.config.common.model.requests.AddConfigRequest;
import io.milerix.platform.config.common.model.requests.DeleteConfigRequest;
import io.milerix.platform.config.common.model.requests.GetConfigRequest;
import io.milerix.platform.config.common.model.requests.MergeConfigRequest;
import io.milerix.platform.config.common.model.requests.UpdateConfigRequest;
import io.vertx.ext.web.RoutingContext;

public interface ConfigService {

    void discovery(RoutingContext routingContext);

    void get(RoutingContext routingContext, GetConfigRequest getConfigRequest);

    void add(RoutingContext routingContext, AddConfigRequest addConfigRequest);

    void delete(RoutingContext routingContext, DeleteConfigRequest deleteConfigRequest);

    void update(RoutingContext routingContext, UpdateConfigRequest updateConfigRequest);

    /**
     * Unlike the single-key handlers, merge applies a whole batch of additions, deletions, updates
     * and key renames to one file.
     */
    void merge(RoutingContext routingContext, MergeConfigRequest mergeConfigRequest);

    void healthCheck(RoutingContext routingContext);

    void landingPage(RoutingContext routingContext);

}
