// Stand-in for the Databricks REST client library (com.level11data.databricks), written from job-dispatcher-core's calls.
package com.level11data.databricks.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * Where a workspace's REST API is (its base address, e.g. http://127.0.0.1:3040) and the token sent with every
 * request, plus free properties. From a file: a properties file with the keys
 * com.level11data.databricks.client.host and com.level11data.databricks.client.token.
 */
public class DatabricksClientConfiguration {
    public static final String HOST_KEY = "com.level11data.databricks.client.host";
    public static final String TOKEN_KEY = "com.level11data.databricks.client.token";
    private static final String USER_AGENT_KEY = "com.level11data.databricks.client.useragent";

    private final Properties properties = new Properties();

    public DatabricksClientConfiguration(File configFile) throws DatabricksClientConfigException {
        try (InputStream in = new FileInputStream(configFile)) {
            properties.load(in);
        } catch (IOException e) {
            throw new DatabricksClientConfigException("Cannot read client configuration " + configFile, e);
        }
    }

    public DatabricksClientConfiguration(URI workspaceUrl, String token) throws DatabricksClientConfigException {
        if (workspaceUrl == null || token == null) {
            throw new DatabricksClientConfigException("Workspace url and token are required");
        }
        properties.setProperty(HOST_KEY, workspaceUrl.toString());
        properties.setProperty(TOKEN_KEY, token);
    }

    /**
     * A null value removes the property.
     */
    public void addProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public void setUserAgent(String userAgent) {
        addProperty(USER_AGENT_KEY, userAgent);
    }

    public String getUserAgent() {
        return properties.getProperty(USER_AGENT_KEY);
    }

    public URI getWorkspaceUrl() {
        String host = properties.getProperty(HOST_KEY);
        try {
            return host == null ? null : new URI(host);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public String getWorkspaceToken() {
        return properties.getProperty(TOKEN_KEY);
    }
}
