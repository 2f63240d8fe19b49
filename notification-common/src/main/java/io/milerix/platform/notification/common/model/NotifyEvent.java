/*
 * Pairs an EventJobType with the JobStatus values that should trigger a notification for it.
 * Equality and hashing use only the job type. A NotifyEvent built from a job type alone therefore
 * works as a lookup key, which Subscription.shouldNotify relies on when it calls indexOf. validate
 * requires a job type and a non-empty notifyOn list.
 */
package io.milerix.platform.notification.common.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.common.collect.Lists;

import io.milerix.platform.common.event.EventJobType;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

import java.util.List;
import java.util.Objects;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class NotifyEvent {
    private EventJobType eventJobType;
    // i.e notify on list of job status
    private List<JobStatus> notifyOn;

    /**
     * Leaves both fields null; they are filled in through the setters.
     */
    public NotifyEvent() {}

    /**
     * Leaves notifyOn null. Enough for equality lookups, but such an object fails validate.
     */
    public NotifyEvent(EventJobType eventJobType) {
        this.eventJobType = eventJobType;
    }

    /**
     * Wraps a single status in a one-element list, e.g. FAILED gives [FAILED].
     */
    public NotifyEvent(EventJobType eventJobType, JobStatus jobStatus) {
        this.eventJobType = eventJobType;
        this.notifyOn = Lists.newArrayListWithCapacity(1);
        notifyOn.add(jobStatus);
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here.
     */
    public NotifyEvent(EventJobType eventJobType, List<JobStatus> notifyOn) {
        this.eventJobType = eventJobType;
        this.notifyOn = notifyOn;
    }

    public EventJobType getEventJobType() {
        return eventJobType;
    }

    public NotifyEvent setEventJobType(EventJobType eventJobType) {
        this.eventJobType = eventJobType;
        return this;
    }

    public List<JobStatus> getNotifyOn() {
        return notifyOn;
    }

    public NotifyEvent setNotifyOn(List<JobStatus> notifyOn) {
        this.notifyOn = notifyOn;
        return this;
    }

    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();
        if (eventJobType == null) {
            vc.addError(ValidationErrorLevel.ERROR, "event job type cannot be null in notify event");
        }
        // An empty list is rejected as well, since it could never match a status.
        if (notifyOn == null || notifyOn.isEmpty()) {
            vc.addError(ValidationErrorLevel.ERROR, "notify on type cannot be null or empty in notify event");
        }
        return vc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotifyEvent that = (NotifyEvent) o;
        // Ignores notifyOn, so entries for the same job type are equal whatever statuses they
        // list.
        return eventJobType == that.eventJobType;
    }

    @Override
    public int hashCode() {
        // Hashes only the job type, matching equals.
        return Objects.hash(eventJobType);
    }

    @Override
    public String toString() {
        return "NotifyEvent{" +
                "eventJobType=" + eventJobType +
                ", notifyOn=" + notifyOn +
                '}';
    }
}
