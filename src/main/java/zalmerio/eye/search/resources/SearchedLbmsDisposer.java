/*
 * Runs on a background thread for one SearchLogsResourcesManager. Each cycle it snapshots the
 * manager's entries and collects the log ids idle longer than the inactive interval. It then
 * disposes those ids through the manager and sleeps for the disposer interval. It exits when
 * stopped or when the snapshot is empty, and then asks the manager to clear its reference to this
 * disposer.
 */
package zalmerio.eye.search.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;

public class SearchedLbmsDisposer implements Runnable{
	/**
	 * Both values are in milliseconds, with defaults of 60000 between cycles and 300000 of
	 * inactivity.
	 */
	public final int SEARCHED_LBMS_DISPOSER_INTERVAL =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.searchedLbmsDisposerInterval", 60000);
	public final int SEARCHED_LBM_INACTIVE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.searchedLbmInactiveInterval", 300000);
	
	protected SearchLogsResourcesManager logsResourcesManages;
	protected boolean stop;
	
	public SearchedLbmsDisposer(SearchLogsResourcesManager logsResourcesManages) {
		this.logsResourcesManages = logsResourcesManages;
	}

	public void run() {
		// A zero or negative cycle interval makes the thread return immediately.
		if(SEARCHED_LBMS_DISPOSER_INTERVAL <=0){
			//do not run if interval is 0 or negative
			return;
		}
		
		try{
			HashMap searchedLbms;
			Set set;
			Map.Entry entry ;
			String logId = null;
			SearchedLbm searchedLbm = null;
			List searchedLbmsToDispose;
			while(!isStop()){
				searchedLbms = logsResourcesManages.getDisposerSearchedLbms();
				//check if to continue dispose 
				if(searchedLbms != null && searchedLbms.size()>0){
					searchedLbmsToDispose = new ArrayList();
					
					//find log to dispose
					set = searchedLbms.entrySet();
					Iterator it = set.iterator();
					
					while(it.hasNext() && !isStop()){
						entry = (Map.Entry) it.next();
						logId = (String) entry.getKey();
						searchedLbm = (SearchedLbm) entry.getValue();
						
						//check log exceed inactive interval
						if((System.currentTimeMillis()-searchedLbm.getLastUsageTimestamp()) > SEARCHED_LBM_INACTIVE_INTERVAL){
							searchedLbmsToDispose.add(logId);
						}
					}
					
					//dispose
					for(int i=0; i<searchedLbmsToDispose.size() && !isStop(); i++){
						logId =	(String) searchedLbmsToDispose.get(i);	
						// Passing the inactive interval makes the manager recheck the timestamp
						// under its lock, so an entry used since the snapshot survives.
						logsResourcesManages.disposeSearchedLbm(logId, SEARCHED_LBM_INACTIVE_INTERVAL);
					}
					
					//sleep for next search
					try{
						// An interrupt from the manager's dispose ends the sleep early, and the
						// loop then checks the stop flag.
						Thread.sleep(SEARCHED_LBMS_DISPOSER_INTERVAL);
					}catch(Exception e){
						//do nothing, no sleep
					}
				}else{
					//break, cause disposer object maybe has been nullified by manager
					break;
				}
			}
		}finally{
			//prepare for other searches
			if(logsResourcesManages != null){
				// The manager clears its disposer fields only when this thread is still the
				// registered one.
				logsResourcesManages.clearDisposer();
			}	
		}
	}
	
	public void stop(){
		stop = true;
	}
	
	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

}
