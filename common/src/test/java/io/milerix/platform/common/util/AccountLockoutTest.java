package io.milerix.platform.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import io.milerix.platform.common.encryption.EncryptionUtil;
import io.milerix.platform.common.exception.UnknownAccountException;
import io.milerix.platform.stubs.mongodb.MongoStandIn;

import milerix.tools.mongodb.store;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class AccountLockoutTest {

    @BeforeClass
    public static void startMongo() throws Exception {
        MongoStandIn.shared();
        new store("").insert("users", new BasicDBObject("profile", new BasicDBObject("email", "Locked@Milerix.io")));
    }

    @Test
    public void metadbPasswordOfTheSettingsDecrypts() {
        // Reads the encrypted password from conf.properties and decrypts it with the platform
        // secret.
        assertEquals("iwadmin123", EncryptionUtil.getMetadbPassword());
    }

    @Test
    public void sixFailuresLockAndUnlockClears() {
        String email = "locked@milerix.io";
        // Five failures still report -1, meaning not locked; only the sixth failure locks the
        // account.
        for (int i = 0; i < 5; i++) {
            CommonsUtil.addFailedLoginAttempts(email);
        }
        assertEquals(-1L, CommonsUtil.getAccountLockoutDuration(email));
        CommonsUtil.addFailedLoginAttempts(email);
        assertTrue(CommonsUtil.getAccountLockoutDuration(email) > 0);
        // Resetting the failed attempts lifts the lock at once.
        CommonsUtil.resetFailedLoginAttempts(email);
        assertEquals(-1L, CommonsUtil.getAccountLockoutDuration(email));
    }

    @Test
    public void lockEndsWhenAnnounced() {
        String email = "late@milerix.io";
        long hourAgo = System.currentTimeMillis() - 3600000L;
        // Six failures recorded an hour ago still count toward a lock.
        new store("").insert("users", new BasicDBObject("profile", new BasicDBObject("email", email))
                .append("failedLogins", Arrays.asList(hourAgo, hourAgo, hourAgo, hourAgo, hourAgo, hourAgo)));
        long announced = CommonsUtil.getAccountLockoutDuration(email);
        assertTrue(announced > 0);
        // A later reading never exceeds the first one, so the remaining lock time shrinks instead
        // of restarting.
        assertTrue(CommonsUtil.getAccountLockoutDuration(email) <= announced);
    }

    @Test(expected = UnknownAccountException.class)
    public void unknownAccountIsReported() {
        // Recording a failure for an email with no profile throws UnknownAccountException.
        CommonsUtil.addFailedLoginAttempts("nobody@milerix.io");
    }
}
