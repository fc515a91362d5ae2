/*
 * Builds a level-10 system audit event that records a process starting or ending from a process
 * info snapshot. It copies the type, object, host, user and thread name from the snapshot, and for
 * an end it also records the elapsed time.
 */
package zalmerio.eye.audit.event;

import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;

public class ProcessSystemAuditEvent extends SystemAuditEvent{

	protected ZalmerioUser user = null;

	
	public ProcessSystemAuditEvent() {
		super();
	}
	
	public ProcessSystemAuditEvent(boolean isStart, ZalmeRioSystemProcessInfo info, int numberOfRunningProcesses) {
		// The message joins the verb, id, description and running count. For example, an end of
		// process 7 with 3 running gives "end process (7) - <desc> (number of running processes is
		// 3)".
		super(10, null, isStart ? "START PROCESS":"END PROCESS", isStart ? "start process" : "end process", 
				info.getType(),
				(isStart ? "start" : "end") + " process ("+info.getId() + ") - "+info.getDesc() + " (number of running processes is "+numberOfRunningProcesses+")",  
				info.getObjectType(), info.getObjectId(), info.getObjectName(), info.getHost(), null);
		this.user = info.getUser();
		// An end event whose start time is 5000, logged at time 8200, gets 3200. A start event, or
		// a start time of zero or less, keeps -1.
		setProcessTime(isStart || info.getStartTime()<=0?-1:(System.currentTimeMillis() - info.getStartTime()));
		setThreadName(info.getThreadName());
	}


	@Override
	protected ZalmerioUser getUser() {
		return user;
	}
	

}
