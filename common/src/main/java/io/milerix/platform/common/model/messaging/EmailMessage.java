/*
 * Email message holding a subject, a body, a recipient list and a template that defaults to
 * NOTIFICATION. validate starts from the base context and adds one error for each missing field,
 * build returns the same instance, and toString renders pretty JSON.
 */
package io.milerix.platform.common.model.messaging;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.common.validation.ValidationErrorLevel;
import io.vertx.core.json.Json;

import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmailMessage extends Message {
    private String subject;
    private String body;
    private List<String> recipients;
    private EmailTemplate emailTemplate = EmailTemplate.NOTIFICATION;

    public String getSubject() {
        return subject;
    }

    public EmailMessage setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public EmailMessage setBody(String body) {
        this.body = body;
        return this;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public EmailMessage setRecipients(List<String> recipients) {
        this.recipients = recipients;
        return this;
    }

    public EmailTemplate getEmailTemplate() {
        return emailTemplate;
    }

    public EmailMessage setEmailTemplate(EmailTemplate emailTemplate) {
        this.emailTemplate = emailTemplate;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();
        if (this.subject == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Subject of email cannot be null");
        }

        if (recipients == null || recipients.size() == 0) {
            vc.addError(ValidationErrorLevel.ERROR, "no recipients provided");
        }

        if (body == null) {
            vc.addError(ValidationErrorLevel.ERROR, "email body cannot be null");
        }

        return vc;
    }

    @Override
    public Message build() {
        return this;
    }

    @Override
    public String toString() {
        return Json.encodePrettily(this);
    }
}
