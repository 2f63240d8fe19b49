/*
 * Carries the outcome of one failed merge: an error message, the configuration key it concerned
 * and the request text. The request is kept as a plain String, not as a RequestType like Error
 * uses. toJsonObject writes the three fields under the same keys Jackson uses.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.vertx.core.json.JsonObject;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MergeError {
    @JsonProperty("error")
    private String error;
    @JsonProperty("key")
    private String key;
    @JsonProperty("request")
    private String request;

    /**
     * No defaults; every field stays null until its setter is called.
     */
    public MergeError() {

    }

    public String getError() {
        return error;
    }
    public String getKey() {
        return key;
    }
    public String getRequest() {
        return request;
    }
    public MergeError setError(String error) {
        this.error = error;
        return this;
    }
    public MergeError setKey(String key) {
        this.key = key;
        return this;
    }
    public MergeError setRequest(String request) {
        this.request = request;
        return this;
    }

    /**
     * Copies all three fields without any null checks or conversion.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("error", this.error);
        jsonObject.put("key", this.key);
        jsonObject.put("request", this.request);
        return jsonObject;
    }
}
