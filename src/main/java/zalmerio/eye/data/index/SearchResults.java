/*
 * Keeps an ordered list of SearchResult objects and pages through it with a cursor made of
 * firstResultPosition, lastResultPosition and the page size used last. Each navigation method
 * slices the list with getResults, which clamps its bounds, and then moves the cursor. If the page
 * size differs from the previous call, the cursor is first reset to the start through
 * getFirstResults. Results compare by indexing timestamp, and the whole list converts to and from
 * one XML element with one child per result.
 */
package zalmerio.eye.data.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * This class store search result
 *
 */
public class SearchResults 
implements Comparator,Serializable {

	private static final long serialVersionUID = 8810013894192635788L;

	public static final String SEARCH_RESULTS_TAG     = "SearchResults";


	protected long lastIndexed=-1;
	protected long createdIndexed=-1;
	protected ArrayList list;
	/**
	 * firstResultPosition is inclusive and lastResultPosition is exclusive, so the page last
	 * returned is list[first, last).
	 */
	protected int firstResultPosition;
	protected int lastResultPosition;
	/**
	 * Starts at 0, so the first navigation call with any positive page size resets the cursor
	 * through getFirstResults.
	 */
	protected int lastNumOfResultsPerPage;
	/**
	 * Each construction calls the SearchEngineManager singleton, so its configuration must be
	 * reachable whenever an instance is created.
	 */
	protected int resultsPerPage =  SearchEngineManager.getInstance().getConfiguration().getResultsPerPage();
	protected boolean isError = false;

	public SearchResults(List list){
		this();
		add(list);
	}

	public SearchResults(){
		list =new ArrayList();
	}

	public void add(SearchResult result){
		list.add(result);
	}

	public void add(java.util.Collection col){
		list.addAll(col);
	}

	public void setList(java.util.List list){
		this.list.clear();
		add(list);
	}

	/**
	 * Returns the internal list itself, so changes made through it, and by sort, show in this
	 * object.
	 */
	public java.util.List getAllResults(){
		return list;
	}

	public boolean isEmpty(){
		if(list==null || list.size()==0)return true;
		return false;
	}

	/**
	 * An index at or beyond the size gives null; a negative index still reaches ArrayList.get,
	 * which throws.
	 */
	public SearchResult getResult(int i){
		if(i < list.size())
			return (SearchResult)list.get(i);
		else
		    return null;
	}

	public SearchResults getResults(int from, int to){
		SearchResults results = new SearchResults();
		// Bounds are clamped rather than rejected: with 4 results, from -3 to 5 becomes 0 to 4,
		// and a from at or past to gives an empty result.
		if(to>length()) to = length();
		if(from<0 ) from = 0;
		for(int i=from ;i<to;i++){
			results.add((SearchResult)list.get(i));
		}
		return results;
	}

	public int length(){
		return list.size();
	}


	/***************************************************************
	 * Functions for navigating through the list
	 ***************************************************************/

	/**
	 * return current results
	 */
	public SearchResults getCurrentResults(){
		return getCurrentResults(resultsPerPage);
	}

	/**
	 * return current results
	 */
	public SearchResults getCurrentResults(int numOfResultsPerPage){
		// A page size change in mid-navigation restarts at the first page before this slice is
		// taken.
		if(numOfResultsPerPage!=lastNumOfResultsPerPage){
			getFirstResults(numOfResultsPerPage);
		}
		SearchResults results = getResults(firstResultPosition, firstResultPosition + numOfResultsPerPage);
		lastResultPosition = firstResultPosition + results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	/**
	 * return next results
	 */
	public SearchResults getNextResults(){
		return getNextResults(resultsPerPage);
	}

	/**
	 * return next results
	 */
	public SearchResults getNextResults(int numOfResultsPerPage){
		if(numOfResultsPerPage!=lastNumOfResultsPerPage){
			getFirstResults(numOfResultsPerPage);
		}
		// The next page starts where the previous one ended; past the end the slice is empty and
		// first catches up with last.
		SearchResults results = getResults(lastResultPosition, lastResultPosition + numOfResultsPerPage);
		firstResultPosition = lastResultPosition;
		lastResultPosition += results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	/**
	 * return prev results
	 */
	public SearchResults getPrevResults(){
		return getPrevResults(resultsPerPage);
	}

	/**
	 * return prev results
	 */
	public SearchResults getPrevResults(int numOfResultsPerPage){
		if(numOfResultsPerPage!=lastNumOfResultsPerPage){
			getFirstResults(numOfResultsPerPage);
		}
		// getResults clamps a negative start to 0: with firstResultPosition 3 and page size 10 the
		// slice is 0 to 3, and the cursor ends at first 0, last 3.
		SearchResults results = getResults(firstResultPosition - numOfResultsPerPage, firstResultPosition);
		lastResultPosition = firstResultPosition;
		firstResultPosition -= results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	/**
	 * return last results
	 */
	public SearchResults getLastResults(){
		return getLastResults(resultsPerPage);
	}

	/**
	 * return last results
	 */
	public SearchResults getLastResults(int numOfResultsPerPage){
		if(numOfResultsPerPage!=lastNumOfResultsPerPage){
			getFirstResults(numOfResultsPerPage);
		}
		int len = length();
		// With 25 results and 10 per page the slice is 15 to 25; with fewer results than a page,
		// the start clamps to 0.
		SearchResults results = getResults(len - numOfResultsPerPage, len);
		firstResultPosition = len - results.length();
		lastResultPosition = len;
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	/**
	 * return first results
	 */
	public SearchResults getFirstResults(){
		return getFirstResults(resultsPerPage);
	}

	/**
	 * return first results
	 */
	public SearchResults getFirstResults(int numOfResultsPerPage){
		SearchResults results = getResults(0, numOfResultsPerPage);
		firstResultPosition = 0;
		lastResultPosition = results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}

	/**
	 * return results in specified page
	 * @param page (1,2,3...)
	 */
	public SearchResults getResultsAtPage(int page){
		return getResultsAtPage(page,resultsPerPage);
	}

	/**
	 * return results in specified page
	 * @param page (1,2,3...)
	 */
	public SearchResults getResultsAtPage(int page, int numOfResultsPerPage){
		if(numOfResultsPerPage!=lastNumOfResultsPerPage){
			getFirstResults(numOfResultsPerPage);
		}
		lastNumOfResultsPerPage = numOfResultsPerPage;
		// Page numbers start at 1; below that an empty result is returned after the page size is
		// recorded, with the cursor left as getFirstResults may have set it.
		if(page<1)
			return new SearchResults();
		// Page 3 with 10 per page starts at index 20 and, with 25 results, returns 20 to 25.
		firstResultPosition = numOfResultsPerPage * (page-1);
		SearchResults results = getResults(firstResultPosition,firstResultPosition + numOfResultsPerPage);
		lastResultPosition = firstResultPosition + results.length();
		lastNumOfResultsPerPage = numOfResultsPerPage;
		return results;
	}


	/**
	 * return pages list
	 */
	public String[] getPagesList(int numOfResultsPerPage){
		if(numOfResultsPerPage<=0) return null;
		int pageNumber=1;
		List list = new LinkedList();
		// One label per started page: 25 results at 10 per page give 1, 2 and 3, and an empty list
		// gives an empty array.
		for(int i=0;i<length();i += numOfResultsPerPage){
			list.add(String.valueOf(pageNumber));
			pageNumber++;
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	
	public int getCurrentPage(int numOfResultsPerPage){
		if(numOfResultsPerPage!=0){
			// The division is on ints before Math.ceil, so the value is the truncated zero-based
			// page: first position 20 with 10 per page gives 2.
			return (int) Math.ceil(firstResultPosition/numOfResultsPerPage);
		}
		return -1;
	}

	public int getFirstResultPosition() {
		return firstResultPosition;
	}

	public void setFirstResultPosition(int firstResultPosition) {
		this.firstResultPosition = firstResultPosition;
	}

	
	public int getLastResultPosition() {
		return lastResultPosition;
	}

	public void setLastResultPosition(int lastResultPosition) {
		this.lastResultPosition = lastResultPosition;
	}
   
	public boolean containsResults(SearchResult result){		
		int len = length();
		for(int i=0; i<len;i++){
			// A match means an equal indexing timestamp through compare, not the same object or
			// source.
			if(this.compare(getResult(i), result) == 0)
				return true;
		}
		return false;
	}

	/**
	 * Compare two search result objects
	 */
	public int compare(Object o1, Object o2) {
		// Nulls sort before any result, and two nulls are equal through the identity check.
		if (o1 == o2) return 0;
		if (o2 == null)
			return 1;
		else if (o1 == null)
			return -1;
		SearchResult sr1 = (SearchResult) o1;
		SearchResult sr2 = (SearchResult) o2;

		return sr1.compareTo(sr2);
	}

	public void addResults(SearchResults results){
		// Appends the other object's elements by reference; its cursor and flags are not copied.
		this.add(results.getAllResults());
	}

	public void sort(Comparator comparator){
		Collections.sort(getAllResults(), comparator);
	}

	public Element toXml(Document doc){
		Element e = doc.createElement(SEARCH_RESULTS_TAG);
		for(int i=0;i<list.size();i++){
			SearchResult result = (SearchResult)list.get(i);
			if(result!=null){
				e.appendChild(result.toXml(doc));
			}
		}
		return e;
	}

	public void fromXml(Element e){
		// Appends to the current list rather than replacing it.
		List list = XMLUtil.getChildsElementsByTagName(e, SearchResult.SEARCH_RESULT_TAG);
		for(int i=0;i<list.size();i++){
			Element elem = (Element) list.get(i);
			// Subclasses can override createSearchResult to read into their own SearchResult type.
			SearchResult result = createSearchResult();
			result.fromXml(elem);
			add(result);
		}
	}

	protected SearchResult createSearchResult() {
		return new SearchResult();
	}

	public String toXmlString(){
		// Any failure while building or serializing is swallowed and turns into an empty string.
		try{
			Document doc = XMLUtil.buildXml();
			Element e = toXml(doc);
			if(e!=null){
				return XMLUtil.getXml(e, true);
			}
		}catch(Exception e){
		}
		return "";
	}

	public void fromXml(String str){
		Element e = XMLUtil.parseString(str);
		if(e != null){
			e = XMLUtil.getElementByTagName(e, SearchResults.SEARCH_RESULTS_TAG);
			if(e != null){
				fromXml(e);
			}
		}
	}

	/**
	 * @return Returns the isError.
	 */
	public boolean isError() {
		return isError;
	}
	/**
	 * @param isError The isError to set.
	 */
	public void setError(boolean isError) {
		this.isError = isError;
	}

	public long getLastIndexed() {
		return lastIndexed;
	}

	public void setLastIndexed(long lastIndexed) {
		this.lastIndexed = lastIndexed;
	}

	public long getCreatedIndexed() {
		return createdIndexed;
	}

	public void setCreatedIndexed(long createdIndexed) {
		this.createdIndexed = createdIndexed;
	}

}
