/*
 * Builds date formatters that render times in UTC.
 */
package io.milerix.platform.notification.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CommonsUtil {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm a z";
    /**
     * Each call returns a new SimpleDateFormat, which is not thread-safe, so callers should not
     * share one.
     */
    public static DateFormat getDateFormatter() {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }
}
