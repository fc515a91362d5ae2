/*
 * Follows the edge listener's flow for transactions, with one extra step. After the paradigm
 * confirms an alert action for the transition and an adapter exists,
 * TransactionsAlertManager.checkTranPolicyStatus decides whether the alert may fire. A null alert
 * from the adapter is skipped.
 */
package zalmerio.logic.alert;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.Status;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.status.StatusChangedListener;
import zalmerio.logic.transaction.data.Transaction;

public class TransactionStatusEventListener implements StatusChangedListener {

	protected BrainSessionDataRepository brainDataSesRepository;
	
	public TransactionStatusEventListener(BrainSessionDataRepository _brainDataSesRepository){
		this.brainDataSesRepository = _brainDataSesRepository;
	}
	
	public void statusChanged(StatusChangedEvent event) {

		String eventType = event.getStatusType();
		
		// The context source must be a Transaction; the cast happens before the null check.
		Transaction tran = (Transaction)event.getContextSource();
		
		if(eventType == null || tran == null){
			return;
		}
		
		Status newStat = event.getNewStatus();
		Status oldStat = event.getOldStatus();

		if(oldStat == null || newStat == null){
			return;
		}
		
		boolean isContainAlert = tran.getTransactionParadigm().isContainActions(AlertAdapter.createActionsKeyForAlert(eventType,oldStat.getStatus(),newStat.getStatus()));
		
		if(isContainAlert){
			AlertAdapter adapter = AlertStatusAdapterFactory.getAlertAdapterForTransactionEvent(event);

			if(adapter != null){

				boolean fireAlert = true;
				
				// Returns the singleton created when TransactionsAlertManager loads.
				TransactionsAlertManager alertMgr = TransactionsAlertManager.getInstance();
				
				
				// Alerts Management - Based On Max Alerts Or Time Window
				if(alertMgr != null){
			
				
					// This call can advance the paradigm's alert counter even when it returns
					// false, so it runs only after the action-key and adapter checks have passed.
					fireAlert = alertMgr.checkTranPolicyStatus(tran.getTransactionParadigmID());
				
					if(fireAlert){

						LogicAlert alert = adapter.buildAlert(event,brainDataSesRepository);
						
						if(alert != null){
							
							brainDataSesRepository.getAlertsHandler().createNewAlert(alert);
							
						}
					}
				}
				
			}
		}
		
	}

}
