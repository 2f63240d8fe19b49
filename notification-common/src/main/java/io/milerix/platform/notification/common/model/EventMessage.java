/*
 * Holds an event's text and an optional Summary. validate requires the text and merges in the
 * summary's own errors when a summary is present.
 */
package io.milerix.platform.notification.common.model;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.milerix.platform.notification.common.model.message.Summary;

public class EventMessage {
    private String text;
    private Summary summary;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();

        // Only null is rejected; an empty string passes.
        if (text == null) {
            vc.addError(ValidationErrorLevel.ERROR,
                "Message text cannot be null in event message");
        }
        // A missing summary is allowed; a present one must pass its own checks.
        if (summary != null) {
            vc.addAll(summary.validate());
        }
        return vc;
    }

    @Override
    public String toString() {
        return "EventMessage{" +
                "text='" + text + '\'' +
                ", summary=" + summary +
                '}';
    }
}
