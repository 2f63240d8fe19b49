package io.milerix.platform.engagementmetrics.dto;

/**
 * A reply body {status, data} whose data is the common interval data.
 */
public class ServerResponseDTO {
  private String status;
  private CommonDataDTO data;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public CommonDataDTO getData() {
    return data;
  }

  public void setData(CommonDataDTO data) {
    this.data = data;
  }
}
