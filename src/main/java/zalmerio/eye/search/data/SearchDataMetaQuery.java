/*
 * Serializable description of which column to read, with host, application and log name fields and
 * a list of alternative queries. SearchDataModelEvent.getDataByMeta tries this query first and
 * then each entry of orMetaQueries in order, while SearchDataModelMeta matches only columnName,
 * ignoring case.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

public class SearchDataMetaQuery implements Serializable {	
	private static final long serialVersionUID = -7903010134883891540L;
	
	protected String columnName = null;
	protected String hostName = null;
	protected String appsName = null;
	protected String logName = null;
	/**
	 * Null means there are no alternatives to try.
	 */
	protected SearchDataMetaQuery[] orMetaQueries = null;
	
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getAppsName() {
		return appsName;
	}
	public void setAppsName(String appsName) {
		this.appsName = appsName;
	}
	public String getLogName() {
		return logName;
	}
	public void setLogName(String logName) {
		this.logName = logName;
	}
	public SearchDataMetaQuery[] getOrMetaQueries() {
		return orMetaQueries;
	}
	public void setOrMetaQueries(SearchDataMetaQuery[] orMetaQueries) {
		this.orMetaQueries = orMetaQueries;
	}	
}
