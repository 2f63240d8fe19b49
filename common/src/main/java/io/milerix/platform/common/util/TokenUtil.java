/*
 * Issues and checks HS256-signed JWTs using the secret key from the static configuration.
 * generateToken puts the token's payload JSON in the subject and adds a random id and an expiry
 * set to the issue time plus the token's expiry in milliseconds. parseToken checks the signature
 * with the same key and returns the claims, and isValid wraps it so that parse failures return
 * false instead of throwing.
 */
package io.milerix.platform.common.util;

import io.milerix.platform.common.config.IWConf;


import io.milerix.platform.common.model.auth.tokens.Token;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class TokenUtil {
    public static String generateToken(Token token) {
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
        byte[] secretKey = secretKey();
        long nowMillis = System.currentTimeMillis();
        return Jwts.builder()
                .setIssuedAt(new Date(nowMillis))
                .setSubject(token.getPayload().encodePrettily())
                .setId(UUID.randomUUID().toString())
                .setExpiration(new Date(nowMillis + token.getTokenExpiry()))
                .signWith(signatureAlgorithm, new SecretKeySpec(secretKey, signatureAlgorithm.getJcaName()))
                .compact();
    }

    /**
     * A missing secret key is not caught here, so its IllegalStateException reaches the caller
     * instead of becoming false.
     */
    public static boolean isValid(String token) {
        Claims claims;
        try {
            claims = parseToken(token);
        } catch (JwtException | IllegalArgumentException e) {
            return false;
        }
        return claims != null
                && claims.getExpiration().getTime() - System.currentTimeMillis() > 0;
    }

    private static byte[] secretKey() {
        // The key is the UTF-8 bytes of the setting; a missing or empty value throws, so no token
        // is signed or parsed without a key.
        String key = IWConf.getStaticConf().getString(Constants.IW_SECRET_KEY, "");
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("Secret key is not configured");
        }
        return key.getBytes(StandardCharsets.UTF_8);
    }

    public static Claims parseToken(String token) {
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
        byte[] secretKey = secretKey();
        return Jwts.parser().setSigningKey(new SecretKeySpec(secretKey, signatureAlgorithm.getJcaName())).parseClaimsJws(token).getBody();
    }
}
