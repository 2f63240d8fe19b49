/*
 * Builds MongoDB query fragments for date ranges and date-part grouping, and formats the current
 * or a past date as a string. getDateObject and getDateObjectInTimeStamp return {$gte, $lte} range
 * filters in two different value forms, while getIntervalObj returns a group key made of date
 * parts. The static SimpleDateFormat df is shared by every caller, so each use of it is wrapped in
 * synchronized on df, because SimpleDateFormat keeps mutable state.
 */
package io.milerix.platform.engagementmetrics.util;

import io.milerix.platform.metadb.core.repository.JsonFactory;
import io.vertx.core.json.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EMDateUtil {

    static JsonObject intervalValues = new JsonObject();

    /**
     * Shared formatter for DATE_FORMAT; formats in the JVM default time zone even though the
     * output ends in a literal Z.
     */
    static DateFormat df = new SimpleDateFormat(EMConstant.DATE_FORMAT);

    /**
     * fetching date fromDate and toDate and creating json object
     *
     * @param date
     * @param timestamp
     * @return
     */
    public static JsonObject getDateObject(String date, long timestamp) {
        // The upper bound comes from EMCalenderUtil.getToDate(timestamp), and the lower bound is
        // the caller's date string as given; both are wrapped in {$date: ...}.
        JsonObject dateObj = JsonFactory.obj()
                .put("$lte", JsonFactory.obj().put("$date", EMCalenderUtil.getToDate(timestamp)));
        dateObj = dateObj.put("$gte", JsonFactory.obj().put("$date", date));
        return dateObj;
    }


    public static JsonObject getDateObjectInTimeStamp(String date,long timestamp) {
        // The lower bound is the date string parsed with the format that
        // EMCalenderUtil.getDateFormat picks for it; both the parsed value and timestamp are
        // multiplied by 1000, so the two bounds share one unit.
        JsonObject dateObject = new JsonObject()
                .put("$gte", EMCalenderUtil.dateToTimeStamp(date, EMCalenderUtil.getDateFormat(date))*1000)
                .put("$lte", timestamp*1000);
        return dateObject;
    }

    /**
     * Preparing interval objects of year, month, week, day for aggregation
     *
     * @param interval
     * @param dateField
     * @return
     */
    public static JsonObject getIntervalObj(String interval, String dateField) {

        JsonObject intervalObj = new JsonObject();
        // The year key is always present, and $toDate converts the stored field to a date before
        // the part is extracted.
        intervalObj.put("year", JsonFactory.obj().put("$year", new JsonObject().put("$toDate", "$" + dateField)));

        // With interval "day" the key becomes year, month and day; "week" gives year and week;
        // "month" gives year and month. Any other value, such as "year" or "all", leaves only
        // year. Matching ignores case.
        if (interval.equalsIgnoreCase("month")) {
            intervalObj.put("month", JsonFactory.obj().put("$month", new JsonObject().put("$toDate", "$" + dateField)));
        }
        if (interval.equalsIgnoreCase("week")) {
            intervalObj.put("week", JsonFactory.obj().put("$week", new JsonObject().put("$toDate", "$" + dateField)));
        }
        if (interval.equalsIgnoreCase("day")) {
            intervalObj.put("month", JsonFactory.obj().put("$month", new JsonObject().put("$toDate", "$" + dateField)));
            intervalObj.put("day", JsonFactory.obj().put("$dayOfMonth", new JsonObject().put("$toDate", "$" + dateField)));
        }
        return intervalObj;
    }

    public static String getStartDate() {
        Date start = new Date();
        start.setDate(start.getDate());
        synchronized (df) {
            return df.format(start);
        }
    }

    /**
     * Subtracts value days from now. Date.setDate normalizes out-of-range days, so on the 3rd a
     * value of 7 sets day -4, which rolls back into the previous month. A null value throws when
     * it is unboxed.
     */
    public static String getEndDate(Integer value) {
        Date end = new Date();
        end.setDate(end.getDate() - value);
        synchronized (df) {
            return df.format(end);
        }
    }

}
