/*
 * Builds the web view of transactions for one data session. It lists the transaction paradigms a
 * user may see, fetches transaction instances with their statuses, and rolls status counts up into
 * green, yellow or red states or into per-category totals. For one chosen transaction it builds a
 * directed graph of the transaction, its routines, nested transactions and edges, and keeps a
 * stack of expanded roots. It renders the current root's subgraph to a PNG under the site temp
 * folder and emits HTML image-map areas that link the nodes to log views. Subclasses supply the
 * storage-specific counting, paging and routine or edge lookups through the abstract methods.
 * loadGraphModelForTransaction must run before getGraphForRoot or createMappingString, because it
 * resets the shared maps and the roots stack that those methods read.
 */
package zalmerio.logic.ui;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.brain.repository.AlertsHandler;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.brain.repository.Routinehandler;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.data.RoutinesToLbmsConverter;
import zalmerio.logic.sources.DataSource;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.status.DataStatusLogic;
import zalmerio.logic.transaction.status.TopologyStatusLogic;
import zalmerio.logic.transaction.status.TransactionTimeStatusLogic;
import zalmerio.logic.ui.conf.XpoLogicInitiator;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.graph.JGraphImage;
import zalmerio.logic.ui.graph.JGraphImageDescriptor;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;
import zalmerio.logic.ui.util.TempHelper;
import zalmerio.logic.util.LogicUserContext;

/**
 * Base view model that mixes shared graph and status logic with abstract repository queries; one
 * instance is tied to the data session given to its constructor.
 */
public abstract class TransactionTypeViewModel {

    /**
     * The logger is named after the runtime subclass, because getClass() is resolved per instance.
     */
    public Logger log = Logger.getLogger(this.getClass());
    
    
    //total data status 
    public static final Integer GREEN_STATE  = new Integer(1);
    /**
     * The three state values are ordered by severity, and the status methods below pick exactly
     * one of them per paradigm.
     */
    public static final Integer YELLOW_STATE = new Integer(2);
    public static final Integer RED_STATE    = new Integer(3);
    
    //status options for transaction status map
    public static final String ALL         = "All";
    /**
     * Each of these suffixes is joined to a paradigm id with "_" to form a key in the map from
     * getStautesForTransactionParadigm; for example, paradigm "P1" gets the key "P1_FlowError".
     */
    public static final String ALL_ERROR   = "AllError";
    public static final String FLOW_ERROR  = "FlowError";
    public static final String TIME_ERROR  = "TimeError";
    public static final String DATA_ERROR  = "DataError";
    
    /**
     * The comparator keeps no state, so this single static instance sorts every paradigm array
     * returned by the list methods.
     */
    public final static TransactionParadigmNameComparator nc = new TransactionParadigmNameComparator();
    static {
        // Calls XpoLogicInitiator.getInstance() once when the class loads, before any constructor
        // runs.
        XpoLogicInitiator.getInstance();
    }
    
    /**
     * The paradigm id of this session selects the transaction paradigms that
     * getTransactionParadigmList returns.
     */
    DataSessionRuntime dataSession = null;
	
	/**
	 * Created on the first graph load and kept after that; init() replaces the maps and the stack
	 * but not this graph.
	 */
	protected LogicDirectedGraph transactionGraph;
	/**
	 * The current transaction; setTransaction also copies its paradigm id, which the zoom-out
	 * links use.
	 */
	protected Transaction tran;
	/**
	 * The transaction whose subgraph getGraphForRoot draws and createDescMap links.
	 */
	protected Transaction root;
	
	// Stack of all expanded transactions
    protected ArrayList roots; 
	
	/**
	 * Keyed by transaction id; graph loads and getAllTransactions fill it, and getTransactionById
	 * checks it before asking the repository.
	 */
	protected HashMap transactionsMap = new HashMap();
	/**
	 * Keyed by routine id and filled while the graph is loaded; getEdges receives it to resolve
	 * edge ends.
	 */
	protected HashMap routinesMap = new HashMap();
	/**
	 * Keyed by edge id, so an edge that several nested loads return is added to the graph only
	 * once.
	 */
	protected HashMap edgesMap = new HashMap();
	protected boolean zoomInWithFilter;
	protected String dataFilterId;
	protected String paradigmId;
	protected String baseDirectory;
	protected int height;
	protected int width;
	
	
	/**
	 * Nothing in this class assigns the handler, so a subclass must set it before
	 * getTransactionById or the list-by-status and list-by-paradigm calls reach the repository.
	 */
	protected TransactionHandler handler = null;
	protected Routinehandler rhandler = null;
	protected Edgehandler ehandler = null;
	protected AlertsHandler alertHandler;
	/**
	 * getDataSourceForRoutine uses this repository to resolve an atomic paradigm and then its data
	 * source.
	 */
	protected AtomicDataRepository atomicRep = null;
	
	/**
	 * Only the session is stored here; roots stays null until init() runs, so setRoot must not be
	 * called before init() or loadGraphModelForTransaction.
	 */
	public TransactionTypeViewModel(DataSessionRuntime dataSession) {
		this.dataSession = dataSession;
	}

	
	 /**
     * Get list of transactions for paradigm
     * @return transaction paradigms list
     */
   public TransactionParadigm[] getTransactionParadigmList(){
	   // A null user context turns off the per-user visibility check in the overload.
	   return getTransactionParadigmList(null);
   }
	
    
   /**
    * Get list of transactions for paradigm and user
    * @param userContext
    * @return transaction paradigms list
    */
   public TransactionParadigm[] getTransactionParadigmList(UserContext userContext) {
       // Resolves each paradigm id mapped to the session paradigm, drops ids with no configuration
       // and paradigms hidden from the user, then sorts the rest by name.
       List list = new ArrayList();
       TransactionParadigm tran = null;
       String[] paradigms = CtrlMgr.getInstance().getTransactionParadigmForSessionPradigm(dataSession.getDataSesParadigmId());
       // A null id array from CtrlMgr ends the loop at once, so the result is an empty array
       // rather than null.
       for(int i=0; paradigms != null && i<paradigms.length; i++) {
           tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(paradigms[i]);
           if (tran != null && 
        		   (userContext == null || LogicUserContext.isTransactionVisible(userContext, tran))
        		   ) 
        	   list.add(tran);
           
       }
       TransactionParadigm[] tarr = (TransactionParadigm[])list.toArray(new TransactionParadigm[list.size()]);
       // The sort ignores case, so the names "beta" and "Alpha" come out as Alpha, beta.
       Arrays.sort(tarr, nc);
       return tarr;
   }

	 /**
    * Get list of transactions for session runtime and user
    * @param userContext
    * @return transaction paradigms list
    */
  public TransactionParadigm[] getTransactionParadigmListFromSessionRuntime(UserContext userContext, String sessionRuntimeId) {
	  // Passes a null data session id to the visibility check.
	  return getTransactionParadigmListFromSessionRuntime(userContext, sessionRuntimeId, null);
  }
  
  
	/**
    * Get list of transactions for session runtime and user
    * @param userContext
    * @return transaction paradigms list
    */
  public TransactionParadigm[] getTransactionParadigmListFromSessionRuntime(UserContext userContext, String sessionRuntimeId, String dataSessionId) {
      List list = new ArrayList();
      TransactionParadigm tran = null;
      // A null or empty runtime id skips the lookup and yields an empty array.
      if (sessionRuntimeId != null && sessionRuntimeId.length() > 0) {
	      String[] paradigms = CtrlMgr.getInstance().getTransactionParadigmForSessionRuntime(sessionRuntimeId);
	      for(int i=0; paradigms != null && i<paradigms.length; i++) {
                tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(paradigms[i]);
                if (tran != null && 
                        (userContext == null || LogicUserContext.isTransactionVisible(userContext, tran, dataSessionId))) {
                    list.add(tran);
                }
	        }
      }
      TransactionParadigm[] tarr = (TransactionParadigm[])list.toArray(new TransactionParadigm[list.size()]);
      Arrays.sort(tarr, nc);
      return tarr;
  }
  
  public boolean sessionRuntimeExists(UserSecurity user, String sessionRuntimeId) {
      // A null or empty id answers false without asking CtrlMgr.
      if (sessionRuntimeId != null && sessionRuntimeId.length() > 0) {
          return CtrlMgr.getInstance().sessionRuntimeExists(sessionRuntimeId);
      }
      return false;
  }
   
   public Transaction getTransactionById(String tranId) {
		
	   	// A null or blank id returns null at once.
	   	if (tranId == null || tranId.trim().length() == 0)
			return null;
	   	
		// Transactions already loaded into the graph are served from the map; any other id goes to
		// the repository handler.
		Transaction t = (Transaction)transactionsMap.get(tranId);
		if (t != null) {
			return t;
		}
		
			return handler.getTransactionFromRepositoryById(tranId);
		
	}
   

   public Map getOnlineCountMapForTransactions(TransactionParadigm[] trp) {

       // A null array means every paradigm of the session, with no user filter applied.
       if (trp == null) {
           trp = getTransactionParadigmList();
       }
       // The ids keep the order of the input array, and the abstract count method returns a map
       // keyed by these ids.
       String[] paradiIdArr = new String[trp.length];
       for(int i=0; i < trp.length; i++) {
           paradiIdArr[i] = trp[i].getId();
       }
       return getOnlineCountForTransaction(paradiIdArr);
   }
   
   public Map getOnlineCountMapForTransactions(TransactionParadigm[] trp, long start, long end) {

       // Same as the overload above, but the counts are limited to the start and end times.
       if (trp == null) {
           trp = getTransactionParadigmList();
       }
       String[] paradiIdArr = new String[trp.length];
       for(int i=0; i < trp.length; i++) {
           paradiIdArr[i] = trp[i].getId();
       }
       return getOnlineCountForTransaction(paradiIdArr, start, end);
   }
   
   	
   public List getMessagesFromGraph(Transaction tran) {
		
		ArrayList list = new ArrayList();
		// A throwaway map is used, so the model's own routinesMap is left untouched.
		HashMap map = new HashMap();
		Routine[] r = getRoutines(tran, map);
		for (int i=0; i<r.length; i++) {
			// Only routines that carry an atomic model count as messages.
			if (r[i].getAtomic() != null) {
				list.add(r[i]);
			}
		}
		
		return list;
		
	}
   
	public List getAllMessagesFromGraph(Transaction tran) {
		
		// Passing the shared transactionsMap means every nested transaction found here is also
		// cached for getTransactionById.
		Transaction[] allTrans = getAllTransactions(tran, transactionsMap);
		ArrayList list = new ArrayList();
		HashMap map = new HashMap();
		
		// Routines are gathered across the transaction and all of its descendants, not just the
		// top level.
		Routine[] r = getAllRoutines(allTrans, map);
		for (int i=0; i<r.length; i++) {
			if (r[i].getAtomic() != null) {
				list.add(r[i]);
			}
		}
		
		return list;
		
	}


	public Routine[] getRoutineByParadigmId(Transaction tran, String routineParadigmId) {
		Routine[] routines = getParadigmRoutines(tran);
		List list = new LinkedList();
		for (int i = 0; i < routines.length; i++) {
			// Ids are compared with equals; the result is an empty array when no routine matches.
			if (routines[i].getRoutineParadigm().getId().equals(routineParadigmId)) {
				list.add(routines[i]);
			}
		}
		
		return (Routine[])list.toArray(new Routine[list.size()]);
	}

	public Routine[] getParadigmRoutines(Transaction tran) {
		// A fresh map keeps this lookup from changing the model's routinesMap.
		HashMap map = new HashMap();
		return getRoutines(tran, map);
	}

	public JGraphImageDescriptor getImageForGraph(Transaction tran, int width, int height) {
		// Reloading resets the maps and the roots stack, so the image always shows this
		// transaction as the sole root.
		loadGraphModelForTransaction(tran);
		return getGraphForRoot(width, height);
	}
	
	/**
	 * @param width
	 * @param height
	 */
	public JGraphImageDescriptor getGraphForRoot(int width, int height) {
		
		// All later removals in this method act on the graph returned by cloneSubGraph(root).
		LogicDirectedGraph graph = transactionGraph.cloneSubGraph(root);
		
		List list = graph.outgoingEdgesOf(root);
		Object rootTarget = getRoot();
		// When the root has an outgoing StartLogicEdge, the first one found is followed: its
		// target becomes the displayed root, and the root vertex and that edge are dropped. With
		// no such edge the root transaction itself stays the drawing root.
		if (list.size() > 0) {
			for (int i =0; i < list.size(); i++) {
				if (list.get(i) instanceof StartLogicEdge) {
					StartLogicEdge startEdge = (StartLogicEdge) list.get(i);
					rootTarget = startEdge.getTarget();
					graph.removeEdge(startEdge);
					graph.removeVertex(root);
					break;
				}
			}
		}
		
		// Prunes the subgraphs behind start edges below the displayed root, so nested transactions
		// are not drawn in full.
		removeSubTransactions(graph, rootTarget);
		List roots = new ArrayList();
		roots.add(rootTarget);
		JGraphImage graphImg = new JGraphImage(roots, graph, width, height);
		graphImg.initGraph();
		
		// The file goes under the site root's temp folder, and the URL reuses the same generated
		// name under the site HTTP path, so the browser can fetch the image that was just written.
		String name = TempHelper.getInstance().getTempImageFileName(".png");
		String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
		JGraphImageDescriptor result = graphImg.generateImageToLocation(path, width, height);
		result.setImageGraphURL(Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name);
		return result;
		
	}
	
	
	public List getDataMessageForRoutines(List messages) {
		// Every element of the list must be a Routine, or toArray into a Routine[] fails.
		return getDataMessageForRoutines((Routine[])messages.toArray(new Routine[messages.size()]));
	}
	
	
	//abstract methods

	public abstract Map getOnlineCountForTransaction(String[] paradigmIds);
	
	/**
	 * Callers cast each value to Integer for every id they pass in, so an implementation must
	 * return an Integer for each requested paradigm id.
	 */
	public abstract Map getOnlineCountForTransaction(String[] paradigmIds, long from, long to);

	public abstract List getDataMessageForRoutines(Routine[] messages);
	
	/**
	 * Used by getTransactionListByStatus when the request covers every status value of a
	 * dimension; the HashSet holds the system-state filter.
	 */
	public abstract Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery dimTranQuery, HashSet filtersBitSet, long startTime);

	public abstract Routine[] getRoutines(Transaction tran, HashMap routinesMap);
	
	public abstract Routine[] getAllRoutines(Transaction tran, HashMap routinesMap);
	
	public abstract Routine[] getAllRoutines(Transaction[] trans, HashMap routinesMap);
	
	public abstract NodeLogicEdge[] getEdges(Transaction tran, HashMap routinesMap, HashMap transactionsMap);

	public abstract Transaction[] getTransactions(Transaction tran, HashMap transactionsMap);
	
	/**
	 * The paging primitive that getNextPrevTransactions and getTransactionListByStatus build on;
	 * forward picks the direction from the query's current position.
	 */
	protected abstract Transaction[] getNextPrevTransactionFromRepository(TransactionQuery dimTranQuery, int offset, int numRows, boolean forward);
	
	/**
	 * Every list method routes its array through this before sorting, so the returned transactions
	 * carry their statuses.
	 */
	public abstract Transaction[] loadStatusForTransactions(Transaction[] transactions);
	
	public abstract Transaction[] getOfflineTransactionFromRepositoryByParadigmId(String Id);
	
	public abstract	void getStautForTransactions(String paradigmId, long startTime, 
			Map countMap, Map firstDimStatusMap, Map secondDimStatusMap, Map tranCountsPerParadigm);
		
	
	public abstract Routine[] getRealRoutines(Transaction tran, String routineParadigmId) ;
	
	
	public abstract Routine[] getAllRealRoutines(Transaction tran, String routineParadigmId);
	
	/**
	 * The status methods cast each returned value to Integer per paradigm id, so every requested
	 * id needs an entry, zero included.
	 */
	protected abstract Map countTransactionStatusForParadigms(String[] paradigmIds, String dimension, int statusValue); 
	
	/**
	 * Parallel arrays: dimensions[i] is paired with statusValues[i], within the start and end
	 * times.
	 */
	protected abstract Map countTransactionStatusForParadigms(String[] paradigmIds, String[] dimensions, int[] statusValues, long start, long end); 

	public abstract String getLastTransactionId(TransactionQuery dimTranQuery);
	
	public abstract int getTransactionsCountByParadigmId(String paradigmId, String dataFilterId, boolean withMissingRecords);
	
	public abstract int getTransactionsCount(TransactionQuery tranQuery, boolean withMissingRecords);
	
	/**
	 * getTransactionListByStatus compares this set with the requested statuses to decide whether
	 * any status filter is needed.
	 */
	public abstract HashSet getStatusValuesForDimension(int dimension);
	
	/**
	 * Every list of transactions here is sorted with this comparator, and getNextPrevTransactions
	 * also uses it to find the last transaction fetched.
	 */
	public abstract Comparator getTransactionIdComparator();
	
	
	/**
	 * Helper method to init object 
	 *
	 */
	public void init() {
		// Replaces the stack and the maps with new empty ones; transactionGraph is kept.
		roots = new ArrayList();
		transactionsMap = new HashMap();
		routinesMap = new HashMap();
		edgesMap = new HashMap();
	}
	
	
	/**
	 * Build object-g model for transaction instance
	 */
	public LogicDirectedGraph loadGraphModelForTransaction(Transaction transaction) {

		// init() must come first, because setRoot pushes onto the roots list that init() creates.
		init();
		// Recording the transaction also stores its paradigm id, which createDescMap puts into
		// zoom-out links.
		setTransaction(transaction);
		setRoot(transaction);
		return loadGraphModelForTransaction0(transaction);
	}
	
	public LogicDirectedGraph loadGraphModelForTransaction0(Transaction transaction){
		// Dummy transaction ids start at 0 and count down.
		return loadGraphModelForTransaction0(transaction, 0);
	}
	
	/**
	 * Build object-g model for transaction instance
	 */
	public LogicDirectedGraph loadGraphModelForTransaction0(Transaction transaction, int currDummyTranId) {
		
		// Built lazily with a factory whose default edges are LogicEdge instances.
		if (transactionGraph == null) {
			transactionGraph = new LogicDirectedGraph(new EdgeFactory() {
				public Edge createEdge(Object sourceVertex, Object targetVertex) {
					return new LogicEdge();
				}
			});
		}
		// The transaction is registered in both the graph and the map before its routines and
		// children are loaded.
		transactionGraph.addVertex(transaction);
		transactionsMap.put(transaction.getId(), transaction);
		
		// Routines become vertices and are indexed by id so getEdges can resolve them.
		Routine[] routines = getRoutines(transaction, routinesMap);
			
		if (routines != null) {
			for (int i = 0; i < routines.length; i++) {
				transactionGraph.addVertex(routines[i]);
				routinesMap.put(routines[i].getId(), routines[i]);
				
			}
		}
		
		Transaction[] trans = getTransactions(transaction, transactionsMap);
		if (trans != null) {
			
			for (int i = 0; i < trans.length; i++) {
				// Each nested transaction is loaded recursively with the counter reset to 0 and
				// its own dummy-id map, so dummy ids are unique only within one call.
				loadGraphModelForTransaction0(trans[i]);
				
			}
			
		}
		// Within this call, dummy transaction nodes (type "Transaction" with a null or empty id)
		// of the same paradigm share one id. For example, paradigm A gets "0", paradigm B gets
		// "-1", and a second A node reuses "0".
		HashMap dummyTranIds = new HashMap();
		NodeLogicEdge[] edge = getEdges(transaction, routinesMap, transactionsMap);
		// put edges and their end nodes into transactionGraph
		if (edge != null) {
			for (int i = 0; i < edge.length; i++) {
				try {
					// An edge id already seen is skipped, so edges returned again by nested loads
					// are not duplicated.
					if (!edgesMap.containsKey(edge[i].getId())) {
						edgesMap.put(edge[i].getId(), edge[i]);
						NodeRuntimeInstance node = null;
						//add source node to vertex, if it is not vetex
						if (!transactionGraph.containsVertex(edge[i].getSource())) {
							node = edge[i].getSourceNode();
							//Handle Dummy Transaction
							if(node.getNodeType().equals("Transaction") && 
									(node.getId() == null || node.getId().length() == 0))
							{
								String id = (String)dummyTranIds.get(node.getParadigm().getId());
								if(id == null){
									// Post-decrement: the current value becomes the id and the
									// counter moves one lower for the next paradigm.
									id = String.valueOf(currDummyTranId--);
									dummyTranIds.put(node.getParadigm().getId(), id);
								}
								node.setId(id);
							}
							transactionGraph.addVertex(node);
						}
						//add target node to vertex, if is not vertex
						if (!transactionGraph.containsVertex(edge[i].getTarget())) {
							node = edge[i].getTargetNode();
							//Handle Dummy Transaction
							if(node.getNodeType().equals("Transaction") && 
									(node.getId() == null || node.getId().length() == 0))
							{
								String id = (String)dummyTranIds.get(node.getParadigm().getId());
								if(id == null){
									id = String.valueOf(currDummyTranId--);
									dummyTranIds.put(node.getParadigm().getId(), id);
								}
								node.setId(id);
							}
							transactionGraph.addVertex(node);
						}
						transactionGraph.addEdge(edge[i]);
					}
					
				} catch (Exception e) {
					// A failure on one edge is logged and the loop moves on, so the rest of the
					// edges still reach the graph.
					log.error("Failed to add edges to graph", e);
				}
			}
		}
		
		return transactionGraph;
	}
	
	
	
	/**
	 * @param tranQuery
	 * @param statusDim
	 * @param statuses
	 * @param sysState
	 * @return
	 */
	
	public Transaction[] getTransactionListByStatus(TransactionQuery tranQuery, String statusDim, HashSet statuses, HashSet sysState, boolean withMissingRecords){
		// A null paradigm id returns null, not an empty array, unlike the null-result case below.
		String paradigmid = tranQuery.getParadigmId();
		if(paradigmid == null) return null;
		
		// The value -1 is passed through as the start time in both branches.
		long timeCreated=-1;
		Transaction[] tranarr=(Transaction[])null;
		
		// statusDim must be a numeric string, or parseInt throws NumberFormatException.
		HashSet allDimStatuses = getStatusValuesForDimension(Integer.parseInt(statusDim));
		// The two sets are equal when each contains the other. If every status of the dimension is
		// requested, the subclass query runs without a status filter; otherwise the handler
		// filters by the given statuses. For example, asking for {1,2} when the dimension has
		// {1,2} takes the first branch, and asking for {1} takes the second.
		if(statuses.containsAll(allDimStatuses) && allDimStatuses.containsAll(statuses) ){
			tranarr=getTransactionFromRepositoryByStatus(tranQuery, sysState, timeCreated);
		}
		else{
			tranarr=handler.getTransactionFromRepositoryByStatus(tranQuery, statusDim, statuses, sysState, withMissingRecords, timeCreated);
		}
		
		// A null result becomes an empty array; otherwise statuses are loaded and the array is
		// sorted by id.
		if(tranarr==null) return new Transaction[]{};
		tranarr = loadStatusForTransactions(tranarr);
		Arrays.sort(tranarr, getTransactionIdComparator());
		return tranarr;
	}
	
	
	public Transaction[] getTransactionListByStatus(TransactionQuery tranQuery, int offset, int numRows, boolean forward){
		String paradigmid = tranQuery.getParadigmId();
		// A null paradigm id returns null; this overload pages purely by offset and direction.
		if(paradigmid == null) return null;
		Transaction[] tranarr=(Transaction[])null;
		tranarr=getNextPrevTransactionFromRepository(tranQuery, offset, numRows, forward);
		
		if(tranarr==null) return new Transaction[]{};
		tranarr = loadStatusForTransactions(tranarr);
		Arrays.sort(tranarr, getTransactionIdComparator());
		return tranarr;
	}
	
	/**
	 * @param pradigmId
	 * @return
	 */
	public Transaction[] getTransactionListByParadigmId(String pradigmId){
		// A null id returns null, a null repository result returns an empty array, and anything
		// else is returned with statuses, sorted.
		if(pradigmId == null) return null;
		
		Transaction[] tranarr = handler.getTransactionFromRepositoryByParadigmId(pradigmId);
		//calculate overall state
		if(tranarr==null) return new Transaction[]{};
		tranarr = loadStatusForTransactions(tranarr);
		Arrays.sort(tranarr, getTransactionIdComparator());
		return tranarr;		
	}
	
	public Transaction[] getTransactionOfflineListByParadigmId(String pradigmId){
		
		if(pradigmId == null) return null;
		
		// Same contract as getTransactionListByParadigmId, but the transactions are read through
		// the subclass's offline query.
		Transaction[] tranarr = getOfflineTransactionFromRepositoryByParadigmId(pradigmId);
		//calculate overall state
		if(tranarr==null) return new Transaction[]{};
		tranarr = loadStatusForTransactions(tranarr);
		Arrays.sort(tranarr, getTransactionIdComparator());
		return tranarr;
		
	}
	
	
	public Transaction[] getAllTransactions(Transaction transaction, HashMap transactionsMap) {
		List transactions = new ArrayList();
		// Callers may pass null; a local map then collects the ids and is discarded.
		if (transactionsMap == null) {
			transactionsMap = new HashMap();
		}
		
		// The given transaction always comes first, followed by its descendants.
		transactions.add(transaction);
		getAllTransactions(transaction, transactionsMap, transactions);
		return (Transaction[])transactions.toArray(new Transaction[transactions.size()]);

	}
	
	/**
	 * Collect all transaction in all levels that their parent is the given transaction
	 * @param transaction
	 * @param transactionsMap
	 * @param transactions
	 */
	public void getAllTransactions(Transaction transaction, HashMap transactionsMap, List transactions) {
		// Depth-first, with each child listed before its own children. For example, A with
		// children B and D, where B has child C, yields [A, B, C, D].
		Transaction[] result = getTransactions(transaction, null);
		if (result != null) {
			for (int i = 0; i < result.length; i++) {
				transactions.add(result[i]);
				// Each descendant is also cached by id in the map the caller passed in.
				transactionsMap.put(result[i].getId(), result[i]);
				getAllTransactions(result[i], transactionsMap, transactions);
			}
			return;
		}
	}
	
	
	/**
	 * @param trans
	 * @return
	 */
	public static String[] getRoutineFilters(TransactionParadigm trans){
		// A null paradigm returns null; otherwise it returns the filter ids of all routines as one
		// flat array.
		if(trans == null) return null;
		List list = new LinkedList();
		Map map =trans.getFiltersForRoutinesMap();
		// The order follows HashMap iteration, and ids shared by several routines appear once per
		// routine.
		for(Iterator it = map.keySet().iterator();it.hasNext();){
			String r = (String)it.next();
			for(Iterator iter = ((HashSet)(map.get(r))).iterator();iter.hasNext();){
				String f = (String)iter.next();
				list.add(f);
			}
			
		}
		return (String[])list.toArray(new String[list.size()]);
	}
	
	
	/**
	 * 
	 * @param tranPgm
	 * @param green
	 * @param yellow
	 * @param red
	 * @param trp
	 * @return A map which includes an object StatusResult contained in it the total and status for each TransactionParadigm
	 */
	public Map getTimeStautForTransactionParadigm(String[] tranPgm,double green,double yellow , double red, TransactionParadigm[] trp) {
		// This method pairs dimension "2" with the time status values FAILED and WARN.
		String timeDim = "2";

		// A null trp falls back to every paradigm of the session.
		Map totalMap = getOnlineCountMapForTransactions(trp);
		
		Map erromap = countTransactionStatusForParadigms(tranPgm, timeDim, (TransactionTimeStatusLogic.FAILED_STATUS).getStatus());
		Map warnmap = countTransactionStatusForParadigms(tranPgm, timeDim, (TransactionTimeStatusLogic.WARN_STATUS).getStatus());

		HashMap result = new HashMap();
		for(int i=0;i<tranPgm.length;i++){
			// Each id in tranPgm must be present in all three maps, or unboxing the null value
			// throws.
			double tot = ((Integer) totalMap.get(tranPgm[i])).intValue();
			double error = ((Integer) erromap.get(tranPgm[i])).intValue();
			double warn = ((Integer) warnmap.get(tranPgm[i])).intValue();
			// The ratio of failed plus warned transactions to the total picks the state. A zero
			// total takes the green threshold and so comes out GREEN. For example, a total of 200
			// with 10 failed and 20 warned gives 0.15; with green 0.1 and yellow 0.2 the state is
			// YELLOW.
			double precent = (tot == 0.0 )? green: (warn+error)/tot;
			
			StatusResult statusResult = new StatusResult();
			statusResult.count = (long)(warn+error);
			if(precent <= green){
				statusResult.status = GREEN_STATE;
			}
			else if(precent <=yellow){
				statusResult.status = YELLOW_STATE;
			}
			else{
				statusResult.status = RED_STATE;
			}
			result.put(tranPgm[i],statusResult );
		}
		
	return result;
	}
	
	/**
	 * 
	 * @param tranPgm
	 * @param green
	 * @param yellow
	 * @param red
	 * @param trp
	 * @return A map which includes an object StatusResult contained in it the total and status for each TransactionParadigm
	 */
	public Map getFlowStautForTransactionParadigm(String[] tranPgm,double green,double yellow, double red, TransactionParadigm[] trp) {
		// This method pairs dimension "1" with the topology values PARTIAL and PARTIAL_CLOSE.
		String topologyDim = "1";

		Map totalMap = getOnlineCountMapForTransactions(trp);
				
		Map partmap = countTransactionStatusForParadigms(tranPgm, topologyDim, (TopologyStatusLogic.PARTIAL_STATUS).getStatus());
		Map partClsmap = countTransactionStatusForParadigms(tranPgm, topologyDim, (TopologyStatusLogic.PARTIAL_CLOSE_STATUS).getStatus());
		
		HashMap result = new HashMap();
		for(int i=0;i<tranPgm.length;i++){
			double tot = ((Integer) totalMap.get(tranPgm[i])).intValue();
			// Partial counts go into error and partial-close counts into warn; both are summed
			// into count and the ratio, exactly as in the time version.
			double error = ((Integer) partmap.get(tranPgm[i])).intValue();
			double warn = ((Integer) partClsmap.get(tranPgm[i])).intValue();
			double precent = (tot == 0.0 )? green: (warn+error)/tot;
			StatusResult statusResult = new StatusResult();
			statusResult.count = (long)(warn + error);
			if(precent <= green){
				statusResult.status = GREEN_STATE;
			}
			else if(precent <=yellow){
				statusResult.status = YELLOW_STATE;
			}
			else{
				statusResult.status = RED_STATE;
			}
			result.put(tranPgm[i],statusResult );
		}
		
		return result;
	}
	
	public Map getStautesForTransactionParadigm(TransactionParadigm[] trp, long startTime, long endTime){

		// A null array yields an empty map instead of a query.
		if(trp == null)
		  return new HashMap();
		
		Map totalMap = getOnlineCountMapForTransactions(trp, startTime, endTime);

		String[] tranPgm = new String[trp.length];
		for(int i=0; i < tranPgm.length; i++){
			tranPgm[i] = trp[i].getId();
		}
		
		// Parallel arrays: index i pairs dimsIds[i] with valueIds[i]. Indexes 0 and 1 are the
		// topology partial values, 2 and 3 the time failed and warn values, and 4 the data error
		// value.
		String[] dimsIds = new String[]{"1","1","2","2", "5"};
		int[] valueIds = new int[]{(TopologyStatusLogic.PARTIAL_STATUS).getStatus(),
				(TopologyStatusLogic.PARTIAL_CLOSE_STATUS).getStatus(), (TransactionTimeStatusLogic.FAILED_STATUS).getStatus(),
				(TransactionTimeStatusLogic.WARN_STATUS).getStatus(), DataStatusLogic.ERROR_DATA_STATUS.getStatus()};
		
		Map[] maps = new Map[dimsIds.length];
		for(int i=0; i < maps.length; i++){
			// One count query per pair; the map at each index holds that pair's count for every
			// paradigm.
			maps[i] = countTransactionStatusForParadigms(tranPgm, new String[]{dimsIds[i]}, new int[]{valueIds[i]}, startTime, endTime);
		}
		// The total error count comes from one query over all five pairs, rather than from summing
		// the five maps.
		Map errorMap = countTransactionStatusForParadigms(tranPgm, dimsIds, valueIds, startTime, endTime);
		
		HashMap result = new HashMap();
		for(int i=0; i<tranPgm.length; i++){
			long tot = ((Integer) totalMap.get(tranPgm[i])).intValue();
			long flowError = ((Integer) maps[0].get(tranPgm[i])).intValue();
			flowError += ((Integer) maps[1].get(tranPgm[i])).intValue();
			
			long timeError = ((Integer) maps[2].get(tranPgm[i])).intValue();
			timeError += ((Integer) maps[3].get(tranPgm[i])).intValue();
			
			long dataError = ((Integer) maps[4].get(tranPgm[i])).intValue();
			long totalError = ((Integer) errorMap.get(tranPgm[i])).intValue();

			// Five keys are written per paradigm. For example, "P1_All" holds 50, "P1_FlowError"
			// the sum of the two topology counts, and "P1_AllError" the combined query's count.
			result.put(tranPgm[i]+"_"+ALL, new Long(tot));

			result.put(tranPgm[i]+"_"+FLOW_ERROR, new Long(flowError));

			result.put(tranPgm[i]+"_"+TIME_ERROR, new Long(timeError));

			result.put(tranPgm[i]+"_"+DATA_ERROR, new Long(dataError));

			result.put(tranPgm[i]+"_"+ALL_ERROR, new Long(totalError));
		}
		return result;
	}
	
	public Transaction[] getNextPrevTransactions(TransactionQuery tranQuery, int offset, int numRows, boolean forward){
		Transaction[] tranarr=(Transaction[])null;
		// A status query fetches once per status dimension and combines the results; any other
		// query is a single paged fetch.
		if (tranQuery.isUsingStatuses()) {
			try {
				// Cloning keeps the caller's query unchanged while the dimension and the
				// transaction id are moved below; if cloning throws, the original query is used.
				tranQuery = (TransactionQuery)tranQuery.clone();
			} catch (Exception e) {
			}
			HashSet resultSet = new HashSet();
			// Rounds repeat until numRows distinct transactions are collected or a round finds
			// nothing.
			while (resultSet.size() < numRows) {
				Transaction lastFetchedTransaction = null;
				HashMap statValues = tranQuery.getStatuses();
				HashSet set = new HashSet();
				HashSet flowAndToplogySet = new HashSet();
				boolean begin = true;
				boolean transactionsFound = false;
				for (Iterator it = statValues.keySet().iterator(); it.hasNext();) {
					String statDim = (String)it.next();
					tranQuery.setCurrentStatusDimension(statDim);
					Transaction[] trArrStat = getNextPrevTransactionFromRepository(tranQuery, offset, numRows, forward);
					if (trArrStat != null && trArrStat.length > 0) {
						transactionsFound = true;
						// Remembers the highest transaction by the id comparator across all
						// dimensions of this round, so the next round starts after it.
						if (getTransactionIdComparator().compare(trArrStat[trArrStat.length - 1], lastFetchedTransaction) > 0) {
							lastFetchedTransaction = trArrStat[trArrStat.length - 1];
						}
					}
					List list = trArrStat != null ? Arrays.asList(trArrStat) : new ArrayList();
					// dimensions "4" and "1" are united, all others are intersected
					if (statDim.equals("4") || statDim.equals("1")) {
						flowAndToplogySet.addAll(list);
					} else if (begin) {
						set.addAll(list);
						begin = false;
					} else {
						set.retainAll(list);
					}
				}
				// With no other dimension the union is the round's result; otherwise the
				// intersection is narrowed to the union. For example, "1" giving {A,B}, "4" giving
				// {B,C} and "2" giving {B,C,D} yields {B,C}.
				if (begin) {
					set.addAll(flowAndToplogySet);
				} else {
					set.retainAll(flowAndToplogySet);
				}
				// Clears the per-dimension setting before the next round sets it again.
				tranQuery.resetCurrentStatusDimension();
				resultSet.addAll(set);
				// A round in which no dimension returned anything ends the loop, even when fewer
				// than numRows were found.
				if (!transactionsFound) {
					break;
				}
				// continue fetching after the last transaction found
				tranQuery.setTranId(lastFetchedTransaction.getId());
			}
			// The HashSet drops transactions that several rounds returned.
			tranarr = (Transaction[])resultSet.toArray(new Transaction[resultSet.size()]);
		} else {
			tranarr = getNextPrevTransactionFromRepository(tranQuery, offset, numRows, forward);
		}
		
		if(tranarr==null) return new Transaction[]{};
		tranarr = loadStatusForTransactions(tranarr);
		Arrays.sort(tranarr, getTransactionIdComparator());
		// After sorting, the array is cut to numRows, because the rounds can collect more than
		// requested.
		if (tranarr != null && tranarr.length > numRows) {
			Transaction[] transactions = new Transaction[numRows];
			System.arraycopy(tranarr, 0, transactions, 0, numRows);
			tranarr = transactions;
		}
		return tranarr;
	}
	
	public RoutineParadigm[] getRoutineParadigmsByTransactionParadigmId(String transParadigmId) {
		// Reads straight from the shared configuration repository; no session state is involved.
		return BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(transParadigmId);
	}
	
	public DataSource getDataSourceForRoutine(Routine routine) {
		AtomicModel atomic = routine.getAtomic();
		// The routine must have an atomic model; an unknown atomic paradigm yields null instead of
		// a data source.
		ZalmeRioAtomicParadigm paradigm = (ZalmeRioAtomicParadigm)atomicRep.getConfManager().getParadigmById(atomic.getAtomicParadigmId());
		if (paradigm == null) {
			return null;
		}
		return atomicRep.getConfManager().getDataSourceById(paradigm.getDataSourceId());
	}
	
	public DataSessionRuntime getDataSession() {
		return dataSession;
	}
	
	/**
	 * @return the first charset found for the given transaction paradigms
	 */
	public static String getCharSetForTransactionParadigmList(String[] paradigmIdList) {
		// Returns the first non-null charset in input order; the array itself must not be null.
		for (int i = 0; i < paradigmIdList.length; i++) {
			String cs = null;
			if ((cs = getCharSetForTransactionParadigm(paradigmIdList[i])) != null) {
				return cs;
			}
		}
		return null;
	}
	
	public static String getCharSetForTransactionParadigm(String paradigmId) {
		if (paradigmId == null) {
			return null;
		}
		// Converts the paradigm's routine paradigms to log browsing managers and reads their
		// charsets.
		RoutineParadigm[] routineParadigms = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(paradigmId);
		RoutinesToLbmsConverter conv = new RoutinesToLbmsConverter();
		conv.createLbmsFromRoutineParadigms(routineParadigms);
		LogBrowsingManager[] lbms = conv.getLbms();
		for (int i = 0; i < lbms.length; i++) {
			String cs = lbms[i].getCharset();
			// Null and empty charsets are skipped, so the first non-empty one wins.
			if (cs != null && cs.length() > 0) {
				return cs;
			}
		}
		return null;
	}
	
	public static String getCharSetForRoutineParadigm(String routineId) {
		if (routineId == null) {
			return null;
		}
		RoutineParadigm routineParadigm = BrainConfigurationRepository.getRepository().getRoutineParadigmById(routineId);
		if (routineParadigm == null) {
			return null;
		}
		RoutinesToLbmsConverter conv = new RoutinesToLbmsConverter();
		RoutineParadigm[] rParadigms = new RoutineParadigm[]{routineParadigm};
		conv.createLbmsFromRoutineParadigms(rParadigms);
		LogBrowsingManager[] lbms = conv.getLbms();
		// Only the first manager is read, and its charset is returned even when it is null or
		// empty.
		if (lbms != null && lbms.length > 0) {
			return lbms[0].getCharset();
		}
		return null;
	}
	
	/**
	 * Holds one paradigm's state, GREEN, YELLOW or RED, and its problem count, as the time and
	 * flow status methods fill them.
	 */
	public static class StatusResult{
		public Integer status;
		public long count;
		public StatusResult(){};
		public StatusResult(Integer s, long c){
			this.status = s;
			this.count = c;
		}
	}
	
	/**
	 * Compare TransactionParadigm according to its name properties
	 * Comparator create in order to sort the tranasaction paradigm arrays
	 */
	public static class TransactionParadigmNameComparator implements Comparator {
	    
	    /**
	     * According to paradigm name 
	     */
	    public int compare(Object obj1, Object obj2) {
	        TransactionParadigm t1 = (TransactionParadigm)obj1;
	        TransactionParadigm t2 = (TransactionParadigm)obj2;
	        // Nulls sort first; t2 is checked first, so two nulls compare as 1.
	        if (t2 == null) {
	            return 1;
	        }
	        if (t1 == null) {
	            return -1;
	        }
	        // Names are compared in lowercase and must not be null.
	        return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase()); 
	    }
	}  
	
	/**
	 * @return Returns the tran.
	 */
	public Transaction getTransaction() {
		return tran;
	}

	
	/**
	 * @param tran The tran to set.
	 */
	public void setTransaction(Transaction tran) {
		// A null transaction leaves the previously stored paradigm id in place.
		if (tran != null) {
			// save pradigm ID
			setParadigmId(tran.getTransactionParadigmID());
		}
		this.tran = tran;
	}


	/**
	 * @return Returns the root.
	 */
	public Transaction getRoot() {
		return root;
	}

	/**
	 * @param root The root to set.
	 */
	public void setRoot(Transaction root) {
		// The default form also updates the roots stack.
		setRoot(root, true);
	}
	
	public void setRoot(Transaction root, boolean addToRootsList) {
		
	    // Works like a breadcrumb matched with equals. With roots [A, B, C], setRoot(A) cuts the
	    // stack to [A], and setRoot(D) then grows it to [A, D].
	    if (addToRootsList) {
            // add new root transaction the the roots stack
            if (roots.contains(root)) {
                int index = roots.indexOf(root);
                int i = roots.size();
                // Pops from the top down to, but not including, the existing root's position.
                while (--i > index) { // remove elements below root in stack
                    roots.remove(i);
                }
            } else {
                roots.add(root);
            }
        }
		this.root = root;
	}

	   /**
     * @return Returns the rootsList.
     */
    public ArrayList getRootsList() {
        // Returns the live stack, so changes by the caller affect later setRoot calls.
        return roots;
    }   

    /**
     * @return Returns the zoomInWithFilter.
     */
    public boolean isZoomInWithFilter() {
        return zoomInWithFilter;
    }

    /**
     * @param zoomInWithFilter The zoomInWithFilter to set.
     */
    public void setZoomInWithFilter(boolean zoomInWithFilter) {
        this.zoomInWithFilter = zoomInWithFilter;
    
    }
    
    /**
     * @return Returns the baseDirectory.
     */
    public String getBaseDirectory() {
        return baseDirectory;
    }
    /**
     * @param baseDirectory The baseDirectory to set.
     */
    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }
    /**
     * @return Returns the dataFilterId.
     */
    public String getDataFilterId() {
        return dataFilterId;
    }
    /**
     * @param dataFilterId The dataFilterId to set.
     */
    public void setDataFilterId(String dataFilterId) {
        this.dataFilterId = dataFilterId;
    }
    
    
    
    
    /**
     * @return Returns the paradigmId.
     */
    public String getParadigmId() {
        return paradigmId;
    }
    /**
     * @param paradigmId The paradigmId to set.
     */
    public void setParadigmId(String paradigmId) {
        this.paradigmId = paradigmId;
    }
    /**
     * @return Returns the height.
     */
    public int getHeight() {
        return height;
    }
    /**
     * @param height The height to set.
     */
    public void setHeight(int height) {
        this.height = height;
    }
    /**
     * @return Returns the width.
     */
    public int getWidth() {
        return width;
    }
    /**
     * @param width The width to set.
     */
    public void setWidth(int width) {
        this.width = width;
    }
    
	   /**
     * 
     * @param graph
     * @param root
     */
    public void removeSubTransactions(LogicDirectedGraph graph, Object root) {

        // Walks the outgoing edges from the end, so the indexes of entries not yet visited stay
        // valid if removals shorten the list.
        List list = graph.outgoingEdgesOf(root);
        for (int i = list.size () - 1; i >= 0; i-- ) {
            NodeLogicEdge edge = (NodeLogicEdge)list.get(i);
            NodeRuntimeInstance target = edge.getTargetNode();
            // A start edge has its whole subgraph removed; any other edge is followed so start
            // edges further down are pruned too.
            if (edge instanceof StartLogicEdge) {
                removeEdgeSubGraph0(graph, edge);
            } else {
                removeSubTransactions(graph, target); 
            }
        }
        
        
    }
    /**
     * 
     * @param graph
     * @param edge
     */
    public void removeEdgeSubGraph0(LogicDirectedGraph graph, NodeLogicEdge edge) {

        // Incoming edges are counted in transactionGraph, not in the graph being pruned.
        List edges = transactionGraph.incomingEdgesOf(edge.getTargetNode());
        
        // check if other edges come to the taget node
        if (edges.size() <= 1) {
            // remove affilated edges
            edges = transactionGraph.outgoingEdgesOf(edge.getTargetNode());
            for (int i = (edges.size() - 1); i >= 0; i--) {
                removeEdgeSubGraph0(graph, (NodeLogicEdge)edges.get(i));
            }
            NodeRuntimeInstance node = edge.getTargetNode();
            graph.removeVertex(node); //remove the node
        }
        
        // The edge itself is removed whether or not its target was kept.
        graph.removeEdge(edge); //remove edge
    }
    
  
    
    /**
     * Emits one AREA tag per graph vertex that is a NodeRuntimeInstance with a link in the map
     * from createDescMap; vertices without a link are skipped.
     */
    public String createMappingString(JGraphImage graphImg,HttpServletRequest request, boolean addComponentListeners) {

        StringBuffer buffer = new StringBuffer();
        Collection vertexes = graphImg.getAllVertexes();
        HashMap map = createDescMap(graphImg, request);
        for (Iterator iter = vertexes.iterator(); iter.hasNext();) {
            Object obj = iter.next();
            if (obj instanceof NodeRuntimeInstance) {
                NodeRuntimeInstance node = (NodeRuntimeInstance)obj;
                // Keys follow the createDescMap format: node type, "_", node id, then "_url" or
                // "_target".
                String href = (String)map.get(node.getNodeType() + "_" + node.getId() + "_url");
                String targetWindow = (String)map.get(node.getNodeType() + "_" + node.getId() + "_target");
                if (href == null) continue;
                Rectangle rec = graphImg.getRectangleForVertex(node);
                
                buffer.append("<AREA SHAPE=\"RECT\"  COORDS=\"");

                buffer.append((int)rec.getMinX());
                buffer.append(",");
                buffer.append((int)rec.getMinY());
                buffer.append(",");
                buffer.append((int)rec.getMaxX());
                buffer.append(",");
                // The bottom edge is extended by 15 pixels; a vertex at (10,20)-(110,60) yields
                // COORDS "10,20,110,75".
                buffer.append((int)rec.getMaxY() + 15);
                buffer.append("\" ");
                
                String onMouseOver = "document.body.style.cursor='pointer';";
                String onMouseOut = "document.body.style.cursor='default';";

                // Links that are already JavaScript go into onclick; any other link is used as an
                // href.
                if (href.startsWith("javascript")) {
                    if (node.getNodeType().equals("Transaction")) {
                        // Sub-transaction nodes get hover callbacks only when
                        // addComponentListeners is set; otherwise they just switch the cursor.
                        if (addComponentListeners) {
                            onMouseOver += "onMouseOverNode('" + escapeJs(node.getId()) + "', 'subTransaction');";
                            onMouseOut += "onMouseOutNode();";
                        }
                        buffer.append("onMouseOver=\"javascript:" + escapeHtml(onMouseOver) + "\" ");
                        buffer.append("onMouseOut=\"javascript:" + escapeHtml(onMouseOut) + "\" ");
                        buffer.append("onclick=\"" + escapeHtml(href) + "\" ");

                    } else {
                        buffer.append("onMouseOver=\"javascript:" + escapeHtml(onMouseOver) + "\" ");
                        buffer.append("onMouseOut=\"javascript:" + escapeHtml(onMouseOut) + "\" ");
                        buffer.append("onclick=\"javascript:" + escapeHtml(href) + "\" ");
                    }
                } else {
                    // A missing, empty or "_parent" target opens the link through openUrl in the
                    // page; any other target becomes a plain href with that target window.
                    if (targetWindow == null || targetWindow.length() == 0  || targetWindow.equalsIgnoreCase("_parent")) {
                        buffer.append("href=\"" + escapeHtml("javascript:openUrl('" + escapeJs(href) + "')") + "\" ");
                        buffer.append("onMouseOver=\"javascript:" + escapeHtml(onMouseOver) + "\" ");
                        buffer.append("onMouseOut=\"javascript:" + escapeHtml(onMouseOut) + "\" ");
                    } else {
                        buffer.append("href=\"" + escapeHtml(href) + "\" ");
                        buffer.append("target=\"" + escapeHtml(targetWindow) + "\" ");
                    }

                }
                
                // The alt text is the node paradigm's name, HTML-escaped like every other
                // attribute value.
                buffer.append("alt=\"").append(escapeHtml(node.getParadigm().getName())).append("\" ");

                buffer.append(">");
                buffer.append("\n");
            };
        }
        return buffer.toString();

    }
    
    protected HashMap createDescMap(JGraphImage graphImg, HttpServletRequest request) {
        
        HashMap result = new HashMap();
        
        // Only the root's direct messages and direct sub-transactions get links.
        List messages = getMessagesFromGraph(getRoot());
        Transaction[] groups = getTransactions(getRoot(), null);
        String href = null;
        String targetWindow = "_parent";
        
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                // A group link calls showTransaction with the escaped id; no target entry is
                // stored, so createMappingString sees a null target for it.
                href = ("javascript:showTransaction('" + escapeJs(groups[i].getId()) + "',this,event)");
                result.put(groups[i].getNodeType() + "_" + groups[i].getId() + "_url", href);
            }
        }
        
        for (int i = 0; i < messages.size(); i++) {
            Routine rout = (Routine)messages.get(i);
            // Every routine's data source must be an XplgDataSource, or this cast fails; routines
            // with no resolvable source get no link.
            XplgDataSource source = (XplgDataSource)getDataSourceForRoutine(rout);
            if (source == null) {
                continue;
            }
            String targetUrl = baseDirectory;
            String myUrl = "";
            // A source with a non-empty node id links to that node's URL, and the zoom-out base is
            // built from the current node address with the request's port and context path.
            // Otherwise links go to baseDirectory and myUrl stays empty.
            if (source.getNodeId() != null && source.getNodeId().length() > 0) {
                targetUrl = CloudUtil.createUrl(source.getNodeId()).toString();
                myUrl = CloudUtil.createUrl("http", CloudUtil.getCurrentNodeAddress(), 
                        request.getServerPort(), request.getContextPath()).toExternalForm();
            }
            String filterId = source.getFilterId();
            // An empty filter id is treated as no filter.
            if (filterId != null && filterId.length() == 0) {
                filterId = null;
            }
            String zoomInKey = rout.getAtomic().getDataRef();
            // The ampersand is sent as %26 so data_filter_id stays inside the zoomOutUrl value
            // instead of becoming a separate parameter.
            String dataFilterInZoomOut = dataFilterId != null ? "%26data_filter_id=" + dataFilterId : "";
            href = null;
            if (source != null && zoomInKey != null && zoomInKey.length() != 0) {
                // The filtered zoom-in is used only when the source has a filter and
                // zoomInWithFilter is set; both variants pass the routine's data reference and
                // creation timestamp.
                if (filterId != null && zoomInWithFilter) {
                    href = (targetUrl + "loggers/logview.jsp?logid=" + source.getLbmId() + "&gotoMain=true&calls=-1&zoomOutFromMainViewPage=true"
                            + "&opdirect=ZOOM_IN_WITH_FILTER&zoomInKey=" + zoomInKey + "&validateTime=" + rout.getCreatedTimeStamp() + "&filters=" + filterId);
                } else {
                    href = (targetUrl + "loggers/logview.jsp?logid=" + source.getLbmId() + "&gotoMain=true&calls=-1&zoomOutFromMainViewPage=true"
                            + "&opdirect=ZOOM_IN&zoomInKey=" + zoomInKey + "&validateTime=" + rout.getCreatedTimeStamp());
                }
            }
            targetWindow = "_parent";
            // A source with a non-null node id, even an empty one, disables zoom-out and opens in
            // the remote window. The other branch adds a zoom-out URL back to the transaction view
            // for this paradigm and transaction.
            if (source.getNodeId() != null) {
                href += "&disableZoomOut=true";
                targetWindow = "_remoteLogWindow";
            } else {
                // %2526 decodes to %26 and then to "&", one encoding level deeper than %26, so
                // runtime_tran_id survives two rounds of URL decoding.
                href += "&zoomOutUrl=" + myUrl + "logic/online/TransView.jsp?tran_id=" 
                    + paradigmId + "%2526runtime_tran_id=" + tran.getId() + dataFilterInZoomOut;
            }
            
            result.put(rout.getNodeType() + "_" + rout.getId() + "_url", href);
            result.put(rout.getNodeType() + "_" + rout.getId() + "_target", targetWindow);
        }
        
        return result;
    }
    
    public AlertsHandler getAlertHandler() {
        return alertHandler;
    }

    /**
     * Replaces the five HTML-significant characters with entities and returns null for null; for
     * example, a<b"c becomes a&lt;b&quot;c.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    

	
}
