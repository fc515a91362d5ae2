/*
 * Bundles the parameter map of a log view request with the user context and, optionally, the user
 * environment. The constructor that is used decides whether open tabs may be reused. The
 * environment form takes its context from the environment and turns on loadFromTabModel; the
 * context form leaves env null and the flag off.
 */
package zalmerio.eye.site.helpers;

import java.util.Map;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

/**
 * The request to build a log view from url parameters (see SiteLogHelper.crateLog): the
 * parameters (logId or logName, searchQuery, logFilterName, filterId, filterName, opdirect,
 * zoomInKey, ...), the user context, and the user environment whose open log tabs may be reused.
 */
public class LogCreationRequest {

	protected Map parameters;
	protected UserContext context;
	protected UserEnvironment env;
	protected boolean loadFromTabModel = false;

	public LogCreationRequest(Map parameters, UserContext context) {
		this.parameters = parameters;
		this.context = context;
	}

	public LogCreationRequest(Map parameters, UserEnvironment env) {
		this.parameters = parameters;
		this.env = env;
		// A null environment gives a null context and loadFromTabModel false, the same as the
		// context constructor called with null.
		this.context = (env == null) ? null : env.getUserContext();
		this.loadFromTabModel = (env != null);
	}

	public Map getParameters() {
		return parameters;
	}

	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}

	public UserContext getContext() {
		return context;
	}

	public void setContext(UserContext context) {
		this.context = context;
	}

	public UserEnvironment getEnv() {
		return env;
	}

	/**
	 * Changes neither the context nor loadFromTabModel, so those must be set separately to stay in
	 * step.
	 */
	public void setEnv(UserEnvironment env) {
		this.env = env;
	}

	/**
	 * Returns if the log of an open tab of the user's main view is reused
	 */
	public boolean isLoadFromTabModel() {
		return loadFromTabModel;
	}

	public void setLoadFromTabModel(boolean loadFromTabModel) {
		this.loadFromTabModel = loadFromTabModel;
	}
}
