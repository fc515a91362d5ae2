/*
 * Flow alert tied to one transaction. getDataAsProperties tags the superclass properties with a
 * "Flow" alert type and error info, then adds transaction and atomic keys through AlertHelper. The
 * transaction id is saved by addData and restored by initDataFromProperties, and setTransaction
 * keeps the entity paradigm id in step.
 */
package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class TransactionFlowAlert extends LogicAlert {
	
	protected Transaction transaction;

	public TransactionFlowAlert(BrainSessionDataRepository _rep) {
		super(_rep);
		setEntityType("Transaction");
	}
	
	public TransactionFlowAlert() {
		setEntityType("Transaction");
	}
	
	public String getShowType(){
		return "Transaction Flow";
	}
	
	public Properties getDataAsProperties() {
		Properties prop = super.getDataAsProperties();
		
		// The type tag and error info are added only when the superclass returned a Properties
		// object.
		if(prop != null){
			prop.setProperty("[ALERT_TYPE]", "Flow");
			this.setErrorPropTag(prop, "Flow");
			this.setErrorInfoProp(prop);
		}
		
		AlertHelper.updateProperiesWithTransaction(prop, this.getTransaction(), this.getBrainDataSesRep());
		
		return prop;
	}
	
	protected void addData(Properties prop){
		super.addData(prop);
		
		// With no transaction, an empty string is saved as the id.
		this.addData(prop, AlertHelper.TRANSACTION_ID_DATA, (transaction == null) ? "" : transaction.getId());
	}
	
	protected void initDataFromProperties(Properties	prop){
		super.initDataFromProperties(prop);
		
		// A missing key yields null, which getTransaction turns into a null transaction, clearing
		// the field.
		String id = this.getDataProperty(prop, AlertHelper.TRANSACTION_ID_DATA, null);
		
		this.setTransaction(AlertHelper.getTransaction(id, this.getBrainDataSesRep()));
	}

	public String toString() {
		if(this.transaction == null)
			return "Flow alert alert on transaction (N/A)";
		
		String name = transaction.getApplicationName();
		if (name == null || name.trim().length() == 0)
			name = "";
		
		name += ":" + transaction.getId();
		
		TransactionParadigm paradigm = transaction
				.getTransactionParadigm();
		
		// The name comes from the transaction's own paradigm, falling back to the stored entity
		// paradigm id when the transaction has none.
		String tranName = paradigm == null ? this.getEntityParadigmId() : paradigm.getName();
		
		return "Flow alert on transaction - "+tranName+" ("+name+")";
	}

	
	public Transaction getTransaction() {
		return transaction;
	}

	/**
	 * The entity paradigm id changes only for a non-null transaction, so clearing keeps the
	 * previous id.
	 */
	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
		
		if(transaction != null)
			this.setEntityParadigmId(transaction.getTransactionParadigmID());
	}

}
