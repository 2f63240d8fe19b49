package io.milerix.platform.notification.common.model;

/**
 * Defines possible action/operation that can be executed inbound/outbound to the notification server
 */
public enum EventAction {
    /**
     * Rebuild a data pipeline.
     */
    REBUILD_PIPELINE,

    /**
     * Rebuild a cube.
     */
    REBUILD_CUBE
}
