/*
 * Keeps the paging state of one transaction query: the window size, the start index of the last
 * window and the last window itself. Each buildResult call moves the start on from the previous
 * window, anchors the query at that window's edge transaction and asks the view model for the next
 * or previous window.
 */
package zalmerio.logic.ui;

import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

/**
 * Pages through the transactions of a query, a window at a time, keeping the last window read.
 */
public class TransResultBuilder {

	protected TransactionTypeViewModel model;

	protected TransactionQuery tranQuery;

	protected int windowSize;

	protected int inputOffset;

	protected int startIndex;

	protected TransactionsResult lastResult = new TransactionsResult();

	public TransResultBuilder(TransactionTypeViewModel model, TransactionQuery tranQuery, int windowSize) {
		this.model = model;
		this.tranQuery = tranQuery;
		this.windowSize = windowSize;
	}

	public TransactionQuery getTranQuery() {
		return tranQuery;
	}

	public TransactionsResult getLastResult() {
		return lastResult;
	}

	/**
	 * @return the offset asked for in the last window read
	 */
	public int getInputOffset() {
		return inputOffset;
	}

	public int getTotalNumberOfTransactions() {
		return model.getTransactionsCount(tranQuery, false);
	}

	/**
	 * Reads the next (or previous) window after the last one, with the current transaction at the
	 * given offset in it.
	 */
	public TransactionsResult buildResult(int offset, boolean forward) {
		inputOffset = offset;
		Transaction[] trans = lastResult.getTransactions();
		// The first call, with no window read yet, reads from index 0 with no anchor set.
		if (trans.length > 0) {
			// Forward moves by the rows actually read and backward by a full window, clamped at 0;
			// for example, window size 20 at start 40 with 15 rows read gives 55 forward or 20
			// backward.
			startIndex += forward ? trans.length : -windowSize;
			if (startIndex < 0) {
				startIndex = 0;
			}
			// The last row anchors a forward read and the first row a backward one.
			tranQuery.setTranId(forward ? trans[trans.length - 1].getId() : trans[0].getId());
		}
		TransactionsResult result = new TransactionsResult();
		result.setTransactions(model.getNextPrevTransactions(tranQuery, startIndex, windowSize, forward));
		result.setStartIndex(startIndex);
		result.setOffset(offset);
		// The first and last transactions come from the paradigm's whole list, not from the
		// window.
		Transaction[] all = model.getTransactionListByParadigmId(tranQuery.getParadigmId());
		if (all != null && all.length > 0) {
			result.setFirstTransaction(all[0]);
			result.setLastTransaction(all[all.length - 1]);
		}
		lastResult = result;
		return result;
	}
}
