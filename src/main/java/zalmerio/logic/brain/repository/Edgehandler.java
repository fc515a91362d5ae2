/*
 * Keeps an in-memory cache of logic edges in two maps keyed by edge id: one for inner edges
 * between nodes, one for start edges leaving a transaction. Subclasses supply storage through the
 * abstract hooks. The public update and delete methods first call the matching id-based hook and
 * then update the cache, all under the instance lock. Static helpers classify an edge by the node
 * types at its ends into one of the direction constants. Factory methods build dummy routine or
 * transaction nodes bound to a parent transaction.
 */
package zalmerio.logic.brain.repository;

import java.util.HashMap;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.DummyTransaction;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public abstract class Edgehandler extends RepositoryHandler {
	
	protected static Object edgeLock = new Object();
	public final static String TRAN_TO_ROUTINE = "tranToRoutine";
	public final static String TRAN_TO_SUB_TRAN = "tranToSubTran";

	public final static String ROUTINE_TO_ROUTINE = "routineToRoutine";

    public final static String SUB_TRAN_TO_ROUTINE = "subTranToRoutine";
    public final static String SUB_TRAN_TO_SUB_TRAN = "subTranToSubTran";

    public final static String ROUTINE_TO_SUB_TRAN = "routineToSubTran";
    
    public final static String START_EDGES = "startEdges";
    public final static String INNER_EDGES = "innerEdges";
    
    /**
     * Inner edges by id; setInnerEdges replaces this map wholesale, so the map handed in becomes
     * the live cache.
     */
    protected HashMap <String,InnerLogicEdge> innerEdges = new HashMap <String,InnerLogicEdge>();
    protected HashMap <String,StartLogicEdge> startEdges = new HashMap< String,StartLogicEdge>();

	public Edgehandler(DataSessionRuntime _dataSessionRuntime) {
		super(_dataSessionRuntime);
	}
	
	public Edgehandler(DataSessionRuntime _dataSessionRuntime,BrainSessionConfigurationRepository sessionConfigRep) {
		super(_dataSessionRuntime,sessionConfigRep);
	}

	
	public synchronized void clear() {
		innerEdges.clear();
		startEdges.clear();
	}
	
	/**
	 * An edge with a null id is silently dropped, since it could never be looked up by id; an edge
	 * whose id is already cached replaces the earlier entry.
	 */
	protected void setEdge(InnerLogicEdge edge)
	{
		if(edge.getId()==null) return;
		innerEdges.put( edge.getId(), edge);
	}
		
	protected void setEdge(StartLogicEdge edge)
	{
		if(edge.getId()==null) return;
		startEdges.put( edge.getId(), edge);
	}
	/**
	 * Mirrors setEdge: a null id is ignored, and removing an id that is not cached does nothing.
	 */
	protected void removeEdge(InnerLogicEdge edge)
	{
		if(edge.getId()==null) return;
		innerEdges.remove( edge.getId());
	}

	protected void removeEdge(StartLogicEdge edge)
	{
		if(edge.getId()==null) return;
		startEdges.remove( edge.getId());
	}

	public InnerLogicEdge getInnerLogicEdgeById(String edgeId) {
		return innerEdges.get(edgeId);
	}

	public StartLogicEdge getStartLogicEdgeById(String edgeId) {
		return (TranToRoutineLogicEdge) startEdges.get(edgeId);
	}

	/**
	 * Stores the given raw map reference itself, so its entries must be InnerLogicEdge values
	 * keyed by edge id for getInnerLogicEdgeById to find them.
	 */
	protected void setInnerEdges(HashMap innerEdges) {
		this.innerEdges = innerEdges;
	}

	protected void setStartEdges(HashMap startEdges) {
		this.startEdges = startEdges;
	}

	//updating status on the user configuration
	public abstract void updateEdgeStatus(InnerLogicEdge edge,String userId,LogicEdgeStatus status,boolean persist);
	//updating counts on edge
	public abstract void addEdgeCount(LogicEdge edge);

	public abstract void createNewEdge(InnerLogicEdge edge);
	public abstract void createNewEdge(StartLogicEdge edge);

	/**
	 * Storage hook called by both public updateEdge overloads; for a start edge the source id
	 * passed is the source transaction's id rather than a node id.
	 */
	protected abstract void updateEdge(String edgeId, String sourceId, String targetId);
	protected abstract void deleteEdge(String edgeId);
	public abstract void loadRepository();
	
	public abstract RoutineLogicEdge getRoutineToRoutineEdgeFromRepositoryById(Transaction tran,String edgeId);
	
	/**
	 * Writes through the hook before caching, so if the hook throws, the cache keeps the old
	 * entry; the source and target nodes must be non-null.
	 */
	public synchronized void updateEdge(InnerLogicEdge edge) {
		updateEdge(edge.getId(),edge.getSourceNode().getId(),edge.getTargetNode().getId());
		setEdge(edge);
		
	}
	
	public synchronized void updateEdge(StartLogicEdge edge) {
		updateEdge(edge.getId(),edge.getSourceTransaction().getId(),edge.getTargetNode().getId());
		setEdge(edge);
		
	}

	/**
	 * Deletes by id through the hook, then drops the cache entry, following the same order as
	 * updateEdge.
	 */
	public synchronized void deleteEdge(InnerLogicEdge edge) {
		deleteEdge(edge.getId());
		removeEdge(edge);
	}
	
	public synchronized void deleteEdge(StartLogicEdge edge) {
		deleteEdge(edge.getId());
		removeEdge(edge);
	}

	/**
	 * Classifies by runtime node type names; for example, source Routine and target Transaction
	 * yields routineToSubTran. A null node or type, or any other type name, gives N/A.
	 */
	public static String getInnerEdgeType(NodeRuntimeInstance source,NodeRuntimeInstance target)
	{
		if(source==null || target==null) return "N/A"; 
		String sourceType = source.getNodeType();
		String targetType = target.getNodeType();

		if(sourceType==null || targetType==null) return "N/A"; 
		if(sourceType.equals("Transaction")) {
			if(targetType.equals("Transaction")) {
				return SUB_TRAN_TO_SUB_TRAN;
			}
			else
			if(targetType.equals("Routine")) {
				return SUB_TRAN_TO_ROUTINE;
			}
		
		}
		else
		if(sourceType.equals("Routine")) {
			if(targetType.equals("Transaction")) {
				return ROUTINE_TO_SUB_TRAN;
			}
			else
			if(targetType.equals("Routine")) {
				return ROUTINE_TO_ROUTINE;
			}
		}
		return "N/A"; 
	}

	/**
	 * Only the target is examined, since a start edge leaves a transaction: TransactionParadigm
	 * gives tranToSubTran and routineParadigm gives tranToRoutine, matched case-sensitively.
	 */
	public static String getStartEdgeType(NodeModelParadigm target)
	{
		if(target==null) return "N/A"; 

		String targetType = target.getNodeType();

		if(targetType==null ) return "N/A"; 
		if(targetType.equals("TransactionParadigm")) {
			return TRAN_TO_SUB_TRAN;
		}
		else
		if(targetType.equals("routineParadigm")) {
			return TRAN_TO_ROUTINE;
		}
		return "N/A"; 
	}
	
	/**
	 * Same mapping as the runtime overload but over paradigm type names, where routine is spelled
	 * routineParadigm with a lower-case r; TransactionParadigm to routineParadigm yields
	 * subTranToRoutine.
	 */
	public static String getInnerEdgeType(NodeModelParadigm source,NodeModelParadigm target)
	{
		if(source==null || target==null) return "N/A"; 
		String sourceType = source.getNodeType();
		String targetType = target.getNodeType();

		if(sourceType==null || targetType==null) return "N/A"; 
		if(sourceType.equals("TransactionParadigm")) {
			if(targetType.equals("TransactionParadigm")) {
				return SUB_TRAN_TO_SUB_TRAN;
			}
			else
			if(targetType.equals("routineParadigm")) {
				return SUB_TRAN_TO_ROUTINE;
			}
		
		}
		else
		if(sourceType.equals("routineParadigm")) {
			if(targetType.equals("TransactionParadigm")) {
				return ROUTINE_TO_SUB_TRAN;
			}
			else
			if(targetType.equals("routineParadigm")) {
				return ROUTINE_TO_ROUTINE;
			}
		}
		return "N/A"; 
	}

	/**
	 * The paradigm and its node type must be non-null, because getNodeType().equals is called
	 * directly; any type other than routineParadigm produces a DummyTransaction.
	 */
	public NodeRuntimeInstance createDummy(Transaction tran,NodeModelParadigm paradigm,String edgeType)
	{
		NodeRuntimeInstance dummy = null;
		
		if(paradigm.getNodeType().equals("routineParadigm")) {
			dummy = new DummyRoutine();

		}
		else {
			dummy = new DummyTransaction();
			dummy.setId("");
		}
		
		dummy.setParadigm(paradigm);
	
		dummy.setParentTransaction(tran);
		
		return 	dummy;
	}

	/**
	 * Routine-only variant that sets the routine paradigm directly instead of going through the
	 * generic paradigm setter.
	 */
	public DummyRoutine createDuummyRoutine(Transaction tran,RoutineParadigm paradigm)
	{
		DummyRoutine dr = new DummyRoutine();

		dr.setRoutineParadigm(paradigm);
	
		dr.setParentTransaction(tran);
		
		return 	dr;
	}


}
