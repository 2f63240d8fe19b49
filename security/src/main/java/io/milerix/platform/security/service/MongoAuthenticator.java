package io.milerix.platform.security.service;

import io.milerix.platform.common.config.IWConf;
import milerix.tools.config.MongoDBUtil;

import io.milerix.platform.common.model.auth.tokens.Token;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.util.TokenUtil;
import io.milerix.platform.security.service.bcrypt.BCryptPasswordService;
import io.milerix.platform.security.service.realm.MongoRealm;
import io.milerix.platform.security.util.IWSecurityUtil;
import io.milerix.platform.security.util.MongoUtils;
import io.jsonwebtoken.Claims;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoAuthenticator implements AuthenticationProvider{
  private static final Logger LOGGER = LoggerFactory.getLogger(MongoAuthenticator.class.getName());
  private final String authenticationCollectionName = "users";

  @Override
  public void authenticate(String userId, String password, String serviceId, Future<Object> handler, boolean getData){
    try{
      LOGGER.info("Authenticating user: {}", userId);
      //check for account validity
      IWSecurityUtil.checkAccountValidity(userId);
      //create a MongoRealm over the users collection
      MongoRealm mongoRealm = new MongoRealm(MongoDBUtil.instance().getCollection(authenticationCollectionName));
      //create password service to compare hashed passwords
      BCryptPasswordService bCryptPasswordService = new BCryptPasswordService();
      //create password matcher
      PasswordMatcher matcher = new PasswordMatcher();
      //attach password service with password matcher
      matcher.setPasswordService(bCryptPasswordService);
      //attach mongo realm with password matcher
      mongoRealm.setCredentialsMatcher(matcher);
      //create token and attach hashed password to token, this will be used for authenticating user
      UsernamePasswordToken token = new UsernamePasswordToken(userId, MongoUtils.getHashedPassword(password));
      //get authentication info through Mongo realm
      AuthenticationInfo info = mongoRealm.doGetAuthenticationInfo(token);
      //check if passwords match, password passed in the token is hashed
      if(!bCryptPasswordService
        .passwordsMatch(MongoUtils.getHashedPassword(password), info.getCredentials().toString())){
        LOGGER.error("Incorrect credentials. Please check the username and the password provided");
        throw new IncorrectCredentialsException("Incorrect credentials. Please check the username and the password provided");
      }
      LOGGER.info("User: {} authenticated", userId);
      //clear failed login attempts in db
      CommonsUtil.resetFailedLoginAttempts(userId);
      //get email from userId
      String email = CommonsUtil.getEmailFromDB(userId);
      //generate new auth token
      String auth_token = IWSecurityUtil.getAuthToken(email, serviceId);
      //insert new token in DB for managing token inactivation
      IWSecurityUtil.persistToken(auth_token, serviceId);
      JsonObject result = new JsonObject().put("token", auth_token);
      result.put("userData", new JsonArray());
      //handle result
      handler.handle(Future.succeededFuture(result));
    } catch (IncorrectCredentialsException ex){
      LOGGER.info("Incorrect Login Attempt by: {}", userId);
      CommonsUtil.addFailedLoginAttempts(userId);
      //re throw exception
      throw ex;
    }
  }

  @Override
  public void authorise(String token, JsonObject scope, Future<Object> handler){
    LOGGER.info("Authorising token with scope: {}", scope.toString());
    //check if the supplied token is valid
    if(!TokenUtil.isValid(token)){
      LOGGER.error("Authentication token expired, please generate a new token");
      throw new UnauthenticatedException("Authentication token expired, please generate a new token");
    }
    //check if token is blacklisted
    if(IWSecurityUtil.isBlacklisted(token)){
      LOGGER.error("Token is inactive, please generate new token");
      throw new UnauthorizedException("Token is inactive, please generate new token from /api/v1/authenticate/user");
    }
    Claims claims = TokenUtil.parseToken(token);
    //get subject
    JsonObject jsonClaims = new JsonObject(claims.getSubject());
    String userEmail = jsonClaims.getString("email");
    LOGGER.info("Discovered user: {} from the token", userEmail);
    //create a MongoRealm
    MongoRealm mongoRealm = new MongoRealm(MongoDBUtil.instance().getCollection(authenticationCollectionName));
    //get scope attributes from supplied scope
    String entityCollection = scope.getString("entityType");
    String entityId = scope.getString("entityId");
    String action = scope.getString("action");
    AuthorizationInfo authorizationInfo = mongoRealm.authorise(userEmail);
    Set<String> allAccessibleEntities = new HashSet<>();
    for(String role: authorizationInfo.getRoles()){
      allAccessibleEntities.addAll(IWSecurityUtil.getAccessibleEntitiesForRole(role));
    }
    //check if user has access to the supplied entity type
    if(!allAccessibleEntities.contains(entityCollection)){
      LOGGER.error("User: {} does not have access to entity: {}", userEmail, entityCollection);
      throw new UnauthorizedException(String.format("User %s is not allowed to access %s", userEmail, entityCollection));
    }
    //check user permissions for the supplied action
    if(!authorizationInfo.getStringPermissions().contains(action)){
      LOGGER.error("User: {} does not have privilege to perform action: {}", userEmail, action);
      throw new UnauthorizedException(String.format("User %s does not have privilege to perform action %s", userEmail, action));
    }
    //check if user has access to the supplied entityId
    if(!CommonsUtil.isEntityAccessibleForUser(userEmail, entityId, entityCollection, action)){
      LOGGER.error("User: {} does not have access to entity: {}", userEmail, entityId);
      throw new UnauthorizedException(String.format("User %s does not have access to entity %s", userEmail, entityId));
    }
    LOGGER.info("User: {} authorised", userEmail);
    Token delegationToken = new Token().setTokenExpiry(IWConf.getStaticConf()
      .getLong("delegation_token_expiry_interval", 900000L)).setScope(scope).setUserEmail(userEmail);
    //success if we reach here
    handler.handle(Future.succeededFuture(TokenUtil.generateToken(delegationToken)));
  }

  @Override
  public void getUserData(List<String> userIds, String searchAttribute, Future<Object> handler){
    handler.fail(new UnsupportedOperationException("Unsupported operation for default authentication"));
  }

  @Override
  public void testConnection(){
    //nothing to do here if using Mongo default authentication
  }

}
