/*
 * Creates TransactionWriter instances and takes the session data repository through setRep.
 */
package zalmerio.logic.brain.repository.writers;

import zalmerio.logic.brain.BrainSessionDataRepository;

public interface TransactionWriterFactory {

	public void setRep(BrainSessionDataRepository rep);

	public TransactionWriter createTransactionWriter();
}
