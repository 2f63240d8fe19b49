package io.milerix.platform.engagementmetrics.dto;

/**
 * A reply body {status, data}. The data is a CommonDataDTO, an AggregateDataApiResponseDTO or an
 * empty array, so it is typed Object; the body itself is always a JSON object.
 */
public class ServerAggregatedResponseDTO {
  private String status;
  private Object data;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }
}
