/*
 * Reports how many records were processed and ingested within an interval given by its start and
 * end values; null members are omitted from the JSON.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(Include.NON_NULL)
public class GetRecordsDTO extends ErrorDataDTO {
  /**
   * Record counts are Long while the interval bounds are Integer, so the counts can exceed
   * 2147483647 without overflow.
   */
  private Long recordsProcessed;
  private Long recordsIngested;

  /**
   * Uses the same interval keys as the other DTOs in this package: start_interval_value and
   * end_interval_value.
   */
  private Integer startIntervalValue;
  private Integer endIntervalValue;

  @JsonProperty("start_interval_value")
  public Integer getStartIntervalValue() {
    return startIntervalValue;
  }

  public void setStartIntervalValue(Integer startIntervalValue) {
    this.startIntervalValue = startIntervalValue;
  }
  @JsonProperty("end_interval_value")
  public Integer getEndIntervalValue() {
    return endIntervalValue;
  }

  public void setEndIntervalValue(Integer endIntervalValue) {
    this.endIntervalValue = endIntervalValue;
  }

  @JsonProperty("records_processed")

  public Long getRecordsProcessed() {
    return recordsProcessed;
  }

  public void setRecordsProcessed(Long recordsProcessed) {
    this.recordsProcessed = recordsProcessed;
  }

  @JsonProperty("records_ingested")
  public Long getRecordsIngested() {
    return recordsIngested;
  }

  public void setRecordsIngested(Long recordsIngested) {
    this.recordsIngested = recordsIngested;
  }
}
