/*
 * Plain holder for one page of transactions. The window array is never null, since it starts empty
 * and setting null makes it empty, so callers can read its length directly.
 */
package zalmerio.logic.ui;

import zalmerio.logic.transaction.data.Transaction;

/**
 * One window of transactions read for a query: the transactions, where the window starts among
 * all the query's transactions, the offset of the current transaction in the window, and the
 * first and last transactions of the whole query.
 */
public class TransactionsResult {

	protected Transaction[] transactions = new Transaction[0];

	/**
	 * Index of the window's first row among all the rows of the query.
	 */
	protected int startIndex;

	/**
	 * Position of the current transaction inside the window, not among all rows.
	 */
	protected int offset;

	protected Transaction firstTransaction;

	protected Transaction lastTransaction;

	public Transaction[] getTransactions() {
		return transactions;
	}

	public void setTransactions(Transaction[] transactions) {
		this.transactions = transactions == null ? new Transaction[0] : transactions;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public Transaction getFirstTransaction() {
		return firstTransaction;
	}

	public void setFirstTransaction(Transaction firstTransaction) {
		this.firstTransaction = firstTransaction;
	}

	public Transaction getLastTransaction() {
		return lastTransaction;
	}

	public void setLastTransaction(Transaction lastTransaction) {
		this.lastTransaction = lastTransaction;
	}

	/**
	 * @return the transaction at the offset in the window, null when the window has none there
	 */
	public Transaction getCurrentTransactionInCurrentWindow() {
		// Out-of-range offsets return null; for example, offset 5 in a five-row window has no row.
		if (offset < 0 || offset >= transactions.length) {
			return null;
		}
		return transactions[offset];
	}
}
