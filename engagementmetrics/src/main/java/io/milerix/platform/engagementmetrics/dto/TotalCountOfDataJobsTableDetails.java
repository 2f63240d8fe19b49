/*
 * Combines overall totals of data models, executed jobs and tables with a list of per-interval
 * DataJobsTableDetailsDTO entries; null members are left out of the JSON.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(Include.NON_NULL)
public class TotalCountOfDataJobsTableDetails extends ErrorDataDTO {

  /**
   * The totals are set on their own and nothing here sums them from result, so they stay as given
   * even if the list changes.
   */
  private Integer totalDataModelCount;
  private Integer totalJobsExecutedCount;
  private Integer totalTableCount;
  /**
   * Without JsonProperty the list is written under result, the same key as the untyped result
   * field of CommonDataDTO.
   */
  private List<DataJobsTableDetailsDTO> result;

  @JsonProperty("total_data_model_count")

  public Integer getTotalDataModelCount() {
    return totalDataModelCount;
  }

  public void setTotalDataModelCount(Integer totalDataModelCount) {
    this.totalDataModelCount = totalDataModelCount;
  }

  @JsonProperty("total_jobs_executed_count")

  public Integer getTotalJobsExecutedCount() {
    return totalJobsExecutedCount;
  }

  public void setTotalJobsExecutedCount(Integer totalJobsExecutedCount) {
    this.totalJobsExecutedCount = totalJobsExecutedCount;
  }

  @JsonProperty("total_table_count")

  public Integer getTotalTableCount() {
    return totalTableCount;
  }

  public void setTotalTableCount(Integer totalTableCount) {
    this.totalTableCount = totalTableCount;
  }

  public List<DataJobsTableDetailsDTO> getResult() {
    return result;
  }

  public void setResult(
      List<DataJobsTableDetailsDTO> result) {
    this.result = result;
  }

}
