package io.milerix.platform.security.service;

import com.google.common.base.Preconditions;

import io.milerix.platform.common.config.IWConf;

import io.milerix.platform.common.model.auth.tokens.Token;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.util.TokenUtil;
import io.milerix.platform.security.service.config.IWIniSecurityManagerFactory;
import io.milerix.platform.security.service.realm.IWActiveDirectoryRealm;
import io.milerix.platform.security.util.IWSecurityUtil;
import io.jsonwebtoken.Claims;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.realm.ldap.LdapContextFactory;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPAuthenticator implements AuthenticationProvider {
  private static final Logger LOGGER = LoggerFactory.getLogger(LDAPAuthenticator.class.getName());
  public static LdapContextFactory ldapContextFactory = null;
  private final Factory<org.apache.shiro.mgt.SecurityManager> factory;


  LDAPAuthenticator(){
    factory = new IWIniSecurityManagerFactory(
      CommonsUtil.getSecurityIniFilePath().toAbsolutePath().toString());
  }

  @Override
  public void authenticate(String loginAttribute, String password, String serviceId,
     Future<Object> handler, boolean getData){
    String userEmailId = "";
    try{
      //load login attribute from conf
      String loginAttributeKey = IWSecurityUtil.getLoginAttributeKey();
      LOGGER.debug("Login attribute key: {}, value: {}", loginAttributeKey, loginAttribute);
      //load security manager from ini file
      org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
      //set security manager as default manager for subject
      SecurityUtils.setSecurityManager(securityManager);
      //create a username password token as system user to search directory for authenticating user
      UsernamePasswordToken token = new UsernamePasswordToken(IWSecurityUtil.getSystemUserName(), IWSecurityUtil.getSystemUserPassword());
      //create a new subject to login as system user
      Subject currentUser = new Subject.Builder(securityManager).buildSubject();
      //login as system user
      currentUser.login(token);
      //execute search and get user
      JsonArray userData;
      try{
        //search authentication attribute in directory
        List<String> userIds = new ArrayList<>();
        userIds.add(loginAttribute);
        LdapContext ctx = ldapContextFactory.getLdapContext(token.getUsername(), String.valueOf(token.getPassword()));
        userData = IWSecurityUtil
          .searchDirectoryForSync(userIds, IWSecurityUtil.getLoginAttributeKey(), ctx);
      } catch (NamingException ex){
        throw new AuthenticationException("NamingException error", ex);
      }
      //logout system user subject
      currentUser.logout();
      //ensure that search returned at least one result
      if(userData.isEmpty()){
        LOGGER.warn("LDAP search returned empty response");
        throw new UnknownAccountException("No user found with given credentials");
      }
      //get user id and user email
      String userId = userData.getJsonObject(0).getJsonArray(IWSecurityUtil.getDNAttributeKey()).getString(0);
      userEmailId = userData.getJsonObject(0).getJsonArray(IWSecurityUtil.getEmailAttributeKey()).getString(0);
      //ensure that the account is valid
      try{
        IWSecurityUtil.checkAccountValidity(userEmailId);
      }catch (io.milerix.platform.common.exception.UnknownAccountException ignored){
        LOGGER.warn("Caught unknown account error, will skip disabled user check");
      }
      Preconditions.checkNotNull(userId, String
        .format("User with %s: %s not found", loginAttributeKey, loginAttribute));
      //create a username-password token
      LOGGER.debug("Trying to login: {}", userId);
      token = new UsernamePasswordToken(userId, password);
      //create a new subject to login the user
      currentUser = new Subject.Builder(securityManager).buildSubject();
      //login current user, if authentication fails, it will throw AuthenticationException
      currentUser.login(token);
      //logout current user once authenticated
      currentUser.logout();
      //reset failed login attempts in db
      CommonsUtil.resetFailedLoginAttempts(userEmailId);
      LOGGER.info("User: {} authenticated", userEmailId);
      //generate new auth token
      String auth_token = IWSecurityUtil.getAuthToken(userEmailId, serviceId);
      //insert new token in DB for managing token inactivation
      IWSecurityUtil.persistToken(auth_token, serviceId);
      JsonObject result = new JsonObject().put("token", auth_token);
      if(getData){
        result.put("userData", userData);
      } else {
        result.put("userData", new JsonArray());
      }
      //handle result
      handler.handle(Future.succeededFuture(result));
    } catch (LockedAccountException | ExcessiveAttemptsException e){
      //re-throw the account locked and Excessive attempts exceptions
      throw e;
    } catch (AuthenticationException ex){
      LOGGER.info("Incorrect Login Attempt by: {}", loginAttribute);
      try{
        CommonsUtil.addFailedLoginAttempts(userEmailId);
      }catch (io.milerix.platform.common.exception.UnknownAccountException ignored){
        LOGGER.warn("Ignoring Unknown account exception, User Document not in DB");
      }
      throw ex;
    }
  }

  @Override
  public void authorise(String token, JsonObject scope, Future<Object> handler){
    //load security manager from ini file
    org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
    //set security manager
    SecurityUtils.setSecurityManager(securityManager);
    LOGGER.info("Authorising token with scope: {}", scope.toString());
    //check if the supplied token is valid
    if(!TokenUtil.isValid(token)){
      LOGGER.error("Token expired, please generate new token");
      throw new UnauthenticatedException("Token expired, please generate new token");
    }
    //check if token is blacklisted
    if(IWSecurityUtil.isBlacklisted(token)){
      LOGGER.error("Token is inactive, please generate new token");
      throw new UnauthorizedException("Token is inactive, please generate new token from /api/v1/authenticate/user");
    }
    //get claims from token
    Claims claims = TokenUtil.parseToken(token);
    //get subject
    JsonObject jsonClaims = new JsonObject(claims.getSubject());
    String userEmail = jsonClaims.getString("email");
    LOGGER.info("Discovered user: {} from the token", userEmail);
    //get roles from DB
    List<String> roles = IWSecurityUtil.getRolesForUserFromMongo(userEmail);
    //get scope attributes from supplied scope
    String entityType = scope.getString("entityType");
    String entityId = scope.getString("entityId");
    String action = scope.getString("action");
    //build authorization info from the user's roles
    AuthorizationInfo authorizationInfo = new IWActiveDirectoryRealm().buildAuthorizationInfo(new HashSet<>(roles));
    //check user permissions for the supplied action
    if(!authorizationInfo.getStringPermissions().contains(action)){
      LOGGER.error("User: {} does not have privilege to perform action: {}", userEmail, action);
      throw new UnauthorizedException(String.format("User %s does not have privilege to perform action %s", userEmail, action));
    }
    //check if user has access to the supplied entityId
    if(!CommonsUtil.isEntityAccessibleForUser(userEmail, entityId, entityType, action)){
      LOGGER.error("User: {} does not have access to entity: {}", userEmail, entityId);
      throw new UnauthorizedException(String.format("User %s does not have access to entity %s", userEmail, entityId));
    }
    LOGGER.info("User: {} authorised", userEmail);
    //generate a short lived delegation token for user
    Token delegationToken = new Token().setTokenExpiry(IWConf.getStaticConf()
      .getLong("delegation_token_expiry_interval", 900000L)).setScope(scope);
    //success if we reach here
    handler.handle(Future.succeededFuture(TokenUtil.generateToken(delegationToken)));
  }

  @Override
  public void getUserData(List<String> userIds, String searchAttribute, Future<Object> handler){
    //load security manager from ini file
    org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
    //set security manager as default manager for subject
    SecurityUtils.setSecurityManager(securityManager);
    //construct a system user authentication token
    UsernamePasswordToken token = new UsernamePasswordToken(IWSecurityUtil.getSystemUserName(), IWSecurityUtil.getSystemUserPassword());
    //create a new subject to login as system user
    Subject currentUser = new Subject.Builder(securityManager).buildSubject();
    currentUser.login(token);
    try {
      LdapContext ctx = ldapContextFactory.getLdapContext(token.getUsername(), String.valueOf(token.getPassword()));
      handler.handle(Future.succeededFuture(IWSecurityUtil.searchDirectoryForSync(userIds, searchAttribute, ctx)));
    } catch (NamingException ex){
      handler.fail(ex);
    } finally {
      //logout system user subject
      currentUser.logout();
    }
  }

  @Override
  public void testConnection(){
    Subject currentUser = null;
    try {
      LOGGER.debug("Testing connection to AD server");
      org.apache.shiro.mgt.SecurityManager securityManager = factory.getInstance();
      SecurityUtils.setSecurityManager(securityManager);
      String systemUser = IWSecurityUtil.getSystemUserName();
      String systemPassword = IWSecurityUtil.getSystemUserPassword();
      Preconditions.checkNotNull(systemUser, "System username cannot be null");
      Preconditions.checkNotNull(systemPassword, "System password cannot be null");
      UsernamePasswordToken token = new UsernamePasswordToken(systemUser, systemPassword);
      currentUser = new Subject.Builder(securityManager).buildSubject();
      currentUser.login(token);
      LOGGER.debug("User logged in successfully");
    } finally {
      if(currentUser != null){
        currentUser.logout();
        LOGGER.debug("User logged out successfully");
      }
    }
  }

}
