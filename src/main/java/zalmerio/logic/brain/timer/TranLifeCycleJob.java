/*
 * Quartz calls execute, which takes the LifeCycleData stored in the job data map and runs rules
 * until none is due. executeRule asks the data which queue to serve, checks that queue's rule
 * against the transaction at its head, and dequeues and runs it only when due. A job without that
 * data does nothing.
 */
package zalmerio.logic.brain.timer;

import java.util.LinkedList;

import org.quartz.JobExecutionContext;

import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.rules.TransactionTimeRule;

/**
 * Runs the transaction time rules over the transactions queued for a transaction paradigm, from the
 * oldest to the newest.
 */
public class TranLifeCycleJob extends LifeCycleJob {

	public void execute(JobExecutionContext context) {
		if (context == null || context.getJobDetail() == null) {
			return;
		}
		Object data = context.getJobDetail().getJobDataMap().get(LifeCycleMgr.LIFE_CYCLE_MGR_DATA_SESSION);
		if (data instanceof LifeCycleData) {
			executeTransactionsRule((LifeCycleData) data, System.currentTimeMillis());
		}
	}

	public void executeTransactionsRule(LifeCycleData data, long currentTime) {
		// Stops at the first queue head that is not due, so later entries wait for the next run of
		// the job.
		while (executeRule(data, currentTime))
			;
	}

	/**
	 * Runs the due rule on the head of its list.
	 *
	 * @return true if a rule ran
	 */
	protected boolean executeRule(LifeCycleData data, long currentTime) {
		int indexToRun = data.getIndexToRun();
		if (indexToRun < 0) {
			return false;
		}
		LinkedList list = data.getLogics()[indexToRun];
		if (list.isEmpty()) {
			return false;
		}
		Transaction tran = (Transaction) list.getFirst();
		if (tran == null) {
			return false;
		}
		TransactionTimeRule rule = (TransactionTimeRule) data.getRules()[indexToRun];
		// A result above 1 means not yet due; 1, 0 or a negative value lets the rule run.
		if (rule.calculateNextActivationInterval(tran, currentTime) > 1) {
			return false;
		}
		// Removed before the rule runs, so the next pass of the loop sees the following entry.
		list.removeFirst();
		rule.execute(tran, currentTime);
		return true;
	}
}
