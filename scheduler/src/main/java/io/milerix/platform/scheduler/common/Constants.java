/*
 * Shared constants for the scheduler. They include a map from interval words to Quartz interval
 * units and settings for the Quartz MongoDB job store. They also hold API path segments, the field
 * names used in schedule requests and job data maps, and two helpers that turn a schedule id into
 * a group id or an inner-schedule id.
 */
package io.milerix.platform.scheduler.common;

import java.util.HashMap;

import org.quartz.DateBuilder;

public final class Constants {
    //Intervals
    public static final HashMap<String, DateBuilder.IntervalUnit> intervalMap = new HashMap<>();

    static {
        intervalMap.put("minutes", DateBuilder.IntervalUnit.MINUTE);
        intervalMap.put("hourly", DateBuilder.IntervalUnit.HOUR);
        intervalMap.put("daily", DateBuilder.IntervalUnit.DAY);
        intervalMap.put("weekly", DateBuilder.IntervalUnit.WEEK);
        intervalMap.put("monthly", DateBuilder.IntervalUnit.MONTH);
    }

    public static final String quartzCollectionPrefix = "iw_scheduler";
    /**
     * Kept as a string, the form Quartz properties are given in.
     */
    public static final String quartzThreadCount = "1";
    public static final String quartzJobStoreClass = "com.novemberain.quartz.mongodb.MongoDBJobStore";

    /**
     * Adds GROUP_PREFIX to the id, so "abc" becomes "iw_abc".
     */
    public static final String getGroupId(final String scheduleId) {
        return GROUP_PREFIX + scheduleId;
    }

    /**
     * Adds DOUBLE_SCHEDULE_PREFIX to the id, so "abc" becomes "iw2_abc". IWDoubleJob uses this for
     * the id of the inner schedule it creates.
     */
    public static final String getDoubleScheduleId(final String scheduleId) {
        return DOUBLE_SCHEDULE_PREFIX + scheduleId;
    }

    //API paths
    public static final String API_HOME = "/home";
    public static final String API_SUBMIT = "/submit";
    public static final String API_MONGO_BACKUP = "/mongo-backup";
    public static final String API_MONGO_RESTORE = "/mongo-restore";
    /**
     * These entries repeat the four paths above under "/scheduler". SchedulerVerticle registers
     * both forms.
     */
    public static final String API_HOME_DUPLICATE = "/scheduler/home";
    public static final String API_SUBMIT_DUPLICATE = "/scheduler/submit";
    public static final String API_MONGO_BACKUP_DUPLICATE = "/scheduler/mongo-backup";
    public static final String API_MONGO_RESTORE_DUPLICATE = "/scheduler/mongo-restore";

    //Common.
    public static final String IW_CLI_CMD_STRING = "iw_cli_cmd";
    public static final String START_DATE = "starts_on";
    public static final String END_DATE = "ends_on";
    public static final String REPEAT_INTERVAL = "repeat_every";
    public static final String REPEAT_INTERVAL_UNIT = "repeat_interval";
    /**
     * A SimpleDateFormat-style pattern: two-digit month, two-digit day, then a four-digit year,
     * with slashes between.
     */
    public static final String DATE_FORMAT = "MM/dd/yyyy";
    public static final String SCHEDULE_ID = "schedule_id";
    public static final String SCHEDULE_STATUS = "schedule_status";
    public static final String COMMAND = "command";
    public static final String DISABLED = "disabled";
    public static final String ENABLED = "enabled";
    public static final String SUCCESS = "success";
    public static final String GROUP_PREFIX = "iw_";
    public static final String SPECIFIED_DAYS = "repeat_on";
    //Double Schedule.
    public static final String START_DAILY_AT = "starts_daily_on";
    public static final String END_DAILY_AT = "ends_daily_on";
    /**
     * IWDoubleJob turns this value into a unit with IntervalUnit.valueOf. It therefore needs an
     * enum name such as "MINUTE", not one of the lowercase words in intervalMap.
     */
    public static final String IN_DAY_REPEAT_INTERVAL_UNIT = "day_repeat_interval";
    public static final String IN_DAY_REPEAT_INTERVAL = "day_repeat_every";
    public static final String DOUBLE_SCHEDULE_PREFIX = "iw2_";
    public static final String DAY_REPEAT_JSON = "custom_job_details";
    public static final String IS_DOUBLE_JOB = "is_custom_job";
    public static final String START_DATE_HOUR = "time_hour";
    public static final String START_DATE_MINUTE = "time_min";
    public static final String REPEAT_LAST_DAY_OF_EVERY_MONTH = "repeat_on_last_day";
}
