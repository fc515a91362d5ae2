/*
 * Contract for storing finished transaction wrappers: setRep supplies the session data repository,
 * writeTransaction stores one wrapper, and dispose frees what the writer holds.
 */
package zalmerio.logic.brain.repository.writers;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.TransactionWrapper;

/**
 * Stores finished transactions (in a database or in files).
 */
public interface TransactionWriter {

	public void setRep(BrainSessionDataRepository rep);

	public void writeTransaction(TransactionWrapper tranWrapper);

	/**
	 * Releases what the writer holds (for example its database connection).
	 */
	public void dispose();
}
