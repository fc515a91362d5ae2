/*
 * Runs a workflow cleanup step for the transaction that owns the current routine, passing it to a
 * CleanerManager found in the context during configuration. The partial-clean flag starts from the
 * element attribute. Each transaction's "cleanPartialTransaction" info property overrides it. When
 * the owning transaction is a sub-transaction, cleanup goes to the top of its parent chain instead
 * of to the sub-transaction itself.
 */
package zalmerio.logic.brain.workflow.tasks;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class CortexCleanerManagerTask extends CortexWorkTask {
	public static final String CLEANER_MANAGER_TAG = "CortexCleanerManager";
	public static final String CLEAN_PARTIAL_CLOSE_ATT = "cleanPartialClose";
	public static final String CLEAN_ATOMIC_ATT = "cleanAtomic";

	protected CleanerManager cleanerManager;
	protected boolean cleanPatialClose = false;
	protected boolean cleanAtomic = true;

	public CortexCleanerManagerTask() {
	}

	public void execute(WorkFlowContextRuntime runtime) throws Exception {
		// A null manager means configuration found none and logged an error, so every run then
		// does nothing.
		if (cleanerManager == null)
			return;

		Routine routine = getRoutine(runtime);
		if (routine == null || routine.getParentTransaction() == null)
			return;

		TransactionParadigm tranParadigm = routine.getParentTransaction()
				.getTransactionParadigm();
		// The attribute value is only the fallback; when the paradigm is present its info property
		// wins, e.g. attribute false with property true cleans partially.
		boolean cleanPartial = this.cleanPatialClose;
		if (tranParadigm != null)
			cleanPartial = tranParadigm.getTransactionInfo().getProperty(
					"cleanPartialTransaction", cleanPartial);
		Transaction tran = routine.getParentTransaction();
		if(tran.isSubTransaction()) {
			cleanBySubTransaction(tran);
		} else {
			cleanerManager.doClean(routine.getParentTransaction(), cleanPartial);
		} 
		
		boolean cleanAtomic = this.cleanAtomic;
	}

	/**
	 * Recurses up getParentTransaction until it reaches a transaction with no parent. It then
	 * cleans that root only if the root is not itself flagged as a sub-transaction, resolving the
	 * partial flag from the root's own paradigm.
	 */
	protected void cleanBySubTransaction(Transaction transaction) {
		Transaction parentTransaction = transaction.getParentTransaction();
		if(parentTransaction != null) {
			cleanBySubTransaction(parentTransaction); 
			return;
		}
		if(!transaction.isSubTransaction()) {
			TransactionParadigm tranParadigm = transaction.getTransactionParadigm();
			boolean cleanPartial = this.cleanPatialClose;
			if (tranParadigm != null)
				cleanPartial = tranParadigm.getTransactionInfo().getProperty(
						"cleanPartialTransaction", cleanPartial);
			cleanerManager.doClean(transaction, cleanPartial);
		}
	}
	
	public String getTagName() {
		return CLEANER_MANAGER_TAG;
	}

	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		// The manager is shared through the context's field mapper under the same key as this
		// task's tag name.
		cleanerManager = (CleanerManager) getContext().getFieldMapper()
				.get(CLEANER_MANAGER_TAG);
		if (cleanerManager == null) {
			log.error("No cleaner manager was created");
		}
		// Attribute defaults are partial close off and atomic on.
		this.setCleanPatialClose(XMLUtil.getAttribute(elem, CLEAN_PARTIAL_CLOSE_ATT, false));
		this.setCleanAtomic(XMLUtil.getAttribute(elem, CLEAN_ATOMIC_ATT, true));
	}

	public boolean isCleanPatialClose() {
		return cleanPatialClose;
	}

	public void setCleanPatialClose(boolean cleanPatialClose) {
		this.cleanPatialClose = cleanPatialClose;
	}

	public boolean isCleanAtomic() {
		return cleanAtomic;
	}

	public void setCleanAtomic(boolean cleanAtomic) {
		this.cleanAtomic = cleanAtomic;
	}
}
