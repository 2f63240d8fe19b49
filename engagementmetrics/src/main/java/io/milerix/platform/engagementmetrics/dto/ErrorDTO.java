package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The error body of a reply: a message and the cause's own message, as EMErrorUtil fills them.
 */
public class ErrorDTO {
  private String message;
  private String localizedMessage;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @JsonProperty("localized_message")
  public String getLocalizedMessage() {
    return localizedMessage;
  }

  public void setLocalizedMessage(String localizedMessage) {
    this.localizedMessage = localizedMessage;
  }
}
