/*
 * Producer for the first handshake: builds a request for the jobs init handler key carrying the
 * worker id, and records the error text of the reply.
 */
package zalmerio.eye.jobs.workers.com.client.producers;

import zalmerio.common.messaging.ZalmeRioMessage;

public class ZalmeRioJobsInitProducerHandler extends ZalmeRioJobsProducerHandler{


	protected String erroMessage = null;
		
	public ZalmeRioJobsInitProducerHandler(String workerId) {
		super(workerId);
	}

	
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("zalmerio.jobs.init");
		if(workerId != null) {
			msg.setProperty("workerId",workerId);
		}
		return msg;
	}
	
	protected void responseArrived(ZalmeRioMessage response) {
		if(response != null) {
			erroMessage = response.getError();
		}
		else {
			erroMessage = "No reposne message";
		}
	}

}
