/*
 * Runtime counterpart of TranToRoutineEdgeParadigm: a start edge of type "tranToRoutine".
 * setTargetNode limits its target to routines, while setTargetRoutine sets a routine directly.
 */
package zalmerio.logic.edge;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;

/**
 * The runtime edge from a transaction to a first routine of it.
 */
public class TranToRoutineLogicEdge extends StartLogicEdge {

	private static final long serialVersionUID = 3549542734406913130L;

	public TranToRoutineLogicEdge() {
		setType("tranToRoutine");
	}

	public TranToRoutineLogicEdge(Transaction source, Routine target, String paradigmId) {
		// this() sets the type; the fields are then assigned directly, so the routine check in
		// setTargetNode is not involved.
		this();
		this.sourceTransaction = source;
		this.targetNode = target;
		this.paradigmId = paradigmId;
	}

	public Routine getTargetRoutine() {
		// Null when there is no target.
		return targetNode instanceof Routine ? (Routine) targetNode : null;
	}

	public void setTargetRoutine(Routine targetRoutine) {
		this.targetNode = targetRoutine;
	}

	/**
	 * Only a routine can be the target; any other node is ignored.
	 */
	public void setTargetNode(NodeRuntimeInstance target) {
		if (target == null || target instanceof Routine) {
			this.targetNode = target;
		}
	}
}
