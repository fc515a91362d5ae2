package zalmerio.eye.logic;

import java.util.HashSet;

/**
 * The meta data of the logic objects (workspaces, data sessions, transaction paradigms), with
 * those of their parents or members. The meta data manager loads the implementation by name, so
 * the site works without the logic part.
 */
public interface LogicMetaDataManager {

	/**
	 * @return the meta datas of the object of the given type and id, null when there is none
	 */
	public HashSet getMetaDatasByXplgObject(String type, String id, boolean searchInAncestors, boolean searchInDescendants);
}
