/*
 * Builds a TransactionTimeAlert from a rule-driven status change: the transaction's time status
 * info supplies the alert data, and the TransactionTimeRule that caused the event supplies the
 * alert's life cycle.
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.types.TransactionTimeAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.RuleStatusChangedEvent;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.rules.TransactionTimeRule;
import zalmerio.logic.transaction.status.TransactionTimeStatusInfo;

public class TransactionTimeAlertAdapter extends TimeAlertAdapter {

	@Override
	public LogicAlert buildAlert(StatusChangedEvent event, BrainSessionDataRepository _dataRep) {
		// The event must be a RuleStatusChangedEvent whose cause source is a TransactionTimeRule;
		// any other kind fails with a ClassCastException.
		RuleStatusChangedEvent ruleEvent = (RuleStatusChangedEvent)event;
	
		TransactionTimeAlert alert = new TransactionTimeAlert(_dataRep);
		Transaction tran = (Transaction)event.getContextSource();

		// Alert data is filled only when the transaction, its status map and its entry "2" all
		// exist; otherwise the alert is built without it.
		if (tran!=null && tran.getStatusInfoMap()!=null){
			TransactionTimeStatusInfo statusInfo =(TransactionTimeStatusInfo)( tran.getStatusInfoMap().get("2"));
			if (statusInfo!=null){
				alert.setAlertData(buildAletErrorInfoMsg(statusInfo, "TIME_INFO"));
        	}
		}
		
		alert.setTransaction(tran);
		
		TransactionTimeRule timeRule = (TransactionTimeRule)ruleEvent.getRuleEventCause().getSource();
		alert.setLifeCycle(timeRule.getLifeCycle());
		alert.setEventType(buildAlertKey(event));
	
		return alert;
		
	}

	

}
