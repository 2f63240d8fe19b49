/*
 * Holds the settings and access point from which a concrete file-system configuration derives a
 * base path, a Hadoop Configuration and a property map. Each constructor fills either the storage
 * settings or the cluster settings and leaves the other null, so a subclass can read only the one
 * its own constructors supply. ADLSGen1FSConfiguration, for example, reads storageConfiguration
 * alone.
 */
package io.milerix.platform.job.dispatcher.core.fs.api;

import com.google.common.base.Preconditions;

import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;

import org.apache.hadoop.conf.Configuration;

public abstract class FSConfiguration {
    protected StorageConfiguration storageConfiguration;
    protected ClusterConfiguration clusterConfiguration;
    protected FSAccessPoint fsAccessPoint;

    public FSConfiguration(StorageConfiguration storageConfiguration) {
        this.storageConfiguration = storageConfiguration;
        this.fsAccessPoint = FSAccessPoint.LOCAL; // Default
    }

    public FSConfiguration(ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
        this.fsAccessPoint = FSAccessPoint.LOCAL; // Default
    }

    /**
     * Unlike the one-argument constructors, the two-argument ones store the access point as given,
     * null included.
     */
    public FSConfiguration(ClusterConfiguration clusterConfiguration, FSAccessPoint accessPoint) {
        this.clusterConfiguration = clusterConfiguration;
        this.fsAccessPoint = accessPoint;
    }

    public FSConfiguration(StorageConfiguration storageConfiguration, FSAccessPoint accessPoint) {
        this.storageConfiguration = storageConfiguration;
        this.fsAccessPoint = accessPoint;
    }
    public abstract String storageBasePath();
    public abstract Configuration hdfsConfiguration();
    public abstract IWConfiguration fsConfigurationProperties();

    /**
     * Throws NullPointerException when a null access point was passed in; otherwise returns true
     * only for LOCAL.
     */
    public boolean isFSAccessOnLocal() {
        Preconditions.checkNotNull(fsAccessPoint, "FS access point is not set");
        return FSAccessPoint.LOCAL.equals(this.fsAccessPoint);
    }
}
