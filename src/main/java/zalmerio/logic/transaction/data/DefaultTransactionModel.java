/*
 * A runtime instance that carries a transaction's data model, its metadata and its atomic paradigm
 * id, plus a reference count, a data reference and a timestamp held for callers. It starts with id
 * "0" and an empty DefaultTransactionMetaData. clear() empties the data model's contents without
 * detaching it.
 */
package zalmerio.logic.transaction.data;

import java.util.Date;

import zalmerio.logic.common.RuntimeInstance;
import zalmerio.logic.transaction.model.TransactionDataModel;
import zalmerio.logic.transaction.model.TransactionMetaData;
import zalmerio.logic.transaction.model.TransactionModel;

public class DefaultTransactionModel extends RuntimeInstance implements TransactionModel
{
    private static final long serialVersionUID = -5370217780012379561L;

    protected TransactionDataModel model = null;
    protected TransactionMetaData metaData=null;
    protected String paradigmId=null;
    protected int numOfRefrences = 0;
    protected String dataRef;
    protected Date timestamp;
    
    /**
     * Constructor
     */
    public DefaultTransactionModel()
    {
        setId("0");
        
        metaData = new DefaultTransactionMetaData();
    }

    public TransactionDataModel getDataModel() {
        return model;
    }

    public void setDataModel(TransactionDataModel model) {
        this.model = model;
    }
    
    public String getAtomicParadigmId() {
        return paradigmId;
    }

    public void setAtomicParadigmId(String _paradigmId) {
        paradigmId = _paradigmId;
    }
    
    public void clear(){
    	if(model!=null)
    		model.clear();
    }
    
    public String toString() {
        // Returns the atomic paradigm id, which is null until setAtomicParadigmId is called.
        return paradigmId;
    }

    public TransactionMetaData getMetaData()
    {
        return metaData;
    }

    public void setTransactionMetaData(TransactionMetaData metaData)
    {
        this.metaData = metaData;
    }    
    
    
    /**
     * The count changes under the instance lock. removeReference applies no lower bound, so each
     * removal must pair with an earlier addReference or the count goes negative.
     */
    public synchronized void addReference(){
        numOfRefrences++;       
    }
    
    public int getNumOfRefrences(){
        return numOfRefrences;
    }
    
    public  synchronized void removeReference(){
        numOfRefrences--;
    }
    
    
    
    public String getDataRef()
	{
		return dataRef;
	}

	
	public Date getTimestamp()
	{
		return timestamp;
	}

	
	public void setDataRef(String dataRef)
	{
		this.dataRef = dataRef;
	}

	
	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}
	

    
}
