/*
 * Request passed to a support handler: a key naming the handler or handlers to use, an optional
 * map of named parameters, a display name, and two flags that both default to true. A query counts
 * as default when it carries no parameters.
 */
package zalmerio.support;

import java.io.Serializable;
import java.util.HashMap;

public class SupportQuery implements Serializable {

	private static final long serialVersionUID = -4403004683802863624L;
	
	public static final String SIMPLE_SUPPORT_QUERY_TYPE = "SimpleSupportQuery";
	public static final String SUPPORT_QUERY_PROP_NAME = "supportQuery";
	
	protected String queryKey;
	protected HashMap queryData;
	protected String name;
	protected boolean addLogs = true;
	protected boolean addHosts = true;
	
	public SupportQuery() {
		super();
	}
	/**
	 * @param queryKey
	 * @param queryData
	 */
	public SupportQuery(String queryKey, HashMap queryData) {
		this();
		this.queryKey = queryKey;
		this.queryData = queryData;
	}
	
	public Object getQueryObject(String key) {
		if (queryData == null) return null;
		return queryData.get(key);
	}
	
	public String getType() {
		return SIMPLE_SUPPORT_QUERY_TYPE;
	}

	
	public boolean isDefault() {
		// True for a null or an empty map, so a query built with the no-argument constructor stays
		// default until data is added.
		if (queryData != null && !queryData.isEmpty()) return false;
		return true;
	}
	
	public HashMap getQueryData() {
		return queryData;
	}
	public void setQueryData(HashMap queryData) {
		this.queryData = queryData;
	}
	public void addQueryData(String key, Object obj) {
		// Needs a map first, from the two-argument constructor or from setQueryData; the
		// no-argument constructor leaves the map null.
		queryData.put(key, obj);
	}
	public String getQueryKey() {
		return queryKey;
	}
	public void setQueryKey(String queryKey) {
		this.queryKey = queryKey;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isAddLogs() {
		return addLogs;
	}
	public void setAddLogs(boolean addLogs) {
		this.addLogs = addLogs;
	}
	public boolean isAddHosts() {
		return addHosts;
	}
	public void setAddHosts(boolean addHosts) {
		this.addHosts = addHosts;
	}
	
	
}
