/*
 * Gives each session its own graph of copied transaction paradigms, filled by
 * initTransactionParadigms and indexed by registerGraph. The function, rule, alert action and
 * status dimension maps are shared with the global repository, and the accounts, builders and
 * filters are fetched from it on every call. The online session's instance is made once, on first
 * use, and then reused.
 */
package zalmerio.logic.brain;

import java.util.Iterator;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;

/**
 * The configuration a data session runs with: a copy of the graphs of its transaction paradigms
 * (paradigms, edges and function edges), taken from the brain configuration repository when the
 * session starts, so that editing the configuration does not change a running session. Accounts,
 * builders, rules, actions and filters are those of the brain configuration repository.
 */
public class BrainSessionConfigurationRepository extends BrainConfigurationRepository {

	protected static Logger log = Logger.getLogger(BrainSessionConfigurationRepository.class);

	/**
	 * This id is the session whose configuration is kept in the single shared onlineRepository.
	 */
	public static final String ONLINE_SESSION_ID = "0";

	private static BrainSessionConfigurationRepository onlineRepository;

	public BrainSessionConfigurationRepository() {
		super();
		BrainConfigurationRepository rep = getGlobal();
		// The four maps are shared by reference, not copied, so changes in the global repository
		// show here. The check avoids pointing the maps at themselves when the global repository
		// is this object.
		if (rep != null && rep != this) {
			functionsMap = rep.functionsMap;
			rulesMap = rep.rulesMap;
			alertActions = rep.alertActions;
			statusDimensions = rep.statusDimensions;
		}
	}

	/**
	 * initTransactionParadigms and every delegating getter reach the global repository through
	 * this method, so overriding it redirects them all.
	 */
	protected BrainConfigurationRepository getGlobal() {
		return BrainConfigurationRepository.getRepository();
	}

	/**
	 * @return the configuration of the online session ("0"), made on first use from the
	 *         transaction paradigms the session uses
	 */
	public static synchronized BrainSessionConfigurationRepository getOnlineSessionConfigurationRepository() {
		// Built once under the class lock. Later calls return the same instance even if the
		// configuration has changed since.
		if (onlineRepository == null) {
			onlineRepository = new BrainSessionConfigurationRepository();
			String[] ids = null;
			try {
				ids = CtrlMgr.getInstance().getTransactionParadigmForSessionPradigm(ONLINE_SESSION_ID);
			} catch (Exception e) {
				log.error("Failed to get the transactions of the online session", e);
			}
			// If the session's transaction list could not be read, every transaction paradigm of
			// the global repository is copied instead.
			if (ids == null) {
				ids = collectIds(getRepository());
			}
			onlineRepository.initTransactionParadigms(ids);
		}
		return onlineRepository;
	}

	protected static String[] collectIds(BrainConfigurationRepository rep) {
		// The array is sized from the collection and then filled by iterating it, so the
		// collection must not change between the two reads.
		String[] ids = new String[rep.getTransactionsParadigms().size()];
		int i = 0;
		for (Iterator it = rep.getTransactionsParadigms().iterator(); it.hasNext();) {
			ids[i++] = ((TransactionParadigm) it.next()).getId();
		}
		return ids;
	}

	/**
	 * Copies the graph of each transaction paradigm (ids the brain configuration does not know are
	 * skipped) into this repository.
	 */
	public synchronized void initTransactionParadigms(String[] ids) {
		if (ids == null) {
			return;
		}
		BrainConfigurationRepository rep = getGlobal();
		for (int i = 0; i < ids.length; i++) {
			TransactionParadigm tran = rep.getTransactionParadigmById(ids[i]);
			// Unknown ids and ids already copied are skipped, so a repeat call with overlapping
			// ids adds only the new ones.
			if (tran == null || getTransactionParadigmById(ids[i]) != null) {
				continue;
			}
			// The clone may add this placeholder as a vertex with edges to the copy. Both are
			// taken out below, so only the copied paradigm graph stays.
			Object root = new Object();
			try {
				rep.cloneTransactionGraph(tran, root, configGraph);
			} catch (CloneNotSupportedException e) {
				log.error("Failed to copy transaction paradigm " + ids[i], e);
			}
			// This check also runs after a failed clone, so a placeholder that was partly added is
			// still removed.
			if (configGraph.containsVertex(root)) {
				List edges = configGraph.outgoingEdgesOf(root);
				// Removing from the end of the list keeps the remaining indices valid even if the
				// returned list shrinks as edges are removed.
				for (int j = edges.size() - 1; j >= 0; j--) {
					configGraph.removeEdge((Edge) edges.get(j));
				}
				configGraph.removeVertex(root);
			}
		}
		// Indexing walks the whole copied graph on every call, not only the parts just added.
		registerGraph();
	}

	/**
	 * Indexes the paradigms, edges and function edges of the copied graph.
	 */
	protected void registerGraph() {
		for (Iterator it = configGraph.vertexSet().iterator(); it.hasNext();) {
			Object v = it.next();
			if (v instanceof TransactionParadigm) {
				addTransactionParadigm((TransactionParadigm) v);
			} else if (v instanceof RoutineParadigm) {
				if (getRoutineParadigmById(((RoutineParadigm) v).getId()) == null) {
					addRoutineParadigm((RoutineParadigm) v);
				}
			}
			// Every node paradigm in the graph, of any kind, has its incoming and outgoing
			// function edges indexed.
			if (v instanceof NodeModelParadigm) {
				NodeModelParadigm node = (NodeModelParadigm) v;
				registerFunctionEdges(node.getIncomingRoutineFunctionEdge());
				registerFunctionEdges(node.getOutgoingRoutineFunctionEdge());
			}
		}
		for (Iterator it = configGraph.edgeSet().iterator(); it.hasNext();) {
			Object e = it.next();
			// Only inner and start edge paradigms are indexed; other kinds of edge stay in the
			// graph without an entry.
			if (e instanceof InnerEdgeParadigm) {
				addEdgeToMap((InnerEdgeParadigm) e);
			} else if (e instanceof StartEdgeParadigm) {
				addEdgeToMap((StartEdgeParadigm) e);
			}
		}
	}

	protected void registerFunctionEdges(NodeFunctionEdge[] edges) {
		for (int i = 0; edges != null && i < edges.length; i++) {
			// Null edges and edges without an id are skipped.
			if (edges[i] != null && edges[i].getId() != null) {
				functionsEdgesMap.put(edges[i].getId(), edges[i]);
			}
		}
	}

	/**
	 * Accounts, builders and filter access are not kept per session. Each call asks the global
	 * repository, so they always match its current state.
	 */
	public DBAccount getDbDataAccount() {
		return getGlobal().getDbDataAccount();
	}

	public DBAccount getDbOnlioneDataAccount() {
		return getGlobal().getDbOnlioneDataAccount();
	}

	public BrainTransactionConfigBuilder getTranConfigBuilder() {
		return getGlobal().getTranConfigBuilder();
	}

	public BrainRoutineConfigBuilder getRoutineConfigBuilder() {
		return getGlobal().getRoutineConfigBuilder();
	}

	public BrainEdgeConfigBuilder getEdgeConfigBuilder() {
		return getGlobal().getEdgeConfigBuilder();
	}

	public BrainDataFilterConfigBuilder getDataFilterBuilder() {
		return getGlobal().getDataFilterBuilder();
	}

	public DataFilterManager getDataFilterManager() {
		return getGlobal().getDataFilterManager();
	}
}
