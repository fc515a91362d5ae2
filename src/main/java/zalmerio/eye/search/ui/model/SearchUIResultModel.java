/*
 * Base class holding the search result, with an empty init() hook for subclasses.
 */
package zalmerio.eye.search.ui.model;

import zalmerio.eye.search.SearchResult;

public class SearchUIResultModel {
	protected SearchResult searchResult = null;

	public void init() {		
	}
	
}
