/*
 * Lets the workspace tree handle workspaces, data sessions and transaction paradigms alike,
 * through an id, a name, a type and child nodes.
 */
package zalmerio.logic.ui.ctrl;

import java.util.List;

/**
 * A node of the workspace tree: a workspace, a data session or a transaction paradigm.
 */
public interface LogicNode {

	public String getId();

	public String getName();

	public String getType();

	/**
	 * @return the nodes under this one
	 */
	public List getMembers();
}
