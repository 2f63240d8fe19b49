/*
 * Request to delete documents that match a JSON filter from a collection. build() takes the
 * collection, filter and options from the inherited body and derives the multi flag from options.
 * validate() requires the collection, filter and authentication but not the options. multi starts
 * as true, so a query filled only through setters keeps multi true unless setMulti(false) is
 * called.
 */
package io.milerix.platform.metadb.core.async.model.query;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

public class DeleteQuery extends Query {
    private String collection;
    private JsonObject query;
    private JsonObject options;
    /**
     * Defaults to true here and again in build(), so it is false only when that is asked for
     * explicitly.
     */
    private boolean multi = true;

    public String getCollection() {
        return collection;
    }

    public DeleteQuery setCollection(String collection) {
        this.collection = collection;
        return this;
    }

    public JsonObject getQuery() {
        return query;
    }

    public DeleteQuery setQuery(JsonObject query) {
        this.query = query;
        return this;
    }

    public JsonObject getOptions() {
        return options;
    }

    public DeleteQuery setOptions(JsonObject options) {
        this.options = options;
        return this;
    }

    public boolean isMulti() {
        return multi;
    }

    public DeleteQuery setMulti(boolean multi) {
        this.multi = multi;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();

        if(collection == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Delete collection name cannot be null");
        }

        if(query == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Delete query cannot be null");
        }

        if (authentication == null) {
            vc.addError(ValidationErrorLevel.ERROR, "User authentication object cannot be null");
        }

        return vc;
    }

    @Override
    public Query build() {
        if(body != null) {
            this.collection = body.getString("collection");
            this.query = body.getJsonObject("query");
            // A missing options key yields a fresh empty object, so options is never null after a
            // build with a body, and the next line can read from it safely.
            this.options = body.getJsonObject("options",new JsonObject());
            // Example: options {"multi": false} gives false, while options {} or no options at all
            // gives true.
            this.multi = this.options.getBoolean("multi",true);
        }
        return this;
    }

    @Override
    public String toString() {
        return "DeleteQuery{" +
                "collection='" + collection + '\'' +
                ", query=" + query +
                ", options=" + options +
                ", multi=" + multi +
                '}';
    }
}
