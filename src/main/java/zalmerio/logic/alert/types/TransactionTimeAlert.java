/*
 * Life-cycle alert tied to one transaction. getDataAsProperties marks the superclass properties
 * with a "Time" alert type and error info, then adds transaction and atomic keys through
 * AlertHelper. addData and initDataFromProperties save and restore the transaction id, and
 * setTransaction keeps the entity paradigm id matching the transaction's paradigm.
 */
package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class TransactionTimeAlert extends LifeCycleAlert {
	
	protected Transaction transaction;

	public TransactionTimeAlert(BrainSessionDataRepository _rep) {
		super(_rep);
		setEntityType("Transaction");
	}
	
	public TransactionTimeAlert() {
		setEntityType("Transaction");
	}
	
	public String getShowType(){
		return "Transaction Life Cycle";
	}
	
	public Properties getDataAsProperties() {
		Properties prop = super.getDataAsProperties();
		
		// The superclass result is used directly, so it must not be null here.
		prop.setProperty("[ALERT_TYPE]", "Time");
		this.setErrorPropTag(prop, "Time");
		this.setErrorInfoProp(prop);
		
		
		AlertHelper.updateProperiesWithTransaction(prop, this.getTransaction(), this.getBrainDataSesRep());
		
		return prop;
	}
	
	protected void addData(Properties prop){
		super.addData(prop);
		
		// A null transaction is saved as an empty id string.
		this.addData(prop, AlertHelper.TRANSACTION_ID_DATA, (transaction == null) ? "" : transaction.getId());
	}
	
	protected void initDataFromProperties(Properties	prop){
		super.initDataFromProperties(prop);
		
		// When the key is absent, the id is null and the transaction is cleared through
		// setTransaction(null).
		String id = this.getDataProperty(prop, AlertHelper.TRANSACTION_ID_DATA, null);
		
		this.setTransaction(AlertHelper.getTransaction(id, this.getBrainDataSesRep()));
	}

	public String toString() {
		if(this.transaction == null)
			return "Life cycle alert on transaction (N/A)";
		
		String name = transaction.getApplicationName();
		if (name == null || name.trim().length() == 0)
			name = "";
		
		name += ":" + transaction.getId();
		
		// Unlike the flow alert, the paradigm name comes from the configuration repository by
		// entity paradigm id. The raw id is shown when no paradigm is found.
		TransactionParadigm paradigm = BrainConfigurationRepository
				.getRepository()
				.getTransactionParadigmById(this.getEntityParadigmId());
		
		String tranName = paradigm == null ? this.getEntityParadigmId() : paradigm.getName();
		
		return "Life cycle alert on transaction - "+tranName+" ("+name+")";
	}

	
	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * A null transaction leaves the earlier entity paradigm id in place.
	 */
	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
		
		if(transaction != null)
			this.setEntityParadigmId(transaction.getTransactionParadigmID());
	}

}
