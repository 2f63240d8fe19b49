/*
 * Adds a required "jobs_count_limit" field to the shared interval checks. validateRequest throws
 * EMValidationException on any error. The limit stays as text until getJobsCountLimit parses it,
 * so validation must pass before that getter is called.
 */
package io.milerix.platform.engagementmetrics.dto.RequestDTO;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.engagementmetrics.exception.EMValidationException;

public class JobStatusRequestDTO extends RequestDTO {

    @JsonProperty("jobs_count_limit")
    public String jobsCountLimit;

    public Integer getJobsCountLimit() {
        // Integer.parseInt throws NumberFormatException on null or non-numeric text. "10" gives
        // 10, and "-2" parses here even though validation rejects it.
        return Integer.parseInt(this.jobsCountLimit);
    }

    /**
     * Returns this typed as RequestDTO so calls to the base setters can be chained.
     */
    public RequestDTO setJobsCountLimit(String jobsCountLimit) {
        this.jobsCountLimit = jobsCountLimit;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext validationContext = super.validate();

        // Zero passes and only negatives are rejected. Non-numeric text is recorded as an error.
        if (jobsCountLimit == null || jobsCountLimit.isEmpty() || isNegativeOrNotInteger(this.jobsCountLimit)) {
            validationContext.addError(ValidationErrorLevel.ERROR, "Wrong input jobsCountLimit in the request.");
        }

        return validationContext;
    }

    /**
     * The exception message gathers the base errors and the limit error together.
     */
    public void validateRequest() throws RuntimeException{
        ValidationContext vc = validate();
        if (vc.hasErrors()) {
            throw new EMValidationException(vc.getErrorList().toString());
        }
    }
}
