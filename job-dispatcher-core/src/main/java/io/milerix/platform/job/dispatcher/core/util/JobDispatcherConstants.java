/*
 * Shared string constants for the job dispatcher. They cover file and directory names used for
 * staged resource uploads and their lock file, and key strings for class paths, polling
 * frequencies and a cluster job timeout. They also hold a timeout message. All values are fixed
 * literals except the path separator.
 */
package io.milerix.platform.job.dispatcher.core.util;

import java.io.File;

public class JobDispatcherConstants {
    public static final String JOB_ID = "job_id";
    public static final String RESOURCE_UPLOAD_LOCK_LAST_UPDATED_TIMESTAMP = "RESOURCE_UPLOAD_LOCK_LAST_UPDATED_TIMESTAMP";
    /**
     * Taken from File.separator, so it is "/" on Unix-like systems and "\" on Windows rather than
     * a fixed literal.
     */
    public static final String DIRECTORY_PATH_SEPARATOR = File.separator;
    public static final String CHAR_SET_UNDERSCORE = "_";
    public static final String STAGING_DIR = "staging";
    public static final String RESOURCE_UPLOAD_LOCK_FILE = "lock.txt";

    public static final String JOB_DISPATCHER_CLASSPATH_KEY = "iw_job_dispatcher_classpath";
    public static final String DATABRICKS_ENVIRONMENT_DIST_CLASSPATH_KEY = "databricks_environment_dist_classpath";
    public static final String DATAPROC_ENVIRONMENT_DIST_CLASSPATH_KEY = "dataproc_environment_dist_classpath";
    public static final String EMR_ENVIRONMENT_DIST_CLASSPATH_KEY = "emr_environment_dist_classpath";
    public static final String DATABRICKS_ENVIRONMENT_CLASSPATH_KEY = "databricks_environment_classpath";
    public static final String DATAPROC_ENVIRONMENT_CLASSPATH_KEY = "dataproc_environment_classpath";
    public static final String DATABRICKS_CONNECT_CLASSPATH = "databricks_connect_classpath";
    public static final String DATABRICKS_CONNECT_LOG4J_CONF = "databricks_connect_log4j_conf";
    public static final String DATAPROC_USE_SERVICE_ACCOUNT = "dataproc_use_svc_account";
    /**
     * Both polling key strings end in secs, naming seconds as the unit in the key text itself.
     */
    public static final String DISPATCHER_BATCH_JOB_POLLING_FREQUENCY = "dispatcher_batch_job_poll_frequency_secs";
    public static final String DISPATCHER_INTERACTIVE_JOB_POLLING_FREQUENCY = "dispatcher_interactive_job_poll_frequency_secs";
    public static final String EMR_ENVIRONMENT_CLASSPATH_KEY = "emr_environment_classpath";
    public static final String RUNTIME_RESOURCES_DIST_CLASSPATH_KEY = "iw_runtime_resources_dist_classpath";
    public static final String INGESTION_CORE_RELATIVE_CLASSPATH = "default_core_ingestion_lib_path";
    public static final String DT_LIBS_CLASSPATH = "dt_libs_classpath";
    public static final String DT_INTERACTIVE_SERVICE_LIBS_CLASSPATH = "dt_interactive_service_libs";
    public static final String DT_INTERACTIVE_JOBS_LIBS_CLASSPATH = "dt_interactive_job_libs";
    /**
     * Ends with a colon and a space so a cluster job id can be appended directly, giving for
     * example the message followed by 123.
     */
    public static final String TIMEOUT_MESSAGE_WITH_JOB_ID = "Cluster Job Timed Out, Please Check Your Cluster Resources, Cluster Job Id: ";
    public static final String CLUSTER_JOB_TIMEOUT_IN_SECONDS_KEY = "cluster_job_timeout_in_seconds";
}
