/*
 * Mutable holder for one user's id, email address and a login attribute key/value pair. Each
 * setter returns the same instance, so calls chain, as in new
 * User().setUserId(a).setUserEmailId(b). Fields stay null until set.
 */
package io.milerix.platform.security.model;

public class User {

  private String userId;
  private String userEmailId;
  /**
   * Name of the login attribute whose value is held in loginAttributeValue. Nothing here keeps the
   * two fields in step.
   */
  private String loginAttributeKey;
  private String loginAttributeValue;

  public String getUserId() {
    return userId;
  }

  public User setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  public String getUserEmailId() {
    return userEmailId;
  }

  public User setUserEmailId(String userEmailId) {
    this.userEmailId = userEmailId;
    return this;
  }

  public String getLoginAttributeKey() {
    return loginAttributeKey;
  }

  public User setLoginAttributeKey(String loginAttributeKey) {
    this.loginAttributeKey = loginAttributeKey;
    return this;
  }

  public String getLoginAttributeValue() {
    return loginAttributeValue;
  }

  public User setLoginAttributeValue(String loginAttributeValue) {
    this.loginAttributeValue = loginAttributeValue;
    return this;
  }
}
