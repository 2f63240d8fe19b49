/*
 * Slack message holding a token, a subject, a body, a channel list and a template that defaults to
 * NOTIFICATION. validate builds on the base context with one error for each missing field, build
 * returns this, and toString renders pretty snake case JSON without null fields or the
 * authentication.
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
public class SlackMessage extends Message {
    private String token;
    private String body;
    private String subject;
    private List<String> channels;
    /**
     * Defaults to NOTIFICATION and is not checked by validate; if it is later set to null, it is
     * left out of the JSON output.
     */
    private SlackTemplate slackTemplate = SlackTemplate.NOTIFICATION;

    public String getToken() {
        return token;
    }

    public SlackMessage setToken(String token) {
        this.token = token;
        return this;
    }

    public String getBody() {
        return body;
    }

    public SlackMessage setBody(String body) {
        this.body = body;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public SlackMessage setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public List<String> getChannels() {
        return channels;
    }

    public SlackMessage setChannels(List<String> channels) {
        this.channels = channels;
        return this;
    }

    public SlackTemplate getSlackTemplate() {
        return slackTemplate;
    }

    public SlackMessage setSlackTemplate(SlackTemplate slackTemplate) {
        this.slackTemplate = slackTemplate;
        return this;
    }

    @Override
    public ValidationContext validate() {
        ValidationContext vc = super.validate();
        if (this.token == null) {
            vc.addError(ValidationErrorLevel.ERROR, "slack token not provided");
        }

        if (channels == null || channels.size() == 0) {
            vc.addError(ValidationErrorLevel.ERROR, "slack channels not provided");
        }

        if (subject == null) {
            vc.addError(ValidationErrorLevel.ERROR, "Message subject not provided");
        }

        if (body == null) {
            vc.addError(ValidationErrorLevel.ERROR, "message body not provided");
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
