/*
 * Request for a bulk insert into one collection. build() pulls the collection name and the
 * operation array out of the body inherited from Query. validate() then checks those two fields
 * plus the inherited authentication, gathering every failure into one context. Fields stay null
 * until build() or a setter fills them, so validating a body-only query before build() reports
 * them as missing.
 */
package io.milerix.platform.metadb.core.async.model.query;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.JsonArray;

public class BulkInsertQuery extends Query {
    private String collection;
    private JsonArray bulkOperations;

    public String getCollection() {
        return collection;
    }

    public BulkInsertQuery setCollection(String collection) {
        this.collection = collection;
        return this;
    }

    public JsonArray getBulkOperations() {
        return bulkOperations;
    }

    public BulkInsertQuery setBulkOperations(JsonArray bulkOperations) {
        this.bulkOperations = bulkOperations;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();

        if(collection == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Collection name cannot be null");
        }
        // An empty array fails just like a null one, so at least one operation is needed.
        if(bulkOperations == null || bulkOperations.isEmpty()) {
            vc.addError(ValidationErrorLevel.ERROR, "Bulk Operations cannot be null");
        }
        if (authentication == null) {
            vc.addError(ValidationErrorLevel.ERROR, "User authentication object cannot be null");
        }

        return vc;
    }

    @Override
    public Query build() {
        // Without a body, values given through the setters are kept; with one, keys absent from
        // the body reset their fields to null.
        if(body != null) {
            this.collection = body.getString("collection");
            this.bulkOperations = body.getJsonArray("bulkOperations");
        }
        return this;
    }

    @Override
    public String toString() {
        return "BulkInsertQuery{" +
                "collection='" + collection + '\'' +
                ", bulkOperations=" + bulkOperations +
                '}';
    }
}
