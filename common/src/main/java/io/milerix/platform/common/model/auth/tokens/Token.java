/*
 * Holds a token's claims as a Vert.x JsonObject plus an expiry value. The payload is either built
 * up through fluent setters on an empty object or read from an encoded token string.
 */
package io.milerix.platform.common.model.auth.tokens;

import io.milerix.platform.common.util.TokenUtil;
import io.jsonwebtoken.Claims;
import io.vertx.core.json.JsonObject;

public class Token {
    private JsonObject payload;
    private long expiry;

    public Token() {
        payload = new JsonObject();
    }

    /**
     * Parses the string with TokenUtil and decodes the claims' subject as JSON text, leaving
     * expiry at 0; a subject that is not a JSON object makes the JsonObject constructor throw.
     */
    public Token(String token) {
        Claims userClaims = TokenUtil.parseToken(token);
        payload = new JsonObject(userClaims.getSubject());
    }

    public long getTokenExpiry() {
        return expiry;
    }

    public Token setTokenExpiry(long milliseconds) {
        this.expiry = milliseconds;
        return this;
    }

    public JsonObject getPayload() {
        return payload;
    }

    public String getUserEmail() {
        return payload != null ? payload.getString("email") : null;
    }

    public Token setUserEmail(String email) {
        payload.put("email", email);
        return this;
    }

    public String getScope() {
        return payload != null ? payload.getString("scope") : null;
    }

    public Token setScope(JsonObject scope) {
        payload.put("scope", scope);
        return this;
    }
}
