/*
 * Event that NotificationClient publishes. It extends EventBase with an entity, a message and a
 * list of actions. Null fields are left out of the JSON and names are snake_case. validate starts
 * from EventBase's result, requires entity and message and merges their errors; actions are not
 * checked. Equality and hashing use only the inherited id and eventType.
 */
package io.milerix.platform.notification.common.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.event.EventBase;
import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;

import java.util.List;
import java.util.Objects;

/**
 * NON_NULL drops null properties, so an event with no actions has no actions key in its JSON.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class NotificationEvent extends EventBase {
    private EventEntity entity;
    private EventMessage message;
    private List<EventAction> actions;

    /**
     * Jackson takes the property name from this getter and its setter, so the JSON key is
     * event_entity rather than entity.
     */
    public EventEntity getEventEntity() {
        return entity;
    }

    public NotificationEvent setEventEntity(EventEntity eventEntity) {
        this.entity = eventEntity;
        return this;
    }

    public EventMessage getMessage() {
        return message;
    }

    public NotificationEvent setMessage(EventMessage message) {
        this.message = message;
        return this;
    }

    public List<EventAction> getActions() {
        return actions;
    }

    public NotificationEvent setActions(List<EventAction> actions) {
        this.actions = actions;
        return this;
    }

    @Override
    public ValidationContext validate() {
        // Starts from EventBase's checks so their errors come first in the result.
        ValidationContext vc = super.validate();
        if (entity == null) {
            vc.addError(ValidationErrorLevel.ERROR,
                "event entity can not be null in event");
        } else {
            vc.addAll(entity.validate());
        }
        if (message == null) {
            vc.addError(ValidationErrorLevel.ERROR,
                "message can not be null in event");
        } else {
            vc.addAll(message.validate());
        }
        return vc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison means a subclass instance is never equal to a plain
        // NotificationEvent.
        if (o == null || getClass() != o.getClass()) return false;
        NotificationEvent event = (NotificationEvent) o;
        // Entity, message and actions are ignored, so two events with the same id and eventType
        // are equal even if their payloads differ.
        return Objects.equals(this.id, event.id)
            && eventType == event.eventType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, eventType);
    }

    @Override
    public String toString() {
        // Renders the message in quotes through its own toString.
        return "Event{" +
                "id='" + id + '\'' +
                ", type=" + eventType +
                ", entity=" + entity +
                ", message='" + message + '\'' +
                ", actions=" + actions +
                ", createdAt=" + createdAt +
                ", createdBy='" + createdBy + '\'' +
                '}';
    }
}
