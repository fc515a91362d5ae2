/*
 * Finds the LogBrowsingManager that a log request refers to. If the caller's message session
 * already holds a manager under the session key for the same log id, it is reused. Otherwise one
 * is loaded from SiteManagment after a visibility check and, if asked, stored in the session.
 * Subclasses treat a null result as failure, and any reason for it has already been set on
 * responseMessage.
 */
package zalmerio.eye.messaging.consumers.data.log;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;

public abstract class LogMessageConsumerHandler extends ZalmerioMessageConsumerHandler
{
	
	/**
	 * The key comes from the "logSessionId" property. If it is missing or empty, "lbm" is used, so
	 * all such requests within one session share a single slot.
	 */
	protected String getRegisterKey(ZalmeRioMessage message)
	{
		String key = message.getProperties().getProperty("logSessionId");
		if(key == null || key.length() == 0)
			key = "lbm";
		
		return key;
		
	}
	public LogBrowsingManager getLBM(ZalmeRioMessage message, boolean doRegister)
	{
		
		if(!verify(message,null))
			return null;
		
		String key = getRegisterKey(message);
		String logId = message.getProperties().getProperty("logId");
		if(logId == null || logId.length() == 0)
		{
			responseMessage.setError("No log id supplied");
			return null;
		}
		
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager lbm = null;
		ZalmeRioMessageSession ses = null;
		try
		{
			// A message with no session id skips the whole lookup and returns null without setting
			// an error.
			if(message.getSessionId() != null)
			{
				ses = sesMgr.getSession(message.getSessionId());
				if(ses != null)
				{
					lbm = (LogBrowsingManager)ses.getObject(key);
					if(lbm != null)
					{
						// A stored manager for a different log is disposed before a new one is
						// loaded, so each key holds at most one live manager.
						if(!lbm.getId().equals(logId))
						{
							lbm.dispose();
							lbm = null;
						}
					}
				}
				else
				{
					responseMessage.setError("Session id is null for message: "+message.getMessageId());
					// When the session is missing and doRegister is false, the code still goes on
					// to load the manager. It never registers it, because registerObject is only
					// reached when doRegister is true.
					if(doRegister)
						return null;
				}
				
				if(lbm == null)
				{
					UserSecurity user = getUser(message);
					// A null user skips the visibility check.
					if(user!= null && !user.isModuleMemberVisible(logId))
					{
						responseMessage.setError("No pemission for user "+user.getUser().getName()+" to see log "+logId);
						lbm=  null;
					}
					else
					{
						lbm = mgmt.getLogBrowserManager(logId);
						if(lbm != null)
						{
							if(doRegister)
							{
								ses.registerObject(key, lbm);
							}
						}
						else
						{
							responseMessage.setError("No log was found for id "+logId);
						}
					}
				}
			} // session id not null
		}
		catch(Exception e)
		{
			log.error("Failed to get log browsing manager "+logId,e);
			responseMessage.setError("Failed to get log browsing manage "+logId,e);
		}
		return lbm;
	
	}
	
}
