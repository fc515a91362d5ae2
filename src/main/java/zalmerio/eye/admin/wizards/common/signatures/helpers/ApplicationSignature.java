/*
 * A plain mutable record with no logic beyond its defaults and its display string.
 */
package zalmerio.eye.admin.wizards.common.signatures.helpers;

/**
 * An installation of an application a wizard discovered: where it is, its version, the wizard it
 * belongs to, and whether the wizard can be run on it (with the reason when it cannot).
 */
public class ApplicationSignature {

	protected String id;
	protected String name;
	protected String path;
	protected String version;
	protected String wizardId;
	/**
	 * True by default; an installation counts as runnable until the flag is cleared, and message
	 * then holds the reason.
	 */
	protected boolean canBeExecuted = true;
	protected String message;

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

	/**
	 * Null fields print as "null". For example, name "app", version "2.1" and path "/opt/app" give
	 * "app 2.1 at /opt/app".
	 */
	public String toString() {
		return name + " " + version + " at " + path;
	}
}
