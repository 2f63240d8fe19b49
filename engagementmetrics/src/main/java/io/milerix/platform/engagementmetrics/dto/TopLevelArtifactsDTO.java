/*
 * Reports totals of data sources, pipelines, workflows, cubes and data models, each written under
 * a total_ key and omitted when null.
 */
package io.milerix.platform.engagementmetrics.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(Include.NON_NULL)
public class TopLevelArtifactsDTO extends ErrorDataDTO {

	/**
	 * total_data_sources, total_pipelines, total_workflows and total_cubes match the keys of the
	 * same getters in CommonDataDTO.
	 */
	private Integer totalDataSources;
	private Integer totalPipelines;
	private Integer totalWorkflows;
	private Integer totalCubes;
	private Integer totalDataModels;

	@JsonProperty("total_data_sources")
	public Integer getTotalDataSources() {
		return totalDataSources;
	}

	public void setTotalDataSources(Integer totalDataSources) {
		this.totalDataSources = totalDataSources;
	}

	/**
	 * Written as total_data_models, which differs from the total_data_model_count key used by
	 * CommonDataDTO and TotalCountOfDataJobsTableDetails.
	 */
	@JsonProperty("total_data_models")
	public Integer getTotalDataModels() {
		return totalDataModels;
	}

	public void setTotalDataModels(Integer totalDataModels) {
			this.totalDataModels = totalDataModels;
	}

	@JsonProperty("total_pipelines")
	public Integer getTotalPipelines() {
		return totalPipelines;
	}

	public void setTotalPipelines(Integer totalPipelines) {
		this.totalPipelines = totalPipelines;
	}

	@JsonProperty("total_workflows")
	public Integer getTotalWorkflows() {
		return totalWorkflows;
	}

	public void setTotalWorkflows(Integer totalWorkflows) {
		this.totalWorkflows = totalWorkflows;
	}
	@JsonProperty("total_cubes")

	public Integer getTotalCubes() {
		return totalCubes;
	}

	public void setTotalCubes(Integer totalCubes) {
		this.totalCubes = totalCubes;
	}
}
