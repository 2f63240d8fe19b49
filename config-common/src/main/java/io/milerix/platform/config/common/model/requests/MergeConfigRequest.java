/*
 * Carries a request to merge configuration: a source path plus optional lists of additions,
 * deletes, updates and change-log entries. Jackson binds it to snake_case JSON, and it can also be
 * built by chaining setters that return this. validate gathers problems from the source path and
 * from each addition, delete and update entry into one ValidationContext. toJsonObject turns the
 * request back into a Vert.x JsonObject, and toString prints that JSON.
 */
package io.milerix.platform.config.common.model.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.config.common.model.RequestAdditions;
import io.milerix.platform.config.common.model.RequestChangeLog;
import io.milerix.platform.config.common.model.RequestDeletes;
import io.milerix.platform.config.common.model.RequestUpdates;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MergeConfigRequest implements RequestBase {

    /**
     * The key source_config_path differs from the field name, so this annotation sets the key
     * rather than the snake_case strategy; toJsonObject and the validate message use the same key.
     */
    @JsonProperty("source_config_path")
    private String sourcePath;

    @JsonProperty("incremental_additions")
    private ArrayList<RequestAdditions> incrementalAdditions;

    @JsonProperty("incremental_deletes")
    private ArrayList<RequestDeletes> incrementalDeletes;

    @JsonProperty("incremental_updates")
    private ArrayList<RequestUpdates> incrementalUpdates;

    @JsonProperty("change_log")
    private ArrayList<RequestChangeLog> changeLog;


    public String getSourcePath() { return sourcePath; }

    public ArrayList<RequestAdditions> getIncrementalAdditions() { return incrementalAdditions; }

    public ArrayList<RequestDeletes> getIncrementalDeletes() {
        return incrementalDeletes;
    }

    public ArrayList<RequestUpdates> getIncrementalUpdates() {
        return incrementalUpdates;
    }

    public ArrayList<RequestChangeLog> getChangeLog() {
        return changeLog;
    }

    /**
     * Setters store the given reference as is and return this, so calls chain, e.g. new
     * MergeConfigRequest().setSourcePath(p).setIncrementalAdditions(a).
     */
    public MergeConfigRequest setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
        return this;
    }


    public MergeConfigRequest setIncrementalAdditions(ArrayList<RequestAdditions> incrementalAdditions) {
        this.incrementalAdditions = incrementalAdditions;
        return this;
    }

    public MergeConfigRequest setIncrementalDeletes(ArrayList<RequestDeletes> incrementalDeletes) {
        this.incrementalDeletes = incrementalDeletes;
        return this;
    }

    public MergeConfigRequest setIncrementalUpdates(ArrayList<RequestUpdates> incrementalUpdates) {
        this.incrementalUpdates = incrementalUpdates;
        return this;
    }

    public MergeConfigRequest setChangeLog(ArrayList<RequestChangeLog> changeLog) {
        this.changeLog = changeLog;
        return this;
    }


    @Override
    public ValidationContext validate() {
        // Each check appends to the same context instead of returning early, so one call reports
        // every problem found.
        ValidationContext vc = new ValidationContext();
        // An empty string is rejected like null, so a path of "" yields one ERROR-level entry.
        if (this.sourcePath == null || this.sourcePath.isEmpty()) {
            vc.addError(ValidationErrorLevel.ERROR, "source_config_path is required and cannot be null or empty.");
        }
        // A null list counts as nothing to check. Entries of a present list must be non-null,
        // since their validate is called directly, and every entry's errors are merged in through
        // addAll.
        if (this.incrementalAdditions != null) {
            this.incrementalAdditions.forEach(additions -> vc.addAll(additions.validate()));
        }
        if (this.incrementalDeletes != null) {
            this.incrementalDeletes.forEach(deletes -> vc.addAll(deletes.validate()));
        }
        if (this.incrementalUpdates != null) {
            this.incrementalUpdates.forEach(updates -> vc.addAll(updates.validate()));
        }
        return vc;
    }

    public JsonObject toJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // The path is written even when null, whereas each list key below appears only when its
        // list is non-null, and an empty list becomes an empty array. For example, a request with
        // a path and an empty additions list gives source_config_path and incremental_additions:
        // [] and no other keys.
        jsonObject.put("source_config_path", sourcePath);

        if (incrementalAdditions != null) {
            JsonArray jsonArray = new JsonArray();
            incrementalAdditions.forEach(additions -> jsonArray.add(additions.toJsonObject()));
            jsonObject.put("incremental_additions", jsonArray);
        }
        if (incrementalUpdates != null) {
            JsonArray jsonArray = new JsonArray();
            incrementalUpdates.forEach(updates -> jsonArray.add(updates.toJsonObject()));
            jsonObject.put("incremental_updates", jsonArray);
        }
        if (incrementalDeletes != null) {
            JsonArray jsonArray = new JsonArray();
            incrementalDeletes.forEach(deletes -> jsonArray.add(deletes.toJsonObject()));
            jsonObject.put("incremental_deletes", jsonArray);
        }
        if (changeLog != null) {
            JsonArray jsonArray = new JsonArray();
            changeLog.forEach(changeLog -> jsonArray.add(changeLog.toJsonObject()));
            jsonObject.put("change_log", jsonArray);
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Goes through toJsonObject, so the text uses the same keys and omits the same null lists.
        return this.toJsonObject().toString();
    }
}
