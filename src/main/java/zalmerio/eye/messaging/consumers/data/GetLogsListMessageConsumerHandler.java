/*
 * Lists the ids of the log browsers a client may see. With web security enabled, it takes the
 * UserSecurity from the message session, wraps it in a UserContext and asks SiteManagment for the
 * browsers visible to that user; otherwise it asks for all of them. The reply is always an
 * Object[] of ids, which is empty when no user is found or a lookup throws.
 */
package zalmerio.eye.messaging.consumers.data;

import java.util.ArrayList;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;

public class GetLogsListMessageConsumerHandler extends
		ZalmerioMessageConsumerHandler {

        @Override
        public void messageArrived(ZalmeRioMessage message) {
            SiteManagment mgmt = SiteManagment.getInstance();
            ModuleMember[] members = null;
            if (WebSecurityManager.getInstance().isSecurityEnabled()) {

                try {
                    ZalmeRioMessageSession session = this.getSession(message);
                    UserSecurity userSec = (UserSecurity) session.getObject("userSecurity");
                    UserContext userContext = new UserContext();
                    // A session without a user yields an empty list rather than an error.
                    if (userSec != null) {
                        userContext.setUser(userSec);
                        members = mgmt.getAllLogBrowsersIds(userContext, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    members = mgmt.getAllLogBrowsersIds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ArrayList ids = new ArrayList();
            // The null check in the loop condition turns a failed lookup into an empty array.
            for (int i = 0; members != null && i < members.length; i++) {
                ids.add(members[i].getId());
            }
            // Sent as an Object[] of ids, not as ModuleMember objects.
            responseMessage.setData(ids.toArray());
        }
}
