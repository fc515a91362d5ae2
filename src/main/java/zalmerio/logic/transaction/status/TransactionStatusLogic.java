/*
 * Base for transaction status logics, each owning the one status dimension that getStatusType
 * names. Subclasses compute a status in updateTransactionStatus, or from a rule in
 * updateTransactionStatusByRule, and pass it to setStatus. setStatus skips unchanged values,
 * stores a new one through the data repository's transaction handler or directly on the
 * transaction, and fires a plain or rule-caused change event.
 */
package zalmerio.logic.transaction.status;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.repository.TransactionHandler;
import zalmerio.logic.rules.RuleEvent;
import zalmerio.logic.status.StatusLogic;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;

/**
 * Computes a transaction's status in one status dimension, stores it through the transaction
 * handler and tells the listeners when it changed.
 */
public abstract class TransactionStatusLogic extends StatusLogic {

	public static final String TOPOLOGY_STATUS_TYPE = "1";
	public static final String TIME_STATUS_TYPE = "2";
	public static final String DATA_STATUS_TYPE = "5";

	/**
	 * @return the status dimension this logic sets
	 */
	public abstract String getStatusType();

	/**
	 * Recomputes the status after the transaction changed (a routine was added).
	 */
	public abstract void updateTransactionStatus(Transaction tran, BrainSessionDataRepository dataRep,
			BrainSessionConfigurationRepository sessionConfigRep);

	/**
	 * Sets the status a rule execution calls for. Logics that no rule drives do nothing.
	 */
	public void updateTransactionStatusByRule(Transaction tran, RuleEvent event, BrainSessionDataRepository dataRep,
			BrainSessionConfigurationRepository sessionConfigRep) {
	}

	public TransactionHandler getTransactionHandler(BrainSessionDataRepository dataRep) {
		return dataRep == null ? null : dataRep.getTransactionHandler();
	}

	/**
	 * Stores the new status when it differs from the current one and fires the change.
	 *
	 * @return true if the status changed
	 */
	protected boolean setStatus(Transaction tran, TransactionStatus newStatus, BrainSessionDataRepository dataRep,
			RuleEvent cause) {
		if (tran == null || newStatus == null) {
			return false;
		}
		String type = getStatusType();
		TransactionStatus oldStatus = tran.getStatusByType(type);
		// Statuses are compared as ints, so an equal value is never stored or fired again, while a
		// missing old status always counts as a change.
		if (oldStatus != null && oldStatus.getStatus() == newStatus.getStatus()) {
			return false;
		}
		// A fresh status object is stored, so the shared constants of subclasses are never held by
		// a transaction.
		TransactionStatus status = new TransactionStatus(newStatus.getStatus());
		TransactionHandler handler = getTransactionHandler(dataRep);
		if (handler != null) {
			// The last argument is true when the transaction had no status in this dimension yet.
			handler.updateTransactionStatus(tran, type, status, oldStatus == null);
		} else {
			tran.setStatusForType(type, status);
		}
		// With a rule cause, the rule-caused event is fired, so listeners also receive the
		// RuleEvent.
		if (cause != null) {
			fireRuleStatusChanged(oldStatus, status, tran, type, cause);
		} else {
			fireStatusChanged(oldStatus, status, tran, type);
		}
		return true;
	}
}
