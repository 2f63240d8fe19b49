/*
 * Carries the single key named by an incremental delete, mapped to the JSON field key. validate
 * reports a null or empty key as one error, and toJsonObject writes the key back unchanged, even
 * when it is null.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class RequestDeletes {

    @JsonProperty(value = "key")
    private String key;

    public String getKey() {
        return key;
    }

    public RequestDeletes setKey(String key) {
        this.key = key;
        return this;
    }

    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        // An empty string is rejected the same way as null, so "" gives exactly one error.
        if (this.key == null || this.key.isEmpty())
            vc.addError(ValidationErrorLevel.ERROR, "key cannot be null or Empty in incremental deletes.");
        return vc;
    }

    public JsonObject toJsonObject(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("key",this.key);
        return jsonObject;
    }

}
