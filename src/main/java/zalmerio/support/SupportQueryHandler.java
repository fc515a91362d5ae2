/*
 * Base for handlers that answer a SupportQuery with a SupportResult, configured from an XML
 * element that carries key, name and useInDefaultQuery. process records the query, creates a fresh
 * result tagged with the handler's key and name, and then lets the subclass fill it in.
 * createSupportQuery works the other way: it builds a query for this handler and lets the subclass
 * add its data.
 */
package zalmerio.support;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 *  produce support Result
 */
public abstract class SupportQueryHandler implements Cloneable {
	
	public static final String HANDLER_TAG = "Handler";
	public static final String NAME_ATT = "name";
	public static final String KEY_ATT = "key";
	public static final String CLASS_ATT = "class";
	public static final String USE_IN_DAFAULT_QUERY ="useInDefaultQuery";
	public static final Logger log = Logger.getLogger(SupportQueryHandler.class);
	
	protected String key;
	protected String name;
	protected boolean useInDefaultQuery = false;
	
	protected SupportResult queryResult;
	protected SupportQuery supportQuery;
	
	public void setConfiguration(Element elem) {
		key = XMLUtil.getAttribute(elem, KEY_ATT, null);
		name = XMLUtil.getAttribute(elem, NAME_ATT, null);
		// A handler is left out of default queries unless the attribute says otherwise.
		useInDefaultQuery = 
			XMLUtil.getAttribute(elem, USE_IN_DAFAULT_QUERY, false);
	}
	
	public Element getConfiguration(Document doc) {
		return null;
	}
	
	public void process(SupportQuery query) {
		supportQuery = query;
		// The result must exist before processSupportQuery runs, because subclasses fill it in or
		// replace it.
		initResult();
		processSupportQuery(query);
	}
	
	
	protected void initResult() {
		queryResult = new SupportResult();
		queryResult.setKey(key);
		queryResult.setQueryName(name);
	}
	
	/**
	 * Process support query, should set queryResult
	 * @param query
	 */
	protected abstract void processSupportQuery(SupportQuery query);
	
	public SupportQuery createSupportQuery(HashMap queriesData) {
		return createSupportQuery();
	}
	
	public SupportQuery createSupportQuery() {
		// The new query is stored before the updateSupportData hook runs, so a subclass can reach
		// it through supportQuery.
		supportQuery = new SupportQuery();
		supportQuery.setQueryKey(getKey());
		supportQuery.setName(getName());
		updateSupportData();
		return supportQuery;
	}
	
	protected abstract void updateSupportData();
	
	
	/**
	 * @see java.lang.Object#clone()
	 */
	
	public Object clone() {
		SupportQueryHandler result = null;
		try {
			// Object.clone makes a shallow copy, so the clone shares the current result and query
			// objects until process replaces them. If the exception occurred, it would be logged
			// and null returned.
			result = (SupportQueryHandler)super.clone();
		}
		catch (CloneNotSupportedException e) {
			log.error("Failed to clone SuppportQueryHandler", e);
		}
		return result;
		
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public SupportResult getQueryResult() {
		return queryResult;
	}
	public void setQueryResult(SupportResult queryResult) {
		this.queryResult = queryResult;
	}

	public boolean isUseInDefaultQuery() {
		return useInDefaultQuery;
	}

	public void setUseInDefaultQuery(boolean useInDefaultQuery) {
		this.useInDefaultQuery = useInDefaultQuery;
	}

	public SupportQuery getSupportQuery() {
		return supportQuery;
	}
	
}
