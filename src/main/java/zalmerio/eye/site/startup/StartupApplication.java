/*
 * Holds the identity of one detected application and, for each of four setup actions, a done flag
 * with a message. The flags and messages start cleared, and resetAllStatuses clears them again;
 * identity, selection, the general message and the counts stay as they are. Other classes read
 * canBeExecuted and selected to filter applications.
 */
package zalmerio.eye.site.startup;

import zalmerio.eye.meta.MetaData;

/**
 * An application detected on the local machine or on a network host, and the state of the
 * first time actions done on it: its configuration (folders, logs and reports), health data,
 * reports and index.
 */
public class StartupApplication {

	/**
	 * The fields from id through metaData describe the application itself and are not changed by
	 * resetAllStatuses.
	 */
	protected String id;
	protected String name;
	protected String type;
	protected String path;
	protected String version;
	protected String wizardId;
	/**
	 * Defaults to true; NetworkHost.getAppByType with notExecutableOnly skips applications where
	 * it is true.
	 */
	protected boolean canBeExecuted = true;
	/**
	 * Set from outside and, unlike the four action messages, not cleared by resetAllStatuses.
	 */
	protected String message;
	/**
	 * Defaults to true; StartupViewModel.getSelectedLocalApps keeps only applications where it is
	 * true.
	 */
	protected boolean selected = true;
	protected MetaData metaData;

	/**
	 * Each of the four actions has a flag and a message; the flag starts false and the message
	 * null.
	 */
	protected boolean confCreated = false;
	protected String confMessage;
	protected boolean healthCreated = false;
	protected String healthMessage;
	protected boolean reportsCreated = false;
	protected String reportsMessage;
	protected boolean indexCreated = false;
	protected String indexMessage;

	/**
	 * The counts start at 0 and change only through their setters; resetAllStatuses leaves them as
	 * they are.
	 */
	protected int numberOfModules = 0;
	protected int numberOfLogs = 0;
	protected int numberOfReports = 0;

	/**
	 * Clears the state of the actions done on the application
	 */
	public void resetAllStatuses() {
		// Returns every action flag to false and every action message to null, which matches the
		// state of a newly made object.
		confCreated = false;
		confMessage = null;
		healthCreated = false;
		healthMessage = null;
		reportsCreated = false;
		reportsMessage = null;
		indexCreated = false;
		indexMessage = null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getWizardId() {
		return wizardId;
	}

	public void setWizardId(String wizardId) {
		this.wizardId = wizardId;
	}

	public boolean isCanBeExecuted() {
		return canBeExecuted;
	}

	public void setCanBeExecuted(boolean canBeExecuted) {
		this.canBeExecuted = canBeExecuted;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public boolean isConfCreated() {
		return confCreated;
	}

	public void setConfCreated(boolean confCreated) {
		this.confCreated = confCreated;
	}

	public String getConfMessage() {
		return confMessage;
	}

	public void setConfMessage(String confMessage) {
		this.confMessage = confMessage;
	}

	public boolean isHealthCreated() {
		return healthCreated;
	}

	public void setHealthCreated(boolean healthCreated) {
		this.healthCreated = healthCreated;
	}

	public String getHealthMessage() {
		return healthMessage;
	}

	public void setHealthMessage(String healthMessage) {
		this.healthMessage = healthMessage;
	}

	public boolean isReportsCreated() {
		return reportsCreated;
	}

	public void setReportsCreated(boolean reportsCreated) {
		this.reportsCreated = reportsCreated;
	}

	public String getReportsMessage() {
		return reportsMessage;
	}

	public void setReportsMessage(String reportsMessage) {
		this.reportsMessage = reportsMessage;
	}

	public boolean isIndexCreated() {
		return indexCreated;
	}

	public void setIndexCreated(boolean indexCreated) {
		this.indexCreated = indexCreated;
	}

	public String getIndexMessage() {
		return indexMessage;
	}

	public void setIndexMessage(String indexMessage) {
		this.indexMessage = indexMessage;
	}

	public int getNumberOfModules() {
		return numberOfModules;
	}

	public void setNumberOfModules(int numberOfModules) {
		this.numberOfModules = numberOfModules;
	}

	public int getNumberOfLogs() {
		return numberOfLogs;
	}

	public void setNumberOfLogs(int numberOfLogs) {
		this.numberOfLogs = numberOfLogs;
	}

	public int getNumberOfReports() {
		return numberOfReports;
	}

	public void setNumberOfReports(int numberOfReports) {
		this.numberOfReports = numberOfReports;
	}
}
