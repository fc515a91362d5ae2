/*
 * Answers a request for the next record of the log whose id is the message data. The
 * `LogBrowsingManager` for that log is kept in the message session under "lbm", so repeated
 * requests continue from the same browser. A request for a different log disposes the old browser.
 * A new browser is only created after the user's visibility check for that log passes. The first
 * of the next entries is sent back as the response data.
 */
package zalmerio.eye.messaging.consumers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;

public class GetLogRecordsMessageConsumerHandler extends
		ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager lbm = null;
		ZalmeRioMessageSession ses = null;
		RecordsMaskTableModel result = null;
		// get the log id
		String logId = (String) message.getData();
		if (!verify(message, null))
			return;
		try {
                        // get the session 
			if (message.getSessionId() != null) {
				ses = this.sesMgr.getSession(message.getSessionId());
				if (ses != null) {
					lbm = (LogBrowsingManager) ses.getObject("lbm");
					// Only one browser per session is kept: switching logs discards the previous
					// one.
					if (lbm != null && !lbm.getId().equals(logId)) {
						lbm.dispose();
						lbm = null;
					}
				} else {
					responseMessage.setProperty("error",
							"Session id is null for message: "
									+ message.getMessageId());
				}
				if (lbm == null) {
					UserSecurity user = getUser(message);
					// The visibility check applies only when getUser resolves a user.
					if (user != null && !user.isModuleMemberVisible(logId)) {
						responseMessage.setError("No permission for user " + user.getUser().getName() + " to see log " + logId);
						return;
					}
					// new browser creted
					lbm = mgmt.getLogBrowserManager(logId);
					ses.registerObject("lbm", lbm);
				}
			}

		} catch (Exception e) {
			// Exceptions are only printed, leaving lbm as it was at that point.
			e.printStackTrace();
		}
		// the default action
		if (lbm != null) {
                    // One entry is requested, and getRecordAt(0) reads it below.
                    result = lbm.getNextEntries(1);
                }
		if (result != null) {
			String record = result.getRecordAt(0).toString();
			responseMessage.setData(record);
		}
	}

}
