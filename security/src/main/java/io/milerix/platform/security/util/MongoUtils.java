package io.milerix.platform.security.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passwords of the users collection are kept as bcrypt(getHashedPassword(password)).
 */
public class MongoUtils {

    /**
     * The deterministic pre-hash given to bcrypt: the SHA-256 of the password, in lower-case hex.
     */
    public static String getHashedPassword(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
