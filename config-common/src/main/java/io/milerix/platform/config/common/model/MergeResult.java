/*
 * Carries the outcome of one merge step as a status, the configuration key it concerned and the
 * request text. It can be serialized by Jackson or copied into a Vert.x JsonObject under the same
 * keys.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.vertx.core.json.JsonObject;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MergeResult {
    @JsonProperty("status")
    private Status status;
    @JsonProperty("key")
    private String key;
    @JsonProperty("request")
    private String request;

    /**
     * Unlike Error, no status is preset here, so status stays null until setStatus is called.
     */
    public MergeResult() {

    }
    public String getKey() {
        return key;
    }
    public Status getStatus() {
        return status;
    }
    public String getRequest() {
        return request;
    }
    public MergeResult setKey(String key) {
        this.key = key;
        return this;
    }

    public MergeResult setStatus(Status status) {
        this.status = status;
        return this;
    }

    public MergeResult setRequest(String request) {
        this.request = request;
        return this;
    }

    /**
     * status is written through its toString, so it must be set before this call; key and request
     * are copied as they are.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("status", this.status.toString());
        jsonObject.put("key", this.key);
        jsonObject.put("request", this.request);
        return jsonObject;
    }
}
