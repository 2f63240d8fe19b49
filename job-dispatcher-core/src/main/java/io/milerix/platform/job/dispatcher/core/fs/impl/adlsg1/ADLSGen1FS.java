package io.milerix.platform.job.dispatcher.core.fs.impl.adlsg1;

import io.milerix.platform.job.dispatcher.core.fs.api.HDFS;

import org.apache.hadoop.conf.Configuration;

/**
 * Provides the FS api to ADLS gen 1
 */
public class ADLSGen1FS extends HDFS {
    /**
     * The file system is chosen from basePath's scheme, so basePath must be a full URI.
     */
    public ADLSGen1FS(Configuration fsConfiguration, String basePath) {
        super(fsConfiguration, basePath);
    }
}
