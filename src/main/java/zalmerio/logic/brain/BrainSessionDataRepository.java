/*
 * Keeps one session's runtime data as a directed graph and answers lookups over it. The graph has
 * a string root vertex linked to each transaction paradigm, each paradigm linked to its
 * transactions, and each transaction linked by start edges to nodes that lead on through inner and
 * routine edges. Construction runs in a fixed order: build the graph, let the subclass create its
 * handlers, then seed the root and paradigms from the session configuration. The class also keeps
 * per-session caches of cloned paradigm rules and of status logic objects, and clear() empties all
 * of them together with the graph.
 */
package zalmerio.logic.brain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.EdgeFactory;
import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.brain.repository.AlertsHandler;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.brain.repository.Routinehandler;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.brain.repository.db.DBBrainSessionDataRepository;
import zalmerio.logic.brain.repository.files.FileBrainSessionDataRepository;
import zalmerio.logic.common.LogicParadigmChangedEvent;
import zalmerio.logic.common.LogicParadigmChangedListener;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.SimpleLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.edge.status.EdgeStatusLogic;
import zalmerio.logic.edge.status.EdgeStatusLogicFactory;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.routine.status.RoutineStatusLogic;
import zalmerio.logic.routine.status.RoutineStatusLogicFactory;
import zalmerio.logic.rules.EdgeRuleCollections;
import zalmerio.logic.rules.RoutineRuleCollections;
import zalmerio.logic.rules.RuleCollections;
import zalmerio.logic.rules.TransactionRuleCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.status.TransactionStatusLogic;
import zalmerio.logic.transaction.status.TransactionStatusLogicFactory;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * session data repository
 *
 */
public abstract class BrainSessionDataRepository {
	
	/**
	 * Created with getClass(), so log output is filed under the concrete file or database subclass
	 * rather than this abstract class.
	 */
	protected Logger log = Logger.getLogger(getClass());
	
	
	protected DataSessionRuntime dataSessionRuntime;
	
	/**
	 * Replaced rather than emptied by clear(), so a reference taken earlier from getDataGraph
	 * keeps pointing at the old graph.
	 */
	protected LogicDirectedGraph dataGraph;
	/**
	 * Set by initGraph to the string "root". Every transaction paradigm hangs off this vertex.
	 */
	protected Object root;

	/**
	 * The four handlers are not set in this class; initHandlers in a subclass must assign them
	 * before clear() or printInfo() is used.
	 */
	protected TransactionHandler transactionHandler;
	protected Routinehandler routineHandler;
	protected Edgehandler edgeHandler;
	protected AlertsHandler alertHandler;

	protected LogicParadigmChangedListener tranParadigmListener;
	
	protected BrainSessionConfigurationRepository sessionConfigRep = null;
	
	/**
	 * The three rule maps are keyed by paradigm id and hold this session's cloned rule
	 * collections, filled lazily by the get...ParadigmRules methods.
	 */
	protected HashMap trnsactionParadigmRules = new HashMap();
	protected HashMap routinesParadigmRules = new HashMap();
	protected HashMap edgesParadigmRules = new HashMap();

	/**
	 * Caches status logic objects under keys made of a kind prefix and the status type, such as
	 * "EdgeLogic__" plus the type.
	 */
	protected HashMap listeners = new HashMap();

	/**
	 * When true, vertex and edge changes are traced to standard output.
	 */
	protected boolean writeToConsole = false;
	
	public BrainSessionDataRepository(DataSessionRuntime sessionRuntime
			,BrainSessionConfigurationRepository sessionConfigRep) {
		this.dataSessionRuntime = sessionRuntime;
		this.sessionConfigRep = sessionConfigRep;
		// The graph has to exist before initHandlers and initGraph run, since both may use it.
		dataGraph = createDataGraph();
		
		// Runs from inside this constructor, so field initializers of the subclass have not run
		// yet when the subclass method executes.
		initHandlers();

		// Adds the root and the paradigms known to sessionConfigRep, which was assigned just
		// above.
		initGraph();

		// Handles only events flagged as new, adding the paradigm through addTransactionParadigm.
		// Other events are ignored, and a paradigm that is already a vertex is left alone.
		tranParadigmListener = new LogicParadigmChangedListener() {
			public void paradigmChanged(LogicParadigmChangedEvent event) {
				TransactionParadigm tran = (TransactionParadigm) event.getModelParadigm();
				if (event.isNew()) {
					BrainSessionDataRepository.this.addTransactionParadigm(tran);
				}
			}
		};
	}

	protected abstract void initHandlers();


	/**
	 * The edge factory yields a plain LogicEdge for any graph call that creates an edge from two
	 * vertices. The methods here add ready-made typed edges instead.
	 */
	protected LogicDirectedGraph createDataGraph(){
		return new  LogicDirectedGraph( 
				new EdgeFactory() {
  			    public Edge createEdge(Object sourceVertex, Object targetVertex) {
  			      return new LogicEdge();
  			    };
  			  }
  			);
	}
	
	public static BrainSessionDataRepository createBrainSessionDtaRepository(
			DataSessionRuntime sessionRuntime
			,BrainSessionConfigurationRepository sessionConfigRep){
		// The global configuration chooses the storage kind. A file repository gets the file
		// subclass, and anything else gets the database one.
		if(BrainConfigurationRepository.getRepository().isFileRepository())
			return new FileBrainSessionDataRepository(sessionRuntime,sessionConfigRep);
		else
			return new DBBrainSessionDataRepository(sessionRuntime,sessionConfigRep);
			
	}
	
	/**
	 * Also called by reset after clear, which replaces the graph without a root, so the root and
	 * the paradigm links come back here.
	 */
	public void initGraph(){
		this.root = "root";
		dataGraph.addVertex(root);
		updateTransactionsParadigms();
	}
	
	public void initData(){
	}
	
	
	/**
	 * Ignores null and paradigms already in the graph, so seeding the same paradigm twice leaves a
	 * single root-to-paradigm edge.
	 */
	public void addTransactionParadigm(TransactionParadigm tran){
		if(tran != null && !dataGraph.containsVertex(tran)){
			dataGraph.addVertex(tran);
			dataGraph.addEdge(new SimpleLogicEdge(root, tran));
		}
	}
	
	
	/**
	 * Does nothing when no configuration repository is set. Because duplicates are skipped,
	 * calling it again only adds paradigms that are new.
	 */
	public void updateTransactionsParadigms(){
		if(sessionConfigRep != null){
			Collection col = sessionConfigRep.getTransactionsParadigms();
			Iterator iter = col.iterator(); 
			while(iter.hasNext()){
				TransactionParadigm tran = (TransactionParadigm)iter.next();
				addTransactionParadigm(tran);
			}
		}
	}
	
	
	/**
	 * The cached rules and status logic go too, so after a clear they are cloned or fetched again
	 * on first request. The graph is left without a root until initGraph runs.
	 */
	public void clear(){
		dataGraph = createDataGraph();
		transactionHandler.clear();
		routineHandler.clear();
		edgeHandler.clear();
		
		trnsactionParadigmRules.clear();
		routinesParadigmRules.clear();
		edgesParadigmRules.clear();
		listeners.clear();
	}
	
	/**
	 * The order matters. clear drops the old graph, initGraph adds the root and paradigms to the
	 * new one, and initData, empty here, can then load data into it.
	 */
	public void reset(){
		clear();
		initGraph();
		initData();
	}
	
	
	public Object getRoot(){
		return root;
	}
	
	public TransactionHandler getTransactionHandler(){
		return transactionHandler;
	}

	public Edgehandler getEdgeHandler(){
		return edgeHandler;
	}

	
	public Routinehandler getRoutineHandler(){
		return routineHandler;
	}
	
	
	public AlertsHandler getAlertsHandler(){
		return alertHandler;
	}
	
	
	public void setTransactionHandler(TransactionHandler transactionHandler){
		this.transactionHandler = transactionHandler;
	}
	
	
	
	public boolean containsVertex(TransactionParadigm transactionPardigm) {
		return dataGraph.containsVertex(transactionPardigm);
	}

	public boolean containsVertex(NodeRuntimeInstance node) {
		return dataGraph.containsVertex(node);
	}

	
	public void addVertex(TransactionParadigm transactionPardigm) {
		dataGraph.addVertex(transactionPardigm);
	}

	/**
	 * The trace reads node.getParadigm().getName() directly. removeVertex below falls back to "NA"
	 * when there is no paradigm.
	 */
	public void addVertex(NodeRuntimeInstance node){
		if(writeToConsole)
			System.out.println("adding node " + node.toString()+ ": key = " 
			+ node.getKey() + ", paradigm = " + node.getParadigm().getName());
		
		dataGraph.addVertex(node);
	}

	
	public void removeVertex(TransactionParadigm transactionPardigm) {
		dataGraph.removeVertex(transactionPardigm);
	}

	public void removeVertex(NodeRuntimeInstance node){
		String name = "NA";
		if(node.getParadigm() != null)
			name = node.getParadigm().getName();
		if(writeToConsole)
			System.out.println("removing node " + node.toString()+ ": key = " 
			+ node.getKey() + ", paradigm = " + name);
		
		dataGraph.removeVertex(node);
	}

	
	public boolean containsEdge(TransactionParadigm transactionPardigm, Transaction transaction) {
		return dataGraph.containsEdge(transactionPardigm, transaction);
	}

	public boolean containsEdge(NodeRuntimeInstance sourceNode, NodeRuntimeInstance targetNode){
		return dataGraph.containsEdge(sourceNode, targetNode);
	}

	/**
	 * The edge carries its own source and target, and the graph is expected to hold both vertices
	 * already.
	 */
	public void addEdge(LogicEdge edge){
		if(writeToConsole)
			System.out.println("adding edge (" + edge.getSource() + ")->(" + edge.getTarget() 	+")");
		
		dataGraph.addEdge(edge);
	}

	public void removeEdge(LogicEdge edge){
		if(writeToConsole)
			System.out.println("removing edge (" + edge.getSource() + ")->(" + edge.getTarget() 	+")");
		dataGraph.removeEdge(edge);
	}

	
	/**
	 * The three typed getters cast whatever edge the graph holds between the two vertices. They
	 * return null when there is no edge, and a plain LogicEdge or another type would fail the
	 * cast.
	 */
	public RoutineLogicEdge getRoutineEdge(Routine routineSource, Routine routineTarget) {
		return (RoutineLogicEdge) dataGraph.getEdge(routineSource, routineTarget);
	}

	public TranToRoutineLogicEdge getTranToRoutineEdge(Transaction transactionSource, Routine routineTarget) {
		return (TranToRoutineLogicEdge) dataGraph.getEdge(transactionSource, routineTarget);
	}

	
	public SimpleLogicEdge getTSimpleLogicEdge(TransactionParadigm transactionParadigmSource, Transaction transaction) {
		return (SimpleLogicEdge) dataGraph.getEdge(transactionParadigmSource, transaction);
	}


	public List outgoingEdgesOf(TransactionParadigm transactionPardigm) {
		return dataGraph.outgoingEdgesOf(transactionPardigm);
	}

	public List outgoingEdgesOf(NodeRuntimeInstance node) {
		return dataGraph.outgoingEdgesOf(node);
	}

	
	/**
	 * Assumes every outgoing edge of a paradigm is a SimpleLogicEdge whose target is a
	 * Transaction; any other edge or target fails the cast or the array store. A paradigm with no
	 * transactions yields an empty array.
	 */
	public Transaction[] getTransactionsForParadigm(TransactionParadigm transactionPardigm) {
		ArrayList trans = new ArrayList();
		List list = outgoingEdgesOf(transactionPardigm);
		SimpleLogicEdge edge;
		for(int i=0;i<list.size();++i){
			edge = (SimpleLogicEdge)list.get(i);
			trans.add(edge.getTarget());
		}
		return	(Transaction[]) trans.toArray(new Transaction[trans.size()]);
	}

	//Returns routine edges inside all planes(infield..) for the same edge paradigm id
	public RoutineLogicEdge[] getEdgesForEdgeParadigm(RoutineEdgeParadigm edgeParadigm){
		//get the transaction (paradigm) from id
		TransactionParadigm transactionPardigm = sessionConfigRep.getTransactionParadigmById(edgeParadigm.getTransactionParadigmId());
		// An unknown transaction paradigm id gives an empty array, not null.
		if(transactionPardigm == null)
			return new RoutineLogicEdge[0];

		//for this edge paradigm get its transactions
		Transaction[] trans = getTransactionsForParadigm(transactionPardigm);
		ArrayList edges = new ArrayList();
		RoutineLogicEdge edge;
		for(int i=0;i<trans.length;i++){
			//in each transactions plane get the edge with the same paradigm id as 
			//suggested edge. If found there (non null result) add to result.
			edge = getRoutineEdgeById(trans[i], edgeParadigm.getId());
			if(edge != null )
				edges.add(edge);
		}
		return (RoutineLogicEdge[])edges.toArray(new RoutineLogicEdge[edges.size()]);
	}
		
	/**
	 * Searches depth first from the vertex, over edges of every kind, and returns the first
	 * RoutineLogicEdge whose paradigm id equals pardigmId. An edge that does not match still has
	 * its target searched, and the walk relies on the reachable part of the graph having no
	 * cycles. It returns null when nothing matches.
	 */
	public RoutineLogicEdge getRoutineEdgeById(Object vertex, String pardigmId){
		List list = dataGraph.outgoingEdgesOf(vertex);
		RoutineLogicEdge routineEdge = null;
		LogicEdge edge;
		for(int i=0;i<list.size();i++){
			edge = (LogicEdge)list.get(i);
			if(edge instanceof RoutineLogicEdge){
				routineEdge = (RoutineLogicEdge) edge; 
				if(routineEdge.getParadigmId().equals(pardigmId))
					return routineEdge;
			}
			// Any edge's target is descended into, so a matching edge nested under a routine edge
			// with another id is still found.
			routineEdge = getRoutineEdgeById(edge.getTarget(), pardigmId);
			if(routineEdge != null)
				return routineEdge;
		}
		return null;
	}			
		

	
	/**
	 * Returns null for a null transaction or one not in the graph. Otherwise it searches from each
	 * start node in edge order and returns the first node whose paradigm id and node type both
	 * match.
	 */
	public NodeRuntimeInstance getNodeForTransaction(Transaction tran, String nodeType,String nodeModelParadigmId) {
		if(tran != null && dataGraph.containsVertex(tran)){
			NodeRuntimeInstance result = null;
			List list = dataGraph.outgoingEdgesOf(tran);
			NodeLogicEdge nodeEdge = null;
			for(int i=0;i<list.size();++i){
				// Every outgoing edge of a transaction is cast to NodeLogicEdge, so the
				// transaction may only have node edges leaving it.
				nodeEdge = (NodeLogicEdge)list.get(i);
				if(nodeEdge instanceof StartLogicEdge){
					StartLogicEdge edge = (StartLogicEdge)nodeEdge;
					result = getNodeById(edge.getTargetNode(), nodeType,nodeModelParadigmId);
					if(result != null)
						return result;
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * A node matches on both the paradigm id and the node type. The search goes down through
	 * InnerLogicEdges only, so nodes reached only through routine edges are not found.
	 */
	public NodeRuntimeInstance getNodeById(NodeRuntimeInstance node,String nodeType, String paradigmId){
		if(node != null && node.getParadigm().getId().equals(paradigmId) 
				&& node.getParadigm().getNodeType().equals(nodeType))
			return node;
		NodeRuntimeInstance result = null;
		List list = dataGraph.outgoingEdgesOf(node);
		NodeLogicEdge nodeEdge = null;
		for(int i=0;i<list.size();++i){
			nodeEdge = (NodeLogicEdge)list.get(i);
			if(nodeEdge instanceof InnerLogicEdge){
				InnerLogicEdge edge = (InnerLogicEdge)list.get(i);
				result = getNodeById(edge.getTargetNode(),nodeType, paradigmId);
				if(result != null)
					return result;
			}
		}
		return null;
	}
	
	/**
	 * A null transaction gives null rather than an empty array. Each start node of type "Routine"
	 * is included, and then every routine reachable from that start node through chains of routine
	 * edges.
	 */
	public Routine[] getRoutinesForTransaction(Transaction tran) {
		if(tran == null){
			return null;
		}

		List routines =new LinkedList();
		List list = dataGraph.outgoingEdgesOf(tran);
		NodeLogicEdge nodeEdge = null;
		for(int i=0;i<list.size();++i){
			nodeEdge = (NodeLogicEdge)list.get(i);
			if(nodeEdge instanceof StartLogicEdge){
				StartLogicEdge edge = (StartLogicEdge)nodeEdge;
				NodeRuntimeInstance node = edge.getTargetNode();
				String nodeType = node.getNodeType();
				if(nodeType.equals("Routine")){
					routines.add(node); 
				}
				// Runs for every start node, whether or not it is a routine, so routines chained
				// after a non-routine start node are still collected.
				routines.addAll(getRoutinesFromNode(node));
			}
		}

		return (Routine[])routines.toArray(new Routine[routines.size()]);

	}	
	
	/**
	 * Follows RoutineLogicEdges only and recurses from each target routine. For example, with A→B
	 * and B→C it returns B then C. A routine reachable by two paths appears twice, because the
	 * list is not de-duplicated.
	 */
	protected LinkedList getRoutinesFromNode(NodeRuntimeInstance node){
		LinkedList routines = new LinkedList();
		List list = dataGraph.outgoingEdgesOf(node);
		for(int i=0;i<list.size();++i){
			NodeLogicEdge edge = (NodeLogicEdge)list.get(i);
			if(edge instanceof RoutineLogicEdge){
				Routine r = ((RoutineLogicEdge)edge).getTargetRoutine();
				routines.add(r);
				routines.addAll(getRoutinesFromNode(r));
			}
		}
		return routines;
	}

	

  /**
   * Mirrors getRoutinesForTransaction, except that it collects nodes of type "Transaction" and
   * follows InnerLogicEdges below the start nodes. A null transaction gives null.
   */
  public Transaction[] getTransactionsForParentTransaction(Transaction tran) {
		if(tran == null){
			return null;
		}

		List transactions =new LinkedList();
		List list = dataGraph.outgoingEdgesOf(tran);
		NodeLogicEdge nodeEdge = null;
		for(int i=0;i<list.size();++i){
			nodeEdge = (NodeLogicEdge)list.get(i);
			if(nodeEdge instanceof StartLogicEdge){
				StartLogicEdge edge = (StartLogicEdge)nodeEdge;
				NodeRuntimeInstance node = edge.getTargetNode();
				String nodeType = node.getNodeType();
				if(nodeType.equals("Transaction")){
					transactions.add(node); 
				}
				transactions.addAll(getTransactionsFromNode(node));
			}
		}

		return (Transaction[])transactions.toArray(new Transaction[transactions.size()]);

	}	
	
	/**
	 * Depth first over InnerLogicEdges. Each "Transaction" node is added before its descendants,
	 * and nodes of other types are passed through without being added.
	 */
	public LinkedList getTransactionsFromNode(NodeRuntimeInstance node){
		LinkedList transactions = new LinkedList();
		List list = dataGraph.outgoingEdgesOf(node);
		for(int i=0;i<list.size();++i){
			NodeLogicEdge nodeEdge = (NodeLogicEdge)list.get(i);
			if(nodeEdge instanceof InnerLogicEdge){
				InnerLogicEdge edge = (InnerLogicEdge)nodeEdge;
				NodeRuntimeInstance n = edge.getTargetNode();
				String nodeType = n.getNodeType();
				if(nodeType.equals("Transaction")){
					transactions.add(n);
				}
				transactions.addAll(getTransactionsFromNode(n));
			}
		}
		return transactions;
	}


	
	public List incomingEdgesOf(TransactionParadigm transactionPardigm) {
		return dataGraph.incomingEdgesOf(transactionPardigm);
	}

	public List incomingEdgesOf(NodeRuntimeInstance node){
		return dataGraph.incomingEdgesOf(node);
	}

	public LogicDirectedGraph getDataGraph(){
		return dataGraph;
	}

	
	
	
	public void printInfo(){
		
		getRoutineHandler().printInfo();
		
	}
	public DataSessionRuntime getDataSessionRuntime() {
		return dataSessionRuntime;
	}
	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}
	
	
	/**
	 * Uses the regular data account unless there is no session runtime or its id is "0", in which
	 * case the online data account is used.
	 */
	public DBAccount getDBAccount(){
		DBAccount result = BrainConfigurationRepository.getRepository().getDbDataAccount();
		if(getDataSessionRuntime() == null || getDataSessionRuntime().getId().equals("0"))
			result = BrainConfigurationRepository.getRepository().getDbOnlioneDataAccount();
		
	    return result;
	}
	
	/**
	 * Only transaction and routine paradigms have rules here. Null and any other paradigm type
	 * give null.
	 */
	public RuleCollections  getNodeModelParadigmRules(NodeModelParadigm node){
		if(node == null)
			return null;
		if(node instanceof TransactionParadigm)
			return getTransactionParadigmRules((TransactionParadigm)node);
		else if(node instanceof RoutineParadigm)
			return getRoutineParadigmRules((RoutineParadigm)node);
		return null;
	}

	/**
	 * On the first request for a paradigm id, the paradigm's rules are cloned and cached. Later
	 * calls return the same cached copy, so changes to it last for the session, until clear(),
	 * without the paradigm's own collection object being handed out.
	 */
	public TransactionRuleCollection getTransactionParadigmRules(TransactionParadigm tran){
		if(tran == null || tran.getId()== null)
			return null;

		TransactionRuleCollection result = (TransactionRuleCollection)trnsactionParadigmRules.get(tran.getId());

		if(result == null){
			try {
				// A paradigm without rules, or a failed clone, leaves result null. Nothing is
				// cached in that case, so the next call tries again.
				result = tran.getRules() == null? null:(TransactionRuleCollection)tran.getRules().clone();
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone tran rules ",e);
			}
			if(result != null)
				trnsactionParadigmRules.put(tran.getId(),result);
		}

		return result;
	}

	/**
	 * Follows the same clone-once-and-cache rule as the transaction rules, keyed by routine
	 * paradigm id in a separate map.
	 */
	public RoutineRuleCollections getRoutineParadigmRules(RoutineParadigm routine){
		if(routine == null || routine.getId() == null)
			return null;

		RoutineRuleCollections result = (RoutineRuleCollections)routinesParadigmRules.get(routine.getId());
		
		if(result == null){
			try {
				result = routine.getRules() == null? null:(RoutineRuleCollections)routine.getRules().clone();
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone routine rules ",e);
			}
			if(result != null)
				routinesParadigmRules.put(routine.getId(),result);
		}

		return result;
	}

	/**
	 * Follows the same clone-once-and-cache rule, keyed by the inner edge paradigm id.
	 */
	public EdgeRuleCollections getEdgeParadigmRules(InnerEdgeParadigm edge){
		if(edge == null || edge.getId()== null)
			return null;

		EdgeRuleCollections result = (EdgeRuleCollections)edgesParadigmRules.get(edge.getId());
		
		if(result == null){
			try {
				result = edge.getRules() == null? null:(EdgeRuleCollections)edge.getRules().clone();
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone routine rules ",e);
			}
			if(result != null)
				edgesParadigmRules.put(edge.getId(),result);
		}

		return result;
	}

	
	/**
	 * The cache key leaves out transactionParadigmId. For example, a first call with ids "T1" and
	 * "open" caches under "TransactionLogic__open", and a later call with "T2" and "open" gets
	 * that same object until clear().
	 */
	public TransactionStatusLogic getTransactionStatusLogic(String transactionParadigmId, String statusType){
		String key = "TransactionLogic__" + statusType;
		TransactionStatusLogic result= (TransactionStatusLogic)listeners.get(key);
		
		if(result == null){
			result = TransactionStatusLogicFactory.getInstance().getTransactionStatusLogic(transactionParadigmId, statusType);
			if(result != null)
				listeners.put(key,result);
		}
		
		 
		return result;
	}
	

	
	/**
	 * Passes a null edge paradigm id to the factory. A cache hit from an earlier call with the
	 * same status type returns that object instead.
	 */
	public EdgeStatusLogic getEdgeStatusLogic(String statusType){
		return getEdgeStatusLogic(null, statusType);
  }

	/**
	 * Keyed only by the "EdgeLogic__" prefix and statusType, so the edge paradigm id affects only
	 * the first factory lookup for a given type. A null result is not cached.
	 */
	public EdgeStatusLogic getEdgeStatusLogic(String edgeParadigmId, String statusType){
		String key = "EdgeLogic__" + statusType;
		EdgeStatusLogic result= (EdgeStatusLogic)listeners.get(key);
		
		if(result == null){
			result = EdgeStatusLogicFactory.getInstance().getEdgeStatusLogic(edgeParadigmId, statusType);
			if(result != null)
				listeners.put(key,result);
		}
		
		 
		return result;
	}
	
	/**
	 * Keyed by the "routineLogic__" prefix and statusType, with the same first-lookup-wins rule as
	 * the transaction and edge logic.
	 */
	public RoutineStatusLogic getRoutineStatusLogic(String routineParadigmId, String statusType){
		String key = "routineLogic__" + statusType;
		RoutineStatusLogic result= (RoutineStatusLogic)listeners.get(key);
		
		if(result == null){
			result = RoutineStatusLogicFactory.getInstance().getRoutineStatusLogic(routineParadigmId, statusType);
			if(result != null)
				listeners.put(key,result);
		}
		
		 
		return result;
	}

	
	public RoutineStatusLogic getRoutineStatusLogic(String statusType){
		return getRoutineStatusLogic(null, statusType);
	}

	public BrainSessionConfigurationRepository getSessionConfigRep() {
		return sessionConfigRep;
	}

	public void setSessionConfigRep(
			BrainSessionConfigurationRepository sessionConfigRep) {
		this.sessionConfigRep = sessionConfigRep;
	}
	
	/**
	 * Looks for a node of type "Routine" with the given paradigm id. It starts from the
	 * transaction's start edges and goes down through inner edges, returning the first match. A
	 * null argument or an unknown transaction gives null.
	 */
	public NodeRuntimeInstance getNodeRuntimeInstanceByTranAndParadigmId(Transaction tran, String paradigmId){
		if(tran == null || paradigmId == null || !containsVertex(tran)){
			return null;
		}
		
		List logicEdges = outgoingEdgesOf( tran);
		NodeLogicEdge logicEdge = null;
		StartLogicEdge edge = null;
		NodeRuntimeInstance result = null;
		for(int i=0;i<logicEdges.size();++i){
			logicEdge = (NodeLogicEdge)logicEdges.get(i);
			if(logicEdge instanceof StartLogicEdge){
				edge = (StartLogicEdge)logicEdge;
				result = getNodeRuntimeInstanceByIdAndStartEdge( edge, paradigmId);
				if(result != null)
					return result;
			}
		}
		return null;
	}

	
	/**
	 * The start edge's target is checked first. Then each inner edge below it is searched in
	 * order, and null comes back when nothing matches.
	 */
	protected NodeRuntimeInstance getNodeRuntimeInstanceByIdAndStartEdge(StartLogicEdge startEdge, String paradigmId){
		NodeRuntimeInstance node = startEdge.getTargetNode();
		NodeRuntimeInstance result = null;
		
		if(node != null && node.getNodeType().equals("Routine") 
				&& node.getParadigm().getId().equals(paradigmId))
			return node;
		
		List logicEdges = outgoingEdgesOf( node);
		NodeLogicEdge logicEdge = null;
		InnerLogicEdge edge = null;
		for(int i=0;i<logicEdges.size();++i){
			logicEdge = (NodeLogicEdge)logicEdges.get(i);
			if(logicEdge instanceof InnerLogicEdge){
				edge = (InnerLogicEdge)logicEdge;
				result = getNodeRuntimeInstanceByIdAndInnerEdge( edge, paradigmId);
				if(result != null)
					return result;
			}
		}
		
		return result;
		
	}

	/**
	 * Makes the same check as the start-edge variant and recurses through inner edges only. The
	 * walk relies on inner edges not forming a cycle.
	 */
	protected NodeRuntimeInstance getNodeRuntimeInstanceByIdAndInnerEdge(InnerLogicEdge innerEdge, String paradigmId){
		NodeRuntimeInstance node = innerEdge.getTargetNode();
		NodeRuntimeInstance result = null;
		
		if(node != null && node.getNodeType().equals("Routine")
				&& node.getParadigm().getId().equals(paradigmId))
			return node;
		
		List logicEdges = outgoingEdgesOf( node);
		NodeLogicEdge logicEdge = null;
		InnerLogicEdge edge = null;
		for(int i=0;i<logicEdges.size();++i){
			logicEdge = (NodeLogicEdge)logicEdges.get(i);
			if(logicEdge instanceof InnerLogicEdge){
				edge = (InnerLogicEdge)logicEdge;
				result = getNodeRuntimeInstanceByIdAndInnerEdge( edge, paradigmId);
				if(result != null)
					return result;
			}
		}
		
		return result;
	}	

}
