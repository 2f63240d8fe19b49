package io.milerix.platform.security.service.realm;

import io.milerix.platform.security.service.LDAPAuthenticator;
import io.milerix.platform.security.util.IWSecurityUtil;

import java.util.Set;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.activedirectory.ActiveDirectoryRealm;
import org.apache.shiro.realm.ldap.LdapContextFactory;

/**
 * Active Directory / LDAP realm of the security ini. The context factory the ini gives it is also
 * the one LDAPAuthenticator searches the directory with; permissions of a role come from the
 * ini's [permissions] section.
 */
public class IWActiveDirectoryRealm extends ActiveDirectoryRealm {

    @Override
    public void setLdapContextFactory(LdapContextFactory ldapContextFactory) {
        super.setLdapContextFactory(ldapContextFactory);
        LDAPAuthenticator.ldapContextFactory = ldapContextFactory;
    }

    @Override
    public AuthorizationInfo buildAuthorizationInfo(Set<String> roleNames) {
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(roleNames);
        for (String role : roleNames) {
            info.addStringPermissions(IWSecurityUtil.getActionsForRole(role));
        }
        return info;
    }
}
