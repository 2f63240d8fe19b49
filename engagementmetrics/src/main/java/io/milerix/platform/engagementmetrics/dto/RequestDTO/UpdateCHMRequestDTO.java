/*
 * Validates this request with only the interval, duration and timestamp checks inherited from
 * RequestDTO. validateRequest throws EMValidationException, whose message is the error list's
 * string form.
 */
package io.milerix.platform.engagementmetrics.dto.RequestDTO;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.engagementmetrics.exception.EMValidationException;

public class UpdateCHMRequestDTO extends RequestDTO {

    @Override
    public ValidationContext validate() {
        ValidationContext validationContext = super.validate();
        return validationContext;
    }

    public void validateRequest() {
        ValidationContext vc = validate();
        if (vc.hasErrors()) {
            throw new EMValidationException(vc.getErrorList().toString());
        }
    }

}
