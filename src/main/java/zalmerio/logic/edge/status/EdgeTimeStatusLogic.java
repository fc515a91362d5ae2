/*
 * Decides the time dimension ("3") of a routine edge. The arrival path (updateEdgeStatus) marks
 * the edge OK at most once and never replaces a status that is already there. The rule path
 * (updateEdgeStatusByRule) marks it FAILED and passes the rule event to setStatus. Because arrival
 * yields to an existing status, a failure recorded first survives a late arrival.
 */
package zalmerio.logic.edge.status;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.rules.RuleEvent;

/**
 * The time status of a routine edge: OK once its target routine arrived in time, FAILED when its
 * time rule fired first.
 */
public class EdgeTimeStatusLogic extends EdgeStatusLogic {

	public static final String EDGE_TIME_STATUS_TYPE = "3";

	/**
	 * Both statuses are shared constants; the integer separates OK (1) from FAILED (2) within this
	 * status type.
	 */
	public static final LogicEdgeStatus OK_STATUS = new LogicEdgeStatus(1);
	public static final LogicEdgeStatus FAILED_STATUS = new LogicEdgeStatus(2);

	public String getStatusType() {
		return EDGE_TIME_STATUS_TYPE;
	}

	/**
	 * Once the target routine arrived the edge is OK, unless it already failed.
	 */
	public void updateEdgeStatus(RoutineLogicEdge edge, BrainSessionDataRepository dataRep) {
		// A target routine without an id counts as not arrived, so nothing is recorded yet.
		if (edge == null || edge.getTargetRoutine() == null || edge.getTargetRoutine().getId() == null) {
			return;
		}
		LogicEdgeStatus status = edge.getStatusByType(getStatusType());
		// Any status of this type already on the edge, OK or FAILED, makes the call a no-op, so a
		// later arrival cannot undo a failure.
		if (status != null) {
			return;
		}
		setStatus(edge, OK_STATUS, dataRep, null);
	}

	public void updateEdgeStatusByRule(InnerLogicEdge edge, RuleEvent event, BrainSessionDataRepository dataRep) {
		// Sets FAILED whatever status the edge has, with no null checks on the edge, and hands the
		// rule event on to setStatus.
		setStatus(edge, FAILED_STATUS, dataRep, event);
	}
}
