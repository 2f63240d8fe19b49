/*
 * Constants shared by the engagement-metrics code: configuration keys, a default timeline
 * definition, date patterns, collection names, exception class names and user-facing messages used
 * to build error responses, a year length in milliseconds, and default result limits. As interface
 * fields they are all implicitly public, static and final.
 */
package io.milerix.platform.engagementmetrics.util;

public interface EMConstant {

    String TIMELINE = "timeline";
    /**
     * A JSON array of three timeline entries, each with a face_value label, an interval_type and a
     * duration: 7 intervals of type day, 4 of type week and 6 of type month.
     */
    String DEFAULT_TIMELINE = "[{\"face_value\":\"Last 7 Days\",\"interval_type\":\"day\",\"duration\":7},{\"face_value\":\"Last 1 Month\",\"interval_type\":\"week\",\"duration\":4},{\"face_value\":\"Last 6 Months\",\"interval_type\":\"month\",\"duration\":6}]";
    String SCHEDULER_ENABLE = "scheduler-enable";
    String CRON_TIME_ZONE = "cron-time-zone";
    String SCHEDULER_CRON_EXPRESSION = "scheduler-cron-expression";
    String TIMELINE_FACE_VALUE = "face_value";
    Integer QUERY_BATCH_SIZE_VALUE = 1000;

    /**
     * Pattern used by EMDateUtil's shared formatter; the trailing 'Z' is quoted literal text, so
     * formatting does not convert the time to UTC.
     */
    String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    String DATE_FORMAT2 = "yyyy-MM-dd'T'HH:mm:SSS'Z'";
    String DATE_FORMAT3 = "yyyy-MM-dd'T'HH:mm:SS'Z'";
    String DATE_FORMAT4 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    String EPOCH_DATE = "1970-01-01T00:00:00.000Z";
    String DF_START_DATE = "2014-01-01T00:00:00.000Z";
    String DATE_FORMAT_YMD = "yyyy-MM-dd";
    String COLLECTION_EM_MOST_POPULAR_DATA_SOURCES = "em_most_popular_data_sources_ids";
    String COLLECTION_EM_PROCESSED_PIPELINE_COUNT = "em_processed_pipeline_count";
    String COLLECTION_EM_HISTORY_RECORD_COUNT = "em_history_record_count";

    /*******************DTO error classes*****************************/
    String ERROR_MONGO_CONNECTION = "com.mongodb.MongoSecurityException";
    /**
     * These fully qualified class names are the case labels of the switch in
     * EMErrorUtil.getErrorDTO, so they must match the exception class names exactly;
     * ERROR_INPUT_PARAM and ERROR_DATE_FORMAT are plain keys, not class names.
     */
    String ERROR_NULL = "java.lang.NullPointerException";
    String ERROR_NUMBER_FORMAT = "java.lang.NumberFormatException";
    String ERROR_QUERY_FAILED = "com.mongodb.MongoCommandException";
    String ERROR_ILLEGAL_ARGUMENT = "java.lang.IllegalArgumentException";
    String ERROR_INPUT_PARAM = "input_parameter";
    String ERROR_DATE_FORMAT = "improper_date";
    String ERROR_VALIDATION = "io.milerix.platform.engagementmetrics.exception.EMValidationException";

    /*******************DTO error messages*****************************/
    String ERROR_MONGO_CONNECTION_FAILURE_MESSAGE = "Mongo connection failed!!!";
    String ERROR_PARAM_FAILURE_MESSAGE = "Invalid input parameter (expected parameters are interval_type / duration / timestamp / jobs_count_limit / top_limit)!!!";
    String ERROR_DATE_FAILURE_MESSAGE = "Found unknown date format. Mismatch with the exising date format!!!";
    String ERROR_QUERY_FAILURE_MESSAGE = "Query execution failed!!!";
    String UNKNOWN_ERROR_FAILURE_MESSAGE = "Some error has occurred!!!";

    String ERROR_INVALID_INPUT_PARAM = "Enter valid input parameter";
    String ERROR_INVALID_INTERVAL_TYPE_PARAM = "Invalid interval_type, please enter valid interval_type parameter";
    String ERROR_INVALID_DURATION_PARAM = "Invalid duration, please enter valid duration parameter";
    String ERROR_INVALID_LIMIT_PARAM = "Invalid limit, please enter valid limit parameter";
    String ERROR_INVALID_TOP_LIMIT_PARAM = "Invalid top_limit, please enter valid top_limit parameter";
    String ERROR_INVALID_JOB_LIMIT_PARAM = "Invalid jobs_count_limit, please enter valid jobs_count_limit parameter";
    String ERROR_INVALID_TIMESTAMP_PARAM = "Invalid timestamp, please enter valid timestamp parameter";
    String ERROR_NULL_POINTER_MESSAGE = "Null Pointer exception";

    /**
     * 365 days × 86,400,000 ms = 31,536,000,000, which is beyond int range, so the literal needs
     * the l suffix.
     */
    long MILLISECONDS_IN_YEAR = 31536000000l;

    /**
     * These are boxed Integer constants, so compare them with equals rather than ==.
     */
    Integer DEFAULT_TOP_COUNT_LIMIT = 5;
    Integer DEFAULT_JOB_COUNT_LIMIT = 20;
}
