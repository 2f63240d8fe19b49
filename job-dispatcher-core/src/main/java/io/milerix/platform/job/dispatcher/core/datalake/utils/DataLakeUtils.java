/*
 * Detects whether a URI string has a scheme and prefixes one when it is missing; a string that
 * fails URI parsing raises IWException instead of being prefixed.
 */
package io.milerix.platform.job.dispatcher.core.datalake.utils;

import io.milerix.platform.common.exception.IWException;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeUtils {

    private final static Logger log  = LoggerFactory.getLogger(DataLakeUtils.class);

    public static boolean containsScheme(String strUri) {
        if (strUri == null) return false;
        try {
            URI uri = new URI(strUri);
            return !(uri.getScheme() == null);
        } catch (URISyntaxException ex) {
            throw new IWException("Failed to parse URI: ", ex);
        }
    }

    public static String addSchemeIfNotPresent(String uri, String scheme) {
        if (containsScheme(uri)) {
            return uri;
        } else {
            return scheme + uri;
        }
    }

}
