/*
 * Describes one node of the search context path by id, name and type. All three are fixed at
 * construction.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;

/**
 * A node of the search context path (server, application, module, log, ...).
 */
public class SearchNode implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	protected String id;

	protected String name;

	protected String type;

	public SearchNode(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * A shallow copy is enough because every field is an immutable String. If super.clone throws,
	 * an equal node is built from the same fields.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return new SearchNode(id, name, type);
		}
	}

	public String toString() {
		// Prints type and id only, for example "log:12" for a node of type "log" and id "12".
		return type + ":" + id;
	}
}
