/*
 * Describes the plain data-search part of a query. It holds the search string, a map from sources
 * to their queries, an overall query string, sets of ignored and empty sources, and error details.
 * It has no behavior of its own beyond accessors.
 */
package zalmerio.eye.search.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DataSearchQuery {
	protected String searchString="";
	/**
	 * Null until a map is set, so callers of getSourcesToQueries must expect null.
	 */
	protected HashMap sourcesToQueries=null;
	protected String allQuery=null;
	
	/**
	 * Both source sets start empty rather than null, and the setters replace them wholesale.
	 */
	protected Set ignoreSources=new HashSet();
	protected Set emptySources=new HashSet();
	
	/**
	 * Error fields stay null unless a setter fills them.
	 */
	protected String errorTitle=null;
	protected String errorMessage=null;
	protected String errorQuery=null;
	
	public String getSearchString() {
		return searchString;
	}
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}
	public HashMap getSourcesToQueries() {
		return sourcesToQueries;
	}
	public void setSourcesToQueries(HashMap sourcesToQueries) {
		this.sourcesToQueries = sourcesToQueries;
	}
	public String getAllQuery() {
		return allQuery;
	}
	public void setAllQuery(String allQuery) {
		this.allQuery = allQuery;
	}
	public Set getIgnoreSources() {
		return ignoreSources;
	}
	public void setIgnoreSources(Set ignoreSources) {
		this.ignoreSources = ignoreSources;
	}
	public String getErrorTitle() {
		return errorTitle;
	}
	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorQuery() {
		return errorQuery;
	}
	public void setErrorQuery(String errorQuery) {
		this.errorQuery = errorQuery;
	}
	public Set getEmptySources() {
		return emptySources;
	}
	public void setEmptySources(Set emptySources) {
		this.emptySources = emptySources;
	}
	
	
}
