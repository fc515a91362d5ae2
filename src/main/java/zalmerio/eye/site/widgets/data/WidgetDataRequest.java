/*
 * Carries one widget data request: the target gadget id and gadget type, string parameters, the
 * user it runs for, and a policy code. The data manager reads that code when a request for the
 * same gadget is already executing. toString builds a one-line summary for logging.
 */
package zalmerio.eye.site.widgets.data;

import java.util.Properties;

import zalmerio.eye.site.UserContext;

public class WidgetDataRequest {

	/**
	 * Policy codes for actionByConcurrentExecutions. The data manager maps AUTO to WAIT when the
	 * running request has the same handler key, and to FORCE_RUN otherwise. It does work only for
	 * WAIT and FORCE_RUN; any other code yields a null response.
	 */
	public static final int AUTO  = 0;
	public static final int WAIT = 1;
	public static final int RETURN_IMMEDIATELY = 2;
	public static final int RUN = 3; // run if no other request is running otherwise return
	public static final int FORCE_RUN = 4; // run even if another request is running
	
		
	protected String gadgetId;
	protected String gadgetType;
	/**
	 * Starts empty so addParam works without setParams. After setParams, addParam writes into the
	 * caller's Properties object.
	 */
	protected Properties params = new Properties();
	protected UserContext userContext;
		
	/**
	 * Defaults to AUTO, so callers that never set a policy get the key-based wait-or-run choice.
	 */
	protected int actionByConcurrentExecutions = AUTO;

	public String getGadgetId() {
		return gadgetId;
	}

	public void setGadgetId(String gadgetId) {
		this.gadgetId = gadgetId;
	}

	public String getGadgetType() {
		return gadgetType;
	}

	public void setGadgetType(String gadgetType) {
		this.gadgetType = gadgetType;
	}

	public Properties getParams() {
		return params;
	}
	
	public String getParam(String key) {
		return params.getProperty(key);
	}

	public void setParams(Properties params) {
		this.params = params;
	}
	
	public void addParam(String key, String value) {
		params.setProperty(key, value);
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	public int getActionByConcurrentExecutions() {
		return actionByConcurrentExecutions;
	}

	public void setActionByConcurrentExecutions(int actionByConcurrentExecutions) {
		this.actionByConcurrentExecutions = actionByConcurrentExecutions;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[gadgetId=");
		buffer.append(gadgetId);
		buffer.append(", gadgetType=");
		buffer.append(gadgetType);
		buffer.append(", params=");
		buffer.append(params);
		// The name is added only when the context, its user and that user's inner user are all
		// non-null, so logging a request without a user does not throw.
		if ((userContext != null) &&
		(userContext.getUser() != null) &&
		(userContext.getUser().getUser() != null)) {
			buffer.append(", user=");
			buffer.append(userContext.getUser().getUser().getName());
		}
		buffer.append("]");
		return buffer.toString();
	}
	
}
