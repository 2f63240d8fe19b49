/*
 * Connection settings bean with URL, password, driver class name and a map of extra settings, with
 * Lombok getters and setters.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConnectionProperties {
    private String url;
    private String password;
    private Map<String, String> additionalConf;
    private String driverClass;

    /**
     * Lombok generates a builder from this package-private constructor. Unset builder fields stay
     * null, and the map is stored as given.
     */
    @Builder
    ConnectionProperties (String url, String password, Map<String, String> additionalConf, String driverClass) {
        this.url = url;
        this.password = password;
        this.additionalConf = additionalConf;
        this.driverClass = driverClass;
    }
}
