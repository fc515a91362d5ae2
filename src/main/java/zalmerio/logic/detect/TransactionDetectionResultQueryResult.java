package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;

/**
 * The <code>TransactionDetectionResultQueryResult</code>
 * class holds a single query result together with its
 * paging state, for the results, permutations and
 * instances views, so a page only has to contain
 * a single page of results
 */
public class TransactionDetectionResultQueryResult{
	/**
	 * How many results to display in
	 * each query result page
	 */
	public static int RESULTS_PER_PAGE =
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
				"logic.detection.resultsPerPage",10);
	
	/**
	 * How many links to pages should appear
	 * in the pages naviagtion links toolbar
	 */
	public static final int NUMBER_OF_PAGE_LINKS =
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
				"logic.detection.numberOfPageLinks",5);
	
	
	/**
	 * The query result attribute key
	 */
	public static final String QUERY_RESULT = "queryResult";

	
	/**
	 * Query results view
	 */
	public static final int RESULTS_VIEW = 0;
	
	/**
	 * Permutations view
	 */
	public static final int PERMUTATIONS_VIEW = 1;
	
	/**
	 * Instances view
	 */
	public static final int INSTANCES_VIEW = 2;
	

	
	/**
	 * The current number of instances
	 */
	private int numberOfInstances;
	
	
	/**
	 * The number of events involved in the query
	 */
	private int numberOfEvents;
	
	
	/**
	 * A list of {@link TransactionDetectionResult}
	 * holding the query result
	 */
	private ArrayList results;
	
	
	/**
	 * The current view that we are in, whether query results,
	 * permutations view, or instances view
	 */
	private int currentView = RESULTS_VIEW;
	
	/**
	 * The results page number
	 */
	private int resultsPageNumber = 1;
	
	
	/**
	 * Permutations page number
	 */
	private int permutationsPageNumber = 1;
	
	
	/**
	 * The instances page number
	 */
	private int instancesPageNumber = 1;
	
	
	

	/**
	 * Creates a new <code>TransactionDetectionResultQueryResult</code>
	 */
	public TransactionDetectionResultQueryResult(){
		
	}
	

	
	/**
	 * Gets the number of instances
	 */
	public int getNumberOfInstances(){
		return numberOfInstances;
	}
	

	/**
	 * Sets the number of instances
	 */
	public void setNumberOfInstances(int numberOfInstances){
		this.numberOfInstances = numberOfInstances;
	}
	
	
	/**
	 * Gets the number of events
	 */
	public int getNumberOfEvents(){
		return numberOfEvents;
	}
	
	
	/**
	 * Sets the number of events
	 */
	public void setNumberOfEvents(int numberOfEvents){
		this.numberOfEvents = numberOfEvents;
	}
	

	
	/**
	 * Gets the query results array of {@link TransactionDetectionResult}
	 */
	public ArrayList getResults(){
		return results;
	}
	
	
	/**
	 * Sets the query results array of {@link TransactionDetectionResult}
	 */
	public void setResults(ArrayList results){
		this.results = results;
	}
	
	
	/**
	 * Gets the current view number
	 */
	public int getCurrentView(){
		return currentView;
	}

	/**
	 * Sets the current view number
	 */
	public void setCurrentView(int currentView){
		this.currentView = currentView;
	}


	/**
	 * Gets the current page number
	 */
	public int getCurrentPageNumber(){
		// Each view keeps its own page number, so switching views returns to the page last shown
		// in that view. Any view value other than permutations or instances reads the results
		// page.
		int currentPageNumber = resultsPageNumber;
		
		if (currentView == PERMUTATIONS_VIEW){
			currentPageNumber = permutationsPageNumber;
		}else if (currentView == INSTANCES_VIEW){
			currentPageNumber = instancesPageNumber;
		}
		
		return currentPageNumber;
	}
	
	
	/**
	 * Sets the current page number
	 */
	public void setCurrentPageNumber(int currentPageNumber){
		// A view value outside the three constants changes no page number.
		if (currentView == RESULTS_VIEW){
			resultsPageNumber = currentPageNumber;
		}else if (currentView == PERMUTATIONS_VIEW){
			permutationsPageNumber = currentPageNumber;
		}else if (currentView == INSTANCES_VIEW){
			instancesPageNumber = currentPageNumber;
		}
	}

	
	/**
	 * Gets the resultsPageNumber
	 */
	public int getResultsPageNumber(){
		return resultsPageNumber;
	}
	

	/**
	 * Sets the resultsPageNumber
	 */
	public void setResultsPageNumber(int resultsPageNumber){
		this.resultsPageNumber = resultsPageNumber;
	}
	

	/**
	 * Gets the permutations page number
	 */
	public int getPermutationsPageNumber() {
		return permutationsPageNumber;
	}

	
	/**
	 * Sets the permutations page number
	 */
	public void setPermutationsPageNumber(int permutationsPageNumber) {
		this.permutationsPageNumber = permutationsPageNumber;
	}
	

	/**
	 * Gets the instances page number
	 */
	public int getInstancesPageNumber(){
		return instancesPageNumber;
	}
	
	
	/**
	 * Sets the instances page number
	 */
	public void setInstancesPageNumber(int instancesPageNumber){
		this.instancesPageNumber = instancesPageNumber;
	}
	

	/**
	 * Gets the page results
	 */
	public ArrayList getPageResults(){
		int currentPageNumber = getCurrentPageNumber();
		ArrayList results = null;
		
		// perform sub list operation on the found results
		ArrayList pageResults = new ArrayList();
		
		int firstResult = 0;
		int lastResult = 0;
		TransactionDetectionResult result = null;
		
		if (currentView == RESULTS_VIEW){
			// get the query results
			results = this.results;
			// Page numbers start at 1. With RESULTS_PER_PAGE 10 and 25 results, page 3 covers
			// indices 20 to 24, clamped to the size. The page must be at least 1 and not past the
			// last page, or subList throws.
			firstResult = (currentPageNumber-1)*RESULTS_PER_PAGE;
			lastResult = Math.min((firstResult+RESULTS_PER_PAGE),results.size());
			// Copies into a new list, so callers get a separate list rather than a view backed by
			// the full results.
			pageResults.addAll((Collection)results.subList(firstResult, lastResult));
		}else if (currentView == PERMUTATIONS_VIEW){
			// The permutations and instances views page through the children or metadata of the
			// first result only, so results must not be empty here.
			result = (TransactionDetectionResult)this.results.get(0);
			results = result.getChildResults();
			firstResult = (currentPageNumber-1)*RESULTS_PER_PAGE;
			lastResult = Math.min((firstResult+RESULTS_PER_PAGE),results.size());
			pageResults.addAll((Collection)results.subList(firstResult, lastResult));
		}else if (currentView == INSTANCES_VIEW){
			result = (TransactionDetectionResult)this.results.get(0);
			results = result.getResultMetaDatas();
			firstResult = (currentPageNumber-1)*RESULTS_PER_PAGE;
			lastResult = Math.min((firstResult+RESULTS_PER_PAGE),results.size());
			pageResults.addAll((Collection)results.subList(firstResult, lastResult));
		}
		
		return pageResults;
	}
	
	
	/**
	 * @returns the pages as a string[] containing all
	 * the pages numbers
	 */
	public String[] getPagesList(){
		// if page size is <= 0, just return null
		if (RESULTS_PER_PAGE <= 0){
			return null;
		}
		
		int pageNumber = 1;
		List list = new LinkedList();
		int numberOfResults = 0;
		
		if (getResults().size() > 0){
			if (currentView == RESULTS_VIEW){
				numberOfResults = getResults().size();
			}else if (currentView == PERMUTATIONS_VIEW){
				numberOfResults = ((TransactionDetectionResult)getResults().get(0)).getChildResults().size();
			}else if (currentView == INSTANCES_VIEW){
				numberOfResults = ((TransactionDetectionResult)getResults().get(0)).getResultMetaDatas().size();
			}
		}
		// One entry per started page, that is the count rounded up. 25 results at 10 per page give
		// "1", "2", "3", and no results give an empty array.
		for (int i=0; i<numberOfResults; i+=RESULTS_PER_PAGE){
			list.add(String.valueOf(pageNumber));
			pageNumber ++;
		}
		
		return (String[])list.toArray(new String[list.size()]);
	}
	

	/**
	 * Returns a String representation of the average
	 * time of all the results
	 */
	public String getAverageTimeString(){
		TransactionDetectionResult result = null;
		int totalOccurences = 0;
		// -1 stays only when there are no results, which returns "N/A".
		long totalTime = -1;
		for (int i=0; i<results.size(); i++){
			if (totalTime == -1){
				totalTime = 0;
			}
			result = (TransactionDetectionResult)results.get(i);
			totalOccurences += result.getNumberOfInstances();
			totalTime += result.getTotalTime();
		}
		
		if (totalTime == -1){
			return "N/A";
		}
		
		// This is total time divided by total instances, not an average of per-result averages.
		// Results of 3000 ms over 2 instances and 1000 ms over 2 instances give 1000 ms.
		return DateUtil.formatTime(totalTime/totalOccurences);
	}
	
	
}
