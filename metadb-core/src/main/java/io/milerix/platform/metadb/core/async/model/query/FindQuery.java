/*
 * Request to find documents in a collection by a JSON filter, with optional options. build() fills
 * the collection, filter and options from the inherited body. validate() requires the collection,
 * filter and authentication, and never checks the options. An empty filter object passes
 * validation, since only null is rejected.
 */
package io.milerix.platform.metadb.core.async.model.query;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

public class FindQuery extends Query {
    private String collection;
    private JsonObject query;
    private JsonObject options;

    public String getCollection() {
        return collection;
    }

    public FindQuery setCollection(String collection) {
        this.collection = collection;
        return this;
    }

    public JsonObject getQuery() {
        return query;
    }

    public FindQuery setQuery(JsonObject query) {
        this.query = query;
        return this;
    }

    public JsonObject getOptions() {
        return options;
    }

    public FindQuery setOptions(JsonObject options) {
        this.options = options;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();

        if(collection == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Find collection name cannot be null");
        }

        if(query == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Find query cannot be null");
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
            // Absent options become an empty object, so after a build with a body getOptions()
            // does not return null; a query filled only through setters may still have null
            // options.
            this.options = body.getJsonObject("options",new JsonObject());
        }
        return this;
    }

    @Override
    public String toString() {
        return "FindQuery{" +
                "collection='" + collection + '\'' +
                ", query=" + query +
                ", options=" + options +
                '}';
    }
}
