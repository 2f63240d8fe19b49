/*
 * Holds the version details of one runtime and offers them two ways: as JSON through Jackson with
 * snake_case names, or as a plain map through toMap. Jackson ignores unknown keys on read and
 * drops null fields on write, while toMap always puts in all four keys whatever their values. The
 * Databricks, Dataproc and EMR runtime models each carry one of these.
 */
package io.milerix.platform.metadb.core.model.entities.environment.compute;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A runtime version: its label (folder name of its resources), runtime and ML runtime versions and Spark line.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuntimeVersionProperties {
    private String label;
    private String runtimeVersion;
    private String mlRuntimeVersion;
    private String spark;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public void setRuntimeVersion(String runtimeVersion) {
        this.runtimeVersion = runtimeVersion;
    }

    public String getMlRuntimeVersion() {
        return mlRuntimeVersion;
    }

    public void setMlRuntimeVersion(String mlRuntimeVersion) {
        this.mlRuntimeVersion = mlRuntimeVersion;
    }

    public String getSpark() {
        return spark;
    }

    public void setSpark(String spark) {
        this.spark = spark;
    }

    /**
     * The properties by their stored names: label, runtime_version, ml_runtime_version, spark.
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so callers iterating it see label, runtime_version,
        // ml_runtime_version, spark in that order. A null field still gets its key with a null
        // value, unlike the Jackson output where it is dropped.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("label", label);
        map.put("runtime_version", runtimeVersion);
        map.put("ml_runtime_version", mlRuntimeVersion);
        map.put("spark", spark);
        return map;
    }
}
