/*
 * Builds a TransactionFlowAlert for the Transaction carried by a status-change event, filling its
 * alert data from the transaction's topology status info and setting its event type from the event
 * key.
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.AlertAdapter;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.types.TransactionFlowAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.status.TransactionTopologyStatusInfo;

public class TransactionFlowAlertAdapter extends AlertAdapter {

	public LogicAlert buildAlert(StatusChangedEvent event, BrainSessionDataRepository _dataRep) {
		
		TransactionFlowAlert alert = new TransactionFlowAlert(_dataRep);
		Transaction tran = (Transaction)event.getContextSource();
				
		alert.setTransaction(tran);
		// A null transaction or status map skips the alert data, but an alert with its event type
		// set is still returned.
		if (tran!=null && tran.getStatusInfoMap()!=null){
			// Entry "1" is preferred; entry "4" is looked up only when "1" is missing.
			TransactionTopologyStatusInfo info =(TransactionTopologyStatusInfo)tran.getStatusInfoMap().get("1");
			if (info!=null){
				alert.setAlertData(buildAletErrorInfoMsg(info,"FLAW_INFO"));			
			}else{
				info =(TransactionTopologyStatusInfo)tran.getStatusInfoMap().get("4");
				alert.setAlertData(buildAletErrorInfoMsg(info,"FLAW_INFO"));										
			}
		} 
		
		alert.setEventType(buildAlertKey(event));	
		
		return alert;
	}

}
