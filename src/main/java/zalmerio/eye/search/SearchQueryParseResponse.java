/*
 * Result of parsing a search query. It holds the parsed queries keyed by source, a combined query
 * string and an ignore-search flag. For a failed parse it also holds an error title, a message and
 * the offending query text. An optional ComplexSearchQuery completes it. Every field starts null
 * or false and is set one at a time through its setter.
 */
package zalmerio.eye.search;

import java.util.HashMap;

import zalmerio.eye.search.query.ComplexSearchQuery;

public class SearchQueryParseResponse
{
    protected HashMap sourcesToQueries = null;
    
    protected String allQuery = null;
    
    protected boolean ignoreSearch = false;
    
    protected String errorTitle = null;
    
    protected String errorMessage = null;
    
    protected String errorQuery = null;
    
    protected ComplexSearchQuery complexQuery = null;
    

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

	public boolean isIgnoreSearch() {
		return ignoreSearch;
	}

	public void setIgnoreSearch(boolean ignoreSearch) {
		this.ignoreSearch = ignoreSearch;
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

	public ComplexSearchQuery getComplexQuery() {
		return complexQuery;
	}

	public void setComplexQuery(ComplexSearchQuery complexQuery) {
		this.complexQuery = complexQuery;
	}
	
	/**
	 * True only when a complex query is present and holds at least one computation query. A
	 * ComplexSearchQuery with a null or empty computation list counts as not complex.
	 */
	public boolean isComplexQuery() 
	{
		if (complexQuery != null && 
			complexQuery.getComputationQueries() != null &&
			complexQuery.getComputationQueries().size() > 0) {
			return true;
		}
		
		return false;
	}
	
    
}
