/*
 * Backs Shiro login and authorisation with a MongoDB users collection. Both paths look up the user
 * document by email with findUser. Authentication hands the stored password hash to Shiro for
 * comparison. Authorisation turns the document's roles into Shiro roles plus the permission
 * strings that IWSecurityUtil lists for each role.
 */
package io.milerix.platform.security.service.realm;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import io.milerix.platform.security.util.IWSecurityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Realm over the MetaDB users collection: a user document is found by profile.email (ignoring
 * case); its "password" holds bcrypt(MongoUtils.getHashedPassword(password)) and its "roles" the
 * role names of the security ini.
 */
public class MongoRealm extends AuthorizingRealm {

    /**
     * Collection queried on every authentication and authorisation call; no user data is cached in
     * the realm.
     */
    private final DBCollection users;

    public MongoRealm(DBCollection users) {
        this.users = users;
    }

    /**
     * Returns the first document whose profile.email equals the given email ignoring case, or null
     * when none matches.
     */
    private DBObject findUser(String email) {
        // The email is wrapped in Pattern.quote and anchored with ^ and $, so dots or plus signs
        // in it match literally and a prefix cannot match a longer address; String.valueOf turns a
        // null email into the text "null".
        return users.findOne(new BasicDBObject("profile.email",
                new BasicDBObject("$regex", "^" + Pattern.quote(String.valueOf(email)) + "$").append("$options", "i")));
    }

    @Override
    public AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        // The principal of the token is the login name as the caller typed it, so its case can
        // differ from the stored address.
        String email = (String) token.getPrincipal();
        DBObject user = findUser(email);
        // A user document without a password field is refused the same way as an unknown email, so
        // a user that has only roles can never log in here.
        if (user == null || user.get("password") == null) {
            throw new UnknownAccountException("No account found for user " + email);
        }
        // The stored hash is returned as the credentials and the typed email as the principal; the
        // check of the submitted password against this hash is left to the realm's credentials
        // matcher.
        return new SimpleAuthenticationInfo(email, user.get("password").toString(), getName());
    }

    /**
     * Unknown users and users without roles get an empty AuthorizationInfo, so every permission
     * check for them fails.
     */
    public AuthorizationInfo authorise(String email) {
        DBObject user = findUser(email);
        List<String> roles = new ArrayList<>();
        if (user != null && user.get("roles") != null) {
            // roles must be a list in the document; any other type fails here with a
            // ClassCastException.
            for (Object role : (List<?>) user.get("roles")) {
                roles.add(String.valueOf(role));
            }
        }
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        // Duplicate role names collapse, since SimpleAuthorizationInfo keeps roles and permissions
        // in sets.
        for (String role : roles) {
            info.addRole(role);
            info.addStringPermissions(IWSecurityUtil.getActionsForRole(role));
        }
        return info;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // The primary principal is the email set in doGetAuthenticationInfo, so the user document
        // is looked up again by that string.
        return authorise((String) principals.getPrimaryPrincipal());
    }
}
