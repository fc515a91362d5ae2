/*
 * Narrows StartEdgeParadigm to type "tranToRoutine" with a routine paradigm as the target, since
 * setTargetParadigm ignores any other paradigm.
 */
package zalmerio.logic.edge;

import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;

/**
 * The paradigm of the edge from a transaction paradigm to one of its first routine paradigms.
 */
public class TranToRoutineEdgeParadigm extends StartEdgeParadigm {

	private static final long serialVersionUID = -6004585815232707312L;

	public TranToRoutineEdgeParadigm() {
		// The superclass constructor first sets "tranToSubTran", and this line then replaces it.
		setType("tranToRoutine");
	}

	public RoutineParadigm getTargetRoutineParadigm() {
		return targetParadigm instanceof RoutineParadigm ? (RoutineParadigm) targetParadigm : null;
	}

	public void setTargetRoutineParadigm(RoutineParadigm targetRoutineParadigm) {
		// Writes the field directly, since the argument is already a RoutineParadigm.
		this.targetParadigm = targetRoutineParadigm;
	}

	/**
	 * Only a routine paradigm can be the target; any other paradigm is ignored.
	 */
	public void setTargetParadigm(NodeModelParadigm targetParadigm) {
		if (targetParadigm == null || targetParadigm instanceof RoutineParadigm) {
			this.targetParadigm = targetParadigm;
		}
	}
}
