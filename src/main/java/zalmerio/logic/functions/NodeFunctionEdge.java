/*
 * Binds a function edge to two node paradigms and makes runtime edges from it. The static
 * getFunctionEdgeByType picks the class from a type string. createLogicEdge picks the runtime
 * class from the classes of the two nodes actually joined. A runtime edge keeps this edge's id,
 * which is the only way back to the function.
 */
package zalmerio.logic.functions;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;

/**
 * A function edge between two node paradigms (routine or transaction paradigms). Its type names the
 * kinds of nodes it joins, as for the other edges ("routineToRoutine", "routineToSubTran", ...).
 */
public class NodeFunctionEdge extends FunctionEdge {

	private static final long serialVersionUID = -6137788236702316313L;

	/**
	 * Clones share these references, so changing an end paradigm shows in every copy.
	 */
	protected NodeModelParadigm sourceParadigm;
	protected NodeModelParadigm targetParadigm;

	public NodeFunctionEdge() {
	}

	public NodeFunctionEdge(String type) {
		setType(type);
	}

	public NodeModelParadigm getSourceParadigm() {
		return sourceParadigm;
	}

	public void setSourceParadigm(NodeModelParadigm sourceParadigm) {
		this.sourceParadigm = sourceParadigm;
	}

	public NodeModelParadigm getTargetParadigm() {
		return targetParadigm;
	}

	public void setTargetParadigm(NodeModelParadigm targetParadigm) {
		this.targetParadigm = targetParadigm;
	}

	/**
	 * Makes the runtime edge that joins two nodes by this function edge. An edge touching a routine
	 * is a routine function edge, as routines hold only those.
	 */
	public NodeFunctionLogicEdge createLogicEdge(NodeRuntimeInstance source, NodeRuntimeInstance target,
			Transaction transaction, BrainSessionDataRepository dataRep) {
		// Checks the runtime nodes, not the type string: a routine source with a transaction
		// target still gives a RoutineFunctionLogicEdge.
		NodeFunctionLogicEdge result = (source instanceof Routine || target instanceof Routine)
				? new RoutineFunctionLogicEdge()
				: new NodeFunctionLogicEdge();
		// The runtime edge stores only this id, so the function is reached through the paradigm
		// edge and not copied.
		result.setParadigmId(getId());
		result.setSourceNode(source);
		result.setTargetNode(target);
		result.setTransaction(transaction);
		return result;
	}

	/**
	 * @return a new empty function edge for the type: a routine function edge for "routineToRoutine",
	 *         a node function edge otherwise
	 */
	public static NodeFunctionEdge getFunctionEdgeByType(String type) {
		// A null type also gives a routine function edge, so that is the default.
		if (type == null || type.equals("routineToRoutine")) {
			return new RoutineFunctionEdge();
		}
		return new NodeFunctionEdge(type);
	}

	/**
	 * The copy shares the end paradigms and gets its own copy of the function.
	 */
	public Object clone() throws CloneNotSupportedException {
		NodeFunctionEdge result = (NodeFunctionEdge) super.clone();
		if (function != null) {
			// The copy gets its own function; without this, copies would share one Function
			// object.
			result.function = (Function) function.clone();
		}
		return result;
	}

	public String toString() {
		// Falls back to the id when there is no name; with both null the text is "null".
		return name != null ? name : String.valueOf(id);
	}
}
