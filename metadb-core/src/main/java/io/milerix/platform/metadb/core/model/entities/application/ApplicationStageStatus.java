package io.milerix.platform.metadb.core.model.entities.application;

/**
 * Status of an application stage.
 */
public enum ApplicationStageStatus {
    pending, running, completed, failed, canceled
}
