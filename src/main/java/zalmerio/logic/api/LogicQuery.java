/*
 * Request of a logic query: parallel arrays in which projectId[i] is asked about on nodeId[i].
 * Nothing here checks that the two arrays have the same length.
 */
package zalmerio.logic.api;

import java.io.Serializable;

/**
 * Included in LogicApi<br/>
 * The projects (data sessions) asked about, paired by index with the nodes that run them.
 */
public class LogicQuery implements Serializable {

	private static final long serialVersionUID = -3127715408016437962L;

	public String[] projectId;
	public String[] nodeId;

	public LogicQuery() {
	}

	public LogicQuery(String[] projectId, String[] nodeId) {
		this.projectId = projectId;
		this.nodeId = nodeId;
	}
}
