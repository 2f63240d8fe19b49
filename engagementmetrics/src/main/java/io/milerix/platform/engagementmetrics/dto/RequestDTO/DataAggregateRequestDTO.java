/*
 * Adds two required text limits, "top_limit" and "jobs_count_limit", to the shared interval
 * checks. validateRequest throws EMValidationException if any check fails. Both getters parse on
 * demand, so validation has to pass before either is read.
 */
package io.milerix.platform.engagementmetrics.dto.RequestDTO;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.engagementmetrics.exception.EMValidationException;

public class DataAggregateRequestDTO extends RequestDTO {

    @JsonProperty("top_limit")
    public String topLimit;
    @JsonProperty("jobs_count_limit")
    public String jobsCountLimit;

    public Integer getJobsCountLimit() {
        // Throws NumberFormatException for null or non-integer text such as "12a", so read this
        // only after validation.
        return Integer.parseInt(this.jobsCountLimit);
    }

    public RequestDTO setJobsCountLimit(String jobsCountLimit) {
        this.jobsCountLimit = jobsCountLimit;
        return this;
    }

    public Integer getTopLimit() {
        // Same rule: "5" gives 5, while null or "five" throws NumberFormatException.
        return Integer.parseInt(this.topLimit);
    }

    /**
     * Returns this typed as RequestDTO so calls to the base setters can be chained.
     */
    public RequestDTO setTopLimit(String topLimit) {
        this.topLimit = topLimit;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext validationContext = super.validate();

        // Each limit is checked on its own, so one request can report two errors. Zero passes,
        // negatives fail, and non-numeric text fails.
        if (this.topLimit == null || this.topLimit.isEmpty() || isNegativeOrNotInteger(this.topLimit)) {
            validationContext.addError(ValidationErrorLevel.ERROR, "Wrong input top limit in the request.");
        }
        if (this.jobsCountLimit == null || this.jobsCountLimit.isEmpty() || isNegativeOrNotInteger(this.jobsCountLimit)) {
            validationContext.addError(ValidationErrorLevel.ERROR, "Wrong input job count limit in the request.");
        }

        return validationContext;
    }

    public void validateRequest() throws RuntimeException{
        ValidationContext vc = validate();
        if (vc.hasErrors()) {
            // The message is the string form of getErrors(). With a bad interval type and both
            // limits set to "-1", three errors appear in it.
            throw new EMValidationException(vc.getErrors().toString());
        }
    }
}
