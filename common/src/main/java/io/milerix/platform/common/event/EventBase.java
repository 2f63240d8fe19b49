/*
 * Holds the state common to events: id, type, creation time and creator, set through chained
 * setters and checked by validate. Subclasses inherit the fluent setters, but each setter returns
 * the base type, so a chain loses the subclass type.
 */
package io.milerix.platform.common.event;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

import java.util.Date;

public abstract class EventBase {
    protected String id;
    protected EventType eventType;
    protected Date createdAt;
    protected String createdBy;

    public String getId() {
        return id;
    }

    public EventBase setId(String id) {
        this.id = id;
        return this;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public EventBase setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public EventBase setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public EventBase setEventType(EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Collects every problem instead of stopping at the first. For example, an event with only its
     * type set yields two ERROR entries, one for createdAt and one for createdBy. The id is not
     * checked.
     */
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if (this.eventType == null) {
            vc.addError(ValidationErrorLevel.ERROR, "event type can not be null in event");
        }

        if (this.createdAt == null) {
            vc.addError(ValidationErrorLevel.ERROR, "created at can not be null in event");
        }
        if (this.createdBy == null) {
            vc.addError(ValidationErrorLevel.ERROR, "created by can not be null in event");
        }
        return vc;
    }
}
