/*
 * Returns a fixed, version-numbered path prefix for the security API; nothing here reads
 * configuration.
 */
package io.milerix.platform.security.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtil.class);

    public static String getApiVersion(){
        return "/api/v1/security";
    }
}
