/*
 * Adapts the HDFS base to DBFS by passing only a Hadoop Configuration, with no path.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.dbfs;

import io.milerix.platform.job.dispatcher.core.fs.api.HDFS;

import org.apache.hadoop.conf.Configuration;

public class DBFS extends HDFS {

    public DBFS(Configuration fileSystemConfiguration) {
        super(fileSystemConfiguration);
    }

}
