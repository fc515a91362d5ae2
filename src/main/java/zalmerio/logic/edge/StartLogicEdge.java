/*
 * Runtime edge from a transaction to a first node, where the source transaction is also the edge's
 * transaction. Both ends are transient, so after serialization only the ids saved by
 * prepareSerialize remain. Statuses are kept per status type in statusMap, and clone gives the
 * copy its own map while the status objects stay shared. The paradigm and its function are looked
 * up by paradigm id in the configuration repository.
 */
package zalmerio.logic.edge;

import java.util.HashMap;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.functions.Function;
import zalmerio.logic.transaction.data.Transaction;

/**
 * The runtime edge from a transaction to one of its first nodes (a routine or a sub transaction).
 */
public class StartLogicEdge extends NodeLogicEdge {

	private static final long serialVersionUID = -5104282101893213409L;

	protected transient Transaction sourceTransaction;
	protected transient NodeRuntimeInstance targetNode;
	/**
	 * Status type to LogicEdgeStatus; the map is not transient, so statuses survive serialization.
	 */
	protected HashMap statusMap = new HashMap();

	public StartLogicEdge() {
		setType("tranToSubTran");
	}

	public StartLogicEdge(String type) {
		super(type);
	}

	public StartLogicEdge(String type, Transaction source, NodeRuntimeInstance target, String paradigmId) {
		super(type);
		this.sourceTransaction = source;
		this.targetNode = target;
		this.paradigmId = paradigmId;
	}

	public Transaction getSourceTransaction() {
		return sourceTransaction;
	}

	public void setSourceTransaction(Transaction sourceTransaction) {
		this.sourceTransaction = sourceTransaction;
	}

	public NodeRuntimeInstance getSourceNode() {
		return getSourceTransaction();
	}

	public void setSourceNode(NodeRuntimeInstance source) {
		// A source that is not a Transaction is ignored and the current one is kept.
		if (source instanceof Transaction) {
			setSourceTransaction((Transaction) source);
		}
	}

	public NodeRuntimeInstance getTargetNode() {
		return targetNode;
	}

	public void setTargetNode(NodeRuntimeInstance target) {
		this.targetNode = target;
	}

	public Object getSource() {
		return getSourceNode();
	}

	public Object getTarget() {
		return getTargetNode();
	}

	/**
	 * The transaction of a start edge is its source.
	 */
	public Transaction getTransaction() {
		return getSourceTransaction();
	}

	public void setTransaction(Transaction transaction) {
		setSourceTransaction(transaction);
	}

	public StartEdgeParadigm getStartEdgeParadigm() {
		return paradigmId == null ? null : BrainConfigurationRepository.getRepository().getStartEdgeParadigm(paradigmId);
	}

	/**
	 * @return the function of the edge's paradigm, or null
	 */
	public Function getFunction() {
		// Null when there is no paradigm id or the lookup finds nothing. StartEdgeParadigm's own
		// getFunction always returns null, so only a subclass that overrides it can supply a
		// function.
		StartEdgeParadigm paradigm = getStartEdgeParadigm();
		return paradigm == null ? null : paradigm.getFunction();
	}

	public LogicEdgeStatus getStatusByType(String type) {
		return (LogicEdgeStatus) statusMap.get(type);
	}

	public void setStatusForType(String type, LogicEdgeStatus status) {
		statusMap.put(type, status);
	}

	public HashMap getStatusMap() {
		return statusMap;
	}

	public Object clone() {
		StartLogicEdge result = (StartLogicEdge) super.clone();
		result.statusMap = (HashMap) statusMap.clone();
		return result;
	}

	/**
	 * Drops only the node references; the paradigm id, stored ids and statuses remain.
	 */
	public void dispose() {
		sourceTransaction = null;
		targetNode = null;
	}

	public String toString() {
		String name = getClass().getName();
		// Keeps only the simple class name, for example "TranToRoutineLogicEdge".
		name = name.substring(name.lastIndexOf(".") + 1);
		if (id != null) {
			name += " - " + getParadigmId();
		}
		return name;
	}
}
