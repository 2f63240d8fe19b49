package io.milerix.platform.metadb.core.model.entities.application;

/**
 * Metrics of an application run.
 */
public abstract class ApplicationMetrics {
}
