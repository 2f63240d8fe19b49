package io.milerix.platform.job.dispatcher.core.datalake.api;

import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;

import java.io.Serializable;

/**
 * Implementations are Serializable, so their fields must be serializable or transient.
 */
public interface DataLake extends Serializable {
    /**
     * Instance of {@link IWFS}
     * @return
     */
    IWFS fs();

    /**
     * Instance of {@link FSConfiguration}
     * @return
     */
    FSConfiguration fsConfiguration();
}
