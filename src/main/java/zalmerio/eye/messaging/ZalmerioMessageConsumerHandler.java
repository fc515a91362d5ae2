/*
 * Resolves the user behind a message and checks whether that user may perform an operation before
 * a subclass does its work. getUser first looks in the message session for a UserSecurity stored
 * under "userSecurity", which the connection handlers register, and otherwise authenticates with
 * the message's "user" and "password" properties. verify wraps getUser and isHavePermission. On
 * failure it writes an error into the shared responseMessage and returns false, so subclasses call
 * it first and stop when it fails.
 */
package zalmerio.eye.messaging;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;

public abstract class ZalmerioMessageConsumerHandler extends MessageConsumerHandler {
    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected Logger log = Logger.getLogger(getClass());

    /**
     * Returns null when security is disabled, and also when neither the session nor the
     * credentials yield a user.
     */
    protected UserSecurity getUser(ZalmeRioMessage message) throws Exception {
        UserSecurity sec = null;
        if (ZalmerioSecurityManager.getInstance().isEnabled()) {
            // get user from session
            sec = (UserSecurity)getSessionObject(message, "userSecurity");
            // get user by given credentials
            if (sec == null) {
                String user = (String)message.getProperty("user");
                String passwd = (String)message.getProperty("password");
                sec = WebSecurityManager.getInstance().autenticate(user, passwd);
            }
        }
        return sec;
    }

    public boolean verify(ZalmeRioMessage message, String op) {
        UserSecurity user = null;
        try {
            user = getUser(message);
            // With security disabled the user is always null, and isHavePermission then allows
            // every operation.
            if (ZalmerioSecurityManager.getInstance().isEnabled()) {
                if (user == null) {
                    this.responseMessage.setError("Access is denied.");
                    return false;
                }
            }
        } catch (Exception e) {
            log.error("Failed to get user", e);
            this.responseMessage.setError("Failed to get user", e);
            return false;
        }
        // A null operation means only that a user must be resolved; AddPatch passes null.
        if (op != null) {
            if (!isHavePermission(user, op)) {
                this.responseMessage.setError("Operation is denied.");
                return false;                
            }
        }
        return true;
    }

    /**
     * A null user is allowed. verify only reaches this with a null user when security is disabled,
     * because it rejects null users earlier when security is on.
     */
    protected boolean isHavePermission(UserSecurity security, String permission) {
        if ((security != null) && (!security.isHavePermission(permission))) {
          return false;
        }
        return true;
    }
}
