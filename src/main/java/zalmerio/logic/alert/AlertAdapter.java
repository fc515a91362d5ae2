/*
 * Base for alert builders: subclasses turn a status-change event into a LogicAlert. This class
 * supplies the string key that is matched against a paradigm's configured actions. It also
 * flattens a transaction's error info into the compact string that LogicAlert.setErrorInfoProp
 * later splits back apart.
 */
package zalmerio.logic.alert;

import java.util.HashMap;
import java.util.Iterator;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.transaction.status.TransactionStatusInfo;

public abstract class AlertAdapter {
	
	public abstract LogicAlert buildAlert(StatusChangedEvent event, BrainSessionDataRepository brainDataSesRepository); 
	
	protected String buildAlertKey(StatusChangedEvent event){
		
    	// A missing old or new status counts as 0, so a key still forms, for example
    	// "Transaction_0_3".
    	return createActionsKeyForAlert(event.getStatusType(),event.getOldStatus()  == null? 0 : event.getOldStatus().getStatus(), event.getNewStatus() == null? 0 : event.getNewStatus().getStatus());
	}

	/**
	 * The key is type_old_new, so ("Transaction", 1, 3) gives "Transaction_1_3". Both listeners
	 * build the same key to ask the paradigm whether an alert action is configured for that
	 * transition.
	 */
	public static String createActionsKeyForAlert(String eventType, int oldStatus,int newStatus) {
		StringBuffer buffer = new StringBuffer(eventType);
		buffer.append("_");
		buffer.append(oldStatus);
		buffer.append("_");
		buffer.append(newStatus);
		return buffer.toString();
	}
    /**
     * Returns "" when there is no entry for type or the entry is empty. Otherwise each pair
     * becomes "[key]#value@", so {code=7} yields "[code]#7@". Pairs follow HashMap iteration
     * order, not insertion order.
     */
    protected String buildAletErrorInfoMsg(TransactionStatusInfo info,String type){

    	String msg = "";
    	
    	HashMap typeInfoMap = info.getErrorInfoMap();
    	
    	if(typeInfoMap != null && typeInfoMap.containsKey(type)){
    		
    		HashMap infoMap = (HashMap)typeInfoMap.get(type);
    		
    		if(infoMap != null && !infoMap.isEmpty()){
    			
    			Iterator it = infoMap.keySet().iterator();
    			String key = null;
    			String value = null;
    			
    			while(it.hasNext()){
    				
    				key = (String)it.next();
    				value = (String)infoMap.get(key);
    				msg += "[" + key + "]" + "#" + value + "@";
    			}
    			
    			return msg;
    		}
    	}
    	

    	return msg;
    }
}
