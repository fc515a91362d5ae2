/*
 * Holds a set of source members, filled by setMembers or addMembers; clone gives a copy with its
 * own set.
 */
package zalmerio.eye.data.filters.query;

import java.util.Collection;
import java.util.HashSet;

public class QueryFilterSourcesRequest implements Cloneable {
	protected HashSet members = new HashSet();

	/**
	 * @return the members
	 */
	public HashSet getMembers() {
		return members;
	}

	/**
	 * @param members
	 *            the members to set
	 */
	public void setMembers(HashSet members) {
		this.members = members;
	}

	public void addMembers(Collection col) {
		members.addAll(col);
	}

	/**
	 * The member set is copied shallowly, so adding to a clone's set leaves the original
	 * unchanged.
	 */
	protected Object clone() throws CloneNotSupportedException {
		QueryFilterSourcesRequest result = (QueryFilterSourcesRequest) super.clone();
		result.members = (HashSet) members.clone();
		return result;
	}
}
