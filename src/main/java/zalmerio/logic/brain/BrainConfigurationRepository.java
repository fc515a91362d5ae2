/*
 * Keeps the brain's configuration in memory: transaction and routine paradigms, edges, functions,
 * function edges, rules, alert actions and status names, each in a hash map keyed by id. Alongside
 * the maps it keeps a directed graph whose vertices are transaction and routine paradigms. The
 * maps and the graph are filled by separate calls, so callers must add a paradigm both to its map
 * and as a vertex, and an edge both to edgesMap and to the graph. Graph walks driven by
 * outgoingEdgesOf order a transaction's routines, copy a transaction into a new graph, mark opener
 * and closer flags, and test logic types. Data filters live in the shared DataFilterManager, and
 * reset swaps every collection for a fresh one.
 */
package zalmerio.logic.brain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;

import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.admin.xml.transaction.XMLTransactionsParadigmBuilder;
import zalmerio.logic.brain.configRepository.BrainDataFilterConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainEdgeConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainRoutineConfigBuilder;
import zalmerio.logic.brain.configRepository.BrainTransactionConfigBuilder;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.edge.EdgeParadigm;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.SimpleEdgeParadigm;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.functions.Function;
import zalmerio.logic.functions.FunctionEdge;
import zalmerio.logic.functions.NodeFunctionEdge;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.Rule;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.util.LogicMediaManager;
import zalmerio.logic.util.LogicUserContext;

/**
 * Configuration repository of brain.
 */
public class BrainConfigurationRepository {
	/**
	 * Created eagerly when the class loads and handed out by getRepository. The constructor is
	 * public, so further independent instances can also be made.
	 */
	private static BrainConfigurationRepository repository = new BrainConfigurationRepository();
	protected BrainTransactionConfigBuilder tranConfigBuilder;
	protected BrainRoutineConfigBuilder routineConfigBuilder;
	protected BrainEdgeConfigBuilder edgeConfigBuilder;
	protected BrainDataFilterConfigBuilder dataFilterConfigBuilder;
	protected LogicMediaManager logicMediaManager;
	protected DataFilterManager dataFilterManager;
	/**
	 * Routine paradigms keyed by their own id. Atomic routines are also listed in
	 * atomicsIdsToRoutineMap, and only addRoutineParadigm and removeRoutineParadigm keep the two
	 * in step.
	 */
	protected HashMap routineParadigmsMap;
	protected HashMap transactionParadigmsMap;
	/**
	 * Maps an atomic paradigm id to a List of the AtomicRoutineParadigm objects built on it.
	 */
	protected HashMap atomicsIdsToRoutineMap;
	/**
	 * Initialised here rather than in the constructor. reset replaces it along with the other
	 * maps.
	 */
	protected HashMap functionsMap = new HashMap();

	protected HashMap functionsEdgesMap = new HashMap();
	protected HashMap rulesMap;
	protected HashMap edgesMap;
	protected HashMap filtersMap;
	/**
	 * Vertices are NodeModelParadigm objects. Edges enter only through addEdge, whatever edgesMap
	 * holds.
	 */
	protected LogicDirectedGraph configGraph;
	protected zalmerio.eye.media.db.DBAccount dbDataAccount;
	protected zalmerio.eye.media.db.DBAccount dbOnlineAccount;
	/**
	 * Maps a status dimension id to its display name; getStatusName falls back to the id itself.
	 */
	protected HashMap statusDimensions;
	protected HashMap alertActions;

	/**
	 * @return boolean
	 */
	public boolean isFileRepository() {
		// instanceof is false for null, so this also returns false before any transaction builder
		// has been set.
		return getTranConfigBuilder() instanceof XMLTransactionsParadigmBuilder;
	}

	public BrainConfigurationRepository() {
		this.routineParadigmsMap = new HashMap();
		this.atomicsIdsToRoutineMap = new HashMap();
		this.transactionParadigmsMap = new HashMap();
		this.edgesMap = new HashMap();
		this.filtersMap = new HashMap();
		this.statusDimensions = new HashMap();
		this.rulesMap = new HashMap();
		this.alertActions = new HashMap();
		// The factory supplies a plain EdgeParadigm whenever the graph builds an edge itself from
		// two vertices. reset installs an identical factory.
		this.configGraph = new LogicDirectedGraph(new EdgeFactory() {
			public Edge createEdge(Object sourceVertex, Object targetVertex) {
				return new EdgeParadigm();
			}
		});
		// Data filters are looked up and removed through this shared manager rather than through a
		// map of this class.
		dataFilterManager = DataFilterManager.getInstance();
	}

	/**
	 * @return BrainConfigurationRepository
	 */
	public static BrainConfigurationRepository getRepository() {
		return repository;
	}

	/**
	 * @return DBAccount
	 */
	public zalmerio.eye.media.db.DBAccount getDbDataAccount() {
		return dbDataAccount;
	}

	/**
	 * @param dbDataAccount
	 */
	public void setDbDataAccount(zalmerio.eye.media.db.DBAccount dbDataAccount) {
		this.dbDataAccount = dbDataAccount;
	}

	/**
	 * @return DBAccount
	 */
	public zalmerio.eye.media.db.DBAccount getDbOnlioneDataAccount() {
		return dbOnlineAccount;
	}

	/**
	 * @param _dbOnlineAccount
	 */
	public void setDbOnlineAccount(
			zalmerio.eye.media.db.DBAccount _dbOnlineAccount) {
		this.dbOnlineAccount = _dbOnlineAccount;
	}

	/**
	 * @param func
	 */
	public void addFunction(Function func) {
		// Keyed by func.getId(). A later function with the same id replaces the earlier one.
		functionsMap.put(func.getId(), func);
	}

	/**
	 * @param id
	 * @return Function
	 */
	public Function getFunction(String id) {
		// HashMap accepts a null key, so this guard means an entry stored under a null id can
		// never be returned by this getter.
		if (id == null) {
			return null;
		}
		return (Function) functionsMap.get(id);
	}

	/**
	 * @param id
	 */
	public void removeFunction(String id) {
		if (id == null) {
			return;
		}
		functionsMap.remove(id);
	}

	/**
	 * @param func
	 */
	public void addRoutineFunctionEdge(FunctionEdge func) {
		// Kept apart from functionsMap, so a function and a function edge may share an id without
		// clashing.
		this.functionsEdgesMap.put(func.getId(), func);
	}

	/**
	 * @param id
	 * @return NodeFunctionEdge
	 */
	public NodeFunctionEdge getFunctionEdge(String id) {
		if (id == null) {
			return null;
		}
		return (NodeFunctionEdge) functionsEdgesMap.get(id);
	}

	/**
	 * @param id
	 */
	public void removeFunctionEdge(String id) {
		if (id == null) {
			return;
		}
		functionsEdgesMap.remove(id);
	}

	/**
	 * @param id
	 * @return FilterCollection
	 */
	public FilterCollection getDataFilter(String id) {
		// Resolved entirely by the DataFilterManager.
		return dataFilterManager.getFilterCollection(id);
	}

	/**
	 * @param id
	 */
	public void removeDataFilter(String id) {
		dataFilterManager.removeFilterCollection(id);
	}

	/**
	 * @param action
	 */
	public void addAlertAction(AlertAction action) {
		// Keyed by action id. Adding an action whose id is already present replaces the earlier
		// one.
		this.alertActions.put(action.getId(), action);
	}

	/**
	 * @param id
	 * @return AlertAction
	 */
	public AlertAction getAlertAction(String id) {
		if (id == null) {
			return null;
		}
		return (AlertAction) alertActions.get(id);
	}

	/**
	 * @param id
	 */
	public void removeAlertAction(String id) {
		if (id == null) {
			return;
		}
		alertActions.remove(id);
	}

	/**
	 * @param id
	 * @return boolean
	 */
	public boolean isContainAlertAction(String id) {
		// Has no null guard, unlike the get and remove methods. A null id is true only if some
		// action was stored under a null id.
		return alertActions.containsKey(id);
	}

	/**
	 * @param rule
	 */
	public void addRule(Rule rule) {
		// Keyed by rule id. Duplicates replace earlier entries.
		rulesMap.put(rule.getId(), rule);
	}

	/**
	 * @param id
	 * @return Rule
	 */
	public Rule getRule(String id) {
		if (id == null) {
			return null;
		}
		return (AbstractRule) rulesMap.get(id);
	}

	/**
	 * @param id
	 */
	public void removeRule(String id) {
		if (id == null) {
			return;
		}
		rulesMap.remove(id);
	}

	/**
	 * @param routine
	 */
	public void addRoutineParadigm(RoutineParadigm routine) {
		// Indexes the routine twice: by its own id, and for atomic routines also in the list under
		// its atomic paradigm id. Re-adding a routine replaces the map entry but appends to the
		// list again. For example, adding R1 and R2 with atomic id A and then R1 once more leaves
		// the list as [R1, R2, R1].
		routineParadigmsMap.put(routine.getId(), routine);
		if (routine instanceof AtomicRoutineParadigm) {
			AtomicRoutineParadigm atomicRoutine = (AtomicRoutineParadigm) routine;
			List list = (List) atomicsIdsToRoutineMap.get(atomicRoutine
					.getAtomicParadigmID());
			// The list for an atomic id is created lazily when the first routine for that id is
			// added.
			if (list == null) {
				list = new ArrayList();
				atomicsIdsToRoutineMap.put(atomicRoutine.getAtomicParadigmID(),
						list);
			}
			list.add(atomicRoutine);
		}
	}

	/**
	 * @param routineParadigmId
	 * @return RoutineParadigm
	 */
	public RoutineParadigm getRoutineParadigmById(String routineParadigmId) {
		if (routineParadigmId == null) {
			return null;
		}
		return (RoutineParadigm) routineParadigmsMap.get(routineParadigmId);
	}

	/**
	 * @return RoutineParadigm[]
	 */
	public RoutineParadigm[] getRoutinesParadigm() {
		// Order follows HashMap iteration and is unspecified. The transaction-based lookups below
		// return results sorted by id.
		Collection collection = routineParadigmsMap.values();
		return (RoutineParadigm[]) collection
				.toArray(new RoutineParadigm[collection.size()]);
	}

	/**
	 * @param atomicParadigmId
	 * @return RoutineParadigm[]
	 */
	public RoutineParadigm[] getRoutineParadigmsByAtomicId(
			String atomicParadigmId) {
		if (atomicParadigmId == null) {
			// Returns an empty array rather than null, so callers can loop over the result
			// directly.
			return new RoutineParadigm[] {};
		}
		List list = (List) atomicsIdsToRoutineMap.get(atomicParadigmId);
		if (list == null) {
			return new RoutineParadigm[] {};
		}
		// Returns a new array, so callers cannot change the stored list through it.
		return (RoutineParadigm[]) list.toArray(new RoutineParadigm[list.size()]);
	}

	/**
	 * @param transParadigmId
	 * @return RoutineParadigm[]
	 */
	public RoutineParadigm[] getRoutineParadigmsByTransactionParadigmId(
			String transParadigmId) {
		if (transParadigmId == null) {
			return new RoutineParadigm[] {};
		}
		// Scans every routine and keeps those whose transaction paradigm id equals the argument.
		List result = new LinkedList();
		for (Iterator it = routineParadigmsMap.values().iterator(); it
				.hasNext();) {
			RoutineParadigm rp = (RoutineParadigm) it.next();
			if (rp.getTransactionParadigmId().equals(transParadigmId)) {
				result.add(rp);
			}
		}
		// Sorts by String.compareTo on routine ids, which is lexicographic. For example, ids R10,
		// R2 and R1 come out as R1, R10, R2.
		Collections.sort(result, new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				if (obj1 == null) {
					return -1;
				}
				if (obj2 == null) {
					return 1;
				}
				RoutineParadigm rp1 = (RoutineParadigm) obj1;
				RoutineParadigm rp2 = (RoutineParadigm) obj2;
				return rp1.getId().compareTo(rp2.getId());
			}
		});
		return (RoutineParadigm[]) result.toArray(new RoutineParadigm[result
				.size()]);
	}

	/**
	 * @param transParadigmIds
	 * @return RoutineParadigm[]
	 */
	public RoutineParadigm[] getRoutineParadigmsByTransactionParadigmIds(
			String[] transParadigmIds) {
		if ((transParadigmIds == null) || (transParadigmIds.length == 0)) {
			return new RoutineParadigm[] {};
		}
		// A HashSet gives quick membership checks per routine and collapses duplicate ids in the
		// argument.
		HashSet trans = new HashSet();
		for (int i = 0; i < transParadigmIds.length; i++) {
			trans.add(transParadigmIds[i]);
		}
		List result = new LinkedList();
		for (Iterator it = routineParadigmsMap.values().iterator(); it
				.hasNext();) {
			RoutineParadigm rp = (RoutineParadigm) it.next();
			if (trans.contains(rp.getTransactionParadigmId())) {
				result.add(rp);
			}
		}
		Collections.sort(result, new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				if (obj1 == null) {
					return -1;
				}
				if (obj2 == null) {
					return 1;
				}
				RoutineParadigm rp1 = (RoutineParadigm) obj1;
				RoutineParadigm rp2 = (RoutineParadigm) obj2;
				return rp1.getId().compareTo(rp2.getId());
			}
		});
		return (RoutineParadigm[]) result.toArray(new RoutineParadigm[result
				.size()]);
	}

	/**
	 * @param filterCollectionId
	 * @return RoutineParadigm[]
	 */
	public RoutineParadigm[] getRoutineParadigmsByDataFilterId(
			String filterCollectionId) {
		// The empty results differ by case: a null id, an unknown collection or a collection with
		// no filters give null, while a first filter that is not an AtomicDataFilter gives an
		// empty array.
		if (filterCollectionId == null) {
			return null;
		}
		FilterCollection fc = this.getDataFilterManager()
				.getFilterCollection(filterCollectionId);
		if ((fc == null) || (fc.getFilters().size() == 0)) {
			return null;
		}
		HashSet set = new HashSet();
		// Only the first filter of the collection matters. Its atomic paradigm id picks the
		// candidate routines.
		Filter filter = (Filter) fc.getFilters().get(0);
		if ((filter == null) || !(filter instanceof AtomicDataFilter)) {
			return (RoutineParadigm[]) set.toArray(new RoutineParadigm[set
					.size()]);
		}
		AtomicDataFilter adf = (AtomicDataFilter) filter;
		RoutineParadigm[] routines = getRoutineParadigmsByAtomicId(adf
				.getAtomicParadigmId());
		// A candidate is kept only when its transaction's filtersForRoutinesMap lists this
		// filter's id under the routine's id. The set drops duplicates, and the result order is
		// unspecified.
		for (int i = 0; i < routines.length; i++) {
			TransactionParadigm tran = getTransactionParadigmById(routines[i]
					.getTransactionParadigmId());
			if (((HashSet) tran.getFiltersForRoutinesMap().get(
					routines[i].getId())).contains(adf.getId())) {
				set.add(routines[i]);
			}
		}
		return (RoutineParadigm[]) set.toArray(new RoutineParadigm[set.size()]);
	}

	/**
	 * @param nodeModelParadigm
	 */
	public void removeNodeModelParadigm(NodeModelParadigm nodeModelParadigm) {
		// Dispatches on the node type string: "TransactionParadigm" or "routineParadigm", with
		// different capitalisation. Any other type is ignored. Only the maps change here; the
		// graph vertex stays until removeVertex is called.
		if (nodeModelParadigm.getNodeType().equals("TransactionParadigm")) {
			removeTransactionParadigm((TransactionParadigm) nodeModelParadigm);
		} else if (nodeModelParadigm.getNodeType().equals("routineParadigm")) {
			removeRoutineParadigm((RoutineParadigm) nodeModelParadigm);
		}
	}

	/**
	 * @param routine
	 */
	public void removeRoutineParadigm(RoutineParadigm routine) {
		// Mirrors addRoutineParadigm. List.remove drops one equal occurrence, so a routine that
		// was added twice still has one list entry left.
		routineParadigmsMap.remove(routine.getId());
		if (routine instanceof AtomicRoutineParadigm) {
			AtomicRoutineParadigm atomicRoutine = (AtomicRoutineParadigm) routine;
			List list = (List) atomicsIdsToRoutineMap.get(atomicRoutine
					.getAtomicParadigmID());
			if (list != null) {
				list.remove(atomicRoutine);
			}
		}
	}

	/**
	 * @param transaction
	 */
	public void addTransactionParadigm(TransactionParadigm transaction) {
		// Transactions have only this id map and no secondary index.
		transactionParadigmsMap.put(transaction.getId(), transaction);
	}

	/**
	 * @param transaction
	 */
	public void removeTransactionParadigm(TransactionParadigm transaction) {
		transactionParadigmsMap.remove(transaction.getId());
	}

	/**
	 * @param transactionParadigmId
	 * @return TransactionParadigm
	 */
	public TransactionParadigm getTransactionParadigmById(
			String transactionParadigmId) {
		if (transactionParadigmId == null) {
			return null;
		}
		return (TransactionParadigm) transactionParadigmsMap
				.get(transactionParadigmId);
	}

	/**
	 * @return Collection
	 */
	public Collection getTransactionsParadigms() {
		// Returns the map's live values view, so later additions and removals show through it.
		return this.transactionParadigmsMap.values();
	}

	/**
	 * @param userContext
	 * @return Collection
	 */
	public Collection getTransactionsParadigms(UserContext userContext) {
		// Without a user context the live values view is returned unfiltered. Otherwise a new list
		// holds only the transactions that LogicUserContext reports as visible.
		Collection col = this.transactionParadigmsMap.values();
		if ((col == null) || (userContext == null)) {
			return col;
		}
		List list = new LinkedList();
		for (Iterator it = col.iterator(); it.hasNext();) {
			TransactionParadigm tran = (TransactionParadigm) it
					.next();
			if (LogicUserContext.isTransactionVisible(userContext, tran)) {
				list.add(tran);
			}
		}
		return list;
	}

	/**
	 * @param edge
	 */
	public void addEdgeToMap(InnerEdgeParadigm edge) {
		// Inner and start edges share edgesMap. An inner and a start edge with the same id
		// overwrite each other, and each getter casts the stored value to its own type.
		this.edgesMap.put(edge.getId(), edge);
	}

	/**
	 * @param edge
	 */
	public void removeEdgeFromMap(NodesEdgeParadigm edge) {
		// Removes by id from the map only. Use removeEdge to take the edge out of the graph.
		this.edgesMap.remove(edge.getId());
	}

	/**
	 * @param id
	 * @return InnerEdgeParadigm
	 */
	public InnerEdgeParadigm getEdgeParadigm(String id) {
		if (id == null) {
			return null;
		}
		return (InnerEdgeParadigm) edgesMap.get(id);
	}

	/**
	 * @param edge
	 */
	public void addEdgeToMap(StartEdgeParadigm edge) {
		this.edgesMap.put(edge.getId(), edge);
	}

	/**
	 * @param edge
	 */
	public void removeEdgeFromMap(StartEdgeParadigm edge) {
		this.edgesMap.remove(edge.getId());
	}

	/**
	 * @param id
	 * @return StartEdgeParadigm
	 */
	public StartEdgeParadigm getStartEdgeParadigm(String id) {
		if (id == null) {
			return null;
		}
		return (StartEdgeParadigm) edgesMap.get(id);
	}

	/**
	 * @return LogicDirectedGraph
	 */
	public LogicDirectedGraph getConfigurationGraph() {
		return this.configGraph;
	}

	/**
	 * @param configGraph
	 */
	public void setConfigurationGraph(LogicDirectedGraph configGraph) {
		// Replaces the graph wholesale. The paradigm maps are left as they are, so they may no
		// longer match its vertices.
		this.configGraph = configGraph;
	}

	/**
	 * @param transactionPardigm
	 * @return boolean
	 */
	public boolean containsVertex(TransactionParadigm transactionPardigm) {
		return configGraph.containsVertex(transactionPardigm);
	}

	/**
	 * @param routineParadigm
	 * @return boolean
	 */
	public boolean containsVertex(RoutineParadigm routineParadigm) {
		return configGraph.containsVertex(routineParadigm);
	}

	/**
	 * @param nodeModelParadigm
	 */
	public void addVertex(NodeModelParadigm nodeModelParadigm) {
		configGraph.addVertex(nodeModelParadigm);

	}

	/**
	 * @param nodeModelParadigm
	 */
	public void removeVertex(NodeModelParadigm nodeModelParadigm) {
		configGraph.removeVertex(nodeModelParadigm);
	}

	/**
	 * @param edge
	 */
	public void addEdge(NodesEdgeParadigm edge) {
		// Places the edge in the graph only. addEdgeToMap must be called as well for id lookups to
		// find it.
		configGraph.addEdge(edge);
	}

	/**
	 * @param edge
	 */
	public void removeEdge(NodesEdgeParadigm edge) {
		configGraph.removeEdge(edge);
	}

	/**
	 * @param transactionPardigm
	 * @param routineParadigm
	 * @return boolean
	 */
	public boolean containsEdge(TransactionParadigm transactionPardigm,
			RoutineParadigm routineParadigm) {
		return configGraph.containsEdge(transactionPardigm, routineParadigm);
	}

	/**
	 * @param routineParadigmSource
	 * @param routineParadigmTarget
	 * @return boolean
	 */
	public boolean containsEdge(RoutineParadigm routineParadigmSource,
			RoutineParadigm routineParadigmTarget) {
		return configGraph.containsEdge(routineParadigmSource,
				routineParadigmTarget);
	}

	/**
	 * @param routineParadigmSource
	 * @param routineParadigmTarget
	 * @return RoutineEdgeParadigm
	 */
	public RoutineEdgeParadigm getRoutineEdge(
			RoutineParadigm routineParadigmSource,
			RoutineParadigm routineParadigmTarget) {
		// The edge found for the source and target pair is cast to RoutineEdgeParadigm.
		return (RoutineEdgeParadigm) configGraph.getEdge(routineParadigmSource,
				routineParadigmTarget);
	}

	/**
	 * @param transactionPardigm
	 * @param routineParadigmTarget
	 * @return StartEdgeParadigm
	 */
	public StartEdgeParadigm getTranToRoutineEdge(
			TransactionParadigm transactionPardigm,
			RoutineParadigm routineParadigmTarget) {
		// The edge from the transaction to the routine is cast to StartEdgeParadigm.
		return (StartEdgeParadigm) configGraph.getEdge(transactionPardigm,
				routineParadigmTarget);
	}

	/**
	 * @param routineParadigm
	 * @return List
	 */
	public List outgoingEdgesOf(NodeModelParadigm routineParadigm) {
		// Every graph walk in this class uses this method: ordering, cloning, optimisation and
		// logic-type checks.
		return configGraph.outgoingEdgesOf(routineParadigm);
	}

	/**
	 * @param routineParadigm
	 * @return List
	 */
	public List incomingEdgesOf(NodeModelParadigm routineParadigm) {
		return configGraph.incomingEdgesOf(routineParadigm);
	}

	/**
	 * @param alert
	 * @return AlertAction[]
	 */
	public AlertAction[] getActionsForAlert(LogicAlert alert) {
		// The alert's entity type, paradigm id and event type together select the actions.
		return getActions(alert.getEntityType(), alert.getEntityParadigmId(),
				alert.getEventType());
	}

	/**
	 * @param entityType
	 * @param paradigmId
	 * @param eventType
	 * @return AlertAction[]
	 */
	protected AlertAction[] getActions(String entityType, String paradigmId,
			String eventType) {
		// Only the "Transaction" and "Edge" entity types are resolved. Any other type, an unknown
		// id or a paradigm with no actions yields an empty array. For example, entityType
		// "Routine" returns an empty array.
		if (entityType == null) {
			return new AlertAction[] {};
		}
		AlertAction[] actions = null;
		if (entityType.equals("Transaction")) {
			TransactionParadigm paradigm = getTransactionParadigmById(paradigmId);
			if (paradigm != null) {
				actions = paradigm.getActions(eventType);
			}
		} else if (entityType.equals("Edge")) {
			InnerEdgeParadigm paradigm = getEdgeParadigm(paradigmId);
			if (paradigm != null) {
				actions = paradigm.getActions(eventType);
			}
		}
		if (actions == null) {
			actions = new AlertAction[] {};
		}
		return actions;
	}

	/**
	 * @return HashMap
	 */
	public HashMap getStatusDimensions() {
		return statusDimensions;
	}

	/**
	 * @param statusDimensions
	 */
	public void setStatusDimensions(HashMap statusDimensions) {
		this.statusDimensions = statusDimensions;
	}

	/**
	 * @param dimId
	 * @return String
	 */
	public String getStatusName(String dimId) {
		// Falls back to the id itself when no name is mapped. For example, an unmapped "D7"
		// returns "D7".
		String result = (String) statusDimensions.get(dimId);
		if (result == null) {
			result = dimId;
		}
		return result;
	}

	/**
	 * @param tran
	 * @return List
	 */
	public List getOrderRoutinePdgmForTranPdgm(TransactionParadigm tran) {
		// Builds the ordered list of nodes reachable from the transaction. The first loop takes
		// the transaction's direct edge targets in edge order. A sub-transaction target is
		// expanded recursively and its whole list appended; any other target is appended unless
		// already present.
		LinkedList list = new LinkedList();
		if (tran == null) {
			return list;
		}
		List edges = outgoingEdgesOf(tran);
		for (int i = 0; i < edges.size(); i++) {
			NodesEdgeParadigm edge = (NodesEdgeParadigm) edges.get(i);
			NodeModelParadigm target = edge.getTargetParadigm();
			if (target instanceof TransactionParadigm) {
				List tmp = getOrderRoutinePdgmForTranPdgm((TransactionParadigm) target);
				if (tmp != null) {
					list.addAll(tmp);
				}
			} else if (!list.contains(target)) {
				list.addLast(target);
			}
		}
		// The list grows while this loop walks it, because size is re-read on each pass, which
		// makes the walk breadth-first. For example, with T->A, A->B, A->C and B->C the first loop
		// gives [A]. Visiting A appends B and C, and visiting B skips C because it is already
		// listed, so the result is [A, B, C].
		for (int i = 0; i < list.size(); i++) {
			edges = outgoingEdgesOf((NodeModelParadigm) list.get(i));
			for (int t = 0; t < edges.size(); t++) {
				NodesEdgeParadigm edge = (NodesEdgeParadigm) edges.get(t);
				NodeModelParadigm target = edge.getTargetParadigm();
				if (target instanceof TransactionParadigm) {
					List tmp = getOrderRoutinePdgmForTranPdgm((TransactionParadigm) target);
					if (tmp != null) {
						list.addAll(tmp);
					}
				} else if (!list.contains(target)) {
					list.addLast(target);
				}
			}

		}

		return list;
	}

	/**
	 * @param tran
	 * @param root
	 * @return LogicDirectedGraph
	 * @throws CloneNotSupportedException
	 */
	public LogicDirectedGraph cloneTransactionGraph(TransactionParadigm tran,
			Object root) throws CloneNotSupportedException {
		// The new graph reuses the configuration graph's edge factory. root can be any object and
		// becomes the parent vertex of the cloned transaction.
		LogicDirectedGraph graph = new LogicDirectedGraph(configGraph
				.getEdgeFactory());
		return cloneTransactionGraph(tran, root, graph);
	}

	/**
	 * @param tran
	 * @param root
	 * @param graph
	 * @return LogicDirectedGraph
	 * @throws CloneNotSupportedException
	 */
	public LogicDirectedGraph cloneTransactionGraph(TransactionParadigm tran,
			Object root, LogicDirectedGraph graph)
			throws CloneNotSupportedException {
		// root is added only if absent, so several transactions can be cloned under one root into
		// a shared graph through this overload.
		if (!graph.containsVertex(root)) {
			graph.addVertex(root);
		}
		// Edges are read from the original transaction before tran is replaced by its clone,
		// because only the original is a vertex of configGraph.
		List edges = outgoingEdgesOf(tran);
		tran = (TransactionParadigm) tran.clone();
		graph.addVertex(tran);
		// A SimpleEdgeParadigm links root to the cloned transaction.
		graph.addEdge(new SimpleEdgeParadigm(root, tran));
		// nodes maps "nodeType$id" to the copy made for that node. funcEdges maps a function edge
		// id to its copy. Together they ensure that shared nodes are copied once and that walks
		// around cycles end.
		HashMap nodes = new HashMap();
		HashMap funcEdges = new HashMap();

		for (int i = 0; i < edges.size(); i++) {
			// Each outgoing edge is cloned, and only start edges are followed. Other edge types
			// are not copied at this level.
			NodesEdgeParadigm logicEdge = (NodesEdgeParadigm) ((Edge) edges
					.get(i)).clone();
			if (logicEdge instanceof StartEdgeParadigm) {
				StartEdgeParadigm edge = (StartEdgeParadigm) logicEdge;
				// The target's transaction id is set to the cloned transaction's id before
				// cloneSubGraph copies the target, so the copy carries that id.
				edge.getTargetParadigm().setTransactionParadigmId(tran.getId());
				// All start edges share the same memo maps, so a routine reached from two start
				// edges is cloned once, as in cloneSubTransactionGraph.
				NodeModelParadigm nodeParadigm = cloneSubGraph(edge
						.getTargetParadigm(), graph, nodes, funcEdges);
				// The cloned edge is rewired to run from the cloned transaction to the copied
				// target before it enters the new graph.
				edge.setSourcetransactionParadigm(tran);
				edge.setTargetParadigm(nodeParadigm);
				graph.addEdge(edge);
			}
		}
		return graph;
	}

	/**
	 * @param graph
	 * @param tran
	 * @param nodes
	 * @param funcEdges
	 * @return NodeModelParadigm
	 * @throws CloneNotSupportedException
	 */
	public NodeModelParadigm cloneSubTransactionGraph(LogicDirectedGraph graph,
			TransactionParadigm tran, HashMap nodes, HashMap funcEdges)
			throws CloneNotSupportedException {
		// Same steps as cloneTransactionGraph for a nested transaction, but with no root edge. The
		// returned clone is what cloneSubGraph links its caller to.
		List edges = outgoingEdgesOf(tran);
		tran = (TransactionParadigm) tran.clone();
		graph.addVertex(tran);
		for (int i = 0; i < edges.size(); i++) {
			NodesEdgeParadigm logicEdge = (NodesEdgeParadigm) ((Edge) edges
					.get(i)).clone();
			if (logicEdge instanceof StartEdgeParadigm) {
				StartEdgeParadigm edge = (StartEdgeParadigm) logicEdge;
				edge.getTargetParadigm().setTransactionParadigmId(tran.getId());
				NodeModelParadigm nodeParadigm = cloneSubGraph(edge
						.getTargetParadigm(), graph, nodes, funcEdges);
				edge.setSourcetransactionParadigm(tran);
				edge.setTargetParadigm(nodeParadigm);
				graph.addEdge(edge);
			}
		}
		return tran;
	}

	/**
	 * @param nodeParadigm
	 * @param graph
	 * @param nodes
	 * @param funcEdges
	 * @return NodeModelParadigm
	 * @throws CloneNotSupportedException
	 */
	protected NodeModelParadigm cloneSubGraph(NodeModelParadigm nodeParadigm,
			LogicDirectedGraph graph, HashMap nodes, HashMap funcEdges)
			throws CloneNotSupportedException {
		// The memo key joins type and id, for example "routineParadigm$R1", so a routine and a
		// transaction with equal ids do not collide. A hit returns the existing copy, which is
		// what ends walks around cycles.
		NodeModelParadigm newParadigm = (NodeModelParadigm) nodes.get(nodeParadigm
				.getNodeType()
				+ "$" + nodeParadigm.getId());
		if (newParadigm != null) {
			return newParadigm;
		}
		List edges = outgoingEdgesOf(nodeParadigm);
		// The memo entry is written before recursing, so edges leading back to this node stop at
		// the lookup above. For a transaction the entry holds the original object, while
		// newParadigm becomes the clone returned by cloneSubTransactionGraph.
		if (nodeParadigm.getNodeType().equals("TransactionParadigm")) {
			newParadigm = nodeParadigm;
		} else if (nodeParadigm.getNodeType().equals("routineParadigm")) {
			newParadigm = (NodeModelParadigm) nodeParadigm.clone();
		}
		nodes.put(nodeParadigm.getNodeType() + "$" + nodeParadigm.getId(),
				newParadigm);
		if (nodeParadigm.getNodeType().equals("TransactionParadigm")) {
			newParadigm = cloneSubTransactionGraph(graph,
					(TransactionParadigm) nodeParadigm, nodes, funcEdges);
		} else if (nodeParadigm.getNodeType().equals("routineParadigm")) {
			// Routine copies are added as vertices here. Transaction copies are added inside
			// cloneSubTransactionGraph.
			graph.addVertex(newParadigm);
		}

		// Only inner edges are followed. Each target takes this node's transaction id, is copied
		// recursively, and the cloned edge is rewired from newParadigm to that copy.
		for (int i = 0; i < edges.size(); i++) {
			NodesEdgeParadigm edge = (NodesEdgeParadigm) ((Edge) edges
					.get(i)).clone();
			if (edge instanceof InnerEdgeParadigm) {
				edge.getTargetParadigm().setTransactionParadigmId(
						nodeParadigm.getTransactionParadigmId());
				NodeModelParadigm target = cloneSubGraph(edge
						.getTargetParadigm(), graph, nodes, funcEdges);
				edge.setSourceParadigm(newParadigm);
				edge.setTargetParadigm(target);
				graph.addEdge(edge);
			}
		}
		// Function edges are rebuilt after the structural edges, so most of their endpoints
		// already have copies in nodes.
		NodeFunctionEdge[] outFuncEdge = newParadigm
				.getOutgoingRoutineFunctionEdge();
		newParadigm.setOutgoingRoutineFunctionEdge(cloneFunctionEdges(
				outFuncEdge, nodes, funcEdges, graph));
		NodeFunctionEdge[] inFuncEdge = newParadigm
				.getIncomingRoutineFunctionEdge();
		newParadigm.setIncomingRoutineFunctionEdge(cloneFunctionEdges(
				inFuncEdge, nodes, funcEdges, graph));
		return newParadigm;
	}

	/**
	 * @param funcEdges
	 * @param nodes
	 * @param funcEdgesMap
	 * @param graph
	 * @return NodeFunctionEdge[]
	 * @throws CloneNotSupportedException
	 */
	private NodeFunctionEdge[] cloneFunctionEdges(NodeFunctionEdge[] funcEdges,
			HashMap nodes, HashMap funcEdgesMap, LogicDirectedGraph graph)
			throws CloneNotSupportedException {
		// Each function edge is copied once per funcEdgesMap. Later references get the same copy;
		// for example, an edge F1 listed on both routine A and routine B is cloned while handling
		// A and reused for B.
		NodeFunctionEdge[] clonedFuncEdge = new NodeFunctionEdge[funcEdges.length];
		for (int i = 0; i < clonedFuncEdge.length; i++) {
			NodeFunctionEdge rfe = (NodeFunctionEdge) funcEdgesMap
					.get(funcEdges[i].getId());
			if (rfe == null) {
				clonedFuncEdge[i] = (NodeFunctionEdge) funcEdges[i].clone();
				// The copy is recorded before its endpoints are resolved, so any recursion that
				// reaches F1 again reuses it instead of copying it once more.
				funcEdgesMap.put(funcEdges[i].getId(), clonedFuncEdge[i]);
				NodeModelParadigm ta = clonedFuncEdge[i].getTargetParadigm();
				NodeModelParadigm sa = clonedFuncEdge[i].getSourceParadigm();
				// An endpoint with no copy yet is copied through cloneSubGraph, which can pull
				// whole unvisited parts of the graph into the new graph.
				NodeModelParadigm tar = (NodeModelParadigm) nodes.get(ta.getNodeType()
						+ "$" + ta.getId());
				if (tar == null) {
					tar = cloneSubGraph(ta, graph, nodes, funcEdgesMap);
				}
				clonedFuncEdge[i].setTargetParadigm(tar);

				NodeModelParadigm sar = (NodeModelParadigm) nodes.get(sa.getNodeType()
						+ "$" + sa.getId());
				if (sar == null) {
					sar = cloneSubGraph(sa, graph, nodes, funcEdgesMap);
				}
				clonedFuncEdge[i].setSourceParadigm(sar);
			} else {
				clonedFuncEdge[i] = rfe;
			}
		}
		return clonedFuncEdge;
	}

	/**
	 * @return BrainEdgeConfigBuilder
	 */
	public BrainEdgeConfigBuilder getEdgeConfigBuilder() {
		return edgeConfigBuilder;
	}

	/**
	 * @param edgeConfigBuilder
	 */
	public void setEdgeConfigBuilder(BrainEdgeConfigBuilder edgeConfigBuilder) {
		this.edgeConfigBuilder = edgeConfigBuilder;
	}

	/**
	 * @return BrainRoutineConfigBuilder
	 */
	public BrainRoutineConfigBuilder getRoutineConfigBuilder() {

		return routineConfigBuilder;
	}

	/**
	 * @param routineConfigBuilder
	 */
	public void setRoutineConfigBuilder(
			BrainRoutineConfigBuilder routineConfigBuilder) {
		this.routineConfigBuilder = routineConfigBuilder;
	}

	/**
	 * @return BrainTransactionConfigBuilder
	 */
	public BrainTransactionConfigBuilder getTranConfigBuilder() {
		return tranConfigBuilder;
	}

	/**
	 * @param tranConfigBuilder
	 */
	public void setTranConfigBuilder(
			BrainTransactionConfigBuilder tranConfigBuilder) {
		this.tranConfigBuilder = tranConfigBuilder;
	}

	/**
	 * @return BrainDataFilterConfigBuilder
	 */
	public BrainDataFilterConfigBuilder getDataFilterBuilder() {
		return dataFilterConfigBuilder;
	}

	/**
	 * @param dataFilterConfigBuilder
	 */
	public void setDataFilterConfigBuilder(
			BrainDataFilterConfigBuilder dataFilterConfigBuilder) {
		this.dataFilterConfigBuilder = dataFilterConfigBuilder;
	}

	/**
	 * @return LogicMediaManager
	 */
	public LogicMediaManager getLogicMediaManager() {
		return logicMediaManager;
	}

	/**
	 * @return DataFilterManager
	 */
	public DataFilterManager getDataFilterManager() {
		return dataFilterManager;
	}

	/**
	 * @param tran
	 */
	public void optimizeTransactionParadigm(TransactionParadigm tran) {
		// Marking starts at the target of each start edge, with canOpenTransaction set to true.
		if (tran == null) {
			return;
		}
		List outgoingEdges = outgoingEdgesOf(tran);
		for (int i = 0; i < outgoingEdges.size(); i++) {
			NodesEdgeParadigm edge = (NodesEdgeParadigm) outgoingEdges
					.get(i);
			if (edge instanceof StartEdgeParadigm) {
				optimizeTransactionParadigm(((StartEdgeParadigm) edge)
						.getTargetParadigm(), tran, true);
			}
		}
	}

	/**
	 * @param nodeModelParadigm
	 * @param transactionParadigm
	 * @param canOpenTransaction
	 */
	protected void optimizeTransactionParadigm(
			NodeModelParadigm nodeModelParadigm,
			TransactionParadigm transactionParadigm, boolean canOpenTransaction) {
		// opener and closer marks follow the node's logic type bits (4, 1 and 2)
		nodeModelParadigm.setTransactionOpener(canOpenTransaction
				|| nodeModelParadigm.isLogicFromType(NodeModelParadigm.START_LOGIC_TYPE));
		// Past this node, the ability to open a transaction carries on only while every node on
		// the path is optional. For example, a non-optional start target leaves its inner
		// successors as openers only if they carry START_LOGIC_TYPE themselves.
		canOpenTransaction = canOpenTransaction
				&& nodeModelParadigm.isLogicFromType(NodeModelParadigm.OPTIONAL_LOGIC_TYPE);

		List outgoingEdges = outgoingEdgesOf(nodeModelParadigm);
		// A node closes the transaction when it has no outgoing edges in a top-level transaction,
		// or when it carries END_LOGIC_TYPE. Leaves of a sub-transaction close it only through
		// END_LOGIC_TYPE.
		nodeModelParadigm.setTransactionCloser((!transactionParadigm
				.isSubTransaction() && outgoingEdges.size() == 0)
				|| nodeModelParadigm.isLogicFromType(NodeModelParadigm.END_LOGIC_TYPE));
		// A nested transaction records the enclosing transaction's id as a parent id.
		if (nodeModelParadigm instanceof TransactionParadigm) {
			((TransactionParadigm) nodeModelParadigm)
					.addParentTransactionParadigmId(transactionParadigm.getId());
		}
		// Recursion follows inner edges only. A node reached by several paths is marked again on
		// each path, so the last visit decides its flags.
		for (int i = 0; i < outgoingEdges.size(); i++) {
			NodesEdgeParadigm edge = (NodesEdgeParadigm) outgoingEdges
					.get(i);
			if (edge instanceof InnerEdgeParadigm) {
				optimizeTransactionParadigm(edge.getTargetParadigm(),
						transactionParadigm, canOpenTransaction);
			}
		}
	}

	/**
	 * @param tranName
	 * @return TransactionParadigm
	 */
	public TransactionParadigm getTransactionParadigmByName(String tranName) {
		// Scans every transaction in HashMap order. The first one whose name equals tranName wins,
		// and null means no match.
		for (Iterator it = getTransactionsParadigms().iterator(); it.hasNext();) {
			TransactionParadigm paradigm = (TransactionParadigm) it.next();
			if (paradigm.getName().equals(tranName)) {
				return paradigm;
			}
		}
		return null;
	}

	/**
	 * Installs new collections rather than clearing the old ones, so views handed out earlier,
	 * such as the values view from getTransactionsParadigms, keep their old contents. Builders,
	 * database accounts and logicMediaManager are untouched, and the shared DataFilterManager is
	 * reset too.
	 */
	public void reset() {
		this.functionsMap = new HashMap();
		this.functionsEdgesMap = new HashMap();
		this.routineParadigmsMap = new HashMap();
		this.atomicsIdsToRoutineMap = new HashMap();
		this.transactionParadigmsMap = new HashMap();
		this.edgesMap = new HashMap();
		this.filtersMap = new HashMap();
		this.statusDimensions = new HashMap();
		this.rulesMap = new HashMap();
		this.alertActions = new HashMap();
		this.configGraph = new LogicDirectedGraph(new EdgeFactory() {
			public Edge createEdge(Object sourceVertex, Object targetVertex) {
				return new EdgeParadigm();
			}
		});
		this.dataFilterManager = DataFilterManager.getInstance();
		this.dataFilterManager.reset();
	}

	/**
	 * Looks each account up by id in the AddressBook and swaps in the instance found. If the
	 * lookup finds nothing, the current object is kept.
	 */
	public void resetAccounts() {
		DBAccount acc = null;
		if ((dbDataAccount != null) && (dbDataAccount.getId() != null)) {
			acc = (DBAccount) AddressBook.getInstance()
					.getAccountById(dbDataAccount.getId());
			if (acc != null) {
				this.setDbDataAccount(acc);
			}
		}
		if ((dbOnlineAccount != null) && (dbOnlineAccount.getId() != null)) {
			acc = (DBAccount) AddressBook.getInstance()
					.getAccountById(dbOnlineAccount.getId());
			if (acc != null) {
				this.setDbOnlineAccount(acc);
			}
		}
	}

	/**
	 * @param edgeType
	 * @param id
	 * @return NodeModelParadigm
	 */
	public NodeModelParadigm getSourceParadigmByTypeAndId(String edgeType,
			String id) {
		// The edge type names its source kind before "To". "routine" selects a routine lookup,
		// while "tran" and "subTran" select a transaction lookup. A null or unknown type gives
		// null.
		if (edgeType == null) {
			return null;
		}
		if (edgeType.equals("routineToRoutine")
				|| edgeType.equals("routineToSubTran")) {
			return getRoutineParadigmById(id);
		} else if (edgeType.equals("subTranToRoutine")
				|| edgeType.equals("subTranToSubTran")
				|| edgeType.equals("tranToRoutine")
				|| edgeType.equals("tranToSubTran")) {
			return getTransactionParadigmById(id);
		}
		return null;
	}

	/**
	 * @param edgeType
	 * @param id
	 * @return NodeModelParadigm
	 */
	public NodeModelParadigm getTargetParadigmByTypeAndId(String edgeType,
			String id) {
		// The target kind follows "To". For example, "routineToSubTran" has a routine source and a
		// transaction target, so this method looks the id up among transactions.
		if (edgeType == null) {
			return null;
		}
		if (edgeType.equals("tranToRoutine")
				|| edgeType.equals("routineToRoutine")
				|| edgeType.equals("subTranToRoutine")) {
			return getRoutineParadigmById(id);
		} else if (edgeType.equals("tranToSubTran")
				|| edgeType.equals("routineToSubTran")
				|| edgeType.equals("subTranToSubTran")) {
			return getTransactionParadigmById(id);
		}
		return null;
	}

	/**
	 * @param type
	 * @param id
	 * @return NodeModelParadigm
	 */
	public NodeModelParadigm getNodeModelParadigmByTypeAndId(String type,
			String id) {
		if (type == null) {
			return null;
		}
		if (type.equals("TransactionParadigm")) {
			return this.getTransactionParadigmById(id);
		} else if (type.equals("routineParadigm")) {
			return this.getRoutineParadigmById(id);
		}
		return null;
	}

	/**
	 * @param transactionParadigmId
	 * @param type
	 * @param all
	 * @return boolean
	 */
	public boolean isLogicFromType(String transactionParadigmId, long type,
			boolean all) {
		// With all false, only the first start edge's target decides: true if it has the type,
		// false otherwise. With all true, every start target and every node reachable from it over
		// inner edges must have the type. A transaction with no start edges gives true. For
		// example, with start targets A (lacking the type) and B (having it) in that order, the
		// result is false.
		TransactionParadigm tran = getTransactionParadigmById(transactionParadigmId);
		List list = this.outgoingEdgesOf(tran);
		StartEdgeParadigm edge;
		NodesEdgeParadigm nodeEdge = null;
		NodeModelParadigm target;
		boolean result = true;
		// The loop condition stops at the first failure, so later edges are not examined.
		for (int i = 0; result && i < list.size(); i++) {
			nodeEdge = (NodesEdgeParadigm) list.get(i);
			if (nodeEdge instanceof StartEdgeParadigm) {
				edge = (StartEdgeParadigm) nodeEdge;
				target = edge.getTargetParadigm();
				result = result && target.isLogicFromType(type);
				if (result) {
					if (!all) {
						return result;
					}
					result = isLogicFromType0(target, type, all);
				}
			}
		}
		return result;
	}

	/**
	 * @param node
	 * @param type
	 * @param all
	 * @return boolean
	 */
	public boolean isLogicFromType0(NodeModelParadigm node, long type,
			boolean all) {
		// Same test over the inner edges leaving node, applied recursively. A node with no inner
		// edges gives true.
		List list = this.outgoingEdgesOf(node);
		InnerEdgeParadigm edge;
		NodesEdgeParadigm nodeEdge = null;
		NodeModelParadigm target;
		boolean result = true;
		for (int i = 0; result && i < list.size(); i++) {
			nodeEdge = (NodesEdgeParadigm) list.get(i);
			if (nodeEdge instanceof InnerEdgeParadigm) {
				edge = (InnerEdgeParadigm) nodeEdge;
				target = edge.getTargetParadigm();
				result = result && target.isLogicFromType(type);
				if (result) {
					if (!all) {
						return result;
					}
					result = isLogicFromType0(target, type, all);
				}
			}
		}
		return result;
	}

}
