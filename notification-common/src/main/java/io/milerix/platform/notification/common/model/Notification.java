/*
 * Wraps a NotificationEvent with its creation time, creator, affected entities and a read flag,
 * serialized under snake_case names. validate requires an event, createdAt and createdBy. It
 * merges the event's own errors and those of each EntityAffected into one result.
 */
package io.milerix.platform.notification.common.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

import java.util.Date;
import java.util.List;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Notification {
    private NotificationEvent event;
    private Date createdAt;
    private String createdBy;
    private List<EntityAffected> entitiesAffected;
    /**
     * Starts unread; isRead unboxes this value.
     */
    private Boolean read = false;

    public Notification() {}

    /**
     * Leaves createdAt and createdBy null, so both must be set before validate can pass.
     */
    public Notification(NotificationEvent event, List<EntityAffected> entitiesAffected) {
        this.event = event;
        this.entitiesAffected = entitiesAffected;
    }

    public NotificationEvent getEvent() {
        return event;
    }

    public void setEvent(NotificationEvent event) {
        this.event = event;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public List<EntityAffected> getEntitiesAffected() {
        return entitiesAffected;
    }

    public void setEntitiesAffected(List<EntityAffected> entitiesAffected) {
        this.entitiesAffected = entitiesAffected;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Unlike the other setters, this one returns this so it can be chained.
     */
    public Notification setRead(boolean read) {
        this.read = read;
        return this;
    }

    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if (event == null) {
            vc.addError(ValidationErrorLevel.ERROR, "event cannot be null in notification");
        } else {
            // Nested event errors are merged only when an event exists, which avoids a second null
            // error.
            vc.addAll(event.validate());
        }
        if (createdAt == null) {
            vc.addError(ValidationErrorLevel.ERROR, "created at cannot be null in notification");
        }
        if (createdBy == null) {
            vc.addError(ValidationErrorLevel.ERROR, "created by cannot be null in notification");
        }
        // A null list is allowed. Otherwise every element is validated and its errors are added.
        if (entitiesAffected != null) {
            entitiesAffected.forEach(ef -> vc.addAll(ef.validate()));
        }
        return vc;
    }

    @Override
    public String toString() {
        return "Notification{" +
                "event=" + event +
                ", createdAt=" + createdAt +
                ", createdBy='" + createdBy + '\'' +
                ", entitiesAffected=" + entitiesAffected +
                ", read=" + read +
                '}';
    }
}
