/*
 * Groups one export, one ingestion and one transformation job object, lets a caller pick one by a
 * type string, and turns all three into a Vert.x JsonArray.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import io.milerix.platform.engagementmetrics.dto.JobTypes.ExportJob;
import io.milerix.platform.engagementmetrics.dto.JobTypes.IngestionJob;
import io.milerix.platform.engagementmetrics.dto.JobTypes.TransformationJob;
import io.vertx.core.json.JsonArray;

@JsonInclude(Include.NON_NULL)

public class JobSubTypeDTO {


  private ExportJob exportJob;
  private IngestionJob ingestionJob;
  private TransformationJob transformationJob;



  /**
   * All three are created up front so getJobType and toJsonArray have objects to work on even if
   * no setter is called.
   */
  public JobSubTypeDTO(){
    this.exportJob = new ExportJob();
    this.ingestionJob = new IngestionJob();
    this.transformationJob= new TransformationJob();
  }

  /**
   * Returns the held object itself, so changes made through it show in a later toJsonArray. Any
   * other string, such as foo, falls to the transformation job, and a null string throws
   * NullPointerException from the switch.
   */
  public Object getJobType(String jobType) {
    switch (jobType) {
      case "export_job":
          return exportJob;
      case "ingestion_job":
        return ingestionJob;
      default:
        return transformationJob;
    }
  }

  public void setExportJob(ExportJob exportJob) {
    this.exportJob = exportJob;
  }

  public void setIngestionJob(IngestionJob ingestionJob) {
    this.ingestionJob = ingestionJob;
  }

  public void setTransformationJob(
      TransformationJob transformationJob) {
    this.transformationJob = transformationJob;
  }

  /**
   * The order is fixed as export, ingestion, transformation, so index 0 is always the export job.
   */
  public JsonArray toJsonArray() {
    JsonArray jobSubType = new JsonArray()
        .add(exportJob.toJsonObject())
        .add(ingestionJob.toJsonObject())
        .add(transformationJob.toJsonObject());
    return jobSubType;
  }
}
