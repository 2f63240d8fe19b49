package io.milerix.platform.common.encryption;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.util.Constants;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Passwords in the settings are stored AES encrypted (ECB, the text padded with PADDING_CHARACTER
 * to BLOCK_SIZE), base64 encoded. The key is the platform secret (conf key IW_SECRET_KEY) padded
 * the same way to BLOCK_SIZE bytes.
 */
public class EncryptionUtil {

    public static String decryptPassword(String encrypted) {
        if (StringUtils.isEmpty(encrypted)) {
            return encrypted;
        }
        try {
            String secret = IWConf.getStaticConf().getString(Constants.IW_SECRET_KEY);
            byte[] key = StringUtils.rightPad(secret, Constants.BLOCK_SIZE, Constants.PADDING_CHARACTER)
                    .substring(0, Constants.BLOCK_SIZE).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
            return StringUtils.stripEnd(plain, Constants.PADDING_CHARACTER);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to decrypt password", e);
        }
    }

    public static String getMetadbPassword() {
        return decryptPassword(IWConf.getStaticConf().getString(Constants.METADBPASSWORD));
    }
}
