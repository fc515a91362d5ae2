/*
 * Carries the settings of one wizard run: the wizard id and the directory its wizards live under,
 * the host and account to use, the user context, and the folder the created logs are put in.
 * Subclasses name their kind of run through getType.
 */
package zalmerio.eye.admin.wizards.common.exec;

import zalmerio.eye.media.Account;
import zalmerio.eye.site.UserContext;

/**
 * What a wizard run is asked to do: which wizard (by id, under which wizards directory), on which
 * host and with which account, for which user and under which folder the created logs go.
 */
public abstract class WizardExecutionQuery {

	protected String wizardsBaseDirectory;
	protected String wizardId;
	protected String host;
	protected Account account;
	protected UserContext userContext;
	protected String parentModuleId;

	/**
	 * Each concrete query gives its kind of run here; the base class keeps only the settings all
	 * runs share.
	 */
	public abstract String getType();

	public String getWizardsBaseDirectory() {
		return wizardsBaseDirectory;
	}

	public void setWizardsBaseDirectory(String wizardsBaseDirectory) {
		this.wizardsBaseDirectory = wizardsBaseDirectory;
	}

	public String getWizardId() {
		return wizardId;
	}

	public void setWizardId(String wizardId) {
		this.wizardId = wizardId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public String getParentModuleId() {
		return parentModuleId;
	}

	/**
	 * Stores the value that getParentModuleId returns; the created logs are placed under the
	 * folder with this id.
	 */
	public void setParentModule(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}
}
