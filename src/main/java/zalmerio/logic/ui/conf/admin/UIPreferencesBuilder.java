/*
 * Declares the storage operations behind the logic screens' UI preferences, which each subclass
 * implements against its own medium. setConfiguration lets a subclass read its settings from an
 * XML element and does nothing by default.
 */
package zalmerio.logic.ui.conf.admin;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.logic.ui.conf.UIProperties;
import zalmerio.logic.ui.conf.UIProperty;

/**
 * Stores the UI preferences of the logic screens: the default and global properties, and the
 * properties set for one paradigm (routine, atomic, transaction or edge; the query key names which).
 * The insert, update and delete methods tell whether they stored the change.
 */
public abstract class UIPreferencesBuilder {

	/**
	 * Logger named after the concrete subclass, since getClass is resolved at runtime.
	 */
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Does nothing here; a subclass overrides it when it needs settings from the configuration
	 * element.
	 */
	public void setConfiguration(Element elem) {
	}

	/**
	 * Loads the default and global properties into the UIPreferences.
	 */
	public abstract void loadConfiguration();

	public abstract boolean insertDefaultProperties(UIProperty property);

	public abstract boolean updateDefaultProperties(UIProperty property);

	/**
	 * Default properties are deleted by type and key, while global ones below are deleted by type
	 * and id.
	 */
	public abstract boolean deleteDefaultProperties(String type, String key);

	public abstract boolean insertGlobalProperties(UIProperty property);

	public abstract boolean updateGlobalProperties(UIProperty property);

	public abstract boolean deleteGlobalProperties(String type, String id);

	public abstract UIProperty getPropertyForEntity(String entityPaqradigmId, String queryKey, String type, String key,
			String groupType);

	public abstract UIProperties getAllPropertiesForEntity(String entityPaqradigmId, String queryKey,
			boolean includeDefaults, String groupType);

	public abstract boolean insertPropertyForEntity(String entityPaqradigmId, String queryKey, String queryLastId,
			UIProperty property);

	public abstract boolean deletePropertiesForEntity(String entityPaqradigmId, String queryKey);
}
