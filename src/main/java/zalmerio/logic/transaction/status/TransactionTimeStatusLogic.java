/*
 * Manages the time status dimension: a transaction's first update sets OK, and after that only
 * rule events move it. A fired TransactionTimeRule sets WARN for the warning life cycle type and
 * FAILED for any other type, recording the life cycle and the age as info.
 */
package zalmerio.logic.transaction.status;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.rules.RuleResult;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.rules.TransactionTimeRule;

/**
 * The time status of a transaction: OK when it starts, then WARN or FAILED when its warning or life
 * cycle time rule fires before it closed.
 */
public class TransactionTimeStatusLogic extends TransactionStatusLogic {

	public static final TransactionStatus OK_STATUS = new TransactionStatus(1);
	public static final TransactionStatus WARN_STATUS = new TransactionStatus(3);
	public static final TransactionStatus FAILED_STATUS = new TransactionStatus(2);

	public String getStatusType() {
		return TIME_STATUS_TYPE;
	}

	/**
	 * A transaction without a time status starts as OK.
	 */
	public void updateTransactionStatus(Transaction tran, BrainSessionDataRepository dataRep,
			BrainSessionConfigurationRepository sessionConfigRep) {
		// Once any time status exists, data updates leave it alone, so WARN or FAILED is never
		// reset to OK.
		if (tran == null || tran.getStatusByType(getStatusType()) != null) {
			return;
		}
		setStatus(tran, OK_STATUS, dataRep, null);
	}

	/**
	 * A warning life cycle rule sets WARN (unless already FAILED); any other time rule sets FAILED.
	 */
	public void updateTransactionStatusByRule(Transaction tran, RuleEvent event, BrainSessionDataRepository dataRep,
			BrainSessionConfigurationRepository sessionConfigRep) {
		if (tran == null || event == null) {
			return;
		}
		RuleResult result = event.getResult();
		Object source = result == null ? null : result.getSource();
		// Events from other rules are ignored, as are events with no result.
		if (!(source instanceof TransactionTimeRule)) {
			return;
		}
		TransactionTimeRule rule = (TransactionTimeRule) source;
		TransactionStatus current = tran.getStatusByType(getStatusType());
		TransactionStatus status = FAILED_STATUS;
		if (TransactionTimeRule.TRANSACTION_WARN_LIFE_CYCLE_TYPE.equals(rule.getRuleType())) {
			// A warning never overrides FAILED; a repeated warning on WARN still refreshes the
			// info, but setStatus sees an equal value and fires nothing.
			if (current != null && current.getStatus() == FAILED_STATUS.getStatus()) {
				return;
			}
			status = WARN_STATUS;
		}
		TransactionTimeStatusInfo info = new TransactionTimeStatusInfo();
		// Age is measured at this moment; for example, created at 1000 and checked at 6000 gives
		// 5000.
		long age = System.currentTimeMillis() - tran.getCreatedTimeStamp();
		info.addErrorInfo(TransactionTimeStatusInfo.TIME_INFO, "lifeCycle", String.valueOf(rule.getLifeCycle()));
		info.addErrorInfo(TransactionTimeStatusInfo.TIME_INFO, "age", String.valueOf(age));
		tran.getStatusInfoMap().put(getStatusType(), info);
		// Passing the event makes listeners receive a rule-caused change.
		setStatus(tran, status, dataRep, event);
	}
}
