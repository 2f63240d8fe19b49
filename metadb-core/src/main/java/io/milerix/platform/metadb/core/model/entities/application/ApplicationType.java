package io.milerix.platform.metadb.core.model.entities.application;

/**
 * Where an application (a job's run) ran.
 */
public enum ApplicationType {
    databricks, dataproc, emr, local
}
