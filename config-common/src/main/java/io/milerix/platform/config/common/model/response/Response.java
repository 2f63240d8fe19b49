/*
 * Generic service reply holding a status, a result list and an error list, bound to snake_case
 * JSON by Jackson. Setting or adding errors drives the status, which starts as SUCCESS.
 * toJsonObject renders all three fields, and toString prints that JSON.
 */
package io.milerix.platform.config.common.model.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.config.common.model.Result;
import io.milerix.platform.config.common.model.Status;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Response {

    @JsonProperty("status")
    private Status status = Status.SUCCESS;
    @JsonProperty("result")
    private ArrayList<Result> resultList;
    @JsonProperty("error")
    private ArrayList<io.milerix.platform.config.common.model.Error> errorList;

    public Status getStatus() {
        return status;
    }

    public ArrayList<Result> getResultList() {
        return resultList;
    }

    public ArrayList<io.milerix.platform.config.common.model.Error> getErrorList() {
        return errorList;
    }

    public Response setStatus(Status status) {
        this.status = status;
        return this;
    }

    public Response setResultList(ArrayList<Result> resultList) {
        this.resultList = resultList;
        return this;
    }

    public Response setErrorList(ArrayList<io.milerix.platform.config.common.model.Error> errorList) {
        this.errorList = errorList;
        // Status follows whether the list is present, not whether it has entries. An empty list
        // still gives FAILURE and null restores SUCCESS, overwriting any status set earlier, while
        // a later setStatus call overrides it again.
        if (this.errorList != null) {
            this.setStatus(Status.FAILURE);
        }
        else {
            this.setStatus(Status.SUCCESS);
        }
        return this;
    }
    // add single result to response
    public void addResult(Result result) {
        // The list is created on first use; adding results never changes the status.
        if (this.resultList == null) {
            this.resultList = new ArrayList<>();
        }
        this.resultList.add(result);
    }

    // add single error to response
    public void addError(io.milerix.platform.config.common.model.Error error) {
        if (this.errorList == null) {
            this.errorList = new ArrayList<>();
        }
        this.errorList.add(error);
        // One error is enough to mark the whole response FAILURE, even if results were also added.
        this.setStatus(Status.FAILURE);
    }


    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put("status", this.status.toString());
        // Both arrays are always written, and a null list serializes as [] just like an empty one.
        JsonArray resultArray = new JsonArray();
        if (this.resultList != null) {
            this.resultList.forEach(result -> {
                resultArray.add(result.toJsonObject());
            });
        }
        JsonArray errorArray = new JsonArray();
        if (this.errorList != null) {
            this.errorList.forEach(error -> {
                errorArray.add(error.toJsonObject());
            });
        }
        jsonObject.put("result", resultArray);
        jsonObject.put("error", errorArray);
        return jsonObject;
    }

    @Override
    public String toString() {
        return this.toJsonObject().toString();
    }
}
