package io.milerix.platform.job.dispatcher.commons.configuration;

import java.util.HashMap;

/**
 * String settings (Spark and file-system properties, a job's command-line values).
 */
public class IWConfiguration extends HashMap<String, String> {

    /**
     * The setting read as a boolean ("true" in any case is true), or defaultValue when the key is absent.
     */
    public Boolean getBoolean(String key, String defaultValue) {
        return Boolean.valueOf(getOrDefault(key, defaultValue));
    }
}
