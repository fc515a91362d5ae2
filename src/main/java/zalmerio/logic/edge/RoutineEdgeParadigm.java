/*
 * Describes an edge between two routine paradigms, with type "routineToRoutine". Its ends are kept
 * in the fields inherited from InnerEdgeParadigm, and the routine getters and setters only view
 * them as RoutineParadigm. createEdge turns the paradigm into a runtime edge for a given
 * transaction and registers it with the session's edge handler.
 */
package zalmerio.logic.edge;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;

/**
 * The paradigm of the edge between two routine paradigms of a transaction; its runtime edges are
 * routine edges.
 */
public class RoutineEdgeParadigm extends InnerEdgeParadigm {

	private static final long serialVersionUID = 8712106224916838512L;

	public RoutineEdgeParadigm() {
		super("routineToRoutine");
	}

	public RoutineParadigm getSourceRoutineParadigm() {
		// A non-routine paradigm stored through the inherited setter reads as null here rather
		// than causing a cast failure.
		return sourceParadigm instanceof RoutineParadigm ? (RoutineParadigm) sourceParadigm : null;
	}

	public void setSourceRoutineParadigm(RoutineParadigm sourceRoutineParadigm) {
		setSourceParadigm(sourceRoutineParadigm);
	}

	public RoutineParadigm getTargetRoutineParadigm() {
		return targetParadigm instanceof RoutineParadigm ? (RoutineParadigm) targetParadigm : null;
	}

	public void setTargetRoutineParadigm(RoutineParadigm targetRoutineParadigm) {
		setTargetParadigm(targetRoutineParadigm);
	}

	/**
	 * Between two routines the runtime edge is a routine edge; for other nodes it is a plain inner
	 * edge.
	 */
	public InnerLogicEdge createEdge(NodeRuntimeInstance source, NodeRuntimeInstance target, Transaction transaction,
			BrainSessionDataRepository dataRep) {
		// If either end is not a Routine, the inherited createEdge builds the edge instead.
		if (!(source instanceof Routine) || !(target instanceof Routine)) {
			return super.createEdge(source, target, transaction, dataRep);
		}
		// getId() is this paradigm's id; the runtime edge keeps it so it can find its paradigm
		// again.
		RoutineLogicEdge result = new RoutineLogicEdge((Routine) source, (Routine) target, getId());
		result.setTransaction(transaction);
		// The handler is used without a null check, so dataRep and its edge handler must be
		// present here.
		dataRep.getEdgeHandler().createNewEdge(result);
		return result;
	}
}
