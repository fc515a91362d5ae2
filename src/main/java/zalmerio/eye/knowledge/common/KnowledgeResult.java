package zalmerio.eye.knowledge.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;

/**
 * Represents a result that is used by Computation engine
 */
public class KnowledgeResult extends BasicKnowledgeResult implements Cloneable {

    static final long serialVersionUID = 2976458862196792284L;

	protected static final Logger log = Logger.getLogger(KnowledgeResult.class);

    //name of type string /e.g Oracle product, ORA-600 error etc
    protected String name;

    //full description associated with result /e.g Oracle 814, ORA-600 bug error
    protected String description;

    //repository info
    protected String repositoryId;

    //fully qualified key used in order to identify knowledge result
    protected String key;

    //former knowlege ref /we use it when we want to overwrite its name
    protected String knowledgeRef;
    
    
    //riskLevel
    protected int riskLevel = -1;

    
    //***confidence level
    protected int confidenceLevel = -1;

    //messages : we may display messages associated with this signature
    protected List messages = null;

    //filters: in case in between calculation filters are required
    
    protected List filters;

    //only used for subject having declared
    protected String[] subjects = null;

    
    //***getter and setter methods
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /**
     * Setting the name also overwrites the key, so setKey must come after setName to keep a
     * different key.
     */
    public void setName(String name) {
        this.name = name;

        this.key = name;
    }


    public String getRepositoryId() {
        
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public int getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(int riskLevel) {
        this.riskLevel = riskLevel;
    }

    public int getConfidenceLevel() {
        return confidenceLevel;
    }

    public void setConfidenceLevel(int confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List getMessages() {
        return messages;
    }

    public void setMessages(List messages) {
        this.messages = messages;
    }

    /**
    * Adds a message to the set of messages stored
    * @param message
    * @param checkIfExists
    */
    public void addMessage(String message, boolean checkIfExists) {
        // The list is created on first use. With checkIfExists, an equal string already present is
        // not added again.
        if (messages == null) {
            messages = new ArrayList();
        }

        if (checkIfExists && messages.contains(message)) {
            return;
        }
        messages.add(message);
    }

    
    /**
    * Adds a series of messages
    * @param messages
    * @param checkIfExists
    */
    public void addMessages(List messages, boolean checkIfExists) {
        if (messages == null) {
            return;
        }

        for (int i = 0; i < messages.size(); i++) {
            // Every element must be a String, otherwise this cast throws ClassCastException.
            String message = (String) messages.get(i);
            addMessage(message, checkIfExists);
        }
    }

    
    /**
    * Returns the message as a string
    * @param sep
    * @return
    */
    public String getMessageAsStr(String sep) {
        // No messages gives "", and a null separator means newline. For example, ["a", "b"] with
        // ", " gives "a, b". A null message is appended as the text "null".
        if ( messages == null || messages.size() == 0)  {
            return "";
        }
        
        if ( sep == null) {
            sep = "\n";
        }
        
        StringBuffer buffer = new StringBuffer();
        for (int i =0; i < messages.size(); i++) {
            String message = (String) messages.get(i);
            if (buffer.length() > 0) {
                buffer.append(sep);
            }
            
            buffer.append(message);
        }

        return buffer.toString();        
    }
    
    public List getFiltersList() {
        return filters;
    }

    public void setFilters(List filters) {
        this.filters = filters;
    }

    /**
    * Adds a filter to the list of filters for this object
    * @param filter
    * @param checkIfExists
    */
    public void addFilter(KnowledgeResultFilter filter, boolean checkIfExists) {
        if (filters == null) {
            filters = new ArrayList();
        }

        //TODO: check if exists BUT exists should check based on filetype and filtername
        filters.add(filter);
    }

    
    /**
    * Adds a series of filters
    * @param filters
    * @param checkIfExists
    */
    public void addFilters(List filters, boolean checkIfExists) {
        if (filters == null) {
            return;
        }

        for (int i = 0; i < filters.size(); i++) {
            KnowledgeResultFilter filter = (KnowledgeResultFilter) filters.get(i);
            addFilter(filter, checkIfExists);
        }
    }

    
    /**
    * 
    * @return<KnowledgeResultFilter>
    */
    public KnowledgeResultFilter[] getFilters() {
        // Never returns null; an empty array stands for no filters.
        return filters == null ? new KnowledgeResultFilter[0] : (KnowledgeResultFilter[]) filters
                .toArray(new KnowledgeResultFilter[filters.size()]);
    }

    
    /**
    * Returns all filters joined into a single string
    * @param sep
    * @return
    */
    public String getFiltersAsStr(String sep) {
        // Each filter is rendered through its toString, with the same empty-list and separator
        // rules as getMessageAsStr.
        if ( filters == null || filters.size() == 0)  {
            return "";
        }
        
        if ( sep == null) {
            sep = "\n";
        }
        
        StringBuffer buffer = new StringBuffer();
        for (int i =0; i < filters.size(); i++) {
            KnowledgeResultFilter filter = (KnowledgeResultFilter) filters.get(i);
            if (buffer.length() > 0) {
                buffer.append(sep);
            }
            
            buffer.append(filter.toString());
        }

        return buffer.toString();
    }
    
 

    
    public String getKnowledgeRef() {
        // Without an explicit reference, the key serves as the reference.
        return (knowledgeRef != null ? knowledgeRef :key);
    }

    public void setKnowledgeRef(String knowledgeRef) {
        this.knowledgeRef = knowledgeRef;
    }

    
    /**
     * This method copies none of the messages, filters or subjects, so the clone and the original
     * share whatever super.clone shares. If cloning is not supported, the error is logged and null
     * is returned.
     */
    public Object clone() {
        KnowledgeResult result = null;
        
        try {
            result = (KnowledgeResult)super.clone();
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone KnowledgeResult", e);
        }
        
        return result;
    }

    
    public String[] getSubjects() {
        return subjects;
    }

    public void setSubjects(String[] subjects) {
        this.subjects = subjects;
    }
    
}
