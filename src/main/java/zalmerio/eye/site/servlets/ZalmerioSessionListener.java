/*
 * Listens for session ends. When a session is destroyed, it removes the session from the sessions
 * manager, then disposes the main view model and clears the user environment stored under the
 * UserEnvironment attribute.
 */
package zalmerio.eye.site.servlets;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.site.main.MainViewModel;

public class ZalmerioSessionListener implements HttpSessionListener {
	
	protected static Logger log = Logger.getLogger(ZalmerioSessionListener.class);
	
	public void sessionCreated(HttpSessionEvent httpSessionEvent) {
		
	}
	
	public void  sessionDestroyed(HttpSessionEvent httpSessionEvent) {
		HttpSession session = httpSessionEvent.getSession();
		
		ZalmerioSessionsManager.getInstance().removeSession(session);
		clearSession(session);
	}
	
	protected void clearSession(HttpSession session) {
		try {
			UserEnvironment userEnv = (UserEnvironment)session.getAttribute("UserEnvironment");
			if (userEnv != null) {
				MainViewModel model = userEnv.getMainViewModel();
				if (model != null) {
					model.dispose();
				}
				userEnv.clear();
			}
		} catch (Throwable t) {
			// Every failure is caught and logged only at debug level, so no exception leaves the
			// listener during the container's session teardown.
			if (log.isDebugEnabled()) {
				log.error("Failed to clear session " + session, t);
			}
		}
	}

}
