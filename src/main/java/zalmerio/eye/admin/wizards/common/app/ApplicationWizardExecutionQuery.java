/*
 * Holds the parameters for running an application wizard without a user interface. It adds an
 * application id, an application root path and a version to the inherited wizard id, base
 * directory, host, account and parent module id. getType returns a fixed key that marks this kind
 * of query, and toString lists every field on its own line for logging.
 */
package zalmerio.eye.admin.wizards.common.app;

import zalmerio.eye.admin.wizards.common.exec.WizardExecutionQuery;

public class ApplicationWizardExecutionQuery extends WizardExecutionQuery {

	/**
	 * Key returned by getType that tells this query apart from other execution queries.
	 */
	public static final String APP_WIZARD_EXECUTION_QUERY = "appWizardExecutionQuery";
	
	protected String applicationId;
	
	protected String appRoot;
	
	protected String version;
	
	@Override
	public String getType() {
		return APP_WIZARD_EXECUTION_QUERY;
	}
	
	/**
	 * @return the applicationId
	 */
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * @param applicationId the applicationId to set
	 */
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getAppRoot() {
		return appRoot;
	}

	public void setAppRoot(String appRoot) {
		this.appRoot = appRoot;
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Mixes the inherited protected fields with this class's own; the runner writes this text to
	 * the audit log before it executes.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("wizardsBaseDirectory = " + wizardsBaseDirectory + "\n");
		sb.append("wizard id = " + wizardId + "\n");
		sb.append("host = " + host + "\n");
		sb.append("account = " + account + "\n");
		sb.append("parent folder = " + parentModuleId + "\n");
		sb.append("application id = " + applicationId + "\n");
		sb.append("application root path = " + appRoot + "\n");
		sb.append("application version = " + version + "\n");
		
		return sb.toString();
	}
}
