/*
 * Hands out edge status logics by key, with one shared registry built once by the private
 * constructor. Each logic is registered under two keys: its adapter name (TIME, TOPOLOGY) and its
 * own status type ("3", "4"). Both keys point to the same instance. Lookups never return the
 * registered instance itself, only what its clone returns.
 */
package zalmerio.logic.edge.status;

import java.util.HashMap;

/**
 * Supplies a copy of the edge status logic registered for a status adapter type (TIME, TOPOLOGY)
 * or status dimension ("3", "4").
 */
public class EdgeStatusLogicFactory {

	private static final EdgeStatusLogicFactory current = new EdgeStatusLogicFactory();

	public static final String TIME_LOGIC = "TIME";
	public static final String TOPOLOGY_LOGIC = "TOPOLOGY";

	/**
	 * Holds four keys but only two logic instances, because the dimension keys reuse the objects
	 * stored under the adapter names.
	 */
	private HashMap logics = new HashMap();

	private EdgeStatusLogicFactory() {
		logics.put(TIME_LOGIC, new EdgeTimeStatusLogic());
		logics.put(TOPOLOGY_LOGIC, new EdgeTopologyStatusLogic());
		// Reads the instance back from the map, so "3" and TIME share one logic object instead of
		// getting two separate ones.
		logics.put(EdgeTimeStatusLogic.EDGE_TIME_STATUS_TYPE, logics.get(TIME_LOGIC));
		logics.put(EdgeTopologyStatusLogic.EDGE_TOPOLOGY_STATUS_TYPE, logics.get(TOPOLOGY_LOGIC));
	}

	public static synchronized EdgeStatusLogicFactory getInstance() {
		return current;
	}

	public EdgeStatusLogic getEdgeStatusLogic(String edgeParadigmId, String statusType) {
		// The edge paradigm id is not consulted, so the result depends on the status type alone.
		return getEdgeStatusLogic(statusType);
	}

	/**
	 * @return a clone of the registered logic, or null if none is registered for the type
	 */
	public EdgeStatusLogic getEdgeStatusLogic(String statusType) {
		EdgeStatusLogic result = (EdgeStatusLogic) logics.get(statusType);
		// An unknown type, including null, gives null; a known type gives a fresh clone, so state
		// a caller sets on it does not reach the registry.
		return result == null ? null : (EdgeStatusLogic) result.clone();
	}
}
