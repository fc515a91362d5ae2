/*
 * Narrows a node function edge to routine paradigms at both ends. It keeps the fields of its
 * parent and offers typed accessors over them.
 */
package zalmerio.logic.functions;

import zalmerio.logic.routine.data.RoutineParadigm;

/**
 * A function edge between two routine paradigms.
 */
public class RoutineFunctionEdge extends NodeFunctionEdge {

	private static final long serialVersionUID = 5287025474934018541L;

	public RoutineFunctionEdge() {
		// The same type string that getFunctionEdgeByType maps to this class.
		super("routineToRoutine");
	}

	public RoutineParadigm getSourceRoutineParadigm() {
		// Gives null when the end is not a RoutineParadigm, which is the case if setSourceParadigm
		// was given another node paradigm.
		return sourceParadigm instanceof RoutineParadigm ? (RoutineParadigm) sourceParadigm : null;
	}

	public void setSourceRoutineParadigm(RoutineParadigm sourceRoutineParadigm) {
		setSourceParadigm(sourceRoutineParadigm);
	}

	public RoutineParadigm getTargetRoutineParadigm() {
		// Gives null under the same rule for the target end.
		return targetParadigm instanceof RoutineParadigm ? (RoutineParadigm) targetParadigm : null;
	}

	public void setTargetRoutineParadigm(RoutineParadigm targetRoutineParadigm) {
		setTargetParadigm(targetRoutineParadigm);
	}
}
