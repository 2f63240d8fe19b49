/*
 * Holds the shared constants for the config-handling code: message texts, JSON field names,
 * component names, update modes, operation names, file extensions, and a few lists built from
 * them. Every value is fixed when the class is initialized. The one exception to plain literals is
 * IW_HOME, which is read from the process environment at that moment. PROPERTIES_WITHOUT_SPACES
 * depends on IW_HOME, so the textual order of the static fields matters.
 */
package io.milerix.platform.config.common.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is a public static final field, so callers reach the values through the class name
 * and never need an instance.
 */
public class Constants {

    /**
     * The constants from here through INVALID_FILE_TYPE are readable message sentences, not lookup
     * keys, so changing their wording changes text rather than matching behaviour.
     */
    public static final String INVALID_XPATH = "The Given XPath is Invalid or do not exist.";
    public static final String BAD_INPUT_FOR_ATTRIBUTE = "Attribute Value cannot have hierarchy.";
    public static final String BAD_REQUEST_TO_ADD_ELEMENT = "You can perform add operation on only one Element tag at a time";
    public static final String ERROR_ADDING_ATTRIBUTE = "Please check xpath you can only add attribute to only Element node in XML";
    public static final String ERROR_SPECIFIED_KEY_NOT_FOUND = "Specified key not found.";
    public static final String ERROR_ADD_OPERATION = "Key already present in file";
    public static final String ERROR_INVALID_KEY_TO_ADD = "Specified key is invalid for add operation";
    public static final String ERROR_INVALID_KEY_TO_DELETE = "Given key is invalid for Delete Operation";
    public static final String ERROR_ADDING_ATTRIBUTE_TO_XPATH = "XML tag requested for adding attribute is absent";
    public static final String ERROR_ADDING_TEXT = "Requested tag to add text value is absent";
    public static final String ERROR_XML_TAG_CONTENT = "XML tag content should be either JsonObject or JsonArray of JsonObjects. ";
    public static final String ERROR_ATTRIBUTE_ALREADY_PRESENT = "Attribute already Present";
    public static final String INVALID_FILE_TYPE = "Unsupported File Type";
    /**
     * These match the node names the W3C DOM gives to text and comment nodes, which lets them
     * share a map with element names without clashing.
     */
    public static final String TEXT_KEY = "#text";
    public static final String COMMENT_KEY = "#comment";

    /**
     * This is read only once, during class initialization, and it is null when the variable is
     * unset. It is declared above PROPERTIES_WITHOUT_SPACES because static initializers run in
     * textual order; below that list it would still be null when the path is built.
     */
    public static final String IW_HOME = System.getenv("IW_HOME");
    /**
     * These component names are singular, while the names in COMPONENT_REQUIRES_PROPERTIES are
     * plural, so the two sets are distinct strings.
     */
    public static final String IW_CONF_KEY = "iw-conf";
    public static final String PLATFORM_CONF_KEY = "platform-conf";
    public static final String POSTGRES_KEY = "postgres";
    public static final String DT_TOMCAT_KEY = "dt-tomcat";
    public static final String QUERY_SERVICE_TOMCAT_KEY = "queryservice-tomcat";
    public static final String ADMIN_KEY = "admin";
    public static final String INFRASTRUCTURE_KEY = "infrastructure";
    public static final String SYSTEM_KEY = "system";
    public static final String APPLICATION_KEY = "application";
    public static final String SOURCE_KEY = "source";
    public static final String TABLE_KEY = "table";
    public static final String PIPELINE_KEY = "pipeline";
    public static final String WORKFLOW_KEY = "workflow";
    public static final String CUBE_KEY = "cube";
    public static final String DOMAIN_KEY = "domain";

    public static final String APPEND_KEY = "append";
    public static final String OVERWRITE_KEY = "overwrite";

    /**
     * The constants from here through FILE_PATH_KEY are field names, so they must match the keys
     * that request bodies actually carry.
     */
    public static final String REQUEST_KEY = "request";
    public static final String CONFIG_TYPE_KEY = "config_type";
    public static final String COMPONENT_KEY = "component";
    public static final String COMPONENT_PROPERTIES_KEY = "component_properties";
    public static final String ENTITY_ID_KEY = "entity_id";
    public static final String ENTITY_TYPE_KEY = "entity_type";
    public static final String UPDATE_TYPE_STRING = "upd_type";
    public static final String KEY_KEY = "key";
    public static final String FILE_PATH_KEY = "file_path";

    /**
     * The constants in this group name response fields and their status words, alongside a few
     * error texts.
     */
    public static final String RESULT_KEY = "result";
    public static final String ERROR_KEY = "error";
    public static final String STATUS_KEY = "status";
    public static final String INVALID_BODY = "Request Body is not in specified format";
    public static final String SUCCESS_STRING = "success";
    public static final String FAILURE_STRING = "failure";
    public static final String UPDATED_VALUE_STRING = "upd_value";
    public static final String INVALID_KEY_STRING = "Invalid Key";
    public static final String VALUE_KEY = "value";

    /**
     * The incremental keys below name three separate buckets: additions, updates and deletes.
     */
    public static final String SOURCE_CONFIG_PATH_KEY = "source_config_path";
    public static final String DESTINATION_CONFIG_PATH_KEY = "destination_config_path";
    public static final String INC_ADDITIONS = "incremental_additions";
    public static final String INC_UPDATES = "incremental_updates";
    public static final String INC_DELETES = "incremental_deletes";
    public static final String ADD_KEY = "add";
    public static final String DEL_KEY = "delete";
    public static final String UPD_KEY = "update";
    public static final String CHANGE_LOG_KEY = "change_log";
    public static final String UPD_KEY_KEY = "upd_key";
    public static final String SECTION_NOT_FOUND = "Section specified in key does not exist";
    public static final String MULTIPLE_ATTRIBUTE_REQUESTED = "Requesting attribute add operation on multiple attributes not supported";
    public static final String MULTIPLE_TAGS_TEXT_REQUESTED = "Requesting text add operation on multiple tags not supported";
    public static final String ERROR_PROPERTY_VALUE = "Invalid property value";

    public static final String GET_KEY = "get";
    public static final String SEARCH_KEY = "search";

    /**
     * Extensions are stored without the leading dot, so "ini" rather than ".ini".
     */
    public static final String INI_EXTENSION = "ini";
    public static final String XML_EXTENSION = "xml";
    public static final String JSON_EXTENSION = "json";
    public static final String CONF_EXTENSION = "conf";
    public static final String PROPERTIES_EXTENSION = "properties";
    public static final String MONGO_EXTENSION = "mongo";

    /**
     * This list is built from the three key constants, so renaming a key also changes the allowed
     * config types. Final fixes only the reference, so code that adds or removes entries changes
     * the list for every user.
     */
    public static final ArrayList<String> CONFIG_TYPE =
            new ArrayList<String>(Arrays.asList(INFRASTRUCTURE_KEY, SYSTEM_KEY, APPLICATION_KEY));
    public static final ArrayList<String> COMPONENT_REQUIRES_PROPERTIES =
            new ArrayList<String>(Arrays.asList("sources", "workflows", "pipelines", "cubes", "domains"));
    /**
     * For example, with IW_HOME=/opt/iw this holds "/opt/iw/conf/conf.properties". With IW_HOME
     * unset, string concatenation gives "null/conf/conf.properties".
     */
    public static final ArrayList<String> PROPERTIES_WITHOUT_SPACES =
            new ArrayList<String>(Arrays.asList(IW_HOME + "/conf/conf.properties"));


}
