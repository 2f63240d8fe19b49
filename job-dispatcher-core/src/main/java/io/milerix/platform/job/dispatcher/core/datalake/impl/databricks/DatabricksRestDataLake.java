/*
 * Presents DBFS through a DBFSUtil built from the storage model, not through a file system
 * configured by Hadoop. fs() therefore reads no Hadoop Configuration and has no engine to merge.
 * fsConfiguration() still returns the DBFSConfiguration derived once in the constructor.
 */
package io.milerix.platform.job.dispatcher.core.datalake.impl.databricks;

import io.milerix.platform.job.dispatcher.core.datalake.api.DataLake;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.fs.impl.dbfs.DBFSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.impl.dbfs.DBFStorageConfiguration;
import io.milerix.platform.job.dispatcher.core.util.databricks.DBFSUtil;

public class DatabricksRestDataLake implements DataLake {
    private final DBFSConfiguration dbfsConfiguration;
    private final DBFStorageConfiguration dbfsStorageConfiguration;

    public DatabricksRestDataLake(StorageConfiguration storageConfiguration) {
        // A storage configuration of any other type fails this cast with ClassCastException.
        this.dbfsStorageConfiguration = (DBFStorageConfiguration) storageConfiguration;
        this.dbfsConfiguration = new DBFSConfiguration(this.dbfsStorageConfiguration);
    }


    @Override
    public IWFS fs() {
        // Each call builds a new DBFSUtil, and nothing is cached between calls.
        return new DBFSUtil(this.dbfsStorageConfiguration.getStorageModel());
    }

    @Override
    public FSConfiguration fsConfiguration() {
        return this.dbfsConfiguration;
    }
}
