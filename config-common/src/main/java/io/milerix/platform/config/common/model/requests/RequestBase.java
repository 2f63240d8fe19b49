/*
 * Contract shared by request models: validate returns the collected errors.
 */
package io.milerix.platform.config.common.model.requests;

import io.milerix.platform.common.validation.ValidationContext;

public interface RequestBase {

    public ValidationContext validate();

}
