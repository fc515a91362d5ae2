/*
 * Holds the id of a log for index operations, plus its log type when built from a browsing manager
 * or module member; toString gives the id alone.
 */
package zalmerio.eye.data.index;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.ModuleMember;

/**
 * The log an index operation is about: its id and, when known, its log type (null: to be looked
 * up from the log).
 */
public class IndexedObject {

	protected String id;

	/**
	 * Null when built from an id only, so a type check such as the proxy test in isIndexedAllowed
	 * does not match it.
	 */
	protected String type;

	public IndexedObject(String id) {
		this.id = id;
	}

	public IndexedObject(LinearBrowsingManager lbm) {
		this.id = lbm.getId();
		this.type = lbm.getType();
	}

	public IndexedObject(ModuleMember member) {
		this.id = member.getId();
		this.type = member.getLogType();
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String toString() {
		return id;
	}
}
