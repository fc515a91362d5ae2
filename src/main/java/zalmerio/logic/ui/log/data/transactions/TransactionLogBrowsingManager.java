/*
 * Keeps, beside what the inherited LogBrowsingManager holds, the ids of the transaction paradigm
 * and the session paradigm that the browsing is tied to. Both are plain fields that callers set
 * and read through the accessors below, with no checks.
 */
package zalmerio.logic.ui.log.data.transactions;

import zalmerio.eye.LogBrowsingManager;

/**
 * The log browser over the transactions of a paradigm in a data session.
 */
public class TransactionLogBrowsingManager extends LogBrowsingManager {

	/**
	 * Null until set; nothing here checks or fills it.
	 */
	protected String transactionParadigmId;

	protected String sessionParadigmId;

	public TransactionLogBrowsingManager() {
		super();
	}

	public String getTransactionParadigmId() {
		return transactionParadigmId;
	}

	public void setTransactionParadigmId(String transactionParadigmId) {
		this.transactionParadigmId = transactionParadigmId;
	}

	public String getSessionParadigmId() {
		return sessionParadigmId;
	}

	public void setSessionParadigmId(String sessionParadigmId) {
		this.sessionParadigmId = sessionParadigmId;
	}
}
