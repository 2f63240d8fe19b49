/*
 * Holds the settings a LineageClient reads once in its constructor: host, port, scheme, optional
 * bearer token and timeouts. Setters return this, so a config can be built in one chained
 * expression.
 */
package io.milerix.platform.common.clients.lineage;

public class LineageClientConfig {
    private String hostName;
    private int port;
    private String authToken;
    /**
     * By default ssl is false, so plain http is used, and both timeouts are 20000 ms. Port stays 0
     * and host and token stay null until set, and a null host makes LineageClient's constructor
     * throw.
     */
    private boolean ssl = false;
    private int readTimeout = 20000;
    private int connectTimeout = 20000;

    public String getHostName() {
        return hostName;
    }

    public LineageClientConfig setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public int getPort() {
        return port;
    }

    public LineageClientConfig setPort(int port) {
        this.port = port;
        return this;
    }

    public boolean isSsl() {
        return ssl;
    }

    public LineageClientConfig setSsl(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public LineageClientConfig setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public LineageClientConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public String getAuthToken() {
        return authToken;
    }

    public LineageClientConfig setAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }
}
