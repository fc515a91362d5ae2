/*
 * Gives work flow tasks a per-class log4j logger and a helper that pulls the current routine out
 * of the runtime's field mapper.
 */
package zalmerio.logic.brain.workflow.tasks;

import org.apache.log4j.Logger;

import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;
import zalmerio.logic.routine.data.Routine;

/**
 * Base of the work flow tasks the cortex runs for each new routine; the routine is in the runtime
 * field "routine".
 */
public abstract class CortexWorkTask extends ZalmerioWorkTask {

	public static final String ROUTINE_FIELD = "routine";

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * @return the routine the work flow runs for, or null
	 */
	protected Routine getRoutine(WorkFlowContextRuntime runtime) {
		if (runtime == null || runtime.getFieldMapper() == null) {
			return null;
		}
		Object obj = runtime.getFieldMapper().get(ROUTINE_FIELD);
		// A missing runtime or field mapper, or a value of another type, all give null.
		return obj instanceof Routine ? (Routine) obj : null;
	}
}
