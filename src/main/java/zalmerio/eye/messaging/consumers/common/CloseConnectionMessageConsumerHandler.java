/*
 * Ends a client's connection by dropping, from the shared session manager, the session whose id
 * the arriving message carries.
 */
package zalmerio.eye.messaging.consumers.common;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class CloseConnectionMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
       this.sesMgr.removeSession(message.getSessionId());
    } 

}
