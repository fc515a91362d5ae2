/*
 * Handles a worker's init message: it looks up the worker's working unit in the jobs manager and,
 * when none exists, creates and registers one under the worker id.
 */
package zalmerio.eye.jobs.workers.com.server.consumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.workers.ZalmeRioJobMasterWorkingUnit;

public class ZalmeRioJobsConsumerInitHandler extends ZalmeRioJobsRequestsConsumerHandler{

	/**
	 * Replaces the parent lookup instead of calling it, so an unknown worker is registered rather
	 * than reported as an error.
	 */
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		String workerId = message.getPropertyStr("workerId", null);
		if(workerId != null) {
			
			ZalmeRioJobsManager manager = ZalmeRioJobsManager.getInstance();
			ZalmeRioJobMasterWorkingUnit unit = (ZalmeRioJobMasterWorkingUnit)manager.getWorker(workerId);
			if(unit == null) {
				unit = new ZalmeRioJobMasterWorkingUnit();
				unit.setId(workerId);
				try {
					ZalmeRioJobsManager.getInstance().addWorker(unit);
				}
				catch (Exception e) {
					// On registration failure the unit is cleared, so the handler ends with no
					// working unit and the reply carries the error.
					unit = null;
					log.error("Failed to add worker client unit for worker "+workerId, e);
					responseMessage.setError("Failed to add worker unit for worker id "+workerId,e);
				}
			}
			setWorkingUnit(unit);
		}
	}
		
}
