/*
 * Carries the result of authenticating a caller: a user name, separate authenticated and
 * authorized flags, roles, a parsed Token, a delegation token string and a ServiceType. Every
 * setter returns this, so callers can build an instance in one chained expression. Jackson names
 * its JSON properties in snake case, such as user_name and delegation_token.
 */
package io.milerix.platform.common.model.auth;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.model.auth.tokens.Token;
import io.milerix.platform.common.util.ServiceType;

import java.util.List;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Authentication {
    private String userName;
    /**
     * Both flags start false, so an instance whose setters are never called reports neither
     * authenticated nor authorized.
     */
    private boolean isAuthenticated = false;
    private boolean isAuthorized = false;
    /**
     * The setter stores the caller's list itself, not a copy; roles stays null until setRoles is
     * called.
     */
    private List<String> roles;
    private Token authToken;
    private String delegationToken;
    private ServiceType serviceType;

    public String getUserName() {
        return userName;
    }

    public Authentication setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public Authentication setAuthenticated(boolean authenticated) {
        this.isAuthenticated = authenticated;
        return this;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public Authentication setAuthorized(boolean authorized) {
        this.isAuthorized = authorized;
        return this;
    }

    public List<String> getRoles() {
        return roles;
    }

    public Authentication setRoles(List<String> roles) {
        this.roles = roles;
        return this;
    }

    public Token getAuthToken() {
        return authToken;
    }

    public Authentication setAuthToken(Token authToken) {
        this.authToken = authToken;
        return this;
    }

    public String getDelegationToken() {
        return delegationToken;
    }

    public Authentication setDelegationToken(String delegationToken) {
        this.delegationToken = delegationToken;
        return this;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public Authentication setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
        return this;
    }

    @Override
    public String toString() {
        return "Authentication{" +
                "userName='" + userName + '\'' +
                ", isAuthenticated=" + isAuthenticated +
                ", isAuthorized=" + isAuthorized +
                ", roles=" + roles +
                ", authToken='" + authToken + '\'' +
                '}';
    }
}
