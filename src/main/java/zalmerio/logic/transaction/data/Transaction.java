package zalmerio.logic.transaction.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.model.TransactionModel;

/**
 * This class implements the node transaction. 
 */
public class Transaction extends NodeRuntimeInstance
{            
    static final long serialVersionUID = -6453896509631444628L;
    
    /** Entity type */
    public static final String TRANSACTION_ENTITY_TYPE = "Transaction"; 

    /** The transaction paradigm ID of this transaction */
    protected String transactionParadigmID;
    
    /** The transaction paradigm of this transaction */
    protected transient TransactionParadigm transactionParadigm;   
    
    /** The last modified time of this transaction */
    protected long lastModified;

    /** The application name of this transaction */
    protected String applicationName;
    
    /** A list of all unused routines. This routines created within the transaction but never used in the transaction */
    protected ArrayList unusedRoutines = new ArrayList();
    
    /** A list of all unused sub-transactions */
    protected ArrayList unusedTransactions = new ArrayList();

	/** Whether this transaction is marked as created */
    protected boolean isCreated = false;

    /** Transaction model */
    protected TransactionModel transactionModel = null;
    
    /** Is this transaction is a sub-transaction of some parent transaction */
    protected boolean isSubTransaction = false;
    
    protected boolean isDummy = false;
    
    /**
     * Get transaction paradigm ID
     * @return transaction paradigm ID
     */
    public String getTransactionParadigmID()
    {
        return transactionParadigmID;
    }

    /**
     * Set transaction paradigm ID
     * @param transactionParadigmID 
     */
    public void setTransactionParadigmID(String transactionParadigmID)
    {
        this.transactionParadigmID = transactionParadigmID;
    }
  
    /**
     * Get transaction's paradigm
     * @return transaction's paradigm
     */
    public NodeModelParadigm getParadigm(){
        return getTransactionParadigm();
    }
    
    /** set transaction's paradigm */
    public void setParadigm(NodeModelParadigm paradigm){
        // Paradigms of any other type are ignored, and the current one is kept.
        if(paradigm instanceof TransactionParadigm) {
        		setTransactionParadigm((TransactionParadigm)paradigm);
        }
    }
    
    /**
     * Get the transaction's status for a given type
     * @param type status type
     * @return the status
     */
    public TransactionStatus getStatusByType(String type)
    {
        return (TransactionStatus)statusMap.get(type);
    }

    /**
     * Set a new status for transaction
     * @param type status type
     * @param newStatus
     */    
    public void setStatusForType(String type, TransactionStatus newStatus)
    {
        statusMap.put(type, newStatus);
    }

    /**
     * Get transaction's last modified time
     * @return 
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Set transaction's last modified time
     * @param lastModified
     */
    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }
    
    /**
     * Get transaction's paradigm
     * @return transaction's paradigm
     */
    public TransactionParadigm getTransactionParadigm()
    {
        // The paradigm field is transient, so after deserialization it is null and is reloaded
        // here from the ID. A found paradigm is cached; a null result is not, so later calls retry
        // the lookup.
        if(transactionParadigm!=null)
            return transactionParadigm;
        
        String id = getTransactionParadigmID();

        transactionParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(id);
                
        return transactionParadigm;
    }
    /**
     * Get transaction's paradigm
     * @return transaction's paradigm
     */
    public TransactionParadigm getTransactionParadigm(BrainSessionConfigurationRepository rep)
    {
        // Once a paradigm is cached, rep is not consulted.
        if(transactionParadigm!=null)
            return transactionParadigm;
        
        String id = getTransactionParadigmID();

        // Looks in the session repository first and falls back to the global repository.
        transactionParadigm = rep.getTransactionParadigmById(id);
        
        if( transactionParadigm == null ) {
            transactionParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(id);
        }
                
        return transactionParadigm;
    }
    

    /**
     * Set transaction's paradigm
     * @param paradigm transaction's paradigm
     */
    public void setTransactionParadigm(TransactionParadigm paradigm)
    {
        this.transactionParadigm = paradigm;
    }

    /**
     * Does this transaction is new.
     * @return true if yes, false if no.
     */
    public boolean isNew()
    {
        // Only systemState 0 counts as new.
        if(systemState==0)
            return true;
        else
            return false;
    }

    /**
     * Get the application name of this transaction
     * @return The application name, null if not exists.
     */
    public String getApplicationName()
    {
        return applicationName;
    }

    /**
     * Set the application name for this transaction
     * @param applicationName
     */
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }    
    
    /**
     * Identity is the ID alone, so equals and hashCode must stay in step. getId() must be
     * non-null, or both throw.
     */
    public int hashCode()
    {
        return this.getId().hashCode();
    }   
    public boolean equals(Object obj){
        if(obj instanceof Transaction&&this.getId().equals(((Transaction)obj).getId())){
            return true;    
        } else{
            return false;
        }
    }    
    
    /**
     * Get transaction status by transaction type
     * @return  transaction status by transaction type
     */
    public HashMap getStatusMap()
    {
        // Returns the live map, so changes affect this transaction.
        return this.statusMap;
    }

    /**
     * Add an unused routine. This routines created within the transaction but never used in the transaction
     * @param routine
     */
    public void addUnusedRoutine(Routine routine)
    {
        unusedRoutines.add(routine);
    }
    
    /**
     * Get all unused routines
     * @return all unused routines
     */
    public List getUnusedRoutines()
    {
        // Returns the live list, not a copy.
        return unusedRoutines;
    }

    /**
     * Add an unused transaction.
     * @param tran
     */    
    public void addUnusedTransaction(Transaction tran)
    {
        unusedTransactions.add(tran);
    }

    /**
     * Get all unused transactions
     * @return all unused transactions 
     */
    public List getUnusedTransactions()
    {
        return unusedTransactions;
    }    
    
    /**
     * Disposes unused routines and unused sub-transactions recursively, empties both lists, then
     * clears the model's data.
     */
    public void dispose(){
        for(int i=0; i<unusedRoutines.size(); i++){
            Routine routine = (Routine)unusedRoutines.get(i);
            routine.dispose();
        }

        unusedRoutines.clear();
        
        for(int i=0; i<unusedTransactions.size(); i++){
            Transaction tran = (Transaction)unusedTransactions.get(i);
            tran.dispose();
        }   
        unusedTransactions.clear();
        
        if(transactionModel!=null){
            transactionModel.clear();
        }
    }

    /**
     * @return the isCreated
     */
    public boolean isCreated() {
        return isCreated;
    }

    /**
     * @param isCreated the isCreated to set
     */
    public void setCreated(boolean isCreated) {
        this.isCreated = isCreated;
    }


    public TransactionModel getTransactionModel()
    {
        return transactionModel;
    }
    
    public void setTransactionModel(TransactionModel model)
    {
        this.transactionModel = model;
    }

    public void addToModel(NodeModelParadigm paradigm, DataModel dataModel)
    {
        
    }
    
    /**
     * Returns null when no model is attached.
     */
    public DataModel getDataModel(){
        if(transactionModel!=null) {
        		return transactionModel.getDataModel();
        } else {
        		return null;
        }
    }
    
    public String getNodeType(){
        return TRANSACTION_ENTITY_TYPE;
    }

   
    public boolean isDummy() { 
	    return isDummy; 
    }
	
    public void setDummy(boolean isDummy) { 
	    this.isDummy = isDummy;
    }
	
    public boolean isSubTransaction() {
	    
	    // True whenever a parent is set, even if the flag is false.
	    if(getParentTransaction()!=null||this.isSubTransaction)
	    	return true;
	    else
	    	return false;
    }
    
    public void setSubTransaction(boolean isSubTransaction) {
    	this.isSubTransaction = isSubTransaction;
    }
}
