/*
 * Shared config keys, defaults, URL path pieces, script name pieces and a default timeline for
 * scheduling the engagement-metrics cache refresh. The scheduler client and the refresh job both
 * use them through a static import.
 */
package io.milerix.platform.utils.emsscheduler;

import io.milerix.platform.common.util.CommonsUtil;

public interface EMSchedulerConstants {

    /**
     * Interface fields are implicitly static final, so these defaults are read from CommonsUtil
     * once, when the interface is initialized.
     */
    String DEFAULT_HOST_NAME = CommonsUtil.getPlatformHost();
    Integer DEFAULT_PORT_NO = CommonsUtil.getPlatformPort();

    String SCHEDULER_REFRESH_FREQUENCY = "scheduler_refresh_frequency";
    String SCHEDULER_REFRESH_INTERVAL = "scheduler_refresh_interval";
    int SCHEDULER_DEFAULT_REFRESH_FREQUENCY = 1;
    String SCHEDULER_DEFAULT_REFRESH_INTERVAL = "hourly";

    String TOKEN = "token";
    String SCHEDULER_API_VERSION = "/api/v1/scheduler";
    String SCHEDULER_API_SUBMIT = "/scheduler/submit";
    String ENGAGEMENTMETRICS_API_UPDATE_CACHE = "/api/v1/engagement/cache";

    /**
     * Passed as schedule_id, so every run submits the same schedule id.
     */
    String SCHEDULER_UUID_STRING = "EngagementMetricsSchedularCache:7f985462-9908-3b58-9337-cfc88ffc3d7e";
    String SCHEDULER_FILE_NAME = "refresh_emcache";
    String SCHEDULER_FILE_EXTN = ".sh";

    String DATE_FORMAT = "MM/dd/yyyy";
    String SCHEDULE_PARAM_STATUS_ENABLED = "enabled";
    String SCHEDULE_PARAM_ENDS_NEVER = "never";
    String SCHEDULE_PARAM_ENDS_AFTER_DEFAULT = "0";
    String SCHEDULE_PARAM_IS_CLI_JOB = "false";


     String TIMELINE_FACE_VALUE = "face_value";
     String INTERVAL_TYPE = "interval_type";
     String DURATION = "duration";
     String TIMELINE = "timeline";
     /**
      * Each of the three entries carries face_value, interval_type and duration, so each passes
      * getAllTimeline's filter and becomes one curl line in the generated script.
      */
     String DEFAULT_TIMELINE = "[" +
            "{\"face_value\":\"Last 7 Days\",\"interval_type\":\"day\",\"duration\":7}," +
            "{\"face_value\":\"Last 1 Month\",\"interval_type\":\"week\",\"duration\":4}," +
            "{\"face_value\":\"Last 6 Months\",\"interval_type\":\"month\",\"duration\":6}" +
            "]";

}
