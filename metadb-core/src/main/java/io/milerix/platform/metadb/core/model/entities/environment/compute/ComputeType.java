package io.milerix.platform.metadb.core.model.entities.environment.compute;

/**
 * Kind of compute: a job cluster per run, or an interactive cluster, on Databricks, Dataproc or EMR.
 */
public enum ComputeType {
    databricks, databricksInteractive, dataproc, dataprocInteractive, emr, emrInteractive
}
