/*
 * Request naming a single collection, with no further payload. build() copies the collection name
 * from the inherited body, and validate() requires both the name and the authentication, adding
 * two errors when both are missing.
 */
package io.milerix.platform.metadb.core.async.model.query;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

public class CollectionQuery extends Query {
    private String collection;

    public String getCollection() {
        return collection;
    }

    public CollectionQuery setCollection(String collection) {
        this.collection = collection;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();

        if(collection == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Collection name cannot be null");
        }
        if (authentication == null) {
            vc.addError(ValidationErrorLevel.ERROR, "User authentication object cannot be null");
        }

        return vc;
    }

    @Override
    public Query build() {
        // A body without a "collection" key sets the field to null, replacing any value given
        // earlier through the setter.
        if(body != null) {
            this.collection = body.getString("collection");
        }
        return this;
    }

    @Override
    public String toString() {
        return "CollectionQuery{" +
                "collection='" + collection + '\'' +
                '}';
    }
}
