package io.milerix.platform.notification.common.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

import java.util.Date;
import java.util.List;

/**
 * A subscriber of an entity as subscribe/unsubscribe requests carry it and the subscribers reply
 * lists it: an internal user (id of "users") or an external one (id of "notification_subscribers"),
 * with the channels and the job events to notify on. Keys are snake case (notify_via, notify_events,
 * updated_at, updated_by).
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class User {
    private String id;
    private UserType type;
    private List<NotificationChannel> notifyVia;
    private List<NotifyEvent> notifyEvents;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm a z")
    private Date updatedAt;
    private String updatedBy;

    public String getId() {
        return id;
    }

    public User setId(String id) {
        this.id = id;
        return this;
    }

    public UserType getType() {
        return type;
    }

    public User setType(UserType type) {
        this.type = type;
        return this;
    }

    public List<NotificationChannel> getNotifyVia() {
        return notifyVia;
    }

    public User setNotifyVia(List<NotificationChannel> notifyVia) {
        this.notifyVia = notifyVia;
        return this;
    }

    public List<NotifyEvent> getNotifyEvents() {
        return notifyEvents;
    }

    public User setNotifyEvents(List<NotifyEvent> notifyEvents) {
        this.notifyEvents = notifyEvents;
        return this;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public User setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public User setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }

    /**
     * Id and type are required; each notify event given must pass its own validation.
     */
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if (id == null) {
            vc.addError(ValidationErrorLevel.ERROR, "user id cannot be null in user");
        }
        if (type == null) {
            vc.addError(ValidationErrorLevel.ERROR, "user type cannot be null in user");
        }
        if (notifyEvents != null) {
            notifyEvents.forEach(ne -> vc.addAll(ne.validate()));
        }
        return vc;
    }
}
