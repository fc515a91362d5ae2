package zalmerio.eye.knowledge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.common.KnowledgeResponseData;

/**
 * Used as response for KnowledgeRequest from any KnowledgeAdapter that support the
 * knowledge request.
 * 
 * 
 *
 */
public class KnowledgeResponse implements Serializable {

	
	
	/**
	 * For serialization
	 */
	static final long serialVersionUID = 4207082503380947327L;
	
	/**
	 * Holds the knowledge response data.
	 */
	protected List dataResults=null;


	/**
	 * Get all the response data
	 * @return the dataResults
	 */
	public KnowledgeResponseData[] getAllResultsData() {
		// Returns an empty array, never null, when nothing was added.
		return dataResults==null ? new KnowledgeResponseData[0] : (KnowledgeResponseData[])dataResults.toArray(new KnowledgeResponseData[dataResults.size()]);
	}
	
	
	/**
	 * Get results at the given index
	 * @param index index to get
	 * @return the response data at the given position 
	 */
	public KnowledgeResponseData getResultDataAt(int index){
		
		// A negative or out-of-range index, or an empty response, gives null rather than an
		// exception.
		if(dataResults==null||index<0||index>=dataResults.size())
			return null;
		
		return (KnowledgeResponseData)dataResults.get(index);
	}
	
	
	
	
	/**
	 * Add a new response data
	 * @param data data to add
	 */
	public void addResponseData(KnowledgeResponseData data){
		// The list is created on the first add, so getDataResults returns null until then.
		if(dataResults==null)
			dataResults=new ArrayList();
		
		dataResults.add(data);
	}


	/**
	 * @return the dataResults
	 */
	public List getDataResults() {
		return dataResults;
	}


	/**
	 * @param dataResults the dataResults to set
	 */
	public void setDataResults(List dataResults) {
		this.dataResults = dataResults;
	}

	
	
}
