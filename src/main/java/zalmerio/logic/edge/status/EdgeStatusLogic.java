/*
 * Base class for edge status logics, each owning one status type. setStatus writes a new status
 * only when its code differs from the current one. It writes through the session's edge handler
 * when there is one and directly on the edge otherwise, then fires either a rule-caused or a plain
 * change event.
 */
package zalmerio.logic.edge.status;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.status.StatusLogic;

/**
 * Computes an edge's status in one status dimension, stores it through the edge handler and tells
 * the listeners when it changed.
 */
public abstract class EdgeStatusLogic extends StatusLogic {

	public abstract String getStatusType();

	public abstract void updateEdgeStatus(RoutineLogicEdge edge, BrainSessionDataRepository dataRep);

	/**
	 * Does nothing by default; subclasses that react to rule events override it.
	 */
	public void updateEdgeStatusByRule(InnerLogicEdge edge, RuleEvent event, BrainSessionDataRepository dataRep) {
	}

	/**
	 * @return true if the status changed
	 */
	protected boolean setStatus(InnerLogicEdge edge, LogicEdgeStatus newStatus, BrainSessionDataRepository dataRep,
			RuleEvent cause) {
		if (edge == null || newStatus == null) {
			return false;
		}
		String type = getStatusType();
		LogicEdgeStatus oldStatus = edge.getStatusByType(type);
		// The same code means no change and no event, while an edge with no status of this type
		// yet always counts as a change.
		if (oldStatus != null && oldStatus.getStatus() == newStatus.getStatus()) {
			return false;
		}
		// A fresh LogicEdgeStatus is stored, so the caller's object, such as a shared status
		// constant, is not placed on the edge.
		LogicEdgeStatus status = new LogicEdgeStatus(newStatus.getStatus());
		if (dataRep != null && dataRep.getEdgeHandler() != null) {
			dataRep.getEdgeHandler().updateEdgeStatus(edge, type, status, true);
		} else {
			edge.setStatusForType(type, status);
		}
		// With a rule event as the cause, listeners get the rule-specific notification; otherwise
		// they get the plain one.
		if (cause != null) {
			fireRuleStatusChanged(oldStatus, status, edge, type, cause);
		} else {
			fireStatusChanged(oldStatus, status, edge, type);
		}
		return true;
	}
}
