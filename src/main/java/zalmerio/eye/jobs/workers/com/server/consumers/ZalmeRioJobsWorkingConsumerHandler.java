/*
 * Handles a worker's periodic working request. After the parent resolves the working unit, it
 * passes the worker's reported resources and jobs to the unit and replies with the unit's waiting
 * jobs in a master message.
 */
package zalmerio.eye.jobs.workers.com.server.consumers;

import java.util.ArrayList;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.jobs.workers.com.client.messaging.ZalmeRioJobWorkerMessage;
import zalmerio.eye.jobs.workers.com.server.messaging.ZalmeRioJobMasterMessage;

public class ZalmeRioJobsWorkingConsumerHandler extends ZalmeRioJobsRequestsConsumerHandler {


	@Override
	public void messageArrived(ZalmeRioMessage message) {
		super.messageArrived(message);
		// For an unknown worker the parent has already set the error, so nothing more is done.
		if(workingUnit != null) {
			//get client message
			if(message.getData() != null) {
				// Waiting jobs are read before the client update is applied, so the reply lists
				// what the unit held before taking in the worker's report.
				ArrayList responseJobs = workingUnit.getWaitingJobs();
				ZalmeRioJobWorkerMessage clientMessage = (ZalmeRioJobWorkerMessage)message.getData();
				workingUnit.updateClientJobs(clientMessage.getWorkingResources(),clientMessage.getWorkingJobsList());
				ZalmeRioJobMasterMessage masterMessage = new ZalmeRioJobMasterMessage();
				masterMessage.setJobsList(responseJobs);
				responseMessage.setData(masterMessage);
			}
			else {
				log.error("No client message was arrived for worker "+workingUnit.getId());
				responseMessage.setError("No client message was arrived for worker "+workingUnit.getId());
			}
		}
	}
	
	
}
