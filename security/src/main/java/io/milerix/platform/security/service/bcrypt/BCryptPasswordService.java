/*
 * Hashes passwords with jBCrypt behind Shiro's PasswordService interface: encryptPassword accepts
 * a char array or String and returns a salted hash, and passwordsMatch checks a submitted value
 * against a stored hash.
 */
package io.milerix.platform.security.service.bcrypt;

import org.apache.shiro.authc.credential.PasswordService;
import org.mindrot.jbcrypt.BCrypt;

public class BCryptPasswordService implements PasswordService {

    public BCryptPasswordService(){}

    @Override
    public String encryptPassword(Object plaintextPassword) {
        String password;
        if(plaintextPassword instanceof char[])
            password = new String((char[]) plaintextPassword);
        else if(plaintextPassword instanceof String)
            password = (String) plaintextPassword;
        else
            throw new SecurityException("Unsupported password type: " + plaintextPassword.getClass().getName());
        // gensalt makes a new salt on each call, so equal passwords hash to different strings and
        // must be compared with passwordsMatch rather than by string equality.
        return BCrypt.hashpw(password, BCrypt.gensalt());
    }

    @Override
    public boolean passwordsMatch(Object submittedPlaintext, String encrypted) {
        return BCrypt.checkpw(submittedPlaintext.toString(), encrypted);
    }
}
