/*
 * A rule executed against a transaction, or against a node runtime instance through its own
 * overload.
 */
package zalmerio.logic.rules;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.transaction.data.Transaction;

public interface TransactionRule extends Rule {

	public void execute(NodeRuntimeInstance entity);

	public void execute(Transaction transaction);
}
