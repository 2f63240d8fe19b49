/*
 * Runs the security service in Mongo mode against the seeded MetaDB, deploying once per class.
 * Seed runs again before every test, so lockouts, blacklisted tokens and inserted users do not
 * leak between tests. Tests call routes through the base helpers. Some results are checked
 * directly in MongoDB through store, and issued tokens are decoded with TokenUtil. The admin
 * routes (test_connection, is_locked, unlock) are reached with a token of the seeded admin.
 */
package io.milerix.platform.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import io.milerix.platform.common.model.auth.tokens.Token;
import io.milerix.platform.common.util.TokenUtil;
import io.milerix.platform.security.util.IWSecurityUtil;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import milerix.tools.mongodb.store;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The security service in Mongo mode (the seeded active auth config): the seeded admin
 * admin@milerix.io / admin123.
 */
public class MongoModeTest extends SecurityServiceBase {
    /**
     * Seeded admin address; logins use it in this lower-case form.
     */
    private static final String ADMIN = "admin@milerix.io";

    @BeforeClass
    public static void start() throws Exception {
        seed();
        deploy();
    }

    @Before
    public void reseed() throws Exception {
        // Reseeding before each test undoes what earlier tests changed, such as failed logins,
        // locks, blacklisted tokens and the inserted analyst.
        seed();
    }

    private static String bearer(String token) {
        return "Bearer " + token;
    }

    @Test
    public void authenticateIssuesTokenKeptInActiveTokens() throws Exception {
        // The service_id from the query is stored on the token record as the string "1".
        JsonObject answer = json(HttpMethod.GET, "authenticate/user?service_id=1", basic(ADMIN, "admin123"), null);
        assertTrue(answer.getBoolean("is_authenticated"));
        String token = answer.getJsonObject("result").getString("authentication_token");
        // The token subject is itself a JSON text whose email field names the user.
        assertEquals(ADMIN, new JsonObject(TokenUtil.parseToken(token).getSubject()).getString("email"));
        assertNotNull(store.findOne("active_tokens", new BasicDBObject("token", token).append("serviceId", "1")));
    }

    @Test
    public void sixWrongPasswordsLockTheAccountUntilUnlocked() throws Exception {
        // The token is taken before the lockout, because a login after it would be refused; the
        // account lock does not stop this earlier token from working on the admin routes below.
        String token = login(ADMIN, "admin123");
        // Each of the six wrong attempts gets the same credentials message; the lock only shows on
        // the next attempt.
        for (int i = 0; i < 6; i++) {
            JsonObject refused = json(HttpMethod.GET, "authenticate/user", basic(ADMIN, "wrong"), null);
            assertFalse(refused.getBoolean("is_authenticated"));
            assertEquals("Authentication Failed: Incorrect user credentials", refused.getJsonObject("error").getString("message"));
        }
        // After the six failures even the right password is refused with a lock message.
        JsonObject locked = json(HttpMethod.GET, "authenticate/user", basic(ADMIN, "admin123"), null);
        assertTrue(locked.getJsonObject("error").getString("message").contains("is locked"));

        JsonObject status = json(HttpMethod.POST, "is_locked/user", bearer(token), new JsonObject().put("user_email", ADMIN));
        assertTrue(status.getJsonObject("result").getBoolean("is_locked"));
        // The remaining lockout time is still positive right after locking.
        assertTrue(status.getJsonObject("result").getLong("remaining_lockout_time") > 0);

        JsonObject unlocked = json(HttpMethod.POST, "unlock/user", bearer(token), new JsonObject().put("user_email", ADMIN));
        assertEquals("success", unlocked.getJsonObject("result").getString("status"));
        // After unlocking, the right password logs in again.
        assertNotNull(login(ADMIN, "admin123"));
    }

    @Test
    public void unknownUserIsRefused() throws Exception {
        // An unknown email gives 403 in the body, the same code as a wrong password in LDAP mode.
        JsonObject refused = json(HttpMethod.GET, "authenticate/user", basic("nobody@milerix.io", "x"), null);
        assertFalse(refused.getBoolean("is_authenticated"));
        assertEquals(403, (int) refused.getJsonObject("error").getInteger("code"));
    }

    @Test
    public void refusedLoginAnswersWithItsErrorStatus() throws Exception {
        // The refusal code is also the HTTP status of the response, not only a field in the body.
        assertEquals(403, call(HttpMethod.GET, "authenticate/user", basic("nobody@milerix.io", "x"), null).statusCode());
    }

    @Test
    public void authoriseGivesDelegationTokenForPermittedActionOnly() throws Exception {
        String token = login(ADMIN, "admin123");
        JsonObject granted = json(HttpMethod.POST, "authorise/user", bearer(token),
                new JsonObject().put("entityType", "sources").put("action", "source_metadata_create"));
        assertTrue(granted.getBoolean("is_authorised"));
        // A granted action comes with a delegation token whose subject carries the same user
        // email.
        JsonObject subject = new JsonObject(TokenUtil.parseToken(granted.getString("delegation_token")).getSubject());
        assertEquals(ADMIN, subject.getString("email"));

        JsonObject denied = json(HttpMethod.POST, "authorise/user", bearer(token),
                new JsonObject().put("entityType", "sources").put("action", "source_metadata_launch"));
        assertFalse(denied.getBoolean("is_authorised"));
        // A refused action is reported as 401, not the 403 of a failed login.
        assertEquals(401, (int) denied.getJsonObject("error").getInteger("code"));
    }

    /** 200 when authorised, else the error code (401: refused). */
    private static int authorise(String token, String type, String id, String action) throws Exception {
        JsonObject answer = json(HttpMethod.POST, "authorise/user", bearer(token),
                new JsonObject().put("entityType", type).put("entityId", id).put("action", action));
        // Unboxes the error code, so a refusal without error.code would throw NullPointerException
        // here.
        return answer.getBoolean("is_authorised") ? 200 : answer.getJsonObject("error").getInteger("code");
    }

    @Test
    public void pipelineTablesAreAuthorisedByTheUsersDomains() throws Exception {
        // mo, modeller of Sales: sales_model (Sales), churn_model (Marketing, which Sales may read across domains)
        String token = login("mo@milerix.io", "mo123");
        // The same table is refused for table_metadata_read but granted for the inter-domain
        // action, so the action named decides the cross-domain read.
        assertEquals(200, authorise(token, "tables", "65b000000000000000000003", "table_metadata_read"));
        assertEquals(401, authorise(token, "tables", "65b000000000000000000004", "table_metadata_read"));
        assertEquals(200, authorise(token, "tables", "65b000000000000000000004", "inter_domain_table_metadata_read"));
    }

    @Test
    public void privateSourcesAreAuthorisedForDbadminsOfTheirDomains() throws Exception {
        // dee, dbadmin of Sales: legacy_oracle belongs to Sales, crm_api to Marketing
        String token = login("dee@milerix.io", "dee123");
        // Private sources are granted only where the source's domain is one of the user's domains.
        assertEquals(200, authorise(token, "sources", "65a000000000000000000004", "source_metadata_read"));
        assertEquals(401, authorise(token, "sources", "65a000000000000000000002", "source_metadata_read"));
    }

    @Test
    public void blacklistedTokenIsRefused() throws Exception {
        // Two separate logins of the same user give two tokens, so one can be blacklisted while
        // the other still authorises the call.
        String admin = login(ADMIN, "admin123");
        String other = login(ADMIN, "admin123");
        JsonObject answer = json(HttpMethod.POST, "blacklist/token", bearer(admin), new JsonObject().put("token", other));
        assertEquals("Token successfully blacklisted", answer.getString("result"));
        JsonObject refused = json(HttpMethod.POST, "authorise/user", bearer(other),
                new JsonObject().put("entityType", "sources").put("action", "source_metadata_create"));
        assertFalse(refused.getBoolean("is_authorised"));
        // A blacklisted token is rejected before any permission check, with an inactive-token
        // message.
        assertTrue(refused.getJsonObject("error").getString("message").startsWith("Token is inactive"));
    }

    @Test
    public void blacklistUserDropsAllTokensOfTheUser() throws Exception {
        String admin = login(ADMIN, "admin123");
        login(ADMIN, "admin123");
        // The email is sent in upper case while tokens are stored under the lower-case address, so
        // the blacklist matches it ignoring case.
        JsonObject answer = json(HttpMethod.POST, "blacklist/user", bearer(admin), new JsonObject().put("user_email", "ADMIN@milerix.io"));
        assertEquals("User successfully blacklisted", answer.getString("result"));
        // No active token of the user remains afterwards.
        assertNull(store.findOne("active_tokens", new BasicDBObject("userEmail", ADMIN)));
    }

    @Test
    public void adminRoutesRefuseNonAdmins() throws Exception {
        // The analyst has roles but no password, so login would be refused. The token is therefore
        // minted and persisted directly through IWSecurityUtil.
        new store("").insert("users", new BasicDBObject("profile", new BasicDBObject("email", "analyst@milerix.io"))
                .append("roles", java.util.Arrays.asList("analyst")));
        String token = IWSecurityUtil.getAuthToken("analyst@milerix.io", null);
        IWSecurityUtil.persistToken(token, null);
        // test_connection is an admin route; a non-admin role gets 401 even with an active token.
        JsonObject refused = json(HttpMethod.GET, "test_connection", bearer(token), null);
        assertEquals(401, (int) refused.getJsonObject("error").getInteger("code"));
    }

    @Test
    public void adminRoutesRefuseATokenWhoseUserIsGone() throws Exception {
        // A persisted token for an email with no users document is refused on admin routes too.
        String token = IWSecurityUtil.getAuthToken("gone@milerix.io", null);
        IWSecurityUtil.persistToken(token, null);
        JsonObject refused = json(HttpMethod.GET, "test_connection", bearer(token), null);
        assertEquals(401, (int) refused.getJsonObject("error").getInteger("code"));
    }

    @Test
    public void testConnectionSucceedsForAdmin() throws Exception {
        JsonObject answer = json(HttpMethod.GET, "test_connection", bearer(login(ADMIN, "admin123")), null);
        assertEquals("success", answer.getString("status"));
    }

    @Test
    public void validateTokenReturnsPayloadAndExpiry() throws Exception {
        JsonObject answer = json(HttpMethod.GET, "validate/token", bearer(login(ADMIN, "admin123")), null);
        assertEquals(ADMIN, answer.getJsonObject("result").getJsonObject("payload").getString("email"));
        // The expiry is in milliseconds since the epoch and lies after the current time.
        assertTrue(answer.getJsonObject("result").getLong("expiry") > System.currentTimeMillis());
    }

    @Test
    public void validateTokenRefusesAnExpiredTokenWithItsErrorStatus() throws Exception {
        // Built with a negative expiry, the token has already expired when it arrives.
        String expired = TokenUtil.generateToken(new Token().setTokenExpiry(-1000).setUserEmail(ADMIN));
        assertEquals(401, call(HttpMethod.GET, "validate/token", bearer(expired), null).statusCode());
    }

    @Test
    public void userDataIsUnsupportedInMongoMode() throws Exception {
        JsonObject answer = json(HttpMethod.POST, "get/user/data", bearer(login(ADMIN, "admin123")), new JsonObject());
        // User data search only exists in LDAP mode; Mongo mode answers 400.
        assertEquals(400, (int) answer.getJsonObject("error").getInteger("code"));
    }

    @Test
    public void kerberosRefreshWithKerberosOff() throws Exception {
        // Called without an Authorization header, the refresh still answers with its success
        // message while Kerberos is off.
        io.vertx.core.buffer.Buffer body = call(HttpMethod.GET, "kerberos/refresh", null, null).body();
        assertEquals("Successfully refreshed the TGT", body.toJsonObject().getValue("result"));
    }
}
