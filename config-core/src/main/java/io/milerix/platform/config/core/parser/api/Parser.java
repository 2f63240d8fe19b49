/*
 * Defines a common contract for reading and editing a configuration source. The methods that take
 * request objects return a Response. The lower-level variants that take JsonObject or path
 * arguments throw on failure. Any edit becomes durable only through write().
 */
package io.milerix.platform.config.core.parser.api;

import io.milerix.platform.config.common.model.requests.AddConfigRequest;
import io.milerix.platform.config.common.model.requests.DeleteConfigRequest;
import io.milerix.platform.config.common.model.requests.GetConfigRequest;
import io.milerix.platform.config.common.model.requests.UpdateConfigRequest;
import io.milerix.platform.config.common.model.response.Response;
import io.vertx.core.json.JsonObject;

public interface Parser {

    void write() throws Exception;

    /**
     * The request-object overloads report failures inside the Response instead of throwing.
     */
    Response update(UpdateConfigRequest updateConfigRequest);

    Response delete(DeleteConfigRequest deleteConfigRequest);

    Response add(AddConfigRequest addConfigRequest);

    Response get(GetConfigRequest getConfigRequest);

    /**
     * Reports whether a key path resolves in the loaded configuration.
     */
    boolean containsKey(String contentPath);

    void update(JsonObject keyHierarchy) throws Exception;

    void delete(String path) throws Exception;

    void add(JsonObject jsonObject) throws Exception;

    Response get(String path);
}
