/*
 * Models one UI preference as a bean with an optional reference to another UIProperty. When a
 * reference is set, the name, key and value getters answer from it, recursively along a chain of
 * references, while id, type and group type are always its own. Properties sort by their resolved
 * name and key.
 */
package zalmerio.logic.ui.conf;

import java.io.Serializable;

/**
 * A display preference (type, key, value) of the logic screens, global, default or set for one
 * paradigm. A property may refer to another one (a routine taking its atomic paradigm's value);
 * name, key and value are then read from the referred property, the orig getters give its own.
 */
public class UIProperty implements Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = -5204361718417567617L;

	public static final String GLOBAL_GROUP_TYPE = "global";

	protected String id;
	protected String name;
	protected String type;
	protected String key;
	protected String value;
	protected String groupType;
	/**
	 * When not null, this supplies name, key and value through the getters; the property's own
	 * fields stay stored and readable through the orig getters.
	 */
	protected UIProperty referenceProperty;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return referenceProperty != null ? referenceProperty.getName() : name;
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

	public String getKey() {
		return referenceProperty != null ? referenceProperty.getKey() : key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return referenceProperty != null ? referenceProperty.getValue() : value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getOrigName() {
		return name;
	}

	public String getOrigKey() {
		return key;
	}

	public String getOrigValue() {
		return value;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public boolean isGlobal() {
		// The match ignores case, so "Global" also counts; a null group type is never global.
		return GLOBAL_GROUP_TYPE.equalsIgnoreCase(groupType);
	}

	public UIProperty getReferenceProperty() {
		return referenceProperty;
	}

	public void setReferenceProperty(UIProperty referenceProperty) {
		this.referenceProperty = referenceProperty;
	}

	/**
	 * Takes the values of the given property, keeping this object.
	 */
	public void set(UIProperty property) {
		if (property == null) {
			return;
		}
		id = property.id;
		name = property.name;
		type = property.type;
		key = property.key;
		value = property.value;
		groupType = property.groupType;
		// The reference is shared, not duplicated, so both objects then resolve through the same
		// referred property.
		referenceProperty = property.referenceProperty;
	}

	public Object clone() {
		try {
			// A shallow copy: the clone shares the same referenceProperty object.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/**
	 * Sorts by name, then key.
	 */
	public int compareTo(Object o) {
		// An argument that is not a UIProperty fails this cast with a ClassCastException.
		UIProperty other = (UIProperty) o;
		// Null names and keys compare as empty strings. Names ignore case and keys do not:
		// "Rate"/"b" sorts before "rate"/"c" because the names tie and "b" precedes "c".
		String n1 = getName() == null ? "" : getName();
		String n2 = other.getName() == null ? "" : other.getName();
		int result = n1.compareToIgnoreCase(n2);
		if (result != 0) {
			return result;
		}
		String k1 = getKey() == null ? "" : getKey();
		String k2 = other.getKey() == null ? "" : other.getKey();
		return k1.compareTo(k2);
	}

	public String toString() {
		// Type and key come from the property's own fields, while the value is resolved through
		// any reference.
		return type + "." + key + "=" + getValue();
	}
}
