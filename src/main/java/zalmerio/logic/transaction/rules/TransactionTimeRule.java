/*
 * Life-cycle rule for transactions that fires a status 2 result once a transaction's age reaches
 * getLifeCycle(). It does not fire if the transaction's status of type "1" already equals
 * TopologyStatusLogic.CLOSE_STATUS. calculateNextActivationInterval returns the time left until
 * that same deadline, so callers can schedule the next execute.
 */
package zalmerio.logic.transaction.rules;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.common.RuntimeInstance;
import zalmerio.logic.rules.LifeCycleRule;
import zalmerio.logic.rules.RuleResult;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.status.TopologyStatusLogic;

/**
 * The Class TransactionTimeRule.
 */
public class TransactionTimeRule extends LifeCycleRule implements TransactionRule
{
	/** The Constant TRANSACTION_LIFE_CYCLE_TYPE. */
	public static final String TRANSACTION_LIFE_CYCLE_TYPE = 
										"TransactionLifeCycle";
	
	public static final String TRANSACTION_WARN_LIFE_CYCLE_TYPE = 
										"TransactionWarnLifeCycle";

	/* (non-Javadoc)
	 * @see zalmerio.logic.rules.TransactionRule#execute(zalmerio.logic.common.NodeRuntimeInstance)
	 */
	public void execute(NodeRuntimeInstance entity)
	{
		if ((entity == null) || (!(entity instanceof Transaction)))
		{
			return;
		}
		
		execute((Transaction)entity);
		
	}
	
	public void execute(Transaction transaction)
	{
		// Uses the current clock; the two-argument overload takes an explicit time instead.
		execute (transaction, System.currentTimeMillis ());
	}
	
	public void execute(Transaction transaction, long time)
	{
		if (transaction == null)
		{
			return;
		}

		// check if this rule is already checked. If so there is nothing to do
		TransactionStatus status = transaction.getStatusByType("1");
		if ((status != null) && status.equals(TopologyStatusLogic.CLOSE_STATUS))
		{
			return;
		}
		
		long created = transaction.getCreatedTimeStamp();
		long period = time - created;
		
		// The boundary is inclusive. For example, created at 1000 with a life cycle of 500 and
		// checked at 1500 gives a period of 500, so the rule fires.
		if (period >= this.getLifeCycle())
		{
			RuleResult result = new RuleResult();
			result.setStatus(2);
			result.setSource(this);
			result.setContextSource(transaction);
			
			fireExecutionStatus(result);			
		}
	}

	public long calculateNextActivationInterval(RuntimeInstance entity)
	{
		return calculateNextActivationInterval (entity, System.currentTimeMillis ());
	}
	
	public long calculateNextActivationInterval(RuntimeInstance entity, long time)
	{
		if (entity == null)
		{
			return -1;
		}
		
		Transaction transaction = (Transaction)entity;
		long created 	= transaction.getCreatedTimeStamp();
		long period 	= created + this.getLifeCycle();
		
		// The result is zero or negative once the deadline has passed. For example, created at
		// 1000 with a life cycle of 500 and a time of 1700 gives -200.
		return (period - time);
	}
}
