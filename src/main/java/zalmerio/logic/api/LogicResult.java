package zalmerio.logic.api;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Included in LogicApi<br/>
 * Is returned from LogicApi with the result
 */
public class LogicResult implements Serializable {

	private static final long serialVersionUID = -1537764215574227200L;
	

	/**
	 * This contains the Query, sent and executed in the ZalmeRio client
	 */
	public LogicQuery resultQuery = null;
	/**
	 * Summary result
	 */
	public SessionResult[] sesResult;
	public HashMap nodeIdToSessionResult = new HashMap();
	
	/**
	 * Each session result is indexed by its own nodeId, and a later entry with the same nodeId
	 * replaces an earlier one. A null array leaves the map empty.
	 */
	public LogicResult(LogicQuery query, SessionResult[] _sesResult) {
		resultQuery = query;
		sesResult = _sesResult;
		if (sesResult != null) {
			for (int i=0; i< _sesResult.length; i++)
			{
				nodeIdToSessionResult.put(_sesResult[i].nodeId, _sesResult[i]);
			}
			

		} else
			return;
	}
	

	public LogicResult() {
		
	}
	
	/**
	 * Replaces any result already stored for this node.
	 */
	public void addResultForNode(String nodeId, SessionResult _sesResult) {
		nodeIdToSessionResult.put(nodeId, _sesResult);
	}

	

	public LogicQuery getResultQuery() {
		return resultQuery;
	}

	public void setResultQuery(LogicQuery resultQuery) {
		this.resultQuery = resultQuery;
	}
}
