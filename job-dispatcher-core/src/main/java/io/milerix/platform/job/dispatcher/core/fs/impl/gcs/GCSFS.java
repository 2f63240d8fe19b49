/*
 * Adapts the HDFS base to Google Cloud Storage by passing a Hadoop Configuration and a path
 * through.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.gcs;

import io.milerix.platform.job.dispatcher.core.fs.api.HDFS;

import org.apache.hadoop.conf.Configuration;

public class GCSFS extends HDFS {

    public GCSFS(Configuration fileSystemConfiguration, String path) {
        super(fileSystemConfiguration, path);
    }

}
