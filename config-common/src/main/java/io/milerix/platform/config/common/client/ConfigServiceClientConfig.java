/*
 * Mutable settings holder for ConfigServiceClient, with fluent setters that return this so the
 * settings can be chained. Host and port start unset and are checked by the client, not here.
 */
package io.milerix.platform.config.common.client;

public class ConfigServiceClientConfig {
    private String hostName;
    /**
     * Boxed so that an unset port stays null, which ConfigServiceClient rejects with checkNotNull.
     */
    private Integer port;
    /**
     * Selects https over http when the client builds its base URL.
     */
    private boolean ssl = false;
    private String authToken = null;
    /**
     * Both timeouts are in milliseconds and default to 20000, that is 20 seconds; the client
     * passes them through without checking them.
     */
    private int readTimeout = 20000; //ms
    private int connectTimeout = 20000; //ms

    public ConfigServiceClientConfig() {

    }

    public String getHostName() {
        return hostName;
    }

    public Integer getPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }
    public String getAuthToken() {
        return authToken;
    }
    public int getReadTimeout() {
        return readTimeout;
    }
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public ConfigServiceClientConfig setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public ConfigServiceClientConfig setPort(Integer port) {
        this.port = port;
        return this;
    }

    public ConfigServiceClientConfig setSsl(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public ConfigServiceClientConfig setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public ConfigServiceClientConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }
    public ConfigServiceClientConfig setAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }



}
