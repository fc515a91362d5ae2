package zalmerio.eye.data.index;

import java.io.Serializable;

import zalmerio.eye.util.search.SearchTerm;

/**
 * 
 * Search query.
 * 
 */
public class SearchQuery implements Cloneable, Serializable {
	
  /**
   * Fixed so that instances serialized earlier stay readable after compatible field changes.
   */
  static final long serialVersionUID = 8920700799004278441L;
  
	// "simple" mode
    public static final int SEARCH_MODE_SIMPLE = 0;
    // search engine query mode
    public static final int SEARCH_MODE_SEARCH_ENGINE = 1;    
    
	protected String searchString;
	protected SearchTerm searchTerm;
	
	protected boolean doUpdate;
	protected boolean isAscend = true;

	protected String searchStringEnc = null;
	protected boolean getOverTimeResults = true;
	
	/**
	 * setSearchMode does not check its value against the two mode constants.
	 */
	protected int searchMode = SEARCH_MODE_SIMPLE; 

	public SearchQuery() {
		
	}
  
	public SearchQuery(String searchString) {
	    this(searchString, null);
	  }

	public SearchQuery(SearchTerm searchTerm) {
	    // Uses an empty search string rather than null when only a term is given.
	    this("", searchTerm);
	  }
	
	public SearchQuery(String searchString, SearchTerm searchTerm) {
		setSearchString(searchString);
		setSearchTerm(searchTerm);
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public boolean isAscend() {
		return isAscend;
	}

	public void setAscend(boolean isAscend) {
		this.isAscend = isAscend;
	}

	/**
	 * Only searchString and searchTerm take part in equality. isAscend, searchMode,
	 * searchStringEnc and getOverTimeResults are ignored.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		SearchQuery query = (SearchQuery) obj;
		if (((searchString == null && query.searchString == null) || (searchString != null && searchString
				.equals(query.searchString)))
				&& ((searchTerm == null && query.searchTerm == null) || (searchTerm != null && searchTerm
						.equals(query.searchTerm)))) { return true; }
		return false;
	}

	public int hashCode() {
		// SearchTerm has no hashCode of its own, so only the search string is hashed
		return (searchString == null) ? 0 : searchString.hashCode();
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the same SearchTerm instance as the
	 * original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "searchTerm: " + searchString + "; " + "isAscend:" + isAscend;
	}

	/**
	 * @return Returns the searchTerm.
	 */
	public SearchTerm getSearchTerm() {
		return searchTerm;
	}

	/**
	 * @param searchTerm
	 *            The searchTerm to set.
	 */
	public void setSearchTerm(SearchTerm searchTerm) {
		this.searchTerm = searchTerm;
	}

	/**
	 * @return Returns the searchStringEnc.
	 */
	public String getSearchStringEnc() {
		return searchStringEnc;
	}

	/**
	 * @param searchStringEnc
	 *            The searchStringEnc to set.
	 */
	public void setSearchStringEnc(String searchStringEnc) {
		this.searchStringEnc = searchStringEnc;
	}
	/**
	 * @return Returns the getOverTimeResults.
	 */
	public boolean isGetOverTimeResults() {
		return getOverTimeResults;
	}
	/**
	 * @param getOverTimeResults The getOverTimeResults to set.
	 */
	public void setGetOverTimeResults(boolean getOverTimeResults) {
		this.getOverTimeResults = getOverTimeResults;
	}
	/**
	 * @return Returns the searchMode.
	 */
	public int getSearchMode() {
		return searchMode;
	}
	/**
	 * @param searchMode The searchMode to set.
	 */
	public void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
	}
}
