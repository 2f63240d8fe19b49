/*
 * Workflow variant of Metrics with no fields beyond the inherited type, written with snake_case
 * names and null values left out.
 */
package io.milerix.platform.notification.common.model.message;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class WorkflowMetrics extends Metrics {

    public WorkflowMetrics(){
        setType("workflow");
    }

    @Override
    public ValidationContext validate() {
        // Nothing to check, so a new context with no errors is returned.
        return new ValidationContext();
    }
}
