/*
 * Adds a required "top_limit" field to the shared interval checks. validateRequest throws
 * EMValidationException when either check fails. The limit is kept as text and only parsed when
 * the getter is called, so validation should run first.
 */
package io.milerix.platform.engagementmetrics.dto.RequestDTO;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.engagementmetrics.exception.EMValidationException;

public class ActiveDomainsRequestDTO extends RequestDTO {
    @JsonProperty("top_limit")
    public String topLimit;

    public Integer getTopLimit() {
        // Integer.parseInt throws NumberFormatException on null, blank, "abc" or "3000000000", so
        // call this only after validation has passed.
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

        // Zero passes and only negatives are rejected. Non-numeric text is recorded as an error.
        if (this.topLimit == null || this.topLimit.isEmpty() || isNegativeOrNotInteger(this.topLimit)) {
            validationContext.addError(ValidationErrorLevel.ERROR, "Wrong input topLimit in the request.");
        }

        return validationContext;
    }

    /**
     * Runs the base checks and the limit check together, so the exception message lists every
     * error found.
     */
    public void validateRequest() throws RuntimeException{
        ValidationContext vc = validate();
        if (vc.hasErrors()) {
            throw new EMValidationException(vc.getErrorList().toString());
        }
    }
}
