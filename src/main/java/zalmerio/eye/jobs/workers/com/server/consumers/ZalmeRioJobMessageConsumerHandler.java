/*
 * Base for server-side job message handlers that resolve a worker's working unit; subclasses store
 * the unit found for the incoming message here so later steps of the same handler can use it.
 */
package zalmerio.eye.jobs.workers.com.server.consumers;

import zalmerio.eye.jobs.workers.ZalmeRioJobMasterWorkingUnit;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public abstract class ZalmeRioJobMessageConsumerHandler extends ZalmerioMessageConsumerHandler {


	protected ZalmeRioJobMasterWorkingUnit workingUnit = null;

	public ZalmeRioJobMasterWorkingUnit getWorkingUnit() {
		return workingUnit;
	}

	public void setWorkingUnit(ZalmeRioJobMasterWorkingUnit workingUnit) {
		this.workingUnit = workingUnit;
	}
	
	
	
		
	
}
