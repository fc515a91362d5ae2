/*
 * Chooses the alert builder for a status-change event. A static table maps "entityType_statusType"
 * keys to shared adapter instances, and the three public lookups differ only in the entity-type
 * prefix they pass. A null result means no builder, which the edge and transaction listeners treat
 * as no alert.
 */
package zalmerio.logic.alert;

import java.util.HashMap;

import zalmerio.logic.alert.adapters.EdgeTimeAlertAdapter;
import zalmerio.logic.alert.adapters.TransactionDataAlertAdapter;
import zalmerio.logic.alert.adapters.TransactionFlowAlertAdapter;
import zalmerio.logic.alert.adapters.TransactionTimeAlertAdapter;
import zalmerio.logic.status.StatusChangedEvent;

public class AlertStatusAdapterFactory {

	private AlertStatusAdapterFactory current = new AlertStatusAdapterFactory();
	
	/**
	 * Filled once by the static block, and its adapters are shared by all callers. No "Routine_"
	 * key is registered, so the routine lookup returns null for every status type.
	 */
	protected static HashMap map = null; 
	    
	static {
		
		map = new HashMap();
	
		map.put("Transaction_2", new TransactionTimeAlertAdapter());
		
		map.put("Edge_3", new EdgeTimeAlertAdapter());		
		map.put("Transaction_4", new TransactionFlowAlertAdapter());
		map.put("Transaction_1", new TransactionFlowAlertAdapter());		
		map.put("Transaction_5", new TransactionDataAlertAdapter());		

	}
	
	public static AlertAdapter getAlertAdapterForTransactionEvent(StatusChangedEvent evt){
		return getAlertAdapterForEvent("Transaction",evt);
	}
	
	public static AlertAdapter getAlertAdapterForRoutineEvent(StatusChangedEvent evt){
		return getAlertAdapterForEvent("Routine",evt);
	}
	
	public static AlertAdapter getAlertAdapterForEdgeEvent(StatusChangedEvent evt){
		return getAlertAdapterForEvent("Edge",evt);
	}
	
	
	
	
	private static AlertAdapter getAlertAdapterForEvent(String type,StatusChangedEvent evt){
	
		// An edge event whose status type is "3" looks up "Edge_3".
		return (AlertAdapter) map.get(type + "_" + evt.getStatusType());		
	}
	
}
