/*
 * Picks an AuthenticationProvider from a type name, ignoring case, so "MONGO" and "mongo" both
 * give a new MongoAuthenticator.
 */
package io.milerix.platform.security.service;

public class AuthProviderFactory {
  private AuthProviderFactory(){
    //factory class can not be instantiated
  }
  /**
   * A null authType throws NullPointerException. Any name other than mongo or ldap throws
   * UnsupportedOperationException.
   */
  public static AuthenticationProvider getAuthenticator(String authType){
    if(authType.equalsIgnoreCase("mongo")){
      return new MongoAuthenticator();
    } else if(authType.equalsIgnoreCase("ldap")){
      return new LDAPAuthenticator();
    } else {
      throw new UnsupportedOperationException("Can not support this type of authentication");
    }
  }

}
