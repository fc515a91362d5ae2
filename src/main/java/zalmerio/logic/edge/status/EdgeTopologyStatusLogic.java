/*
 * Decides the flow dimension ("4") of a routine edge by comparing when its two end routines were
 * created. The status is worked out again on every call, so unlike the time status it can change
 * from OK to error or back as the routines' timestamps change.
 */
package zalmerio.logic.edge.status;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.RoutineLogicEdge;

/**
 * The flow status of a routine edge: in error when its target routine arrived before its source
 * routine.
 */
public class EdgeTopologyStatusLogic extends EdgeStatusLogic {

	public static final String EDGE_TOPOLOGY_STATUS_TYPE = "4";

	public static final LogicEdgeStatus OK_FLOW_STATUS = new LogicEdgeStatus(1);
	public static final LogicEdgeStatus ERROR_FLOW_STATUS = new LogicEdgeStatus(2);

	public String getStatusType() {
		return EDGE_TOPOLOGY_STATUS_TYPE;
	}

	public void updateEdgeStatus(RoutineLogicEdge edge, BrainSessionDataRepository dataRep) {
		if (edge == null || edge.getSourceRoutine() == null || edge.getTargetRoutine() == null
				|| edge.getSourceRoutine().getId() == null || edge.getTargetRoutine().getId() == null) {
			return;
		}
		// The comparison is strict, so equal timestamps count as OK; for example, source at 1000
		// and target at 900 gives an error, while both at 1000 gives OK.
		boolean error = edge.getTargetRoutine().getCreatedTimeStamp() < edge.getSourceRoutine().getCreatedTimeStamp();
		setStatus(edge, error ? ERROR_FLOW_STATUS : OK_FLOW_STATUS, dataRep, null);
	}
}
