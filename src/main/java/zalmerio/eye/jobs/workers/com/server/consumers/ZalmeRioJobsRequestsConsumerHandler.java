/*
 * Base handler for worker requests: reads the worker id property, looks up the matching working
 * unit in the jobs manager, stores it, and marks the reply with an error when the worker is
 * unknown.
 */
package zalmerio.eye.jobs.workers.com.server.consumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.workers.ZalmeRioJobMasterWorkingUnit;

public class ZalmeRioJobsRequestsConsumerHandler extends ZalmeRioJobMessageConsumerHandler {

	public ZalmeRioJobsRequestsConsumerHandler() {
		super();
	}

	
	public void messageArrived(ZalmeRioMessage message) {
		String workerId = message.getPropertyStr("workerId", null);
		// A message without a worker id leaves workingUnit unchanged and sets no error.
		if(workerId != null) {
			ZalmeRioJobsManager manager = ZalmeRioJobsManager.getInstance();
			ZalmeRioJobMasterWorkingUnit unit = (ZalmeRioJobMasterWorkingUnit)manager.getWorker(workerId);
			setWorkingUnit(unit);
			if(unit == null) {
				responseMessage.setError("No working unit is found for worker "+workerId);
			}
		}
	}
	
	
}
