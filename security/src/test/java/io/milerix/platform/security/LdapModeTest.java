/*
 * Runs the security service in LDAP mode, with the directory server started and loaded before
 * anything else in setup. Setup then seeds MetaDB, switches the active auth config from mongo to
 * ldap, and deploys the service. Only after that do tests call its routes through the base
 * helpers. There is no per-test reseed, so the users document, its failed logins and the issued
 * tokens carry over from one test to the next. The directory is shut down after the class; the
 * base class closes Vert.x.
 */
package io.milerix.platform.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import milerix.tools.mongodb.store;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The security service in LDAP mode (the seeded ldap auth config made active) against an
 * in-process UnboundID directory on the port of security.ini, loaded with users.ldif.
 */
public class LdapModeTest extends SecurityServiceBase {
    /**
     * One directory shared by all tests of the class, created in start and shut down in stopLdap.
     */
    private static InMemoryDirectoryServer ldap;

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=milerix,dc=io");
        // A null schema turns off schema checking, so the imported entries need not follow any
        // LDAP schema.
        config.setSchema(null);
        // Gives this DN a bind password without it being an entry of the LDIF.
        config.addAdditionalBindCredentials("cn=admin,dc=milerix,dc=io", "ldapadmin123");
        // Listens on the fixed loopback port 3389, which must be free when the class starts.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 3389, null));
        ldap = new InMemoryDirectoryServer(config);
        // The true flag clears any existing entries before the import.
        ldap.importFromLDIF(true, new File(System.getProperty("IW_HOME"), "platform/conf/users.ldif"));
        ldap.startListening();
        // seed() must run before the two updates below, which change the seeded auth_configs
        // documents. Both must be done before deploy().
        seed();
        store.set("auth_configs", new BasicDBObject("isActive", false), new BasicDBObject("authentication_type", "mongo"));
        store.set("auth_configs", new BasicDBObject("isActive", true), new BasicDBObject("authentication_type", "ldap"));
        deploy();
    }

    @AfterClass
    public static void stopLdap() {
        // The true flag also closes open client connections.
        ldap.shutDown(true);
    }

    @Test
    public void authenticateBindsTheDirectoryUser() throws Exception {
        // Logs in with the directory uid rather than an email address. The get_data flag asks for
        // the directory attributes in userData.
        JsonObject answer = json(HttpMethod.GET, "authenticate/user?get_data=true", basic("admin", "admin123"), null);
        assertTrue(answer.getBoolean("is_authenticated"));
        JsonObject result = answer.getJsonObject("result");
        assertEquals("admin@milerix.io", result.getJsonArray("userData").getJsonObject(0).getJsonArray("mail").getString(0));
        // Even in LDAP mode the issued token is recorded in MetaDB's active_tokens.
        assertNotNull(store.findOne("active_tokens", new BasicDBObject("token", result.getString("authentication_token"))));
    }

    @Test
    public void wrongPasswordIsRefusedAndCounted() throws Exception {
        JsonObject refused = json(HttpMethod.GET, "authenticate/user", basic("admin", "wrong"), null);
        assertFalse(refused.getBoolean("is_authenticated"));
        assertEquals(403, (int) refused.getJsonObject("error").getInteger("code"));
        DBObject user = store.findOne("users", new BasicDBObject("profile.email", "admin@milerix.io"));
        // The failure is recorded on the MetaDB users document of the directory user's mail
        // address, one list entry per refused attempt.
        assertEquals(1, ((List<?>) user.get("failedLogins")).size());
        // A correct login must still succeed after a single failure.
        login("admin", "admin123");
    }

    @Test
    public void userDataSearchesByIdsOrByRoleGroups() throws Exception {
        String token = "Bearer " + login("admin", "admin123");
        // Looks users up by the uid attribute; jdoe must exist in users.ldif.
        JsonArray one = json(HttpMethod.POST, "get/user/data", token,
                new JsonObject().put("userIds", new JsonArray().add("jdoe")).put("searchAttribute", "uid"))
                .getJsonObject("result").getJsonArray("users");
        assertEquals(1, one.size());
        assertEquals("jdoe@milerix.io", one.getJsonObject(0).getJsonArray("mail").getString(0));
        // With an empty body the search runs over the role groups and, with the imported LDIF,
        // finds exactly two users.
        JsonArray all = json(HttpMethod.POST, "get/user/data", token, new JsonObject())
                .getJsonObject("result").getJsonArray("users");
        assertEquals(2, all.size());
    }

    @Test
    public void testConnectionBindsTheSystemUser() throws Exception {
        JsonObject answer = json(HttpMethod.GET, "test_connection", "Bearer " + login("admin", "admin123"), null);
        assertEquals("success", answer.getString("status"));
    }

    @Test
    public void authoriseUsesRolePermissionsOfTheIni() throws Exception {
        String token = "Bearer " + login("admin", "admin123");
        // Permissions come from the ini role of the logged-in user: create is granted on clusters
        // while launch is not.
        JsonObject granted = json(HttpMethod.POST, "authorise/user", token,
                new JsonObject().put("entityType", "clusters").put("action", "cluster_metadata_create"));
        assertTrue(granted.getBoolean("is_authorised"));
        JsonObject denied = json(HttpMethod.POST, "authorise/user", token,
                new JsonObject().put("entityType", "clusters").put("action", "cluster_metadata_launch"));
        assertFalse(denied.getBoolean("is_authorised"));
    }
}
