/*
 * Holds the single process-wide registry of running system processes, together with the shared
 * message store and message configuration. Processes are added and removed by id, and each change
 * writes an audit event carrying the registry size after the change. Adding is ignored unless
 * process info is enabled in configuration. getNextId hands out sequential string ids.
 */
package zalmerio.eye.system;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.ProcessSystemAuditEvent;

public class ZalmeRioSystemMnager {
	
	
	private static ZalmeRioSystemMnager current = new ZalmeRioSystemMnager();
	
	public static final boolean  enableProcessInfo  =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("enableProcessInfo",false);

	
	
	public static synchronized ZalmeRioSystemMnager getInstance() {
		return current;
	}
	

protected ZalmeRioSystemMessages systemMessages = new ZalmeRioSystemMessages();

	
	protected SystemMessageConfiguration config = new SystemMessageConfiguration();
	protected HashMap processMap = new HashMap();
	
	long counter = 0;
	public  ZalmeRioSystemMessages getSystemMessages() {
		return systemMessages;
	}

	
	/**
	 * Reloads the configuration whenever it reports a change, so callers always get current
	 * settings at the cost of a check on each call.
	 */
	public synchronized SystemMessageConfiguration getConfig() {
		
			if(config.checkForChanged()) {
				config.load();
			}
				
			
	return config;
}
	

public synchronized void  addSystemProcess(ZalmeRioSystemProcessInfo procInfo) {
	
	if(!enableProcessInfo)
		return;
	
	if(procInfo==null) {
	return;
	}
	
	synchronized (processMap) {
		Object id = procInfo.getId();
		if(id ==null)
			id = procInfo;
		// An entry with the same id replaces the earlier one, so a duplicate add does not raise
		// the size written to the audit.
		processMap.put(id, procInfo);
		
    	AuditManager.getInstance().write(new ProcessSystemAuditEvent(true, procInfo, processMap.size()));
		
	}
	}

public synchronized void  removedSystemProcess(ZalmeRioSystemProcessInfo procInfo) {
	
	if(procInfo==null) {
	return;
	}
	synchronized (processMap) {
		Object id = procInfo.getId();
		if(id ==null)
			id = procInfo;
		processMap.remove(id);
		
    	AuditManager.getInstance().write(new ProcessSystemAuditEvent(false, procInfo, processMap.size()));

	}
}

public synchronized ZalmeRioSystemProcessInfo getSystemProcess(String id) {
	synchronized (processMap) {
		return (ZalmeRioSystemProcessInfo) processMap.get(id);
	}
	
}

public synchronized ZalmeRioSystemProcessInfo[] getProcesses() {
	synchronized (processMap) {
		return (ZalmeRioSystemProcessInfo[]) processMap.values().toArray(new ZalmeRioSystemProcessInfo[processMap.size()]);
	}
}


/**
 * The first call returns "1". After Long.MAX_VALUE the counter restarts at 0, so ids stay unique
 * only until that wrap.
 */
public  synchronized String  getNextId() {
	if(counter<Long.MAX_VALUE)
	counter++;
	else
		counter = 0;
	return String.valueOf(counter);
}

}
