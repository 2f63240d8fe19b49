package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Base of the per-section result DTOs: a section that failed carries only its error. The error is
 * left out when null.
 */
public class ErrorDataDTO {
  @JsonInclude(Include.NON_NULL)
  private ErrorDTO error;

  public ErrorDTO getError() {
    return error;
  }

  public void setError(ErrorDTO error) {
    this.error = error;
  }
}
