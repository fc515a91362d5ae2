/*
 * Base class for runtime edges between nodes of a transaction. Subclasses hold the real source,
 * target and transaction, while this class keeps the type string, the paradigm id and the end node
 * ids. getParadigm resolves the id through the global BrainConfigurationRepository on each call.
 * The id getters fall back to the live nodes, and prepareSerialize copies the node ids into
 * fields, so an edge without its nodes still knows its ends.
 */
package zalmerio.logic.edge;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.transaction.data.Transaction;

/**
 * A runtime edge between two nodes (transactions or routines) of a transaction, made from an edge
 * paradigm. Its type names the kinds of nodes it joins (for example "tranToRoutine").
 */
public abstract class NodeLogicEdge extends LogicEdge {

	private static final long serialVersionUID = -2094208271113807567L;

	/**
	 * Type string such as "routineToRoutine"; getNodeLogicEdgeByType uses the same strings to
	 * choose the class.
	 */
	protected String type;
	/**
	 * Id of the paradigm this edge was made from; only the id is stored, and it is looked up again
	 * on each getParadigm call.
	 */
	protected String paradigmId;

	/**
	 * The ids of the end nodes, kept for the edge once it is written (the nodes themselves are not).
	 */
	protected String sourceId;
	protected String targetId;

	public NodeLogicEdge() {
	}

	public NodeLogicEdge(String type) {
		this.type = type;
	}

	public abstract NodeRuntimeInstance getSourceNode();

	public abstract NodeRuntimeInstance getTargetNode();

	public abstract void setSourceNode(NodeRuntimeInstance source);

	public abstract void setTargetNode(NodeRuntimeInstance target);

	public abstract Transaction getTransaction();

	public abstract void setTransaction(Transaction transaction);

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParadigmId() {
		return paradigmId;
	}

	public void setParadigmId(String paradigmId) {
		this.paradigmId = paradigmId;
	}

	/**
	 * @return the inner edge paradigm this edge was made from, from the configuration repository
	 */
	public InnerEdgeParadigm getParadigm() {
		return paradigmId == null ? null : BrainConfigurationRepository.getRepository().getEdgeParadigm(paradigmId);
	}

	public String getSourceId() {
		// A stored id wins over the live node, so after prepareSerialize the id stays fixed even
		// if the source node is later replaced.
		if (sourceId == null && getSourceNode() != null) {
			return getSourceNode().getId();
		}
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getTargetId() {
		if (targetId == null && getTargetNode() != null) {
			return getTargetNode().getId();
		}
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	/**
	 * Keeps the ids of the end nodes before the edge is written, since the nodes are not.
	 */
	public void prepareSerialize() {
		// A null end leaves any id stored earlier in place.
		if (getSourceNode() != null) {
			sourceId = getSourceNode().getId();
		}
		if (getTargetNode() != null) {
			targetId = getTargetNode().getId();
		}
	}

	/**
	 * @return a new empty runtime edge for the edge type, or null for an unknown type
	 */
	public static NodeLogicEdge getNodeLogicEdgeByType(String type) {
		if (type == null || type.length() == 0) {
			return null;
		}
		// "tranToSubTran" and the three inner types pass the string to the constructor, so the
		// edge keeps the exact type asked for. TranToRoutineLogicEdge sets "tranToRoutine" on its
		// own.
		if (type.equals("tranToRoutine")) {
			return new TranToRoutineLogicEdge();
		} else if (type.equals("tranToSubTran")) {
			return new StartLogicEdge(type);
		} else if (type.equals("routineToRoutine")) {
			return new RoutineLogicEdge();
		} else if (type.equals("routineToSubTran") || type.equals("subTranToSubTran")
				|| type.equals("subTranToRoutine")) {
			return new InnerLogicEdge(type);
		}
		// Unknown types give null, as null and empty ones do, so callers must check the result.
		return null;
	}
}
