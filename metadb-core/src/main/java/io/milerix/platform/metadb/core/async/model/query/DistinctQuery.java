/*
 * Request for the distinct values of one field within a collection. build() copies the collection
 * and field name from the inherited body. validate() requires both of them plus the
 * authentication, listing every missing item as its own error.
 */
package io.milerix.platform.metadb.core.async.model.query;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

public class DistinctQuery extends Query {
    private String collection;
    private String fieldName;

    public String getCollection() {
        return collection;
    }

    public DistinctQuery setCollection(String collection) {
        this.collection = collection;
        return this;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DistinctQuery setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();

        if(collection == null) {
            vc.addError(ValidationErrorLevel.ERROR, "collection cannot be null");
        }
        if(fieldName == null) {
            vc.addError(ValidationErrorLevel.ERROR, "fieldName cannot be null");
        }
        if (authentication == null) {
            vc.addError(ValidationErrorLevel.ERROR, "User authentication object cannot be null");
        }

        return vc;
    }

    @Override
    public Query build() {
        // Skipped when no body is set, so setter values stay; otherwise each key absent from the
        // body leaves its field null.
        if(body != null) {
            this.collection = body.getString("collection");
            this.fieldName = body.getString("fieldName");
        }
        return this;
    }

    @Override
    public String toString() {
        return "DistinctQuery{" +
                "collection='" + collection + '\'' +
                ", fieldName=" + fieldName +
                '}';
    }
}
