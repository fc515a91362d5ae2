/*
 * A serializable bean for one paradigm info property, which ParadigmInfo holds and looks up by its
 * key.
 */
package zalmerio.logic.ui.conf;

import java.io.Serializable;

/**
 * An info property offered for paradigms (name, description, key, value), possibly set by
 * default.
 */
public class ParadigmInfoProperty implements Serializable, Cloneable {

	private static final long serialVersionUID = 7326054829713052113L;

	protected String name;
	protected String description;
	protected String key;
	protected String value;
	/**
	 * Selects the property for ParadigmInfo.getDefaultProperties; it is false unless set.
	 */
	protected boolean isDefault = false;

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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
