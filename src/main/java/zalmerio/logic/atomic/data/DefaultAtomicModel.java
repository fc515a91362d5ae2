/*
 * Plain holder for an atomic's data model, metadata, paradigm id, data reference and timestamp,
 * with a reference count that AtomicDataRepository.deleteAtomic decrements before deciding whether
 * to delete.
 */
package zalmerio.logic.atomic.data;

import java.util.Date;

import zalmerio.logic.atomic.model.AtomicDataModel;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.common.RuntimeInstance;

public class DefaultAtomicModel extends RuntimeInstance implements AtomicModel {
	private static final long serialVersionUID = 2059851140492640671L;
	protected AtomicDataModel 		model = null;
	protected AtomicMetaDataModel	metaData = null;
	protected String 				paradigmId = null;
	protected int 					numOfRefrences = 0;
	protected String 				dataRef;
	protected Date					timestamp;
	
	/**
	 * The id starts as "0" and metadata is non-null, so the repository's insert can call
	 * getMetaData right away.
	 */
	public DefaultAtomicModel(){
		setId("0");
		metaData = new DefaultMetaData();
	}
	
	public AtomicDataModel getDataModel(){
		return model;
	}
	
	public void setDataModel(AtomicDataModel model){
		this.model = model;
	}
	
	public String getAtomicParadigmId(){
		return paradigmId;
	}
	
	public void setAtomicParadigmId(String _paradigmId){
		paradigmId = _paradigmId;
	}
	
	/**
	 * Returns only the paradigm id, which is what the repository's error messages show for an
	 * atomic.
	 */
	public String toString(){
		return paradigmId;
	}
	
	public AtomicMetaDataModel getMetaData(){
		return metaData;
	}
	
	public void setAtomicMetaData(AtomicMetaDataModel metaData){
		this.metaData = metaData;
	}
	
	/**
	 * Increments and decrements are synchronized, but the getter is not, so a read may not see the
	 * latest count.
	 */
	public synchronized void addReference(){
		++numOfRefrences;
	}
	
	public int getNumOfRefrences(){
		return numOfRefrences;
	}
	
	public synchronized void removeReference(){
		--numOfRefrences;
	}

	public String getDataRef() {
		return dataRef;
	}
	
	public Date getTimestamp(){
		return timestamp;
	}

	public void setDataRef(String dataRef) {
		this.dataRef = dataRef;
	}
	
	public void setTimestamp(Date timestamp){
		this.timestamp = timestamp;
	}
}
