/*
 * Turns a status-change event whose context source is a Transaction into a TransactionDataAlert
 * tied to the session data repository, attaching data error details when the transaction carries
 * them and stamping the event type from the event's key.
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.AlertAdapter;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.types.TransactionDataAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.status.TransactionDataStatusInfo;

public class TransactionDataAlertAdapter extends AlertAdapter {

	public LogicAlert buildAlert(StatusChangedEvent event, BrainSessionDataRepository _dataRep) {
		
		TransactionDataAlert alert = new TransactionDataAlert(_dataRep);
		Transaction tran = (Transaction)event.getContextSource();
				
		alert.setTransaction(tran);
		// The entry under "5" must be a TransactionDataStatusInfo or the cast fails; when it is
		// absent the alert is still returned, just without alert data.
		TransactionDataStatusInfo info = (TransactionDataStatusInfo)tran.getStatusInfoMap().get("5");
		if (info!=null){
			alert.setAlertData(buildAletErrorInfoMsg(info,"DATA_INFO"));			
		}
				
	
		alert.setEventType(buildAlertKey(event));	
		return alert;
	}

}
