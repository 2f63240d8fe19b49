/*
 * Holds connection settings for the notification client. Each setter returns this so calls chain,
 * e.g. new NotificationClientConfig().setHostName("notify").setPort(8080). validate collects every
 * problem into one ValidationContext rather than stopping at the first.
 */
package io.milerix.platform.notification.common.client;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

public class NotificationClientConfig {
    private String hostName;
    private Integer port;
    /**
     * False by default, which makes the client build an http URL.
     */
    private boolean ssl = false;
    private String authToken;
    /**
     * Both timeouts default to 20000 and are passed unchanged to the JerseyClient setters.
     */
    private int readTimeout = 20000;
    private int connectTimeout = 20000;

    public String getHostName() {
        return hostName;
    }

    public NotificationClientConfig setHostName(String hostName) {
        this.hostName = hostName;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public NotificationClientConfig setPort(Integer port) {
        this.port = port;
        return this;
    }

    public boolean isSsl() {
        return ssl;
    }

    public NotificationClientConfig setSsl(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public NotificationClientConfig setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public NotificationClientConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public String getAuthToken() {
        return authToken;
    }

    public NotificationClientConfig setAuthToken(String authToken) {
        this.authToken = authToken;
        return this;
    }

    /**
     * Only negative timeouts are flagged, so zero passes.
     */
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        // An empty host name is reported as well as a null one, which is stricter than the
        // client's own null check.
        if (hostName == null || hostName.equals("")) {
            vc.addError(ValidationErrorLevel.ERROR,
                "host name cannot be null or empty in notification client config");
        }
        if (port == null) {
            vc.addError(ValidationErrorLevel.ERROR,
                "port cannot be null notification client config");
        }
        if (readTimeout < 0) {
            vc.addError(ValidationErrorLevel.ERROR,
                "read timeout cannot be negative");
        }
        if (connectTimeout < 0) {
            vc.addError(ValidationErrorLevel.ERROR,
                "connect timeout cannot be negative");
        }
        return vc;
    }
}
