package io.milerix.platform.metadb.core.model.entities.application;

/**
 * Stages of an application.
 */
public enum ApplicationStage {
    setup, execution, cleanup
}
