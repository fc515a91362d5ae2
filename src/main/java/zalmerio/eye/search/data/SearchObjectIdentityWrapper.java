/*
 * Holds the id and name an event is tagged with.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

/**
 * Id and name of an object (filter, log, ...) an event is tagged with.
 */
public class SearchObjectIdentityWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;

	protected String name;

	public SearchObjectIdentityWrapper() {
	}

	public SearchObjectIdentityWrapper(String id, String name) {
		this.id = id;
		this.name = name;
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

	public String toString() {
		// Shows the name, or the id when there is no name. With both null it returns null.
		return name != null ? name : id;
	}
}
