/*
 * Collects, for one request data object, every adapter response and a flat list of all
 * KnowledgeResult objects those responses carry.
 */
package zalmerio.eye.knowledge.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.KnowledgeAdapterResponse;

/**
 * Class used to store response for a given request
 */
public class KnowledgeResponseData implements Serializable {

    static final long serialVersionUID = -3303987530632869418L;

    /**
     * Kept in parallel: adapter responses in arrival order, and allDataResults concatenating each
     * response's results in the same order.
     */
    protected ArrayList/* KnowledgeAdapterResponse */adapersResponseData = new ArrayList();
    protected ArrayList allDataResults = new ArrayList();


    
    /**
    * 
    * @return<KnowledgeAdapterResponse> array of KnowledgeAdapterResponse
    */
    public KnowledgeAdapterResponse[] getAdapetersResponse() {
        return (KnowledgeAdapterResponse[]) adapersResponseData
                .toArray(new KnowledgeAdapterResponse[adapersResponseData.size()]);
    }

    
    public void addAdapterResponse(KnowledgeAdapterResponse adapterResponse) {
        adapersResponseData.add(adapterResponse);
        if (adapterResponse != null) {
            // A null response is still recorded in the response list but adds no results;
            // getResults must not return null here, since addAll would throw.
            allDataResults.addAll(adapterResponse.getResults());
        }

    }

    
    public KnowledgeResult[] getAllResponseData() {
        return (KnowledgeResult[]) allDataResults.toArray(new KnowledgeResult[allDataResults
                .size()]);
    }

    
    public List getAllResponseResults() {
        // Returns the live list, so callers that change it also change what getAllResponseData
        // returns later.
        return allDataResults;
    }

    
}
