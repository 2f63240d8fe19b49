/*
 * Turns an exception class name and its message into an ErrorDTO. Known exception classes get a
 * fixed, readable message, while the rest reuse the cause message; the localized message always
 * carries causeMessage.
 */
package io.milerix.platform.engagementmetrics.util;

import io.milerix.platform.engagementmetrics.dto.ErrorDTO;

public class EMErrorUtil {

    public static ErrorDTO getErrorDTO(String errorClassName, String causeMessage)
    {
        String errorMessage = "";
        String errorDetails = causeMessage;
        // A switch on a String throws NullPointerException when errorClassName is null.
        switch (errorClassName)
        {
            case EMConstant.ERROR_NULL:             errorMessage = EMConstant.ERROR_NULL_POINTER_MESSAGE;
                                                    break;
            // For number-format and illegal-argument errors, the cause message itself serves as
            // the user-facing message.
            case EMConstant.ERROR_NUMBER_FORMAT:    errorMessage = causeMessage;
                break;
            case EMConstant.ERROR_MONGO_CONNECTION: errorMessage = EMConstant.ERROR_MONGO_CONNECTION_FAILURE_MESSAGE;
                                                    break;
            case EMConstant.ERROR_QUERY_FAILED:     errorMessage = EMConstant.ERROR_QUERY_FAILURE_MESSAGE;
                                                    break;
            case EMConstant.ERROR_ILLEGAL_ARGUMENT: errorMessage = causeMessage;
                                                    break;
            case  EMConstant.ERROR_VALIDATION:      errorMessage = "Input Validation Error";
                                                    errorDetails = causeMessage;
                                                    break;
            // Unknown class names fall back to causeMessage as the message, so message and details
            // are then identical.
            default:                                errorMessage = errorDetails;
                                                    break;
        }
        ErrorDTO errorDTO = new ErrorDTO();
        errorDTO.setMessage(errorMessage);
        errorDTO.setLocalizedMessage(errorDetails);
        return errorDTO;
    }

}
