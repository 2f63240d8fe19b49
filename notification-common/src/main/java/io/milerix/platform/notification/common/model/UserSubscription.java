/*
 * Stores one user's entity subscriptions with audit fields, read and written as JSON in snake_case
 * except for properties given explicit names. equals and hashCode use only the user id and user
 * type, so two records for the same user match whatever their subscriptions or id hold.
 * findEntitySubscription picks an entry by entity id, and validate merges this record's checks
 * with each subscription's own.
 */
package io.milerix.platform.notification.common.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.model.DBObject;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * User subscription class; two subscriptions are equal when
 * their userId and userType match.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class UserSubscription {

    /**
     * Written under the name _id and left out of the JSON entirely when null, rather than emitted
     * as a null value.
     */
    @JsonProperty(value = "_id")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private DBObject id;
    private String userId;
    private UserType userType;
    private List<Subscription> subscriptions;

    /**
     * Written as a formatted string instead of a timestamp; the explicit name keeps the key as
     * updatedAt rather than the updated_at the snake_case strategy would give, and updatedBy below
     * is kept the same way.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm a z")
    @JsonProperty(value = "updatedAt")
    private Date updatedAt;

    @JsonProperty(value = "updatedBy")
    private String updatedBy;

    public UserSubscription() {
    }

    public UserSubscription(String userId, UserType userType, List<Subscription> subscriptions){
        this.userId = userId;
        this.userType = userType;
        this.subscriptions = subscriptions;
    }

    public String getUserId() {
        return userId;
    }

    public UserSubscription setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public UserType getUserType() {
        return userType;
    }

    public UserSubscription setUserType(UserType userType) {
        this.userType = userType;
        return this;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public UserSubscription setSubscriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
        return this;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public UserSubscription setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public UserSubscription setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }

    public DBObject getId() {
        return id;
    }

    public UserSubscription setId(DBObject id) {
        this.id = id;
        return this;
    }

    /**
     * Returns the first entry that indexOf matches against a probe built from entityId, or null
     * when the list is null or has no match; the scan is linear in the list size.
     */
    public Subscription findEntitySubscription(String entityId){
        // lookup relies on Subscription equality by entity id
        int index = subscriptions == null ? -1 : subscriptions.indexOf(new Subscription(entityId));
        if(index != -1){
            return subscriptions.get(index);
        }else {
            return null;
        }
    }

    /**
     * Collects problems instead of throwing: a null user id and a null user type each add one
     * ERROR, and each subscription's context is merged in; a null list is skipped, so a record
     * with both keys set and no list gets no errors.
     */
    public ValidationContext validate(){
        ValidationContext vc = new ValidationContext();

        if(userId == null){
            vc.addError(ValidationErrorLevel.ERROR,"user id cannot be null in user subscription");
        }
        if(userType == null){
            vc.addError(ValidationErrorLevel.ERROR,"user type cannot be null in user subscription");
        }
        if(subscriptions != null){
            subscriptions.forEach(s -> {
                vc.addAll(s.validate());
            });
        }
        return vc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserSubscription that = (UserSubscription) o;
        return Objects.equals(userId, that.userId) &&
                userType == that.userType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares; changing userId or userType while the object
        // sits in a HashSet or HashMap key leaves it filed under the old hash.
        return Objects.hash(userId, userType);
    }

    @Override
    public String toString() {
        return "UserSubscription{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", userType=" + userType +
                ", subscriptions=" + subscriptions +
                ", updatedAt=" + updatedAt +
                ", updatedBy='" + updatedBy + '\'' +
                '}';
    }
}
