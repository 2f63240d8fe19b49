/*
 * Request to update documents in a collection, where a JSON filter selects them and a set object
 * gives the changes. build() fills the collection, set, filter and options from the inherited
 * body. validate() requires the collection, filter, set object and authentication. Unlike
 * DeleteQuery, the multi flag lives only inside options, where build() adds it when it is missing.
 */
package io.milerix.platform.metadb.core.async.model.query;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

public class UpdateQuery extends Query {
    private String collection;
    private JsonObject query;
    private JsonObject set;
    private JsonObject options;

    public String getCollection() {
        return collection;
    }

    public UpdateQuery setCollection(String collection) {
        this.collection = collection;
        return this;
    }

    public JsonObject getSet() {
        return set;
    }

    public UpdateQuery setSet(JsonObject set) {
        this.set = set;
        return this;
    }

    public JsonObject getOptions() {
        return options;
    }

    public UpdateQuery setOptions(JsonObject options) {
        this.options = options;
        return this;
    }

    public JsonObject getQuery() {
        return query;
    }

    public UpdateQuery setQuery(JsonObject query) {
        this.query = query;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();

        if(collection == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Update collection name cannot be null");
        }

        if(query == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Update query cannot be null");
        }

        if(set == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Update object cannot be null");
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
            this.set = body.getJsonObject("set");
            this.query = body.getJsonObject("query");
            // Absent options become an empty object, so the lookup below cannot run on null
            // options.
            this.options = body.getJsonObject("options",new JsonObject());
            // getBoolean returns null only when the key is absent or null, so an explicit false is
            // kept; for example, {} becomes {"multi": true}, while {"multi": false} stays
            // unchanged.
            if(this.options.getBoolean("multi") == null) {
                this.options.put("multi", true);
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return "UpdateQuery{" +
                "collection='" + collection + '\'' +
                ", query=" + query +
                ", set=" + set +
                ", options=" + options +
                '}';
    }
}
