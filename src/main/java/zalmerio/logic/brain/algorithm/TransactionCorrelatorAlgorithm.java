package zalmerio.logic.brain.algorithm;

import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Places a new routine in the transaction it belongs to, opening a transaction when none fits.
 */
public abstract class TransactionCorrelatorAlgorithm {

	/**
	 * @return the transaction the routine was placed in, or null when it was not placed
	 */
	public abstract Transaction updateTransaction(Routine routine);
}
