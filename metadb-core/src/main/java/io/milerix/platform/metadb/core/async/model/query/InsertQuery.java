/*
 * Request to insert one JSON document into a collection, with optional options. build() takes the
 * collection, document and options from the inherited body. validate() checks that the collection,
 * document and authentication are present and leaves the options unchecked.
 */
package io.milerix.platform.metadb.core.async.model.query;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonObject;

public class InsertQuery extends Query {
    private String collection;
    private JsonObject insert;
    private JsonObject options;

    public String getCollection() {
        return collection;
    }

    public InsertQuery setCollection(String collection) {
        this.collection = collection;
        return this;
    }

    public JsonObject getInsert() {
        return insert;
    }

    public InsertQuery setInsert(JsonObject insert) {
        this.insert = insert;
        return this;
    }

    public JsonObject getOptions() {
        return options;
    }

    public InsertQuery setOptions(JsonObject options) {
        this.options = options;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();

        if(collection == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Insert collection name cannot be null");
        }
        // Only null is rejected, so an empty document {} passes validation.
        if(insert == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Insert query cannot be null");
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
            this.insert = body.getJsonObject("insert");
            // Missing options default to a fresh empty object, so when a body was set, code after
            // build() can read options without a null check.
            this.options = body.getJsonObject("options",new JsonObject());
        }
        return this;
    }

    @Override
    public String toString() {
        return "InsertQuery{" +
                "collection='" + collection + '\'' +
                ", insert=" + insert +
                ", options=" + options +
                '}';
    }
}
