/*
 * Rate-limits transaction alerts per transaction paradigm. Each registered paradigm has runtime
 * info holding a time window and a counter. checkTranPolicyStatus reads the policy from
 * BrainConfigurationRepository, counts the alert, restarts the window once it has passed, and
 * refuses alerts beyond the maximum or within the initial sleep count. Paradigms never registered
 * through addAlertRunTimeInfo are not limited.
 */
package zalmerio.logic.alert;

import java.util.HashMap;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class TransactionsAlertManager {
	
	
	protected static TransactionsAlertManager current = new TransactionsAlertManager();
	
	/*
	 *  key - pair 
	 *  	 < Tran Paradigm ID - TransactionAlertRunTimeInfo >
	 * 
	 */
	protected HashMap alertRunTimeInfoList = new HashMap();
	
	
	public static TransactionsAlertManager getInstance(){
		return current;
	} 
	
	/**
	 * Replaces any existing entry for the id, which restarts its window and count.
	 */
	public void addAlertRunTimeInfo(String tranId,TransactionAlertsPolicyInfo policyInfo){
		
		if(tranId == null || tranId.length() == 0 || policyInfo == null){
			return;
		}

		TransactionAlertRunTimeInfo info = new TransactionAlertRunTimeInfo();
		resetAlertRunTimeInfo(info,policyInfo);
		
		alertRunTimeInfoList.put(tranId,info);
		
		
		
	}
	
	public TransactionAlertsPolicyInfo getPolicyInfoFromTransaction(String tranId){
		
		TransactionParadigm transaction = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tranId); 
		
		if(transaction != null && transaction.getTransactionInfo() != null){
		
			return transaction.getTransactionInfo().getAlertPolicyInfo();

		}else{
			
			return null;
		}
	}
	
	
	public boolean checkTranPolicyStatus(String tranId){
		
		boolean ok = true; 
		
		TransactionAlertsPolicyInfo policyInfo = getPolicyInfoFromTransaction(tranId);
		TransactionAlertRunTimeInfo runTimePolicyInfo = (TransactionAlertRunTimeInfo)alertRunTimeInfoList.get(tranId);
		
		// An unknown paradigm, or one with no registered runtime info, lets the alert through.
		if(policyInfo == null || runTimePolicyInfo == null){
			return ok;
		}
		
		// An inactive policy, or one with both limits below 1, allows the alert without counting
		// it.
		if(!policyInfo.isActive || (policyInfo.getMaxAlertsPolicy() < 1 && policyInfo.getSleepAlertsPolicy() < 1)){
			return ok;
		}
		
		runTimePolicyInfo.setCurrentAlertCntr(runTimePolicyInfo.getCurrentAlertCntr() + 1);
		
		long currentTime = System.currentTimeMillis();
		
		// Once the window has ended, the counter restarts and this alert is counted as 1.
		if(currentTime > runTimePolicyInfo.getTranEndTimeFramPolicy()){
			
			resetAlertRunTimeInfo(runTimePolicyInfo,policyInfo);
			
			runTimePolicyInfo.setCurrentAlertCntr(runTimePolicyInfo.getCurrentAlertCntr() + 1);

			currentTime = System.currentTimeMillis();
			
		}

		// With max 3 and sleep 0, counts 1 to 3 fire and count 4 onward is refused until the
		// window ends.
		if(policyInfo.maxAlertsPolicy > 0 && runTimePolicyInfo.getCurrentAlertCntr() > policyInfo.maxAlertsPolicy ){
			return false;
		}

		// Suppresses the first sleepAlertsPolicy alerts: with sleep 2, counts 1 and 2 are refused
		// and 3 fires. Combined with max 3, only the third alert in a window fires.
		if(runTimePolicyInfo.getCurrentAlertCntr() <= policyInfo.sleepAlertsPolicy){
			return false;
		}
		
		return ok;
		
	}
	
	/**
	 * Sets the window to run from now until now plus the policy's time frame and clears the
	 * counter, mutating the object passed in.
	 */
	protected void resetAlertRunTimeInfo(TransactionAlertRunTimeInfo runTimeInfo,TransactionAlertsPolicyInfo policyInfo){
	
		if(runTimeInfo == null){
			runTimeInfo = new TransactionAlertRunTimeInfo();
		}
		
		long currentTime = System.currentTimeMillis();
		runTimeInfo.setTranStartTimeFramPolicy(currentTime);
		runTimeInfo.setTranEndTimeFramPolicy(currentTime + policyInfo.getTranTimeFramPolicy());
		runTimeInfo.setCurrentAlertCntr(0);
		
		return;		
	}

}
