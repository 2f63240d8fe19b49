/*
 * Abstract base for request models that holds request params, a JSON body and the caller's
 * authentication, all set through chainable setters. Subclasses override build() to copy their own
 * fields out of the body. They also extend validate(), starting from the empty context returned
 * here and adding errors to it.
 */
package io.milerix.platform.metadb.core.async.model.query;

import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.validation.ValidationContext;
import io.vertx.core.json.JsonObject;

import java.util.Map;

public abstract class Query {
    /**
     * Package-private so that the subclasses in this package can read the body and authentication
     * directly.
     */
    Map<String, String> params;
    JsonObject body;
    Authentication authentication;

    public Map<String, String> getParams() {
        return params;
    }

    public Query setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public JsonObject getBody() {
        return body;
    }

    public Query setBody(JsonObject body) {
        this.body = body;
        return this;
    }

    public ValidationContext validate() {
        return new ValidationContext();
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public Query setAuthentication(Authentication authentication) {
        this.authentication = authentication;
        return this;
    }

    public abstract Query build();

    @Override
    public String toString() {
        return "Query{" +
                "params=" + params +
                ", body=" + body +
                '}';
    }
}
