package io.milerix.platform.engagementmetrics.dto;

/**
 * One entry of a ranking (source, pipeline, workflow or domain): its id and name.
 */
public class MostFrequentlyUsedResourcesDTO {
  private String id;
  private String name;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
