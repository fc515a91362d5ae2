package zalmerio.eye.util.search;

import java.util.ArrayList;

/**
 * Collection of search terms, that contains flat search terms.
 * Every term may declare it children terms in arrays and every child might have its own arrays of children
 * 
 *
 */
public class SearchTermsCollection
{

	protected SearchTermsCollection root;
	
	protected ArrayList terms = new ArrayList();
	
	protected int termsType;
	
	public SearchTermsCollection(int termsType) {
		setTermsType(termsType);
	}
	
	public void addSearchTerm(SearchTerm term) {
		terms.add(term);
	}
	
	/**
	 * Adds the same term instances rather than copies. A null collection is ignored.
	 */
	public void addSearchTerms(SearchTermsCollection col) {
		if(col == null) return;
		for (int i = 0; i < col.getSearchTermsCount(); i++) {
			addSearchTerm(col.getSearchTermAt(i));
		}
	}
	
	/**
	 * Returns all terms.
	 * @return
	 */
	public SearchTerm[] getTerms() {
		// Returns a new array on each call, so changing it leaves the collection as is.
		return (SearchTerm[]) terms.toArray(new SearchTerm[terms.size()]);
	}
	
	public int getSearchTermsCount() {
		return terms.size();
	}
	
	public SearchTerm getSearchTermAt(int index) {
		return (SearchTerm) terms.get(index);
	}
	
	public int getTermsType() {
		return termsType;
	}

	public void setTermsType(int termsType) {
		this.termsType = termsType;
	}
	
	/**
	 * Does nothing yet beyond checking the root
	 */
	public void analyzeSearchTerm() {
		// Without a root there is nothing to analyze.
		if(root == null) return;
		
	}
}
