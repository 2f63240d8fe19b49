/*
 * Gathers the shared string keys, collection names, role and permission names and lookup maps used
 * across the platform's services. Most members are public and read directly by other code. A few
 * lockout, retention and collection-group members have package visibility, so only code in this
 * util package can see them. Several constants share the same text under different names, so
 * editing one does not change its twins.
 */
package io.milerix.platform.common.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {

    /**
     * File name only; any directory it is resolved against is not part of this class.
     */
    public static final String PLATFORM_CONFIG_FILE_NAME = "platform-config.json";
    public static final String IW_HOME = "IW_HOME";
    // platform configuration keys
    public static final String IW_PLATFORM = "iw_platform";
    /**
     * Together with IW_SAAS_PLATFORM_KEY, gives the two named values for the iw_platform setting.
     */
    public static final String IW_ONPREM_PLATFORM_KEY = "onpremise";
    public static final String IW_SAAS_PLATFORM_KEY = "saas";

    public static final String PLATFORM_HOST = "platform_host";
    public static final String PLATFORM_PORT = "platform_port";

    /**
     * Service and component names, spelled in lowercase with hyphens.
     */
    public static final String NOTIFICATION_SERVICE = "notification-service";
    public static final String METADB_SERVICE = "metadb-service";
    public static final String MESSAGING_SERVICE = "messaging-service";
    public static final String PLATFORM_SERVER = "platform-server";
    public static final String AUTH_SERVICE = "auth-service";
    public static final String SCHEDULER_SERVICE = "scheduler-service";
    public static final String LINEAGE_SERVICE = "lineage-service";
    public static final String ENGAGEMENT_METRICS_SERVICE = "engagement-metrics-service";
    public static final String CONTROLLER = "controller";

    public static final String BROKER = "broker";
    public static final String PRODUCER = "producer";
    public static final String CONSUMER = "consumer";
    public static final String RABBITMQ = "rabbitmq";
    public static final String CONFIG_SERVICE = "configuration-service";

    public static final String SSL = "ssl";
    /**
     * The SSL settings use dotted key names nested under the "ssl" prefix.
     */
    public static final String SSL_PORT = "ssl.port";
    public static final String SSL_KEYSTORE_PATH = "ssl.keystore.path";
    public static final String SSL_KEYSTORE_PASSWORD = "ssl.keystore.password";

    /**
     * Has the same text, "port", as METADB_PORT and MESSAGING_PORT (and "host" likewise), so the
     * constants differ in name only.
     */
    public static final String HTTP_PORT = "port";
    public static final String HTTP_HOST = "host";


    public static final String BROKER_NAME = "name";


    public static final String RESET = "reset";

    // broker rabbitmq keys

    public static final String RABBITMQ_EXCHANGE = "exchange.name";
    public static final String RABBITMQ_EXCHANGE_CONFIG = "exchange.config";
    public static final String RABBITMQ_QUEUE_CONFIG = "queue.config";
    public static final String RABBITMQ_MESSAGE_PROPERTIES = "message.properties";


    public static final String METADB_PORT = "port";
    public static final String METADB_HOST = "host";
    /**
     * Same "client.properties" text as MESSAGING_CLIENT_PROPS and CLIENT_PROPERTIES.
     */
    public static final String METADB_CLIENT_PROPS = "client.properties";
    public static final String NOTIFICATION_MONGO_POOL = "notification-system-pool";
    public static final String METADBIP = "metadbip";
    public static final String METADBPORT = "metadbport";
    public static final String METADBNAME = "metadbName";
    public static final String METADBUSERNAME = "metadbUserName";
    public static final String METADBPASSWORD = "metadbPassword";
    public static final String METASTOREDB = "metastoredb";
    public static final String IW_SECRET_KEY = "CHANGE_ME_SECRET_KEY";
    public static final String PADDING_CHARACTER = "{";
    public static final int BLOCK_SIZE = 32;
    public static final String META_DB_CONNECTION_OPTIONS = "metadb_connection_options";
    /**
     * Same text as DEFAULTS_ADMIN_CONF_NAME.
     */
    public static final String CONF_DOC_KEY = "iw_conf_default";
    /**
     * Same "configs" text as ADMIN_CONFIGS_COLLECTION.
     */
    public static final String C_CONF = "configs";
    /**
     * Kept in lower camel case, unlike the other constants, but it is still a static final string
     * key.
     */
    public static final String quartzMetadbName = "quartzMetadbName";

    // notification collections
    public static final String USER_SUBSCRIPTION_COLLECTION = "user_notification_subscription";
    public static final String SUBSCRIBERS_COLLECTION = "notification_subscribers";
    public static final String EVENT_NOTIFICATIONS_COLLECTION = "event_notifications";

    // collections
    public static final String ENTITY_CONFIGS_COLLECTION = "entity_configs";
    /**
     * Same value as C_CONF.
     */
    public static final String ADMIN_CONFIGS_COLLECTION = "configs";
    public static final String USERS_COLLECTION = "users";
    public static final String SOURCE_COLLECTION = "sources";
    public static final String JOB_COLLECTION = "jobs";
    public static final String PIPELINE_COLLECTION = "pipelines";
    public static final String PIPELINE_VERSION_COLLECTION = "pipeline_versions";
    public static final String CUBE_COLLECTION = "cubes";
    public static final String TABLE_COLLECTION = "tables";
    public static final String WORKFLOW_COLLECTION = "workflows";
    public static final String TABLE_GROUP_COLLECTION = "table_groups";
    public static final String DOMAIN_COLLECTION = "domains";
    public static final String WORKFLOW_RUNS_COLLECTION = "workflow_runs";
    public static final String METRICS_TABLE_INGESTION_COLLECTION = "metrics_table_ingestion";
    public static final String DOMAIN_SOURCES_COLLECTION = "domain_sources";
    public static final String DEPENDENCY_GRAPH_COLLECTION = "dependency_graph";
    public static final String DATABRICKS_RUNS_COLLECTION = "databricks_runs";
    public static final String DATABRICKS_RUNS_DETAILS_COLLECTION = "databricks_run_details";
    public static final String DATABRICKS_CLUSTERS_COLLECTION = "databricks_clusters";

    // messaging configuration keys
    public static final String MESSAGING_PORT = "port";
    public static final String MESSAGING_HOST = "host";

    /**
     * Same text as USERS_COLLECTION; NOTIFICATION_SUBSCRIBERS likewise matches
     * SUBSCRIBERS_COLLECTION.
     */
    public static final String USERS = "users";
    public static final String NOTIFICATION_SUBSCRIBERS = "notification_subscribers";

    // user notification subscription keys
    public static final String EXTERNAL = "external";
    public static final String INTERNAL = "internal";
    public static final String PROFILE = "profile";
    public static final String SLACK_DETAILS = "slack_details";
    /**
     * Same "email" text as DEFAULT_MONGO_LOGIN_ATTRIBUTE_KEY, JWT_PAYLOAD_USER_EMAIL and
     * EMAIL_FIELD.
     */
    public static final String EMAIL = "email";

    // messaging client configurations
    public static final String MESSAGING_CLIENT_PROPS = "client.properties";
    public static final String EVENT_MAPPING_FILE = "event.mapping.file";
    public static final String NOTIFICATION_DEPENDENCY_FILE = "notification.dependency.file";

    //Authentication
    public static final String COLLECTION_AUTH_CONFIGS = "auth_configs";
    public static final String CLIENT_PROPERTIES = "client.properties";
    public static final String SECURITY_INI_FILE_PATH = "securityIniFilePath";
    /**
     * Names for the two kinds of login backend; LDAP has the same text in lowercase.
     */
    public static final String MONGO = "mongo";
    public static final String LDAP = "ldap";
    /**
     * The HTTP header name and token type make up the usual "Authorization: Bearer <token>" form.
     */
    public static final String AUTHENTICATION_HEADER = "Authorization";
    public static final String IW_AUTH_TOKEN_TYPE = "Bearer";
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_DBADMIN = "dbadmin";
    public static final String ROLE_MODELLER = "modeller";
    public static final String ROLE_ANALYST = "analyst";
    /**
     * An LDAP search filter in standard syntax that matches any entry with both an objectClass and
     * a distinguishedName attribute present.
     */
    public static final String DEFAULT_AD_USER_SEARCH_FILTER = "(&(objectClass=*)(distinguishedName=*))";
    public static final String DEFAULT_AD_DN_ATTRIBUTE_KEY = "userPrincipalName";
    /**
     * The general token expiry key has UI and scheduler variants, plus a separate key for
     * delegation tokens.
     */
    public static final String AUTH_TOKEN_EXPIRY_INTERVAL = "auth_token_expiry_interval";
    public static final String AUTH_TOKEN_EXPIRY_INTERVAL_UI = "auth_token_expiry_interval_ui";
    public static final String AUTH_TOKEN_EXPIRY_INTERVAL_SCHEDULER = "auth_token_expiry_interval_scheduler";
    public static final String DELEGATION_TOKEN_EXPIRY_INTERVAL = "delegation_token_expiry_interval";
    public static final String DEFAULT_MONGO_LOGIN_ATTRIBUTE_KEY = "email";
    /**
     * The three section names of the security INI file; the contextFactory and realm keys that
     * follow are entries inside the main section.
     */
    public static final String SECURITY_INI_FILE_SECTION_MAIN = "main";
    public static final String SECURITY_INI_FILE_SECTION_ROLES = "roles";
    public static final String SECURITY_INI_FILE_SECTION_PERMISSIONS = "permissions";
    public static final String SECURITY_INI_FILE_MAIN_SYSTEM_USERNAME = "contextFactory.systemUsername";
    public static final String SECURITY_INI_FILE_MAIN_SYSTEM_PASSWORD = "contextFactory.systemPassword";
    public static final String SECURITY_INI_FILE_MAIN_SEARCH_BASE = "realm.searchBase";
    public static final String SECURITY_INI_FILE_MAIN_SEARCH_FILTER = "realm.searchFilter";
    public static final String AD_USER_SEARCH_FILTER = "ad_user_search_filter";
    public static final String AD_USER_DN_ATTRIBUTE_KEY = "ad_user_dn_attribute_key";

    //permissions
    public static final String ACTION_SOURCE_METADATA_CREATE = "source_metadata_create";
    public static final String ACTION_SOURCE_METADATA_READ = "source_metadata_read";
    public static final String ACTION_SOURCE_METADATA_WRITE = "source_metadata_write";
    public static final String ACTION_SOURCE_METADATA_DELETE = "source_metadata_delete";

    public static final String ACTION_PIPELINE_METADATA_CREATE = "pipeline_metadata_create";
    public static final String ACTION_PIPELINE_METADATA_READ = "pipeline_metadata_read";
    public static final String ACTION_PIPELINE_METADATA_WRITE = "pipeline_metadata_write";
    public static final String ACTION_PIPELINE_METADATA_DELETE = "pipeline_metadata_delete";

    public static final String ACTION_CUBE_METADATA_CREATE = "cube_metadata_create";
    public static final String ACTION_CUBE_METADATA_READ = "cube_metadata_read";
    public static final String ACTION_CUBE_METADATA_WRITE = "cube_metadata_write";
    public static final String ACTION_CUBE_METADATA_DELETE = "cube_metadata_delete";

    public static final String ACTION_TABLE_METADATA_CREATE = "table_metadata_create";
    public static final String ACTION_TABLE_METADATA_READ = "table_metadata_read";
    public static final String ACTION_TABLE_METADATA_WRITE = "table_metadata_write";
    public static final String ACTION_TABLE_METADATA_DELETE = "table_metadata_delete";

    public static final String ACTION_TABLE_GROUP_METADATA_CREATE = "table_group_metadata_create";
    public static final String ACTION_TABLE_GROUP_METADATA_READ = "table_group_metadata_read";
    public static final String ACTION_TABLE_GROUP_METADATA_WRITE = "table_group_metadata_write";
    public static final String ACTION_TABLE_GROUP_METADATA_DELETE = "table_group_metadata_delete";

    public static final String ACTION_CLUSTER_METADATA_CREATE = "cluster_metadata_create";
    public static final String ACTION_CLUSTER_METADATA_READ = "cluster_metadata_read";
    public static final String ACTION_CLUSTER_METADATA_WRITE = "cluster_metadata_write";
    public static final String ACTION_CLUSTER_METADATA_DELETE = "cluster_metadata_delete";

    public static final String ACTION_INTER_DOMAIN_TABLE_METADATA_CREATE = "inter_domain_table_metadata_create";
    public static final String ACTION_INTER_DOMAIN_TABLE_METADATA_READ = "inter_domain_table_metadata_read";
    public static final String ACTION_INTER_DOMAIN_TABLE_METADATA_WRITE = "inter_domain_table_metadata_write";
    public static final String ACTION_INTER_DOMAIN_TABLE_METADATA_DELETE = "inter_domain_table_metadata_delete";
    /**
     * Not a permission, despite coming right after the permission block.
     */
    public static final String SERVICE_ID = "service_id";
    /**
     * Same text as TABLE_KEY.
     */
    public static final String TABLE = "table";

    /**
     * Built with an instance initializer in an anonymous HashMap subclass, so the map itself can
     * be changed. The lists come from Arrays.asList, so they are fixed in size but their elements
     * can be set. A role missing from the map gives null from get. Modeller and analyst map to
     * identical lists.
     */
    public static final Map<String, List<String>> ROLE_TO_ENTITY_ACCESS_MAP = new HashMap<String, List<String>>() {{
        // "clusters" has no key in ENTITY_NAME_COLLECTION_MAP, so looking it up there gives null.
        put(ROLE_ADMIN, Arrays.asList("clusters"));
        put(ROLE_DBADMIN, Arrays.asList("source"));
        put(ROLE_MODELLER, Arrays.asList("domain", "pipeline", "cube", "workflow"));
        put(ROLE_ANALYST, Arrays.asList("domain", "pipeline", "cube", "workflow"));
    }};

    /**
     * Maps an entity name to its collection name, e.g. "table_group" becomes "table_groups".
     * Values are typed Object although every one is a String, so readers must cast. The keys match
     * SOURCE_KEY through DOMAIN_KEY plus "table_group".
     */
    public static final Map<String, Object> ENTITY_NAME_COLLECTION_MAP = new HashMap<String, Object>() {{
        put("source", SOURCE_COLLECTION);
        put("table", TABLE_COLLECTION);
        put("workflow", WORKFLOW_COLLECTION);
        put("domain", DOMAIN_COLLECTION);
        put("table_group", TABLE_GROUP_COLLECTION);
        put("pipeline", PIPELINE_COLLECTION);
        put("cube", CUBE_COLLECTION);
    }};

    // JWT payload keys
    public static final String JWT_PAYLOAD_USER_EMAIL = "email";
    public static final String JWT_PAYLOAD_SCOPE = "scope";
    public static final String JWT_PAYLOAD_ROLES = "roles";

    // Response keys
    public static final String RESPONSE_SUCCESS_KEY = "success";
    public static final String RESPONSE_PARTIAL_SUCCESS_KEY = "partial_success";
    public static final String RESPONSE_ERROR_KEY = "error";
    public static final String RESPONSE_ERROR_EXCEPTION_KEY = "exception";
    public static final String RESPONSE_ERROR_CODE_KEY = "code";
    public static final String RESPONSE_ERROR_MESSAGE_KEY = "message";
    public static final String RESPONSE_RESULT_KEY = "result";
    public static final String RESPONSE_RESULT_PAYLOAD_KEY = "payload";
    public static final String RESPONSE_RESULT_EXPIRY_KEY = "expiry";

    /**
     * Numeric ids that are kept distinct from each other; SERVICE_ID is the string key that such
     * ids go under.
     */
    public static final int UI_SERVICE_ID = 1;
    public static final int SCHEDULER_SERVICE_ID = 2;

    //Data Platform
    public static final String RETENTION_POLICY_COLLECTION = "metadata_cleanup_policies";

    /**
     * Three route names: authentication, authorization and default.
     */
    public static final String ROUTE_AUTHENTICATION = "authentication";
    public static final String ROUTE_AUTHORIZATION = "authorization";
    public static final String ROUTE_DEFAULT = "default";

    public static final String PIPELINE_AUDITS_COLLECTION_WATERMARK_ARRAY_KEY = "audits";
    public static final String PIPELINE_AUDITS_COLLECTION_WATERMARK_OBJ_KEY = "t";

    /**
     * Maps each of ten collections to a field name: createdAt, accessedAt, modifiedAt or date.
     * Guava's ImmutableMap keeps insertion order, rejects duplicate keys when built, and cannot be
     * changed later. Its key set is exactly the ten collections listed across the three groups of
     * COLLECTION_GROUP_TO_COLLECTION_MAP.
     */
    public static final Map<String, String> MONGO_COLLECTIONS_LOW_WATERMARK_KEYS =
            new ImmutableMap.Builder<String, String>()
                    .put("jobs", "createdAt")
                    .put("job_summary", "createdAt")
                    .put("access_logs", "accessedAt")
                    .put("entity_audits", "modifiedAt")
                    .put("metrics_table_ingestion", "date")
                    .put("metrics_table_pipeline_load", "date")
                    .put("metrics_cube_load", "date")
                    .put("metrics_table_reconciliation", "date")
                    .put("workflow_runs", "createdAt")
                    .put("mr_jobs", "createdAt")
                    .build();

    /**
     * Package-private settings keys for login lockout, the archive or delete retention types, and
     * the retention period in days.
     */
    static final String LOCKOUT_INCORRECT_LOGIN_ATTEMPTS = "lockout_incorrect_login_attempts";
    static final String LOCKOUT_DURATION = "lockout_duration";
    static final String LOCKOUT_TIME_WINDOW = "lockout_time_window";
    static final String RETENTION_POLICY_TYPE_ARCHIVE = "archive";
    static final String RETENTION_POLICY_TYPE_DELETE = "delete";
    static final String RETENTION_PERIOD_IN_DAYS = "retention_period_in_days";

    /**
     * ImmutableMap.of with three groups: "jobs" with four collections, "audits" with two and
     * "metrics" with four. The jobs group uses JOB_COLLECTION for "jobs" while the rest are
     * literals, so renaming JOB_COLLECTION changes only that entry.
     */
    static final Map<String, List<String>> COLLECTION_GROUP_TO_COLLECTION_MAP = ImmutableMap.of(
            "jobs", ImmutableList.of(JOB_COLLECTION, "job_summary", "workflow_runs", "mr_jobs"),
            "audits", ImmutableList.of("access_logs", "entity_audits"),
            "metrics", ImmutableList.of("metrics_table_ingestion", "metrics_table_pipeline_load", "metrics_cube_load", "metrics_table_reconciliation"));

    public static final String ENABLE_PLATFORM_METRICS = "enable_platform_metrics";

    public static final String DATABRICKS_IW_HOME_KEY = "databricks_iw_home";
    public static final String DATABRICKS_DEFAULTS_FILE_PATH_KEY = "databricks_defaults_file_path";
    public static final String DATABRICKS_INGESTION_TEMPLATE_PATH_KEY = "databricks_ingestion_template_path";
    public static final String DATABRICKS_DT_TEMPLATE_PATH_KEY = "databricks_dt_template_path";
    /**
     * Its value is a relative script path, not a key name like the three constants above it.
     */
    public static final String DATABRICKS_BILLING_SCRIPT_PATH_KEY = "lib/metering/start.sh";

    public static final String ENTITY_TYPE_FIELD = "entityType";
    public static final String ENTITY_ID_FIELD = "entityId";

    /**
     * Same text as CONF_DOC_KEY.
     */
    public static final String DEFAULTS_ADMIN_CONF_NAME = "iw_conf_default";

    /**
     * Document field names; ID_FIELD is the "_id" primary key field.
     */
    public static final String ID_FIELD = "_id";
    public static final String NAME_FIELD = "name";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String IS_ACTIVE_FIELD = "isActive";
    public static final String HISTORY_FIELD = "history";
    public static final String CREATED_BY_FIELD = "createdBy";
    public static final String CREATED_AT_FIELD = "createdAt";
    public static final String EMAIL_FIELD = "email";
    public static final String PROFILE_FIELD = "profile";

    public static final String SOURCE_KEY = "source";
    public static final String TABLE_KEY = "table";
    public static final String PIPELINE_KEY = "pipeline";
    public static final String WORKFLOW_KEY = "workflow";
    public static final String CUBE_KEY = "cube";
    public static final String DOMAIN_KEY = "domain";

    public static final String VALUE_KEY = "value";
    public static final String KEY_KEY = "key";
    /**
     * A negative sentinel, so a plain greater-than limit check would treat all usage as over the
     * limit unless -1 is tested for first.
     */
    public static final int UNLIMITED_DBU_USAGE = -1;

}
