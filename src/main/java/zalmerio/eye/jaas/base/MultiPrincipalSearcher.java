/*
 * Runs one search term through each held searcher in array order and merges every non-null result
 * list into a single PrincipalSearchResults.
 */
package zalmerio.eye.jaas.base;

import zalmerio.eye.jaas.search.PrincipalSearchResults;
import zalmerio.eye.jaas.search.PrincipalSearcher;

public class MultiPrincipalSearcher implements PrincipalSearcher{

	
	protected PrincipalSearcher[] searchers;
		
	public MultiPrincipalSearcher(){
		
	}
	
	public MultiPrincipalSearcher(PrincipalSearcher[] searchers){
		this.searchers = searchers;
	}

	
	
	public PrincipalSearchResults search(String searchTerm) {
		PrincipalSearchResults result = new PrincipalSearchResults();
		// A null array yields an empty result rather than null; searchers that return null, or
		// results with no list, are skipped, but each array element must be non-null.
		for(int i=0;searchers!=null && i<searchers.length;i++){
			PrincipalSearchResults tmpResult = searchers[i].search(searchTerm);			
			if(tmpResult!=null && tmpResult.getResults()!=null){
				result.addResults(tmpResult.getResults());
			}
		}
		return result;		
	}

	public PrincipalSearcher[] getSearchers() {
		return searchers;
	}

	public void setSearchers(PrincipalSearcher[] searchers) {
		this.searchers = searchers;
	}




	
}
