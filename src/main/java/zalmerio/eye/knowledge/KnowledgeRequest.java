package zalmerio.eye.knowledge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used by Knowledge repositories to request for  knowledge list provided by the KnowledgeAdapter.
 * Use the configration of the KnowledgeAdapterRequest and provide a object that 
 * wrap the response of the knowledge provider as for every request of KnowledgeAdapterRequest.
 * 
 *
 */
public class KnowledgeRequest implements Serializable {

	
	/**
	 * For serialization
	 */
	static final long serialVersionUID = -4450557052447581180L;
	
	
	/**
	 * Holds the adapter requests with the adapter type as the key.
	 * For fast extract.
	 */
	protected HashMap adaptersRequestsMap=new HashMap();
	
	
	/**
	 * Holds the requested knowledge types
	 */
	protected String []knowledgeTypes;



	/**
	 * Set the request with list of adapter requests
	 * @param adapetersRequests the adapter requests to set
	 */
	public void setAdapetersRequests(ArrayList adapetersRequests) {
		// Earlier requests are cleared even when null is passed, which leaves no requests.
		adaptersRequestsMap.clear();
		if(adapetersRequests==null)
			return;
		
		
		for (int i = 0; i < adapetersRequests.size(); i++) {
			KnowledgeAdapterRequest req=(KnowledgeAdapterRequest)adapetersRequests.get(i);
			// A later request with the same adapter type replaces an earlier one, so only one
			// request per type is kept.
			adaptersRequestsMap.put(req.getAdapterType(), req);
		}
	}
	
	
	/**
	 * Get the request for a given adapter type. 
	 * 
	 * @param type to extract
	 * @return the request
	 */
	public KnowledgeAdapterRequest getAdapterRequest(String type){
		
		// Returns null when no request was set for that type. Keys are compared case sensitively
		// here.
		return (KnowledgeAdapterRequest)adaptersRequestsMap.get(type);
	}


	/**
	 * @return the knowledgeTypes
	 */
	public String[] getKnowledgeTypes() {
		return knowledgeTypes;
	}


	/**
	 * @param knowledgeTypes the knowledgeTypes to set
	 */
	public void setKnowledgeTypes(String[] knowledgeTypes) {
		this.knowledgeTypes = knowledgeTypes;
	}
	
	
	
	
}
