/*
 * Watches a routine edge for its target routine. Once the life cycle has passed since the source
 * routine was created and the target has not arrived, it fires a failed result with the edge as
 * context. calculateNextActivationInterval gives the milliseconds left until that deadline.
 */
package zalmerio.logic.edge.rules;

import zalmerio.logic.common.RuntimeInstance;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.status.EdgeTimeStatusLogic;
import zalmerio.logic.rules.EdgeRule;
import zalmerio.logic.rules.LifeCycleRule;
import zalmerio.logic.rules.RuleResult;

/**
 * Fires for a routine edge whose target routine did not arrive within the life cycle after its
 * source routine.
 */
public class EdgeTimeRule extends LifeCycleRule implements EdgeRule {

	public static final String EDGE_LIFE_CYCLE_TYPE = "EdgeLifeCycle";

	public EdgeTimeRule() {
		setRuleType(EDGE_LIFE_CYCLE_TYPE);
	}

	public void execute(RoutineLogicEdge edge) {
		// Uses the current clock; the two-argument form takes an explicit time instead.
		execute(edge, System.currentTimeMillis());
	}

	/**
	 * Nothing fires once the target routine arrived (it has an id) or the edge already failed.
	 */
	public void execute(RoutineLogicEdge edge, long time) {
		if (edge == null || edge.getSourceRoutine() == null) {
			return;
		}
		if (edge.getTargetRoutine() != null && edge.getTargetRoutine().getId() != null) {
			return;
		}
		LogicEdgeStatus status = edge.getStatusByType(EdgeTimeStatusLogic.EDGE_TIME_STATUS_TYPE);
		// Compares status codes, not objects, so a failure already recorded on the edge prevents a
		// second firing.
		if (status != null && status.getStatus() == EdgeTimeStatusLogic.FAILED_STATUS.getStatus()) {
			return;
		}
		// Example: a source created at 1000 with a life cycle of 500 does nothing at time 1499 and
		// fires at time 1500.
		if (time - edge.getSourceRoutine().getCreatedTimeStamp() >= getLifeCycle()) {
			RuleResult result = new RuleResult();
			result.setStatus(EdgeTimeStatusLogic.FAILED_STATUS.getStatus());
			result.setSource(this);
			result.setContextSource(edge);
			fireExecutionStatus(result);
		}
	}

	public long calculateNextActivationInterval(RoutineLogicEdge edge, long time) {
		if (edge == null || edge.getSourceRoutine() == null) {
			return -1;
		}
		// With the same numbers, the result at time 1200 is 300 ms, and it turns negative once the
		// deadline has passed.
		return edge.getSourceRoutine().getCreatedTimeStamp() + getLifeCycle() - time;
	}

	public long calculateNextActivationInterval(RuntimeInstance entity, long time) {
		// Other runtime instances are not handled and give -1.
		if (!(entity instanceof RoutineLogicEdge)) {
			return -1;
		}
		return calculateNextActivationInterval((RoutineLogicEdge) entity, time);
	}
}
