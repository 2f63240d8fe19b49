/*
 * Holds one change-log entry: a list of key strings and an updated key, bound by Jackson to the
 * JSON fields key and upd_key. validate gathers every problem into one ValidationContext rather
 * than stopping at the first. toJsonObject writes the same two fields back out with Vert.x JSON
 * types.
 */
package io.milerix.platform.config.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class RequestChangeLog {

    @JsonProperty(value = "key")
    private ArrayList<String> key;

    @JsonProperty(value = "upd_key")
    private String updatedKey;

    public ArrayList<String> getKey() {
        return key;
    }

    public String getUpdatedKey() {
        return updatedKey;
    }

    public RequestChangeLog setKey(ArrayList<String> key) {
        this.key = key;
        return this;
    }

    public RequestChangeLog setUpdatedKey(String updatedKey) {
        this.updatedKey = updatedKey;
        return this;
    }

    public ValidationContext validate(){
        ValidationContext vc = new ValidationContext();
        // A null list gives a single error, while an empty list passes. Each null or empty element
        // adds its own error, so a list like ["a", "", null] reports two identical messages.
        if(this.key == null)
            vc.addError(ValidationErrorLevel.ERROR, "key cannot be null or empty in changelog");
        else{
            this.key.forEach(k->{
                if(k == null || k.isEmpty())
                    vc.addError(ValidationErrorLevel.ERROR, "key cannot be null or empty in changelog");
            });
        }
        if (this.updatedKey == null || this.updatedKey.isEmpty())
            vc.addError(ValidationErrorLevel.ERROR, "updated key cannot be null or empty in changelog");
        return vc;
    }

    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // The key field is left out entirely when the list is null, but upd_key is always written,
        // as JSON null if unset.
        if(this.key != null) {
            JsonArray array = new JsonArray();
            this.key.forEach(array::add);
            jsonObject.put("key", array);
        }
        jsonObject.put("upd_key", this.updatedKey);
        return jsonObject;
    }

}
