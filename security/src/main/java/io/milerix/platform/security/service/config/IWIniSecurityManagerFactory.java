package io.milerix.platform.security.service.config;

import org.apache.shiro.config.IniSecurityManagerFactory;

/**
 * Builds the Shiro security manager from the platform's security ini (auth-service
 * "client.properties".securityIniFilePath): its [main] section wires the LDAP context factory
 * and the realm.
 */
public class IWIniSecurityManagerFactory extends IniSecurityManagerFactory {

    public IWIniSecurityManagerFactory(String iniPath) {
        super(iniPath);
    }
}
