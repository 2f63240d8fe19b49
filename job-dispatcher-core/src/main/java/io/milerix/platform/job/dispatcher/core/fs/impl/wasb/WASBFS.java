/*
 * Hadoop-backed file system for Azure blob paths, built entirely by the HDFS parent from a
 * configuration and a path.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.wasb;

import io.milerix.platform.job.dispatcher.core.fs.api.HDFS;

import org.apache.hadoop.conf.Configuration;

public class WASBFS extends HDFS {

  public WASBFS(Configuration fsConfiguration, String path) {
    super(fsConfiguration, path);
  }
}
