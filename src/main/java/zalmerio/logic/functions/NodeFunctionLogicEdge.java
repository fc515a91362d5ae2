/*
 * Connects two runtime nodes within a transaction for one function edge paradigm. The node and
 * transaction references are transient, so a serialized edge keeps only its paradigm id and must
 * be joined to its nodes again after it is read. dispose drops those references.
 */
package zalmerio.logic.functions;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.transaction.data.Transaction;

/**
 * The runtime counterpart of a function edge: joins two nodes whose data correlate by the function
 * of the paradigm edge (paradigm id).
 */
public class NodeFunctionLogicEdge extends LogicEdge {

	private static final long serialVersionUID = 1265071271470262233L;

	/**
	 * Not transient, so it survives serialization while the nodes and the transaction come back
	 * null.
	 */
	protected String paradigmId;
	protected transient NodeRuntimeInstance sourceNode;
	protected transient NodeRuntimeInstance targetNode;
	protected transient Transaction transaction;

	public String getParadigmId() {
		return paradigmId;
	}

	public void setParadigmId(String paradigmId) {
		this.paradigmId = paradigmId;
	}

	public NodeRuntimeInstance getSourceNode() {
		return sourceNode;
	}

	public void setSourceNode(NodeRuntimeInstance sourceNode) {
		this.sourceNode = sourceNode;
	}

	public NodeRuntimeInstance getTargetNode() {
		return targetNode;
	}

	public void setTargetNode(NodeRuntimeInstance targetNode) {
		this.targetNode = targetNode;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * Exposes the nodes through LogicEdge's untyped accessors.
	 */
	public Object getSource() {
		return sourceNode;
	}

	public Object getTarget() {
		return targetNode;
	}

	/**
	 * The paradigm id stays; only the object references are released.
	 */
	public void dispose() {
		sourceNode = null;
		targetNode = null;
		transaction = null;
	}
}
