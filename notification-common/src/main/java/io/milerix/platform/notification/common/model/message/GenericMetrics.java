/*
 * Generic variant of Metrics; the constructor stamps the generic type name, and there are no
 * fields to check.
 */
package io.milerix.platform.notification.common.model.message;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.validation.ValidationContext;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GenericMetrics extends Metrics {

    public GenericMetrics(){
        setType("generic");
    }

    @Override
    public ValidationContext validate() {
        // Nothing to check, so a new context with no errors is returned.
        return new ValidationContext();
    }
}
