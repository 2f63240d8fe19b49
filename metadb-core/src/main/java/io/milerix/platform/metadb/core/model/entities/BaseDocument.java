/*
 * Abstract Collection base whose subclasses must implement validate, returning a
 * ValidationContext.
 */
package io.milerix.platform.metadb.core.model.entities;

import io.milerix.platform.common.validation.ValidationContext;

public abstract class BaseDocument implements Collection {
    public abstract ValidationContext validate();
}
