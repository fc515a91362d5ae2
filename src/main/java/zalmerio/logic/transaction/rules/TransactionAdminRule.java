/*
 * Admin rule for transactions: for every non-null Transaction it is given, it fires a result
 * naming itself as source and the transaction as context, without checking any condition first.
 */
package zalmerio.logic.transaction.rules;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.rules.AdminRule;
import zalmerio.logic.rules.RuleResult;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.transaction.data.Transaction;

/**
 * The Class TransactionAdminRule.
 */
public class TransactionAdminRule extends AdminRule implements TransactionRule
{
	
	/** The Constant TRANSACTION_ADMIN_TYPE. */
	public static final String TRANSACTION_ADMIN_TYPE = "TransactionAdmin";


	/* (non-Javadoc)
	 * @see zalmerio.logic.rules.TransactionRule#execute(zalmerio.logic.common.NodeRuntimeInstance)
	 */
	public void execute(NodeRuntimeInstance entity)
	{
		// Null entities and entities that are not transactions are skipped silently, so any node
		// instance can be passed in.
		if ((entity == null) || (!(entity instanceof Transaction)))
		{
			return;
		}
		
		execute((Transaction)entity);
	}

	/**
	 * Execute.
	 * 
	 * @param transaction the transaction
	 */
	public void execute ( Transaction transaction )
	{
		if (transaction == null)
		{
			return;
		}
		
		// No status is set on this result; only its source and context are filled in before
		// listeners get it.
		RuleResult result = new RuleResult();
		result.setSource(this);
		result.setContextSource(transaction);
		
		fireExecutionStatus(result);		
	}	
}
