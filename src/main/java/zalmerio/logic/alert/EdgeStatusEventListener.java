/*
 * Reacts to edge status changes. It builds the same action key as AlertAdapter and asks the edge's
 * paradigm whether an alert action is configured for that transition. If so, it gets an adapter
 * from AlertStatusAdapterFactory, builds the alert with the session repository and hands it to
 * that repository's alerts handler.
 */
package zalmerio.logic.alert;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.status.Status;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.status.StatusChangedListener;

public class EdgeStatusEventListener implements StatusChangedListener {
	
	protected BrainSessionDataRepository brainDataSesRepository;
	
	public EdgeStatusEventListener(BrainSessionDataRepository _brainDataSesRepository){
		this.brainDataSesRepository = _brainDataSesRepository;
	}
	
	public void statusChanged(StatusChangedEvent event) {

		String eventType = event.getStatusType();
		
		// The context source must be a RoutineLogicEdge; the cast happens before the null check.
		RoutineLogicEdge edge = (RoutineLogicEdge)event.getContextSource();
		
		if(eventType == null || edge == null){
			return;
		}
		
		Status newStat = event.getNewStatus();
		Status oldStat = event.getOldStatus();

		// Both statuses are required here, unlike buildAlertKey, which substitutes 0.
		if(oldStat == null || newStat == null){
			return;
		}
		
		boolean isContainAlert = edge.getParadigm().isContainActions(AlertAdapter.createActionsKeyForAlert(eventType,oldStat.getStatus(),newStat.getStatus()));
		
		if(isContainAlert){
	
			AlertAdapter adapter = AlertStatusAdapterFactory.getAlertAdapterForEdgeEvent(event);
			// When no adapter is registered for the key, no alert is raised.
			if(adapter != null){

				LogicAlert alert = adapter.buildAlert(event,brainDataSesRepository);

				brainDataSesRepository.getAlertsHandler().createNewAlert(alert);
				
			}
		}
		
	}

}
