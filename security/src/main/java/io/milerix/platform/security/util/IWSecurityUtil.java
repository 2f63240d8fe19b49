/*
 * Static helpers for the security module's login and token flow. Authorization headers are parsed
 * into credentials or a bearer token, issued tokens are recorded in the active_tokens collection
 * and removed from it to revoke them, and a token counts as revoked whenever no active_tokens
 * entry holds it. Role permissions and LDAP system credentials come from the security
 * configuration, while LDAP attribute names and group values come from the active ldap document in
 * auth_configs, which each getter fetches anew. Directory searches turn LDAP entries into JSON
 * records, and handleException maps thrown exceptions to JSON error responses with a matching HTTP
 * status.
 */
package io.milerix.platform.security.util;

import static com.google.common.base.Preconditions.checkNotNull;
import static io.milerix.platform.common.util.CommonsUtil.getStringFromSecurityConf;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.platform.common.config.IWConf;
import milerix.tools.mongodb.store;
import io.milerix.platform.common.encryption.EncryptionUtil;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.model.auth.tokens.Token;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.util.TokenUtil;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IWSecurityUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(IWSecurityUtil.class.getName());

    /**
     * Parse the authentication header string of the request
     * @param authHeader authentication header string of the request
     * @return user credentials
     * @throws java.lang.UnsupportedOperationException if authentication type is not supported by IW security module
     */
    public static String[] parseAuthHeader(String authHeader) {
        // Guava's checkNotNull throws NullPointerException with the given message, so a missing
        // header fails before any splitting.
        checkNotNull(authHeader, "Authorization header cannot be null");
        // Runs of whitespace separate scheme and value; a header with leading whitespace yields an
        // empty first element, which falls to the default branch and is rejected.
        String[] authInfo = authHeader.split("\\s+");

        checkNotNull(authInfo[0], "Authorization type cannot be null");
        // Scheme names are matched case-sensitively, so "basic" or "bearer" are rejected as
        // unsupported.
        switch (authInfo[0]) {
            // Decoded text "alice:p:w" gives ["alice", "p:w"], while text without a colon gives a
            // one-element array with no password entry. Invalid Base64 makes the decoder throw
            // IllegalArgumentException, which handleException reports as 400.
            case "Basic" :
                // With no value after the scheme, the index guard passes null, so checkNotNull
                // throws instead of an ArrayIndexOutOfBoundsException.
                checkNotNull(authInfo.length > 1 ? authInfo[1] : null, "User credentials cannot be null");
                // only the first colon separates user and password
                return new String(Base64.getDecoder().decode(authInfo[1])).split(":", 2);
            case "Bearer":
                checkNotNull(authInfo.length > 1 ? authInfo[1] : null, "Token cannot be null");
                // Only the token text is returned; anything after a second whitespace run is
                // ignored.
                return new String[]{authInfo[1]};
            default:
                // handleException maps this UnsupportedOperationException to a 400 "Illegal
                // Arguments" response.
                throw new UnsupportedOperationException(String.format("Authentication type %s is not supported", authInfo[0]));
        }
    }

    /**
     * Reads the comma-separated list under the role key of the roles section. All whitespace is
     * stripped first and the set drops duplicates, so " a, b ,a" gives {a, b}; an empty value
     * gives a set holding one empty string.
     */
    public static Set<String> getAccessibleEntitiesForRole(String role){
        return new HashSet<String>(Arrays.asList(
                getStringFromSecurityConf("roles", role).replaceAll("\\s", "").split(",")));
    }

    /**
     * Get the active authentication configurations document
     *
     * @return active authentication configurations
     */
    static DBObject getActiveAuthConfigsFromDB() {
        BasicDBObject query = new BasicDBObject();

        query.put("isActive", true);

        // findOne returns the first active document whatever its authentication_type, and
        // checkNotNull turns a missing one into a NullPointerException.
        DBObject authConfigs = store.findOne("auth_configs", query);
        checkNotNull(authConfigs, "MongoDB authentication configurations cannot be null");

        return authConfigs;
    }

    /**
     * Persist valid authentication tokens to MongoDB
     *
     * @param token Bearer token sent in the request
     * @param serviceId serviceId of the running application
     */
    public static void persistToken(String token, String serviceId){
        Claims claims = TokenUtil.parseToken(token);
        // The token's subject claim is itself a JSON object string, and its email field keys the
        // stored record.
        JsonObject jsonClaims = new JsonObject(claims.getSubject());

        // find user document with provided user email
        String email = jsonClaims.getString("email");
        DBObject userDoc  = CommonsUtil.getUserDocFromEmail(email);

        BasicDBObject insertObject = new BasicDBObject();
        insertObject.put("userEmail", email);
        insertObject.put("token", token);
        insertObject.put("serviceId", serviceId);
        // Expiry and issue time come from the token's own claims, so the stored record carries the
        // lifetime the token was issued with.
        insertObject.put("expireAt", claims.getExpiration());
        insertObject.put("createdAt", claims.getIssuedAt());

        // Roles are copied at persist time, so a later role change does not touch records already
        // stored; with no user document the field is left out.
        if(userDoc!=null)
            insertObject.put("roles", userDoc.get("roles"));

        // This record is what isBlacklisted looks for: a token counts as active only while a
        // document with this exact token string exists.
        new store("").insert("active_tokens", insertObject);
    }

    /**
     * Check if the provided token is blacklisted
     *
     * @param token Bearer token sent in the request header
     * @return if the token is blacklisted
     */
    public static boolean isBlacklisted(String token) {
        BasicDBObject query = new BasicDBObject();
        query.put("token", token);
        // Returns true when no active_tokens document holds the token, so a token that was never
        // persisted and one removed by blacklistToken or blacklistUserTokens both count as
        // blacklisted.
        return store.findOne("active_tokens", query) == null;
    }

    /**
     * Remove all active tokens of the user from database
     *
     * @param userEmail user email
     */
    public static void blacklistUserTokens(String userEmail){
        BasicDBObject query = new BasicDBObject();
        DBObject email = new BasicDBObject();
        email.put("$regex", userEmail);
        email.put("$regex", "^" + Pattern.quote(String.valueOf(userEmail)) + "$");
        email.put("$options", "i");
        query.put("userEmail", email);
        // Removes every matching record, which revokes all of the user's tokens across services at
        // once.
        new store("").remove("active_tokens", query);
    }

    /**
     * Remove a particular token of the user from database
     *
     * @param token Bearer token sent in the request header
     */
    public static void blacklistToken(String token) {
        BasicDBObject query = new BasicDBObject();
        query.put("token", token);
        // Only exact token matches are removed; other tokens of the same user stay active.
        new store("").remove("active_tokens", query);
    }

    public static List<String> getRolesForUserFromMongo(String emailAddress){
        // Stays empty when no user document matches the email or it holds no roles.
        List<String> roles = new ArrayList<>();
        DBObject user = CommonsUtil.getUserDocFromEmail(emailAddress);
        if(user!=null && user.get("roles")!=null)
            roles = (ArrayList<String>) user.get("roles");
        return roles;
    }

    /**
     * Get the permitted actions/ APIs for a given role
     *
     * @param role user/ application role
     * @return list of APIs to which the role has access to
     */
    public static List<String> getActionsForRole(String role) {
        LOGGER.debug("Getting actions for role: {}", role);
        // Splits before stripping whitespace, so "read, write,,x" yields [read, write, , x] with
        // the empty entry kept. String.split drops trailing empty entries, and duplicates are
        // kept.
        return (Arrays.stream(getStringFromSecurityConf("permissions", role)
                .split(","))
                .map(action -> action.replaceAll("\\s", ""))
                .collect(Collectors.toList()));
    }

    /**
     * The active-token check runs first, so a revoked token is refused before isAdmin validates or
     * parses it.
     */
    public static void authoriseAdmin(String authenticationToken) {
        if (isBlacklisted(authenticationToken)) {
            LOGGER.error("Token is inactive, please generate new token");
            throw new UnauthorizedException("Token is inactive, please generate new token from /api/v1/authenticate/user");
        }
        // isAdmin may itself throw IWException for an invalid token, which handleException reports
        // as 500, unlike the 401 for this UnauthorizedException.
        if (!isAdmin(authenticationToken))
            throw  new UnauthorizedException("Invalid Grant: user should have admin privileges to perform this action");
    }

    /**
     * Check if the user of the token has the admin role
     *
     * @param token Bearer token sent in the request header
     * @return if user has admin privileges
     */
    public static boolean isAdmin(String token){
        // Validity is checked through TokenUtil before the claims are parsed; an invalid token
        // raises IWException instead of returning false.
        if (!TokenUtil.isValid(token))
            throw new IWException("Bad Request: Your login token has expired, please log in again");

        Claims claims = TokenUtil.parseToken(token);
        JsonObject jsonClaims = new JsonObject(claims.getSubject());
        String userEmail = jsonClaims.getString("email");
        DBObject userDoc  = CommonsUtil.getUserDocFromEmail(userEmail);
        // A token whose email matches no user document is treated as non-admin rather than as an
        // error.
        if (userDoc == null)
            return false;
        List<String> roles = (List<String>) userDoc.get("roles");
        // Requires the exact role string "admin"; a missing roles field also yields false.
        return roles != null && roles.contains("admin");
    }

    public static String getSystemUserName() {
        // Read from the main section of the security configuration.
        return getStringFromSecurityConf("main", "contextFactory.systemUsername");
    }

    public static String getSystemUserPassword() {
        String encryptedPassword = getStringFromSecurityConf("main", "contextFactory.systemPassword");
        // The configuration holds this password encrypted, and EncryptionUtil returns the
        // decrypted value.
        return EncryptionUtil.decryptPassword(encryptedPassword);
    }

    /**
     * The search base and search filter come from the realm settings of the main section, not from
     * auth_configs.
     */
    static String getLdapSearchBase() {
        return getStringFromSecurityConf("main", "realm.searchBase");
    }

    static String getLdapSearchFilter() {
        return getStringFromSecurityConf("main", "realm.searchFilter");
    }

    public static String getDNAttributeKey(){
        // Comes from the general IWConf configuration rather than auth_configs, with
        // userPrincipalName used when the key is absent.
        return IWConf.getConfig().getString("ad_user_dn_attribute_key", "userPrincipalName");
    }

    /**
     * Unlike getActiveAuthConfigsFromDB, this requires the active document to be of type ldap; if
     * none is, checkNotNull throws NullPointerException with the given message.
     */
    static DBObject getActiveLdapAuthConfigsDoc() {
        BasicDBObject searchQuery = new BasicDBObject();
        searchQuery.put("authentication_type", "ldap");
        searchQuery.put("isActive", true);
        DBObject authConfigs = store.findOne("auth_configs", searchQuery);
        checkNotNull(authConfigs, "Unreachable! LDAP auth config is inactive/undefined");
        return authConfigs;
    }

    public static String getEmailAttributeKey() {
        // Each getter from here down to getDataModellerGroup runs its own auth_configs query, so
        // every call sees the current document but costs a database round trip.
        DBObject authConfigs = getActiveLdapAuthConfigsDoc();
        return (String) authConfigs.get("email_attribute");
    }

    private static String getFullnameAttributeKey() {
        DBObject authConfigs = getActiveLdapAuthConfigsDoc();
        return (String) authConfigs.get("fullname_attribute");
    }

    public static String getLoginAttributeKey() {
        DBObject authConfigs = getActiveLdapAuthConfigsDoc();
        return (String) authConfigs.get("login_attribute");
    }

    public static String getCurrentAuthMechanism() {
        //getting details from auth_configs
        DBObject authConfigs = getActiveAuthConfigsFromDB();
        // Reports the type of whichever active document findOne returns first, which may be ldap
        // or another type.
        return  (String) authConfigs.get("authentication_type");
    }

    private static String getGroupAttributeKey() {
        DBObject authConfigs = getActiveLdapAuthConfigsDoc();
        return (String) authConfigs.get("role_attribute");
    }

    /**
     * The group getters return the raw configured value, which searchDirectoryForSync places into
     * its group filter.
     */
    private static String getAdminGroup() {
        DBObject authConfigs = getActiveLdapAuthConfigsDoc();
        return (String) authConfigs.get("system_admin_roles");
    }

    private static String getDBAdminGroup() {
        DBObject authConfigs = getActiveLdapAuthConfigsDoc();
        return (String) authConfigs.get("database_admin_roles");
    }

    private static String getDataAnalystGroup() {
        DBObject authConfigs = getActiveLdapAuthConfigsDoc();
        return (String) authConfigs.get("data_analyst_roles");
    }

    private static String getDataModellerGroup() {
        DBObject authConfigs = getActiveLdapAuthConfigsDoc();
        return (String) authConfigs.get("data_modeller_roles");
    }

    /**
     * Query the directory and return user records.
     * Optionally may take list of user identifiers to return selective records.
     * If `searchAttribute` is null then the default user field to search for is taken from the mongo database.

     * @param userIds list of user identifiers to return selective user records
     * @param searchAttribute optional user identifier attribute name
     * @param ctx ldap context
     * @return list of user records
     * @throws NamingException if any issue with Ldap context
     */
    public static JsonArray searchDirectoryForSync(List<String> userIds, String searchAttribute, LdapContext ctx) throws NamingException {
        JsonArray result = new JsonArray();

        String ldapSearchBase = getLdapSearchBase();

        //Specify the attributes to return
        String[] returnedAtts = new String[] {searchAttribute != null ? searchAttribute : getEmailAttributeKey(),
                "distinguishedName", getEmailAttributeKey(), getFullnameAttributeKey(),
                getGroupAttributeKey(), getLoginAttributeKey(), getDNAttributeKey()};
        LOGGER.debug("LDAP search return attributes: {}", Arrays.toString(returnedAtts));

        String searchFilters;
        // Stays empty for the group filter, which has no placeholders.
        Object[] searchArguments = new Object[]{};
        SearchControls searchCtls = new SearchControls();
        // Subtree scope searches the whole tree below the search base, not just its direct
        // children.
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtls.setReturningAttributes(returnedAtts);

        // Create the search filters
        if(userIds.isEmpty()) {

            // With no user ids, the filter matches members of any of the four configured groups;
            // for example, group attribute memberOf with values A, B, C and D gives
            // (|(memberOf=A)(memberOf=B)(memberOf=C)(memberOf=D)). A null userIds list throws
            // NullPointerException at the isEmpty check.
            StringBuilder groupFilter = new StringBuilder();
            String groupAttributeKey = getGroupAttributeKey();
                groupFilter.append(String.format("(%s=%s)", groupAttributeKey, getAdminGroup()));
                groupFilter.append(String.format("(%s=%s)", groupAttributeKey, getDBAdminGroup()));
                groupFilter.append(String.format("(%s=%s)", groupAttributeKey, getDataAnalystGroup()));
                groupFilter.append(String.format("(%s=%s)", groupAttributeKey, getDataModellerGroup()));

            searchFilters = String.format("(|%s)", groupFilter.toString());

        } else {

            StringBuilder userFilter = new StringBuilder();
            // Falls back to the configured email attribute when no search attribute is given.
            if(searchAttribute == null) searchAttribute = getEmailAttributeKey();
            for(int i = 0; i < userIds.size(); i++) {
                userFilter.append(String.format("(%s={%d})", searchAttribute, i));
            }
            // Each id's array position matches its {i} index in the filter.
            searchArguments = userIds.toArray();

            searchFilters = String.format("(|%s)", userFilter.toString());

        }

        LOGGER.debug("LDAP search base: {}", ldapSearchBase);
        LOGGER.debug("LDAP search filter: {}", searchFilters);

        NamingEnumeration<SearchResult> answer = ctx.search(ldapSearchBase, searchFilters, searchArguments, searchCtls);
        while (answer.hasMoreElements()) {
            JsonObject record = new JsonObject();

            SearchResult  searchResult = answer.next();
            Attributes attributes = searchResult.getAttributes();

            // Entries without attributes are skipped, so the result can hold fewer records than
            // the search matched.
            if(attributes == null) {
                LOGGER.info("No attributes found, skipping record");
                continue;
            }

            //traverse the list of attributes for this record
            NamingEnumeration<? extends Attribute> ae = attributes.getAll();
            // Each attribute becomes a key in the record holding all its values as strings, so
            // single-valued attributes also appear as one-element lists.
            while (ae.hasMoreElements()) {
                Attribute atr = ae.next();
                String attributeID = atr.getID();
                ArrayList<String> attributeValues = new ArrayList<>();

                //traverse the individual attribute values for each attribute
                Enumeration vals = atr.getAll();
                while (vals.hasMoreElements()) {
                    attributeValues.add(vals.nextElement().toString());
                }

                record.put(attributeID, attributeValues);
            }

            result.add(record);
        }

        return result;
    }

    /**
     * Returns milliseconds. A null serviceId uses auth_token_expiry_interval, defaulting to
     * 1*60*60*1000/4 = 900000 ms (15 minutes), while "1" and "2" read their own keys with a
     * 24-hour default of 86400000 ms.
     */
    private static long getAuthTokenExpiryInterval(String serviceId) {
        long expiry;
        if(serviceId == null) {
            expiry = IWConf.getStaticConf().getLong("auth_token_expiry_interval", (long)1*60*60*1000/4);
            LOGGER.warn("Service id unavailable. Returning the default expiry of: {} ms", expiry);
            return expiry;
        }
        // A non-numeric serviceId makes parseInt throw NumberFormatException, an
        // IllegalArgumentException that handleException reports as 400; any other number throws
        // UnsupportedOperationException, which is also reported as 400.
        switch (Integer.parseInt(serviceId)) {
            case 1 :
                expiry = IWConf.getStaticConf().getLong("auth_token_expiry_interval_ui", (long)24*60*60*1000);
                break;
            case 2 :
                expiry = IWConf.getStaticConf().getLong("auth_token_expiry_interval_scheduler", (long)24*60*60*1000);
                break;
            default:
                LOGGER.error("Unknown service id: {}", serviceId);
                throw new UnsupportedOperationException(String.format("Unknown service id: %s", serviceId));
        }
        LOGGER.info("Returning the expiry of: {} ms for service id: {}", expiry, serviceId);
        return expiry;
    }

    /**
     * Generate authentication token for a valid user
     *
     * @param userEmailId user email
     * @param serviceId serviceId of the running application
     * @return authentication token
     */
    public static String getAuthToken(String userEmailId, String serviceId) {
        // The expiry is resolved while the token is built, so an unknown serviceId fails before
        // generateToken runs. The scope marks the token with the refresh_token action.
        Token authToken = new Token()
                .setTokenExpiry(getAuthTokenExpiryInterval(serviceId))
                .setUserEmail(userEmailId)
                .setScope(new JsonObject().put("action", "refresh_token"));
        // The token is only generated here. Recording it in active_tokens takes a separate
        // persistToken call, and without that call isBlacklisted reports the token as blacklisted.
        return TokenUtil.generateToken(authToken);
    }

    /**
     * Check if an account is locked or disabled
     *
     * @param userEmail user email
     * @throws LockedAccountException when account is locked/disabled
     * @throws ExcessiveAttemptsException if login attempts are exceeded max login attempts for an account
     */
    public static void checkAccountValidity(String userEmail) {
        // Disabled status is checked before lockout, so an account that is both disabled and
        // locked reports disabled.
        if (CommonsUtil.isAccountDisabled(userEmail)) { //disabled account
            LOGGER.error("Account: {} is disabled, Please contact your administrator", userEmail);
            throw new LockedAccountException("Account is disabled, Please contact your administrator");
        } else {
            long lockoutDuration = CommonsUtil.getAccountLockoutDuration(userEmail);
            // The remaining lockout in milliseconds is formatted as a UTC time of day, so 90000 ms
            // prints as 00:01:30.000.
            DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A zero or negative duration means the account is not locked, and the method returns
            // normally.
            if (lockoutDuration > 0) { //locked account
                LOGGER.error("Account {} is locked. Please contact your administrator or wait for {}", userEmail, formatter.format(new Date(lockoutDuration)));
                throw new ExcessiveAttemptsException(String.format("Account %s is locked. Please contact your administrator or wait for %s", userEmail, formatter.format(new Date(lockoutDuration))));
            }
        }
    }

    /**
     * The order of the checks matters. Shiro's UnauthorizedException and UnauthenticatedException
     * extend AuthorizationException, and the locked, excessive-attempts, incorrect-credentials and
     * unknown-account exceptions extend AuthenticationException, so the general cases must stay
     * after the specific ones or they would catch them first.
     */
    public static void handleException(Throwable ex, RoutingContext context, String route){
        String message;
        int statusCode;
        if(ex instanceof ExpiredJwtException) {
            message = "Bad Request: Your login token has expired, please log in again";
            statusCode = 400;
        } else if(ex instanceof UnsupportedJwtException  ||
                ex instanceof MalformedJwtException || ex instanceof SignatureException ||
                ex instanceof IllegalArgumentException || ex instanceof UnsupportedOperationException) {
            message = "Bad Request: Illegal Arguments";
            statusCode = 400;
        } else if(ex instanceof LockedAccountException || ex instanceof ExcessiveAttemptsException){
            message = ex.getMessage();
            statusCode = 403;
        } else if(ex instanceof IncorrectCredentialsException){
            message = "Authentication Failed: Incorrect user credentials";
            statusCode = 403;
        } else if(ex instanceof UnknownAccountException ||
                ex instanceof io.milerix.platform.common.exception.UnknownAccountException) {
            message = "Authentication Failed: Unknown User account/ missing required details";
            statusCode = 403;
        } else if(ex instanceof UnauthorizedException) {
            message = ex.getMessage();
            statusCode = 401;
        } else if(ex instanceof UnauthenticatedException){
            message = ex.getMessage();
            statusCode = 403;
        } else if(ex instanceof AuthorizationException) {
            message = "Authorization Failed";
            statusCode = 401;
        } else if(ex instanceof AuthenticationException) {
            message = "Authentication Failed";
            statusCode = 403;
        } else if(ex instanceof IWException) {
            message = ex.getMessage();
            statusCode = 500;
        } else {
            message = "Internal Server Error: " + ex.getMessage();
            statusCode = 500;
        }
        // statusCode is both the response status and the body's code.
        JsonObject errorObj = new JsonObject()
                .put("exception",  ex.getMessage())
                .put("code", statusCode)
                .put("message", message);
        JsonObject responseObject = new JsonObject()
                .put("error",errorObj);
        // The route value selects an extra flag: "authentication" adds is_authenticated false,
        // "authorization" adds is_authorised false, and any other value adds neither. A null route
        // throws NullPointerException here.
        if(route.equals("authentication"))
            responseObject.put("is_authenticated", false);
        else if(route.equals("authorization"))
            responseObject.put("is_authorised", false);
        // For example, an IncorrectCredentialsException on route "authentication" returns 403 with
        // a pretty-printed body holding error.exception, error.code 403, error.message
        // "Authentication Failed: Incorrect user credentials" and is_authenticated false.
        context.response().setStatusCode(statusCode).putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                .end(Json.encodePrettily(responseObject));
    }
}
