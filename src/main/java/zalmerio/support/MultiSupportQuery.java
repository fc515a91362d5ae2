/*
 * Bundles several SupportQuery objects under their query keys, so a handler group can route each
 * one to the child handler with the same key. Being a SupportQuery itself, a bundle can nest
 * inside another bundle.
 */
package zalmerio.support;

import java.util.HashMap;

public class MultiSupportQuery extends SupportQuery {
	public static final String MULTI_SUPPORT_QUERY_TYPE = "MultiSupportQuery";
	protected HashMap queries = new HashMap();
	
	public MultiSupportQuery() {
    }
    
    public MultiSupportQuery(HashMap queries) {
    	this.queries = queries;
    }
	
    public void addQuery(SupportQuery query) {
    	if (query == null) return;
    	// A second query with the same key replaces the first.
    	queries.put(query.getQueryKey(), query);
    }
    
	public SupportQuery getQueryByKey(String key) {
		return (SupportQuery)queries.get(key);
	}
	
	public String getType() {
		return MULTI_SUPPORT_QUERY_TYPE;
	}
	
	public SupportQuery[] getQueryArray() {
		if (queries == null) return null;
		return (SupportQuery[])queries.values().toArray(new SupportQuery[queries.size()]);
	}
	
	
	public HashMap getQueries() {
		return queries;
	}

	public void setQueries(HashMap queries) {
		this.queries = queries;
	}
	
}
