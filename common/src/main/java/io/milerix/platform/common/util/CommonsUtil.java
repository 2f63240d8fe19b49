/*
 * Static helpers for a platform service: they load configuration and check user accounts and
 * entity access against MongoDB documents. Configuration paths are built under the IW_HOME
 * directory. JSON and INI files are read from disk on every call, with ${NAME} placeholders in
 * paths filled from environment variables or system properties. Named config sections are looked
 * up and a missing one fails at once. User documents are found by case-insensitive e-mail; they
 * carry failed-login timestamps and a lockedTill time for account lockout, and an
 * accessible_domains list that all domain-based access checks end at.
 */
package io.milerix.platform.common.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.platform.common.config.IWConf;
import milerix.tools.mongodb.store;

import io.milerix.platform.common.exception.UnknownAccountException;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.ini4j.Ini;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonsUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonsUtil.class.getName());
    /**
     * Hour is 12-hour ("hh") paired with the AM/PM marker "a", and "z" prints the zone, which
     * getDateFormatter sets to UTC.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd hh:mm a z";

    /**
     * Returns an empty JsonObject, never null, when the file is missing or is not a JSON object,
     * so callers cannot tell a bad file from an empty one.
     */
    public static JsonObject getJsonFromFile(String filePath) {
        // The path may hold ${NAME} placeholders, which are filled in before the file is opened.
        filePath = resolveEnvVariableInPath(filePath);
        File jsonFile = new File(filePath);
        JsonObject jsonObject = new JsonObject();
        if (jsonFile.isFile()) {
            LOGGER.info("Reading json file: {}", jsonFile.getAbsolutePath());
            // The "\A" delimiter matches only the start of input, so the whole file comes back as
            // one token.
            try (Scanner scanner = new Scanner(jsonFile).useDelimiter("\\A")) {
                // An empty file has no token, so next() throws NoSuchElementException, which
                // neither catch clause here handles.
                String sconf = scanner.next();
                try {
                    jsonObject = new JsonObject(sconf);
                } catch (DecodeException ignored) {
                    // The value logged is the file content, not its path.
                    LOGGER.error("Configuration file {} does not contain a valid JSON object", sconf);
                }
            } catch (FileNotFoundException ignored) {
                LOGGER.error("Conf file not Found");
            }
        } else
            LOGGER.error("Json file not found {}", jsonFile.getAbsolutePath());
        return jsonObject;
    }

    /**
     * Fills each ${NAME} in the path from the environment variable NAME, falling back to the
     * system property NAME. Example: with APP_DIR set to "/srv/app", "${APP_DIR}/conf/a.json"
     * becomes "/srv/app/conf/a.json".
     */
    public static String resolveEnvVariableInPath(String filePath) {
        try {
            // The lazy ".*?" keeps "${A}/${B}" as two matches rather than one match spanning both.
            String patternString = "\\$\\{(.*?)\\}";
            Pattern pattern = Pattern.compile(patternString);
            String newFilePath = filePath;
            Matcher matcher = pattern.matcher(newFilePath);
            // A set, so a name used twice in the path is looked up once; replaceAll then swaps
            // every occurrence.
            Set<String> envVar = Sets.newHashSet();
            while (matcher.find()) {
                // Strips the leading "${" and the trailing "}" to leave the bare variable name.
                envVar.add(matcher.group().substring(2, matcher.group().length() - 1));
            }
            // Template turned into an escaped regex for one name by replacing VAL, so the literal
            // "${NAME}" text is matched.
            String searchPattern = "\\$\\{VAL\\}";
            for (String v : envVar) {
                String envVal = System.getenv(v);
                if(envVal == null){
                    envVal = System.getProperty(v);
                }
                // quoteReplacement makes "$" and "\" in the value literal. If NAME is set in
                // neither place, envVal is null, quoteReplacement throws, and the catch returns
                // the path unchanged.
                newFilePath = newFilePath.replaceAll(searchPattern.replace("VAL", v), Matcher.quoteReplacement(envVal));
            }
            return newFilePath;
        } catch (Exception e) {
            LOGGER.error("Error while resolving env variable in file path. Please check if the env variables are set. returning original path ...", e);
            return filePath;
        }
    }

    /**
     * Each section getter below returns the named child object of the platform config.
     * Preconditions.checkNotNull throws NullPointerException with the given message when the key
     * is absent or is not an object.
     */
    public static JsonObject getNotificationServiceConfig(JsonObject config) {
        JsonObject notificationConfigs = config.getJsonObject("notification-service");
        Preconditions.checkNotNull(notificationConfigs, String.format("%s configurations are not provided. Please check platform configurations file.", "notification-service"));
        return notificationConfigs;
    }

    public static JsonObject getMetaDBServiceConfig(JsonObject config) {
        JsonObject metadbServiceConfigs = config.getJsonObject("metadb-service");
        Preconditions.checkNotNull(metadbServiceConfigs, String.format("%s configurations are not provided. Please check platform configurations file.", "metadb-service"));
        return metadbServiceConfigs;
    }

    public static JsonObject getRabbitMQConfig(JsonObject config) {
        JsonObject rabbitMQConfig = config.getJsonObject("rabbitmq");
        Preconditions.checkNotNull(rabbitMQConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "rabbitmq"));
        return rabbitMQConfig;
    }

    public static JsonObject getMessagingServiceConfig(JsonObject config) {
        JsonObject messagingServiceConfig = config.getJsonObject("messaging-service");
        Preconditions.checkNotNull(messagingServiceConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "messaging-service"));
        return messagingServiceConfig;
    }

    public static JsonObject getLineageServiceConfig(JsonObject config) {
        JsonObject lineageServiceConfig = config.getJsonObject("lineage-service");
        Preconditions.checkNotNull(lineageServiceConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "lineage-service"));
        return lineageServiceConfig;
    }

    public static JsonObject getPlatformServerConfig(JsonObject config) {
        JsonObject platformServerConfig = config.getJsonObject("platform-server");
        Preconditions.checkNotNull(platformServerConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "platform-server"));
        return platformServerConfig;
    }

    public static JsonObject getAuthServiceConfig(JsonObject config) {
        JsonObject authServiceConfig = config.getJsonObject("auth-service");
        Preconditions.checkNotNull(authServiceConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "auth-service"));
        return authServiceConfig;
    }

    /**
     * Same lookup, but its error message names the configuration file instead of the platform
     * configurations file.
     */
    public static JsonObject getConfigServiceConfig(JsonObject config) {
        JsonObject configServiceConfig = config.getJsonObject("configuration-service");
        Preconditions.checkNotNull(configServiceConfig, String.format("%s configurations are not provided. Please check configuration file.", "configuration-service"));
        return configServiceConfig;
    }

    public static JsonObject getSchedulerConfig(JsonObject config) {
        JsonObject schedulerServiceConfig = config.getJsonObject("scheduler-service");
        Preconditions.checkNotNull(schedulerServiceConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "scheduler-service"));
        return schedulerServiceConfig;
    }

    public static JsonObject getEMConfig(JsonObject config) {
        JsonObject EMServiceConfig = config.getJsonObject("engagement-metrics-service");
        Preconditions.checkNotNull(EMServiceConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "engagement-metrics-service"));
        return EMServiceConfig;
    }

    /**
     * Only NOTIFICATION and LINEAGE are routed; any other service type throws.
     */
    public static JsonObject getServiceConfig(ServiceType serviceType, JsonObject platformConfig) {
        if (serviceType.equals(ServiceType.NOTIFICATION)) {
            return getNotificationServiceConfig(platformConfig);
        } else if (serviceType.equals(ServiceType.LINEAGE)) {
            return getLineageServiceConfig(platformConfig);
        } else
        throw new RuntimeException("Service type '" + serviceType + "' not supported");
    }
    
    /**
     * getIWHome already ends in "/", and Paths.get joins the parts with the platform separator
     * either way.
     */
    public static Path getPlatformHome(){
        return Paths.get(getIWHome(), "platform");
    }

    public static Path getPlatformConfPath(){
        return Paths.get(getPlatformHome().toAbsolutePath().toString(), "conf");
    }

    public static Path getPlatformConfigFilePath(){
        return Paths.get(getPlatformConfPath().toAbsolutePath().toString(), "platform-config.json");
    }

    /**
     * Any read or parse failure is logged and rethrown unchecked, so callers never get a null Ini.
     */
    public static Ini readIniFile(String filePath) {
        try {
            Ini ini = new Ini(new File(filePath));
            return ini;
        } catch (Exception ex) {
            LOGGER.error("Error while reading INI file", ex);
            throw new RuntimeException(ex);
        }
    }
    /**
     * Each call re-reads the platform config and the INI file, so edits to either take effect on
     * the next call.
     */
    public static String getStringFromSecurityConf(String section, String key){
        return readIniFile(getSecurityIniFilePath().toAbsolutePath().toString()).get(section, key);
    }

    /**
     * A missing key gives null, which Integer.valueOf rejects with NumberFormatException.
     */
    public static int getIntFromSecurityConf(String section, String key){
        return Integer.valueOf(readIniFile(getSecurityIniFilePath().toAbsolutePath().toString()).get(section, key));
    }


    /**
     * A missing key gives null, and Float.valueOf(null) throws NullPointerException.
     */
    public static float getFloatFromSecurityConf(String section, String key){
        return Float.valueOf(readIniFile(getSecurityIniFilePath().toAbsolutePath().toString()).get(section, key));
    }

    /**
     * The INI path comes from auth-service, then client.properties, then securityIniFilePath, with
     * placeholders resolved. A missing auth-service section throws through getAuthServiceConfig.
     */
    public static Path getSecurityIniFilePath() {
        String iniFilePath = resolveEnvVariableInPath(getAuthServiceConfig(getPlatformConfig()).getJsonObject("client.properties").getString("securityIniFilePath"));
        return Paths.get(iniFilePath);
    }

    /**
     * Parses the file with json-simple, then converts the result to a Vert.x JsonObject through
     * mapFrom. Each failure kind is logged separately and rethrown as RuntimeException.
     */
    public static JsonObject getPlatformConfig(){
        try (FileReader configFile = new FileReader(getPlatformConfigFilePath().toAbsolutePath().toString())) {
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(configFile);
            JsonObject jsonObject = JsonObject.mapFrom(obj);
            return jsonObject;
        } catch (FileNotFoundException ex) {
            LOGGER.error("File not found:", ex);
            throw new RuntimeException(ex);
        } catch (ParseException ex) {
            LOGGER.error("Parsing error:", ex);
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            LOGGER.error("IO error:", ex);
            throw new RuntimeException(ex);
        }
    }

    private static DBObject getCaseInsensitiveQueryForMail(String userEmail){
        BasicDBObject query = new BasicDBObject();
        DBObject email = new BasicDBObject();
        // Quote the e-mail so it is matched literally, not as a regular expression
        email.put("$regex", "^"+Pattern.quote(String.valueOf(userEmail))+"$");
        email.put("$options", "i");
        query.put("profile.email", email);
        return query;
    }

    /**
     * Returns null when no user matches; callers below check for that.
     */
    public static DBObject getUserDocFromEmail(String userEmail){
        return store.findOne("users", getCaseInsensitiveQueryForMail(userEmail));
    }

    /**
     * Each supported type is also the name of the collection it is read from, and the lookup is by
     * _id. An unknown type throws instead of returning null.
     */
    private static DBObject getEntityDocFromMongo(ObjectId entityId, String entityType) {
        BasicDBObject query = new BasicDBObject();
        query.put("_id", entityId);
        switch (entityType) {
            case "sources":
                return store.findOne("sources", query);

            case "pipelines":
                return store.findOne("pipelines", query);

            case "cubes":
                return store.findOne("cubes", query);

            case "workflows":
                return store.findOne("workflows", query);

            case "domains":
                return store.findOne("domains", query);

            case "tables":
                return store.findOne("tables", query);

            case "table_groups":
                return store.findOne("table_groups", query);

            case "clusters":
                return store.findOne("clusters", query);

            default:
                throw new RuntimeException(String.format("Unsupported entity type: %s", entityType));
        }
    }

    /**
     * Collects the "domain" field of every domain_sources document whose "sources" field matches
     * the source id; a source in no domain gives an empty list.
     */
    private static List<ObjectId> getAllDomainsForSource(ObjectId sourceId) {
        store dbStore = new store("");
        BasicDBObject query = new BasicDBObject();
        query.put("sources", sourceId);
        List<ObjectId> domainIds = new ArrayList<>();
        dbStore.find("domain_sources", query).forEach(domain -> domainIds.add((ObjectId) domain.get("domain")));
        return domainIds;
    }

    /**
     * Requires the "dbadmin" role first. Public sources are then open, and a private source is
     * open when any of its domains is in the user's accessible_domains. The loop checks every
     * domain and does not stop at the first match.
     */
    private static boolean isSourceAccessibleForUser(DBObject user, DBObject entityDoc, String action){
        List<String> roles =  (ArrayList<String>) user.get("roles");
        if(!roles.contains("dbadmin")){
            return false;
        }
        // USER is DBADMIN
        if(!(boolean) entityDoc.get("isPublic")) {
            boolean isSourceAccessible = false;
            for (ObjectId domainId : getAllDomainsForSource((ObjectId) entityDoc.get("_id"))) {
                if(isDomainAccessibleForUser(user, getEntityDocFromMongo(domainId, "domains"), action)) {
                    isSourceAccessible = true;
                }
            }
            return isSourceAccessible;
        } else {
            // SOURCE is PUBLIC
            return true;
        }
    }

    /**
     * A pipeline is accessible exactly when its domainId is in the user's accessible domains;
     * action is passed on but not used in that check.
     */
    private static boolean isPipelineAccessibleForUser(DBObject user, DBObject entityDoc, String action){
        ObjectId domainId = (ObjectId) entityDoc.get("domainId");
        Preconditions.checkNotNull(domainId, "Domain id not found in pipeline document");
        return isDomainAccessibleForUser(user, getEntityDocFromMongo(domainId, "domains"), action);
    }

    private static boolean isWorkflowAccessibleForUser(DBObject user, DBObject entityDoc, String action){
        ObjectId domainId = (ObjectId) entityDoc.get("domainId");
        Preconditions.checkNotNull(domainId, "Domain id not found in workflow document");
        return isDomainAccessibleForUser(user, getEntityDocFromMongo(domainId, "domains"), action);
    }

    /**
     * Pipeline-output tables follow their pipeline's domain. The inter_domain_table_metadata_read
     * action instead asks whether any of the user's domains grants cross-domain access to that
     * domain. All other tables follow their source.
     */
    private static boolean isTableAccessibleForUser(DBObject user, DBObject entityDoc, String action){
        if(entityDoc.containsField("parent_entity_type")
                && entityDoc.get("parent_entity_type").toString().equalsIgnoreCase("pipeline")){
            if(action.equalsIgnoreCase("inter_domain_table_metadata_read")){
                return isCrossDomainAccessibleForUser(user, getEntityDocFromMongo(getTargetTableDomainDoc(entityDoc), "domains"));
            }
            return isPipelineAccessibleForUser(user, getEntityDocFromMongo((ObjectId) entityDoc.get("pipeline_id"), "pipelines"), action);
        }
        return isSourceAccessibleForUser(user, getEntityDocFromMongo((ObjectId) entityDoc.get("source"), "sources"), action);
    }

    /**
     * A table group inherits access from its source, so it needs the dbadmin role like the source
     * does.
     */
    private static boolean isTableGroupAccessibleForUser(DBObject user, DBObject entityDoc, String action){
        return isSourceAccessibleForUser(user, getEntityDocFromMongo((ObjectId) entityDoc.get("source"), "sources"), action);
    }

    /**
     * Only the "admin" role is checked; the cluster document and the action do not affect the
     * result.
     */
    private static boolean isClusterAccessibleForUser(DBObject user, DBObject entityDoc, String action){
        List<String> roles =  (ArrayList<String>) user.get("roles");
        return roles.contains("admin");
    }

    private static boolean isCubeAccessibleForUser(DBObject user, DBObject entityDoc, String action){
        ObjectId domainId = (ObjectId) entityDoc.get("domainId");
        Preconditions.checkNotNull(domainId, "Domain id not found in cube document");
        return isDomainAccessibleForUser(user, getEntityDocFromMongo(domainId, "domains"), action);
    }

    /**
     * The user's accessible_domains list must be present; the check is whether the entity
     * document's _id is in it.
     */
    private static boolean isDomainAccessibleForUser(DBObject user, DBObject entityDoc, String action){
        List<ObjectId> accessibleDomains =  (ArrayList<ObjectId>) user.get("accessible_domains");
        return accessibleDomains.contains(entityDoc.get("_id"));
    }

    /**
     * Despite returning an id, this resolves table, then pipeline, then the pipeline's domainId.
     * It throws when the table has no pipeline_id.
     */
    private static ObjectId getTargetTableDomainDoc(DBObject tableDoc){
        ObjectId tableId = (ObjectId) tableDoc.get("_id");
        if(!tableDoc.containsField("pipeline_id")){
            throw new RuntimeException(String.format("Table %s is not a pipeline output", tableId.toHexString()));
        }
        DBObject pipelineDoc = getEntityDocFromMongo((ObjectId) tableDoc.get("pipeline_id"), "pipelines");
        ObjectId domainId = (ObjectId) pipelineDoc.get("domainId");
        Preconditions.checkNotNull(domainId, "Domain ID cannot be null");
        return domainId;
    }

    /**
     * Grants access when some domain the user belongs to lists the target domain in its own
     * accessibleDomains field. Example: the user is in D1, and D1.accessibleDomains contains D2,
     * so a D2 table is readable. A domain without that field is skipped, while a user domain id
     * whose document is missing throws.
     */
    private static boolean isCrossDomainAccessibleForUser(DBObject user, DBObject domainDoc){
        ObjectId domainId = (ObjectId) domainDoc.get("_id");
        List<ObjectId> accessibleDomainsIds =  (ArrayList<ObjectId>) user.get("accessible_domains");
        // Loop over all domain ids to which user is mapped to get accessible domains for the respective domain doc
        for (ObjectId accessibleDomainId: accessibleDomainsIds) {
            DBObject accessibleDomainDoc = getEntityDocFromMongo(accessibleDomainId, "domains");
            Preconditions.checkNotNull(accessibleDomainDoc, String.format("Domain with id: %s not found", accessibleDomainId.toHexString()));
            List<ObjectId> accessibleDomainsForDomain =  (ArrayList<ObjectId>) accessibleDomainDoc.get("accessibleDomains");
            if(accessibleDomainsForDomain != null){
                if(accessibleDomainsForDomain.contains(domainId)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the e-mail as stored in the profile, which may differ in case from the argument
     * because the lookup ignores case.
     */
    public static String getEmailFromDB(String email) throws UnknownAccountException {
        DBObject userDoc = getUserDocFromEmail(email);
        if (userDoc == null) {
            LOGGER.error("User document: {} not found in MetaDB", email);
            throw new UnknownAccountException("Unknown user: " + email);
        }
        DBObject profile = (DBObject) userDoc.get("profile");
        return (String) profile.get("email");
    }

    public static boolean isAccountDisabled(String email) throws UnknownAccountException {
        DBObject userDoc = getUserDocFromEmail(email);
        if (userDoc == null) {
            LOGGER.error("User document: {} not found in MetaDB", email);
            throw new UnknownAccountException("Unknown user: " + email);
        }
        // A missing loginDisabled field counts as enabled.
        return (userDoc.get("loginDisabled") != null && (boolean) userDoc.get("loginDisabled"));
    }

    /**
     * Keeps only timestamps strictly newer than now minus lockout_time_window (default 7200000
     * ms). A failure exactly at the edge is dropped.
     */
    private static List<Long> updateFailedLoginsForTimeWindow(List<Long> failedLogins){
        long currentTime = new Date().getTime();
        failedLogins = failedLogins.stream().filter(loginAttempt -> loginAttempt > (currentTime - IWConf.getStaticConf().getLong("lockout_time_window", 7200000L)))
                .collect(Collectors.toList());
        return failedLogins;
    }

    /**
     * Returns the milliseconds left in a lockout, or -1 when the account is not locked. A stored
     * lockedTill in the future wins. Otherwise, if at least lockout_incorrect_login_attempts
     * failures (default 6) fall in the window and the newest is within lockout_duration (default
     * 7200000), lockedTill is written and the remainder returned.
     */
    public static long getAccountLockoutDuration(String email) {
        DBObject userDoc = getUserDocFromEmail(email);
        if (userDoc == null) {
            LOGGER.error("User document: {} not found in MetaDB", email);
            throw new UnknownAccountException("Unknown user: " + email);
        }
        long currentTime = new Date().getTime();
        // A lockedTill that has already passed falls through to the failure count; it is left
        // stored, not cleared.
        if(userDoc.get("lockedTill") != null && ((long)userDoc.get("lockedTill") > new Date().getTime())){
            return ((long)userDoc.get("lockedTill") - currentTime);
        }
        if (userDoc.get("failedLogins") == null) {
            return -1L;
        }
        // Copied into a new list; the raw cast assumes the stored array holds longs.
        List<Long> failedLogins = new ArrayList<>((List<Long>) (List) userDoc.get("failedLogins"));
        failedLogins = updateFailedLoginsForTimeWindow(failedLogins);
        int incorrectAttempts = IWConf.getStaticConf().getInt("lockout_incorrect_login_attempts", 6);
        long lockoutDuration = IWConf.getStaticConf().getLong("lockout_duration", 7200000L);
        // The last element is the newest because addFailedLoginAttempts appends in time order.
        // Example: the sixth failure at time T and now T+1800000 give (T+7200000)-(T+1800000) =
        // 5400000.
        if (failedLogins.size() >= incorrectAttempts && (currentTime <= (failedLogins.get(failedLogins.size() - 1) + lockoutDuration))) {
            addLockedTill(email, (failedLogins.get(failedLogins.size() - 1) + lockoutDuration));
            return ( failedLogins.get(failedLogins.size() - 1) + lockoutDuration ) - currentTime;
        }
        return -1L;
    }

    /**
     * Appends the current time to the full stored list, including timestamps already outside the
     * window; trimming happens only when the lockout is read.
     */
    public static void addFailedLoginAttempts(String email) {
        DBObject userDoc = getUserDocFromEmail(email);
        if (userDoc == null) {
            LOGGER.error("User document: {} not found in MetaDB", email);
            throw new UnknownAccountException("Unknown user: " + email);
        }
        List<Long> failedLogins = userDoc.get("failedLogins") != null ? new ArrayList<>((List<Long>) (List) userDoc.get("failedLogins")) : new ArrayList<>();
        failedLogins.add(new Date().getTime());
        updateFailedLogins(email, failedLogins);
    }

    /**
     * Clears the failure list before unsetting lockedTill; together they end any lockout.
     */
    public static void resetFailedLoginAttempts(String email) {
        updateFailedLogins(email, new ArrayList<>());
        removeLockedTill(email);
    }

    private static void removeLockedTill(String email){
        BasicDBObject updateObject = new BasicDBObject();
        BasicDBObject updateObjectBody = new BasicDBObject();
        // MongoDB's $unset ignores the value given, so the empty string only fills the slot.
        updateObjectBody.put("lockedTill", "");
        updateObject.put("$unset", updateObjectBody);
        store dbStore =  new store("");
        dbStore.update("users", updateObject, getCaseInsensitiveQueryForMail(email), false);
    }


    /**
     * Stores an absolute epoch-millisecond time, which getAccountLockoutDuration compares with the
     * current time.
     */
    private static void addLockedTill(String email, long lockedTill){
        BasicDBObject updateObject = new BasicDBObject();
        BasicDBObject updateObjectBody = new BasicDBObject();
        updateObjectBody.put("lockedTill", lockedTill);
        updateObject.put("$set", updateObjectBody);
        store dbStore =  new store("");
        dbStore.update("users", updateObject, getCaseInsensitiveQueryForMail(email), false);
    }

    /**
     * Replaces the whole failedLogins array with the given list rather than pushing onto it.
     */
    private static void updateFailedLogins(String email, List<Long> failedLogins){
        BasicDBObject updateObject = new BasicDBObject();
        BasicDBObject updateObjectBody = new BasicDBObject();
        updateObjectBody.put("failedLogins", failedLogins);
        updateObject.put("$set", updateObjectBody);
        store dbStore =  new store("");
        dbStore.update("users", updateObject, getCaseInsensitiveQueryForMail(email), false);
    }

    /**
     * Same set of names that getEntityDocFromMongo and the switch below accept.
     */
    private static List<String> getValidIWEntityCollections(){
        return  (new ArrayList<>(Arrays.asList("sources", "pipelines", "cubes", "workflows", "tables", "table_groups", "domains", "clusters")));
    }

    /**
     * Rejects unknown collections and unknown users before anything else. Any action whose name
     * contains "create" is allowed without an entity id or entity lookup. Otherwise the entity is
     * loaded and checked by the rule for its type.
     */
    public static boolean isEntityAccessibleForUser(String email, String strEntityId, String entityCollection, String action) {
        Preconditions.checkNotNull(email, "User Email cannot be null");
        Preconditions.checkNotNull(entityCollection, "Entity collection cannot be null");
        if(!getValidIWEntityCollections().contains(entityCollection)){
            throw new RuntimeException(String.format("Invalid collection/entity type: %s", entityCollection));
        }
        DBObject userDoc = getUserDocFromEmail(email);
        Preconditions.checkNotNull(userDoc, "User document not found in DB");
        if(action.contains("create")){
            return true;
        }
        Preconditions.checkNotNull(strEntityId, "Entity id cannot be null");
        // A string that is not a valid 24-hex ObjectId makes this constructor throw
        // IllegalArgumentException.
        ObjectId entityId = new ObjectId(strEntityId);
        DBObject entityDoc = getEntityDocFromMongo(entityId, entityCollection);
        Preconditions.checkNotNull(entityDoc, String.format("Entity with id: %s and type: %s not found",entityId.toHexString(), entityCollection));

        switch (entityCollection) {
            case "sources":
                return isSourceAccessibleForUser(userDoc, entityDoc, action);

            case "pipelines":
                return isPipelineAccessibleForUser(userDoc, entityDoc, action);

            case "cubes":
                return isCubeAccessibleForUser(userDoc, entityDoc, action);

            case "workflows":
                return isWorkflowAccessibleForUser(userDoc, entityDoc, action);

            case "domains":
                return isDomainAccessibleForUser(userDoc, entityDoc, action);

            case "tables":
                return isTableAccessibleForUser(userDoc, entityDoc, action);

            case "table_groups":
                return isTableGroupAccessibleForUser(userDoc, entityDoc, action);

            case "clusters":
                return isClusterAccessibleForUser(userDoc, entityDoc, action);

            default:
                throw new RuntimeException(String.format("Unsupported entity type: %s", entityCollection));
        }
    }

    /**
     * Reads the same "scheduler-service" key as getSchedulerConfig.
     */
    public static JsonObject getSchedulerServiceConfig(JsonObject config) {
        JsonObject schedulerServiceConfigs = config.getJsonObject("scheduler-service");
        Preconditions.checkNotNull(schedulerServiceConfigs, String.format("%s configurations are not provided. Please check platform configurations file.", "scheduler-service"));
        return schedulerServiceConfigs;
    }

    /**
     * Reads the same "engagement-metrics-service" key as getEMConfig.
     */
    public static JsonObject getEmgagementMetricsServiceConfig(JsonObject config) {
        JsonObject schedulerServiceConfigs = config.getJsonObject("engagement-metrics-service");
        Preconditions.checkNotNull(schedulerServiceConfigs, String.format("%s configurations are not provided. Please check platform configurations file.", "engagement-metrics-service"));
        return schedulerServiceConfigs;
    }
    
    /**
     * Logs and returns null rather than throwing when the key is absent.
     */
    public static String getDefaultDelegationToken(){
        String defaultDelegationToken = IWConf.getConfig().getString("default_delegation_token", null);
        if(defaultDelegationToken == null){
            LOGGER.error("Default delegation token not available. Please add default token in configuration file.");
        }
        return defaultDelegationToken;
    }
    
    /**
     * Runs the command through "bash -c", so pipes and redirects in cmd work. It drains stdout
     * fully, then stderr, then waits, and throws on any non-zero exit.
     */
    public static void executeShellCommand(String cmd) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c", cmd);
        Process process = processBuilder.start();
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        LOGGER.info("Here is the standard output(if any):\n");
        String s;
        while ((s = stdInput.readLine()) != null) {
            LOGGER.info(s);
        }
        LOGGER.info("Here is the standard error(if any):\n");
        while ((s = stdError.readLine()) != null) {
            LOGGER.error(s);
        }
        int exitCode = process.waitFor();
        if(exitCode != 0) throw new RuntimeException("Non zero exit code received from the execution");
    }

    /**
     * Only "/" is checked, so a path ending in a Windows backslash still gets "/" appended.
     */
    public static String addSeparatorIfNotExists(String path){
        Preconditions.checkNotNull(path, "Path cannot be null");
        if(!path.endsWith("/")) {
            path = path + '/';
        }
        return path;
    }

    /**
     * The environment variable wins over the system property of the same name. The result always
     * ends in "/", and AssertionError is thrown when neither is set.
     */
    public static final String getIWHome(){
        String appConf = System.getenv("IW_HOME");
        if(appConf == null){
            appConf = System.getProperty("IW_HOME");
            if(appConf == null){
                throw new AssertionError("IW_HOME env variable should point to application home dir. Please set it in /etc/profile and login again.");
            }
        }
        return addSeparatorIfNotExists(appConf);
    }

    public static String base64Encode(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws IllegalArgumentException when the value is not plain base64.
     */
    public static String base64Decode(String value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    public static Path getIWLibBasePath() {
        return Paths.get(getIWHome(), "lib");
    }

    public static Path getIWConfBasePath() {
        return Paths.get(getIWHome(), "conf");
    }

    public static Path getDatabricksConfBasePath() {
        return Paths.get(getIWHome(), "conf", "databricks");
    }

    public static Path getLogsBasePath() {
        return Paths.get(getIWHome(), "logs");
    }

    /**
     * The files of a classpath string: each entry as it is, or the jars of its folder when it ends with '*' or '/'.
     */
    public static List<String> getFileListFromClasspath(String classpath) {
        List<String> files = new ArrayList<>();
        for (String entry : classpath.split(File.pathSeparator)) {
            if (entry.endsWith("*") || entry.endsWith("/")) {
                File[] jars = new File(entry.substring(0, entry.length() - 1)).listFiles((dir, name) -> name.endsWith(".jar"));
                if (jars != null) {
                    Arrays.stream(jars).sorted().forEach(jar -> files.add(jar.getAbsolutePath()));
                }
            } else if (!entry.isEmpty()) {
                files.add(entry);
            }
        }
        return files;
    }

    /**
     * Reads the file as a JSON object whose keys are event names and whose values are arrays of
     * job types.
     */
    public static JsonObject getEventToJobTypeMapping(String eventMappingFilePath) {
        Preconditions.checkNotNull(eventMappingFilePath, "event mappings json file path is not provided. Please check platform configurations file.");
        return getJsonFromFile(eventMappingFilePath);
    }

    /**
     * Inverts the mapping. {"e1":["j1","j2"]} becomes {"j1":"e1","j2":"e1"}, and a job type listed
     * under two events keeps the event visited last.
     */
    public static JsonObject getJobTypeToEventMapping(String eventMappingFilePath) {
        JsonObject eventTojobMappingObject = getEventToJobTypeMapping(eventMappingFilePath);
        JsonObject jobToEventMap = new JsonObject();
        eventTojobMappingObject.getMap().forEach((k, v) -> {
            // Each value is cast to an ArrayList, so every event must map to an array of job type
            // strings.
            JsonArray arr = new JsonArray((ArrayList) v);
            arr.forEach(i -> jobToEventMap.put((String)i, k));
        });
        return jobToEventMap;
    }
    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe and must not
     * be shared between threads.
     */
    public static DateFormat getDateFormatter() {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    /**
     * Section lookups here take a service's own config, not the platform root, and throw when the
     * child object is absent.
     */
    public static JsonObject getMessageBrokerConfig(JsonObject serviceConfig) {
        JsonObject messageBrokerConfig = serviceConfig.getJsonObject("broker");
        Preconditions.checkNotNull(messageBrokerConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "broker"));
        return messageBrokerConfig;
    }

    public static JsonObject getProducerConfig(JsonObject serviceConfig) {
        JsonObject producerConfig = serviceConfig.getJsonObject("producer");
        Preconditions.checkNotNull(producerConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "producer"));
        return producerConfig;
    }

    public static JsonObject getConsumerConfig(JsonObject serviceConfig) {
        JsonObject messageBrokerConfig = serviceConfig.getJsonObject("consumer");
        Preconditions.checkNotNull(messageBrokerConfig, String.format("%s configurations are not provided. Please check platform configurations file.", "consumer"));
        return messageBrokerConfig;
    }

    public static String getPlatformHost(){
        return IWConf.getStaticConf().getString("platform_host", "localhost");
    }

    public static int getPlatformPort(){
        return IWConf.getStaticConf().getInt("platform_port", 3011);
    }

    /**
     * Any value other than "saas" in any case, including the "onpremise" default, counts as not
     * SaaS.
     */
    public static boolean isSAASPlatform(){
        String platform = IWConf.getStaticConf().getString("iw_platform", "onpremise");
        return platform.equalsIgnoreCase("saas");
    }
}
