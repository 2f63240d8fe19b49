/*
 * Hadoop-backed file system for S3 paths, built entirely by the HDFS parent from a configuration
 * and a path.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.s3;

import io.milerix.platform.job.dispatcher.core.fs.api.HDFS;

import org.apache.hadoop.conf.Configuration;

public class S3FS extends HDFS {

  public S3FS(Configuration fsConfiguration, String path) {
    super(fsConfiguration, path);
  }
}
