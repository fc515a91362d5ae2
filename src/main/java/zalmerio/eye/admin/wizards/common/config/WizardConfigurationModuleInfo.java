/*
 * Holds one folder found in an application's configuration, with its id, name, description and the
 * id of the folder that contains it, so folders can be linked into a tree by id.
 */
package zalmerio.eye.admin.wizards.common.config;

/**
 * A folder a configurator found in an application's configuration: the folder the logs it
 * describes are put in, and the folder it is in (by id).
 */
public class WizardConfigurationModuleInfo {

	protected String id;
	protected String name;
	protected String description;
	/**
	 * Id of the containing folder; it points at another instance's id, so a folder's parent is
	 * found by looking up that id rather than by holding a reference.
	 */
	protected String parentModuleId;

	public WizardConfigurationModuleInfo() {
	}

	public WizardConfigurationModuleInfo(String id, String name, String description, String parentModuleId) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.parentModuleId = parentModuleId;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getParentModuleId() {
		return parentModuleId;
	}

	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}
}
