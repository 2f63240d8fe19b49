// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.client.entities.clusters;

import com.level11data.databricks.client.entities.JsonEntity;

/**
 * AWS attributes of a cluster; every key is kept as read.
 */
public class AwsAttributesDTO extends JsonEntity {
}
