/*
 * Base for the logics that each set one status type of a routine; subclasses compute the value and
 * call setStatus, which stores it and fires the change event.
 */
package zalmerio.logic.routine.status;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.status.StatusLogic;

/**
 * Computes a routine's status in one status dimension, stores it through the routine handler and
 * tells the listeners when it changed.
 */
public abstract class RoutineStatusLogic extends StatusLogic {

	public abstract String getStatusType();

	public abstract void updateRoutineStatus(Routine routine, BrainSessionDataRepository dataRep);

	/**
	 * Logics that no rule drives do nothing here.
	 */
	public void updateRoutineStatusByRule(Routine routine, RuleEvent event, BrainSessionDataRepository dataRep) {
	}

	/**
	 * @return true if the status changed
	 */
	protected boolean setStatus(Routine routine, RoutineStatus newStatus, BrainSessionDataRepository dataRep,
			RuleEvent cause) {
		if (routine == null || newStatus == null) {
			return false;
		}
		String type = getStatusType();
		RoutineStatus oldStatus = routine.getStatusByType(type);
		// Same status value as before: nothing is stored and no event is fired.
		if (oldStatus != null && oldStatus.getStatus() == newStatus.getStatus()) {
			return false;
		}
		// The routine gets its own object rather than the one passed in, which may be a shared
		// constant such as OK_DATA_STATUS.
		RoutineStatus status = new RoutineStatus(newStatus.getStatus());
		if (dataRep != null && dataRep.getRoutineHandler() != null) {
			// The last argument tells the handler whether the routine had no status of this type
			// before.
			dataRep.getRoutineHandler().updateRoutineStatus(routine, type, status, oldStatus == null);
		} else {
			routine.setStatusForType(type, status);
		}
		if (cause != null) {
			fireRuleStatusChanged(oldStatus, status, routine, type, cause);
		} else {
			fireStatusChanged(oldStatus, status, routine, type);
		}
		return true;
	}
}
