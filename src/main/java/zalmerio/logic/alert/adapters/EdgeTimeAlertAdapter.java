/*
 * Turns a status change into an EdgeTimeAlert on the session repository, setting the edge, the
 * life cycle of the time rule that caused it and the alert key.
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.types.EdgeTimeAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.status.StatusChangedEvent;

/**
 * Builds the alert of a routine edge whose target routine did not arrive in time.
 */
public class EdgeTimeAlertAdapter extends TimeAlertAdapter {

	public LogicAlert buildAlert(StatusChangedEvent event, BrainSessionDataRepository _dataRep) {
		EdgeTimeAlert alert = new EdgeTimeAlert(_dataRep);
		Object source = event.getContextSource();
		// An event from any other source leaves the alert without an edge instead of failing.
		if (source instanceof RoutineLogicEdge) {
			alert.setEdge((RoutineLogicEdge) source);
		}
		alert.setLifeCycle(getLifeCycle(event));
		alert.setEventType(buildAlertKey(event));
		return alert;
	}
}
