/*
 * Persistence contract for transaction paradigms. Besides create, a full save through a UI builder
 * and delete, it updates the filters, info and permissions one by one. It also reports the last
 * change time of a paradigm by id.
 */
package zalmerio.logic.brain.configRepository;

import org.w3c.dom.Document;

import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;

/**
 * Stores the transaction paradigms of the brain configuration (in a database or in XML files).
 */
public interface BrainTransactionConfigBuilder {

	public void createTransactionParadigm(TransactionParadigm tran);

	public void save(UITransactionParadigmBuilder tranBuilder, TransactionParadigm tran);

	public void deleteTransactionParadigm(TransactionParadigm tran);

	public void updateTransactionFilters(TransactionParadigm tran);

	public void updateTransactionInfo(TransactionParadigm tran);

	public void updateTransactionPermissions(TransactionParadigm tran);

	/**
	 * @return the time the paradigm was last changed
	 */
	public long getTransactionUpdateTime(String id);

	public Object getTransactionParadigmDescriptor(Document doc, TransactionParadigm tran);
}
