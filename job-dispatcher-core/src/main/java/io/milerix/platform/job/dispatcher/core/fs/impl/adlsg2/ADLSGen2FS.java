/*
 * Adapts the HDFS base to ADLS Gen2 by passing a Hadoop Configuration and a path straight through.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.adlsg2;

import io.milerix.platform.job.dispatcher.core.fs.api.HDFS;

import org.apache.hadoop.conf.Configuration;

public class ADLSGen2FS extends HDFS {

    public ADLSGen2FS(Configuration fsConfiguration, String path) {
        super(fsConfiguration, path);
    }

}
