/*
 * Base for outgoing messages. It carries an Authentication kept out of JSON, a validate that
 * returns an empty ValidationContext for subclasses to add errors to, and an abstract build.
 */
package io.milerix.platform.common.model.messaging;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.milerix.platform.common.model.auth.Authentication;
import io.milerix.platform.common.validation.ValidationContext;

public abstract class Message {
    @JsonIgnore private Authentication authentication;

    @JsonIgnore
    public Authentication getAuthentication() {
        return authentication;
    }

    public Message setAuthentication(Authentication authentication) {
        this.authentication = authentication;
        return this;
    }

    public ValidationContext validate() {
        return new ValidationContext();
    }

    public abstract Message build();
}
