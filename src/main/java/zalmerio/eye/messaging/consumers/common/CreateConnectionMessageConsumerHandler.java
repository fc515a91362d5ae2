/*
 * Opens a messaging session for a web client. It reads user and password from a Map in the message
 * data and registers a new session. When WebSecurityManager security is enabled, it stores the
 * authenticated UserSecurity under "userSecurity" for getUser to reuse.
 */
package zalmerio.eye.messaging.consumers.common;

import java.util.Map;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;

public class CreateConnectionMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
       Map map = (Map)message.getData();
       String user = (String)map.get("user");
       String passwd = (String)map.get("password");
       ZalmeRioMessageSession session = new ZalmeRioMessageSession();
       // Registered before authenticating, so the client receives a session id even when
       // authentication fails and an error is set.
       String id = this.sesMgr.registerSession(session);
       try {
            if (WebSecurityManager.getInstance().isSecurityEnabled()) {
               UserSecurity sec = WebSecurityManager.getInstance().autenticate(user, passwd);
               // A null result is stored as is, leaving later messages to authenticate with their
               // own credentials.
               session.registerObject("userSecurity", sec);
           }
       } catch(Exception e){
           log.error("Failed to autenticate", e);
           this.responseMessage.setError("Failed to autenticate",e);
       }
       responseMessage.setSessionId(id);
    } 

}
