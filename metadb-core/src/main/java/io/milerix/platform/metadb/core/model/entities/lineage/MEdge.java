/*
 * Describes one lineage link: its kind, the attribute mappings it carries, when it was made and
 * whether it is active. Jackson writes it with snake_case keys, skips null fields and ignores
 * unknown keys on read. Equality and hashing use only the kind and the mappings, so two edges that
 * differ only in creation time or active flag count as the same.
 */
package io.milerix.platform.metadb.core.model.entities.lineage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.metadb.core.model.entities.lineage.attributes.MAttributes;
import io.vertx.core.json.Json;

import java.util.Date;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MEdge {
  @JsonIgnoreProperties
  private MEdgeType MEdgeType;
  private MAttributes mappings;
  private Date createdAt;
  private Boolean active;

  public MEdge() {
  }

  public MEdgeType getMEdgeType() {
    return MEdgeType;
  }

  public MEdge setMEdgeType(MEdgeType MEdgeType) {
    this.MEdgeType = MEdgeType;
    return this;
  }

  public MAttributes getMappings() {
    return mappings;
  }

  public MEdge setMappings(MAttributes mappings) {
    this.mappings = mappings;
    return this;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public MEdge setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
    return this;
  }

  public Boolean getActive() {
    return active;
  }

  public MEdge setActive(Boolean active) {
    this.active = active;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MEdge mEdge = (MEdge) o;
    return MEdgeType == mEdge.MEdgeType &&
            Objects.equals(mappings, mEdge.mappings);
  }

  /**
   * Builds a new edge holding the same four values; the mappings object is passed by reference, so
   * both edges share one MAttributes instance.
   */
  @Override
  public MEdge clone() {
    return new MEdge()
            .setActive(active)
            .setMappings(mappings)
            .setMEdgeType(MEdgeType)
            .setCreatedAt(createdAt);
  }

  @Override
  public int hashCode() {
    return Objects.hash(MEdgeType, mappings);
  }

  /**
   * Renders the edge as indented JSON through Vert.x.
   */
  @Override
  public String toString() {
    return Json.encodePrettily(this);
  }
}
