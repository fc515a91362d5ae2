/*
 * Holds the inputs of one knowledge request: the type names that choose adapters (the field is
 * inherited), the metadata, an array of data objects and two settings. The data array starts empty
 * rather than null, so processing can iterate it without a check, and addRequestData grows it by
 * copying.
 */
package zalmerio.eye.knowledge.common;

import java.util.List;

import zalmerio.eye.knowledge.KnowledgeRequest;

/**
 * Class responsible of holding data for a KnowledgeRequest
 */
public class KnowledgeDataRequest extends KnowledgeRequest {

    static final long serialVersionUID = 6705685271142294184L;
    protected KnowledgeRequestMetaData requestMetData;

    protected KnowledgeRequestData[] requestData = new KnowledgeRequestData[0];

    protected boolean addUnknownInfo = false;

    protected int viewLevel = -1;

    /**
    * @return knowledge types as string
    */
    public String[] getKnowledgeTypes() {
        // Null or empty here makes KnowledgeDataProcessing.init fall back to the "syntax" type.
        return knowledgeTypes;
    }

    /**
    * @param knowledgeTypes
    *           sets the knowledge types
    */
    public void setKnowledgeTypes(String[] knowledgeTypes) {
        this.knowledgeTypes = knowledgeTypes;
    }

    /**
    * Resets all the data objects
    */
    public void clearData() {
        requestData = new KnowledgeRequestData[0];
    }

    public void setRequestData(List list) {
        // Every list element must be a KnowledgeRequestData, otherwise toArray throws
        // ArrayStoreException.
        requestData = (KnowledgeRequestData[]) list.toArray(new KnowledgeRequestData[list.size()]);
    }

    public void addRequestData(KnowledgeRequestData data) {

        // Copy-and-grow by one: with 2 stored objects the new array has length 3, the old two are
        // copied to indexes 0 and 1, and data lands at index 2.
        KnowledgeRequestData[] tmpData = new KnowledgeRequestData[requestData.length + 1];
        if (tmpData.length > 0) {
            System.arraycopy(requestData, 0, tmpData, 0, requestData.length);
        }

        tmpData[tmpData.length - 1] = data;
        requestData = tmpData;
    }

    //getter methods
    public KnowledgeRequestData[] getRequestDataArr() {
        // Returns the internal array itself, so element changes made by callers are seen by the
        // request.
        return requestData;
    }

    public KnowledgeRequestMetaData getRequestMetData() {
        return requestMetData;
    }

    public void setRequestMetData(KnowledgeRequestMetaData requestMetData) {
        this.requestMetData = requestMetData;
    }

    public boolean isAddUnknownInfo() {
        return addUnknownInfo;
    }

    public void setAddUnknownInfo(boolean addUnknownInfo) {
        this.addUnknownInfo = addUnknownInfo;
    }

    public int getViewLevel() {
        return viewLevel;
    }

    public void setViewLevel(int viewLevel) {
        this.viewLevel = viewLevel;
    }

    public void setRequestData(KnowledgeRequestData[] requestData) {
        // Stores the given array itself, not a copy.
        this.requestData = requestData;
    }

}
