// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.config;

/**
 * A client configuration that cannot be used: no workspace address or token, or an unreadable settings file.
 */
public class DatabricksClientConfigException extends Exception {
    public DatabricksClientConfigException(String message) {
        super(message);
    }

    public DatabricksClientConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
