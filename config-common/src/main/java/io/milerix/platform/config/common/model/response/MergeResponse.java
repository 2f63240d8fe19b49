/*
 * Holds the outcome of a merge: a status plus lists of results and errors. Jackson maps it to
 * snake_case JSON, it is built with chaining setters, and toJsonObject writes it out.
 */
package io.milerix.platform.config.common.model.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.config.common.model.MergeError;
import io.milerix.platform.config.common.model.MergeResult;
import io.milerix.platform.config.common.model.Status;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MergeResponse {

    /**
     * No default is given, so status stays null until setStatus is called.
     */
    @JsonProperty("status")
    private Status status;
    @JsonProperty("result")
    private ArrayList<MergeResult> result;
    @JsonProperty("error")
    private ArrayList<MergeError> error;


    public Status getStatus() {
        return status;
    }

    public ArrayList<MergeResult> getResult() {
        return result;
    }

    public ArrayList<MergeError> getError() {
        return error;
    }

    public MergeResponse setStatus(Status status) {
        this.status = status;
        return this;
    }

    public MergeResponse setResult(ArrayList<MergeResult> result) {
        this.result = result;
        return this;
    }

    public MergeResponse setError(ArrayList<MergeError> error) {
        this.error = error;
        return this;
    }


    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // Status is dereferenced directly, so setStatus must have been called before serializing.
        jsonObject.put("status", this.status.toString());
        // Both arrays are always present in the output, and a null list becomes [] just like an
        // empty one. For example, a status with no results and two errors gives result: [] and a
        // two-element error array.
        JsonArray resultArray = new JsonArray();
        if (this.result != null) {
            this.result.forEach(mergeResult -> {
                resultArray.add(mergeResult.toJsonObject());
            });
        }
        JsonArray errorArray = new JsonArray();
        if (this.error != null) {
            this.error.forEach(mergeError -> {
                errorArray.add(mergeError.toJsonObject());
            });
        }
        jsonObject.put("result", resultArray);
        jsonObject.put("error", errorArray);
        return jsonObject;
    }
}
