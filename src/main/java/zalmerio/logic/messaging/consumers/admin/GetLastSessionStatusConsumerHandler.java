/*
 * Answers a status request with one SessionResult per queried project, in the query's order.
 * messageArrived checks the message, pairs each project id with the node id at the same index and
 * builds each result through getLastSessionStatus, which loads the transactions of the project's
 * newest runtime and counts those failed in the time or the data dimension. Any exception voids
 * the whole answer and sets an error on the response instead.
 */
package zalmerio.logic.messaging.consumers.admin;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.logic.api.LogicQuery;
import zalmerio.logic.api.LogicResult;
import zalmerio.logic.api.SessionResult;
import zalmerio.logic.brain.BrainDataRepository;
import zalmerio.logic.support.SupportHelper;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.status.TransactionStatusLogic;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * The server side of GetLastSessionStatus: for each queried project (data session) of this node,
 * the status of its last run (the newest runtime): "failure" when one of its transactions failed
 * in time or in data, "ok" otherwise, "unknown" when it never ran.
 */
public class GetLastSessionStatusConsumerHandler extends ZalmerioMessageConsumerHandler {

	/**
	 * The failed value of the time and of the data status dimensions
	 */
	protected static final int FAILED_STATUS = 2;

	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, null))
			return;
		// A query without project ids cannot be answered, since the result array is sized from
		// them.
		if (!(message.getData() instanceof LogicQuery) || ((LogicQuery) message.getData()).projectId == null) {
			responseMessage.setError("No logic query");
			return;
		}
		LogicQuery query = (LogicQuery) message.getData();
		SessionResult[] results = new SessionResult[query.projectId.length];
		try {
			for (int i = 0; i < results.length; i++) {
				// Node ids are optional and may be fewer than the projects; a project without one
				// is reported with a null node id.
				String nodeId = query.nodeId != null && i < query.nodeId.length ? query.nodeId[i] : null;
				results[i] = getLastSessionStatus(nodeId, query.projectId[i]);
			}
			responseMessage.setData(new LogicResult(query, results));
		} catch (Exception e) {
			log.error("Failed to get the status of the last sessions", e);
			responseMessage.setError("Failed to get the status of the last sessions", e);
		}
	}

	protected SessionResult getLastSessionStatus(String nodeId, String projectId) {
		SessionResult result = new SessionResult(nodeId, projectId, SessionResult.UNKNOWN_STATUS);
		DataSessionRuntime last = SupportHelper.getLastRuntime(CtrlMgr.getInstance().getDataSessionRuntimeForSessionPgm(projectId));
		// A runtime without an id counts as no run, so the result keeps the unknown status and no
		// counts.
		if (last.getId() == null) {
			return result;
		}
		Transaction[] trans = BrainDataRepository.getRepository(last, true, null).getTransactionHandler().getTransactionFromRepository();
		result.lastRunTime = last.getCreatedTime();
		result.totalTransactions = trans.length;
		for (int i = 0; i < trans.length; i++) {
			// A transaction is counted once even when it failed in both dimensions; for example 5
			// transactions of which one failed in time and in data give 1 failed and the failure
			// status.
			if (isFailed(trans[i].getStatusByType(TransactionStatusLogic.TIME_STATUS_TYPE))
					|| isFailed(trans[i].getStatusByType(TransactionStatusLogic.DATA_STATUS_TYPE))) {
				result.failedTransactions++;
			}
		}
		result.sessionStatus = result.failedTransactions == 0 ? SessionResult.OK_STATUS : SessionResult.FAILURE_STATUS;
		return result;
	}

	private boolean isFailed(TransactionStatus status) {
		return status != null && status.getStatus() == FAILED_STATUS;
	}
}
