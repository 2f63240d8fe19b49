/*
 * Static helpers for prefixing a URI with a scheme, based on a plain, case-sensitive prefix test
 * that treats a null URI as lacking the scheme.
 */
package io.milerix.platform.job.dispatcher.core.storage.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageUtils {
    private static final Logger log = LoggerFactory.getLogger(StorageUtils.class);

    public static boolean containsScheme(String strUri, String scheme) {
        if(strUri == null) {
            return false;
        } else {
            return strUri.startsWith(scheme);
        }
    }

    public static String addSchemeIfNotPresent(String uri, String scheme) {
        String path;
        if (containsScheme(uri, scheme)) {
            path = uri;
        } else {
            path = scheme + uri;
        }
        return path;
    }
}
