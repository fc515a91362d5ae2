/*
 * Alert on a transaction whose data failed a filter. Its placeholders mark the alert type as
 * "Data" and add transaction details through AlertHelper. When stored, it keeps only the
 * transaction id. On reload it looks the transaction up in the session repository, and
 * setTransaction then restores the paradigm id.
 */
package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Data alert bound to one Transaction: some routine data of the transaction failed a status
 * filter. The transaction id is stored under TRANSACTION_ID_DATA.
 */
public class TransactionDataAlert extends LogicAlert {

	protected Transaction transaction;

	public TransactionDataAlert(BrainSessionDataRepository _rep) {
		super(_rep);
		setEntityType("Transaction");
	}

	public TransactionDataAlert() {
		setEntityType("Transaction");
	}

	public String getShowType() {
		return "Transaction Data";
	}

	public Properties getDataAsProperties() {
		Properties prop = super.getDataAsProperties();
		if (prop != null) {
			prop.setProperty("[ALERT_TYPE]", "Data");
			this.setErrorPropTag(prop, "Data");
			this.setErrorInfoProp(prop);
		}
		AlertHelper.updateProperiesWithTransaction(prop, this.getTransaction(), this.getBrainDataSesRep());
		return prop;
	}

	protected void addData(Properties prop) {
		super.addData(prop);
		// With no transaction an empty id is stored, and on reload AlertHelper is asked for that
		// empty id.
		this.addData(prop, AlertHelper.TRANSACTION_ID_DATA, (transaction == null) ? "" : transaction.getId());
	}

	protected void initDataFromProperties(Properties prop) {
		super.initDataFromProperties(prop);
		String id = this.getDataProperty(prop, AlertHelper.TRANSACTION_ID_DATA, null);
		this.setTransaction(AlertHelper.getTransaction(id, this.getBrainDataSesRep()));
	}

	public String toString() {
		if (this.transaction == null)
			return "Data alert on transaction (N/A)";
		String name = transaction.getApplicationName();
		if (name == null || name.trim().length() == 0)
			name = "";
		name += ":" + transaction.getId();
		TransactionParadigm paradigm = transaction.getTransactionParadigm();
		// Without a paradigm object, the stored entity paradigm id is shown instead of a name.
		String tranName = paradigm == null ? this.getEntityParadigmId() : paradigm.getName();
		return "Data alert on transaction - " + tranName + " (" + name + ")";
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
		// Keeps the entity paradigm id in step with the transaction; setting null leaves the
		// previous id in place.
		if (transaction != null)
			this.setEntityParadigmId(transaction.getTransactionParadigmID());
	}
}
