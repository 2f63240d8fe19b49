/*
 * Records, for one entity, which channels to use and which job types and statuses to notify on,
 * plus who last updated it and when. shouldNotify finds the NotifyEvent for a job type and checks
 * whether a status is in its list. validate requires id, type, channels and notify events, and
 * merges each NotifyEvent's errors. Equality and hashing use only entityId, so two subscriptions
 * for the same entity are equal whatever their settings.
 */
package io.milerix.platform.notification.common.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.event.EventJobType;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

import java.util.Date;
import java.util.List;
import java.util.Objects;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Subscription {
    // entity id can be any of unique entities id such as :
    // pipeline id, cube id, so on...
    private String entityId;
    /**
     * Type of the entity named by entityId.
     */
    private EntityType entityType;
    /**
     * Channels to deliver through; see NotificationChannel.
     */
    private List<NotificationChannel> notifyVia;
    /**
     * Entries are matched by job type only, following NotifyEvent.equals.
     */
    private List<NotifyEvent> notifyEvents;
    /**
     * Written to and read from JSON as a string in this pattern, which stops at minutes, so
     * seconds and milliseconds are not kept.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm a z")
    private Date updatedAt;
    private String updatedBy;

    public Subscription() {}

    public Subscription(String entityId) {
        this.entityId = entityId;
    }

    public Subscription(String entityId, EntityType entityType, List<NotificationChannel> notifyVia,
                        List<NotifyEvent> notifyEvents) {
        this.entityId = entityId;
        this.entityType = entityType;
        this.notifyVia = notifyVia;
        this.notifyEvents = notifyEvents;
    }

    public String getEntityId() {
        return entityId;
    }

    public Subscription setEntityId(String entityId) {
        this.entityId = entityId;
        return this;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public Subscription setEntityType(EntityType entityType) {
        this.entityType = entityType;
        return this;
    }

    public List<NotificationChannel> getNotifyVia() {
        return notifyVia;
    }

    public Subscription setNotifyVia(List<NotificationChannel> notifyVia) {
        this.notifyVia = notifyVia;
        return this;
    }

    public List<NotifyEvent> getNotifyEvents() {
        return notifyEvents;
    }

    public Subscription setNotifyEvents(List<NotifyEvent> notifyEvents) {
        this.notifyEvents = notifyEvents;
        return this;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Subscription setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public Subscription setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }

    /**
     * Example: with notifyEvents holding one entry for job type X that lists [FAILED, ABORTED],
     * (X, FAILED) gives true, (X, SUCCESS) gives false, and any other job type gives false.
     * notifyEvents and the matched entry's notifyOn must be non-null, or a NullPointerException is
     * thrown.
     */
    public boolean shouldNotify(EventJobType eventJobType, JobStatus jobStatus) {
        // The probe has only a job type, which is all NotifyEvent.equals compares. If several
        // entries share a job type, indexOf returns the first and the rest are never consulted.
        int index = notifyEvents.indexOf(new NotifyEvent(eventJobType));
        if (index == -1) {
            return false;
        }

        NotifyEvent notifyEvent = notifyEvents.get(index);
        // Membership uses JobStatus equality, so the status must appear in the list exactly.
        return notifyEvent.getNotifyOn().indexOf(jobStatus) != -1;
    }

    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if (this.entityId == null) {
            vc.addError(ValidationErrorLevel.ERROR, "entity id cannot be null in subscription");
        }
        if (this.entityType == null) {
            vc.addError(ValidationErrorLevel.ERROR, "entity type cannot be null in subscription");
        }
        // Only null is rejected; an empty channel list passes.
        if (this.notifyVia == null) {
            vc.addError(ValidationErrorLevel.ERROR, "notify via cannot be null in subscription");
        }
        if (this.notifyEvents == null) {
            vc.addError(ValidationErrorLevel.ERROR, "notify events cannot be null in subscription");
        } else {
            // Each NotifyEvent's errors are merged; an empty list passes with no errors.
            this.notifyEvents.forEach(ne -> vc.addAll(ne.validate()));
        }
        return vc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Subscription that = (Subscription) o;
        // Compares entityId only, so collections keyed on subscriptions hold at most one per
        // entity.
        return Objects.equals(entityId, that.entityId);
    }

    @Override
    public int hashCode() {
        // Hashes only entityId, matching equals.
        return Objects.hash(entityId);
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "entityId='" + entityId + '\'' +
                ", entityType=" + entityType +
                ", notifyVia=" + notifyVia +
                ", notifyEvents=" + notifyEvents +
                ", updatedAt=" + updatedAt +
                ", updatedBy='" + updatedBy + '\'' +
                '}';
    }
}
