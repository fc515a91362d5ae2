/*
 * Holds id, name and description as plain mutable fields shared by all logic objects, and makes
 * them serializable and clonable.
 */
package zalmerio.logic.common;

import java.io.Serializable;

/**
 * Base of every logic object, paradigms and runtime instances alike: an id, a name and a
 * description.
 */
public abstract class LogicEntity implements Serializable, Cloneable {

	private static final long serialVersionUID = -2817458736213419977L;

	protected String id;
	protected String name;
	protected String description;

	public LogicEntity() {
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

	/**
	 * Public so callers can copy entities; Object.clone makes a shallow copy whose fields refer to
	 * the same objects.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Falls back to the id when there is no name; with neither it prints null.
	 */
	public String toString() {
		return name != null ? name : String.valueOf(id);
	}
}
