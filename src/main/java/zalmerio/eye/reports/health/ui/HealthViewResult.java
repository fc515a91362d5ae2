/*
 * Holds one health view result: the log result elements, the host result elements, the root node
 * and its two root elements, the requested and actual time ranges and the paging state.
 * computeActualTimes widens actualStartTime and actualEndTime over every result over time of each
 * log element, and getMaxWeight scans the same elements for the largest overall weight.
 * updateCurrentPageResults must run before the page getters give a slice: it stores the 1-based
 * minResultIndex and maxResultIndex that getCurrentPageResultElements reads, then colors the
 * elements of that page. clone copies the root node, both root elements and both lists element by
 * element.
 */
package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;

/**
 * The HealthViewResult class holds the complete HealthView results:
 * the result elements of the logs and hosts, the time range and the paging state.
 */
public class HealthViewResult implements Cloneable {
	
	protected HealthViewNode rootNode;
	protected HealthViewResultElement rootNodeResultElement;
	protected HealthViewResultElement rootHostResultElement;
	/**
	 * Log result elements in the order the paging indexes count; computeActualTimes, getMaxWeight
	 * and the page getters all read this list, not the host list.
	 */
	protected List resultElements = new ArrayList();
	protected List hostsResultElements = new ArrayList();
	protected long startTime;
	protected long endTime;
	protected long steps;
	/**
	 * Zero means not yet computed; computeActualTimes treats a zero start as unset and only ever
	 * raises the end, and it resets neither field, so a second call keeps what the first one
	 * found.
	 */
	protected long actualStartTime = 0;
	protected long actualEndTime = 0;
	protected int resultsPerPage;
	protected int currentResultsPage;
	/**
	 * Both indexes start at -1, so until updateCurrentPageResults runs,
	 * getCurrentPageResultElements returns the whole list.
	 */
	protected int minResultIndex = -1;
	protected int maxResultIndex = -1;
	protected HealthViewResultMissingExecutions missingLogsExecutions;
	protected HealthViewResultMissingExecutions missingHostsExecutions;
	protected long modelUpdateTime;
	protected String searchTerm = null;


	/** 
	 * That method determines the minimum start time and the
	 * maximum end time over the computation results over time
	 * of all the result elements.
	 */
	public void computeActualTimes()  {
		if (this.resultElements != null) {
			HealthViewResultElement resultElement = null;
			for (int i=0; i<this.resultElements.size(); i++)  {
				resultElement = (HealthViewResultElement) this.resultElements.get(i);
				ComputationResults[] crs = resultElement.getComputationResults().getResultsOverTime(); 
				for (int j=0; j<crs.length; j++)  {
					ComputationResults cr = crs[j];
					long st = cr.getStartTime();
					long et = cr.getEndTime();
					// While the start is zero any start is taken; after that only smaller ones
					// replace it, e.g. starts 500 then 300 leave 300.
					if (this.actualStartTime == 0 || st < this.actualStartTime)  {
						this.actualStartTime = st;
					}
					if (et > this.actualEndTime)  {
						this.actualEndTime = et;
					}
				}
			}
		}		
	}

	
	/**
	 * @return The highest weight of the overall results of the result elements, or 0
	 */
	public double getMaxWeight()  {
		// Starting at 0 means an empty list, null overall results or only negative weights all
		// give 0.
		double result = 0;
		if (this.resultElements != null) {
			HealthViewResultElement resultElement = null;
			for (int i=0; i<this.resultElements.size(); i++)  {
				resultElement = (HealthViewResultElement) this.resultElements.get(i);
				ComputationResult cr = resultElement.getComputationResults().getAllResult();
				if (cr != null && cr.getWeight() > result)  {
					result = cr.getWeight();
				}	
			}	
			return result;
		}
		return result;		
	}
	
	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		HealthViewResult result = null;
		try  {
			// The shallow copy shares every reference; the steps below replace the root node, the
			// two root elements and both lists, while the missing executions objects stay shared
			// with this result.
			result = (HealthViewResult) super.clone();
			
			if (this.rootNode != null)  {
				result.setRootNode((HealthViewNode)this.rootNode.clone());
			}
			if (this.rootNodeResultElement != null)  {
				result.setRootNodeResultElement((HealthViewResultElement)this.rootNodeResultElement.clone());
			}
			if (this.rootHostResultElement != null)  {
				result.setRootHostResultElement((HealthViewResultElement)this.rootHostResultElement.clone());
			}
			if (this.resultElements != null) {
				// The shallow copy shares the list, so the clone gets its own
				result.setResultElements(new ArrayList());
				HealthViewResultElement clonedResultElement = null;
				for (int i=0; i<this.resultElements.size(); i++)  {
					clonedResultElement = (HealthViewResultElement)
						((HealthViewResultElement)this.resultElements.get(i)).clone();
					result.addResultElement(clonedResultElement);
				}	
			}
			if (this.hostsResultElements != null) {
				// The host list is rebuilt the same way, so adding to or clearing the clone's
				// hosts leaves this result's list untouched.
				result.setHostsResultElements(new ArrayList());
				HealthViewResultElement clonedResultElement = null;
				for (int i=0; i<this.hostsResultElements.size(); i++)  {
					clonedResultElement = (HealthViewResultElement)
						((HealthViewResultElement)this.hostsResultElements.get(i)).clone();
					result.addHostResultElement(clonedResultElement);
				}	
			}
			
		} catch (Exception ex)  {
			// On an exception the copy built so far is returned, with any member not yet replaced
			// still shared, or null if super.clone itself failed.
			return result;
		}
		
		return result;
	}
		


	public HealthViewNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(HealthViewNode node) {
		rootNode = node;
	}

	public HealthViewResultElement getRootNodeResultElement() {
		return rootNodeResultElement;
	}

	public void setRootNodeResultElement(HealthViewResultElement element) {
		rootNodeResultElement = element;
	}

	public HealthViewResultElement getRootHostResultElement() {
		return rootHostResultElement;
	}

	public void setRootHostResultElement(HealthViewResultElement element) {
		rootHostResultElement = element;
	}

	public List getResultElements() {
		return resultElements;
	}

	public void setResultElements(List list) {
		resultElements = list;
	}

	public void addResultElement(HealthViewResultElement element) {
		resultElements.add(element);
	}
	
	public List getHostsResultElements() {
		return hostsResultElements;
	}

	public void setHostsResultElements(List list) {
		hostsResultElements = list;
	}

	public void addHostResultElement(HealthViewResultElement hostResultElement) {
		hostsResultElements.add(hostResultElement);
	}
	
	public void clearHostsResultElements() {
		hostsResultElements.clear();
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long l) {
		endTime = l;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long l) {
		startTime = l;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long l) {
		steps = l;
	}

	public long getActualEndTime() {
		return actualEndTime;
	}

	public void setActualEndTime(long l) {
		actualEndTime = l;
	}

	public long getActualStartTime() {
		return actualStartTime;
	}

	public void setActualStartTime(long l) {
		actualStartTime = l;
	}

	public int getResultsPerPage() {
		return resultsPerPage;
	}

	public void setResultsPerPage(int i) {
		resultsPerPage = i;
	}

	
	public int getCurrentResultsPage() {
		return currentResultsPage;
	}

	public void setCurrentResultsPage(int i) {
		currentResultsPage = i;
	}


	public int getMinResultIndex() {
		return minResultIndex;
	}

	public void setMinResultIndex(int i) {
		minResultIndex = i;
	}

	public int getMaxResultIndex() {
		return maxResultIndex;
	}

	public void setMaxResultIndex(int i) {
		maxResultIndex = i;
	}



	public void updateCurrentPageResults(int resultsPerPage, int currentResultsPage) {
		// Saving the new currentPageResults
		this.resultsPerPage = resultsPerPage;
		this.currentResultsPage = currentResultsPage;
		
		// Resolving start and end index for the results. This indexes
		// are 1-based positions in the resultElements List.
		int numberOfResults = this.getResultElements().size();
	    // currentResultsPage counts from 0. With 10 per page, page 2 and 25 results: min is 21 and
	    // max 30 is capped to 25, giving elements 21 to 25. Page 3 gives min 31, which is past the
	    // end and becomes 0.
	    minResultIndex = resultsPerPage * currentResultsPage + 1;
	    if (minResultIndex > numberOfResults)  {
	    	// A zero minimum makes getCurrentPageResultElements fall back to the whole list, so a
	    	// page past the end shows, and colors, every element.
	    	minResultIndex = 0;
	    }
	    maxResultIndex = resultsPerPage * (currentResultsPage + 1);
	    if (maxResultIndex > numberOfResults)  {
	    	maxResultIndex = numberOfResults;
	    }	    

	    // Set up the color property for each result in the current
	    // page according to its position in the page.
	    List currentPageResultElements = getCurrentPageResultElements();
	    HealthViewResultElement resultElement = null;
	    // Colors restart at index 0 for each page and follow position in the page, invisible
	    // elements included, since the unfiltered page list is used.
	    int colorIndex = 0;
	    for (int i=0; i<currentPageResultElements.size(); i++)  {
	    	resultElement = (HealthViewResultElement)currentPageResultElements.get(i);
	    	resultElement.setColor(HealthViewModelHelper.getColorByIndex(colorIndex++));
	    }		
	}
	
	public List getCurrentPageVisibleResultElements()  {
		return getCurrentPageResultElements(true);
	}
	
	public List getCurrentPageResultElements()  {
		return getCurrentPageResultElements(false);
	}

	/**
	 * @param onlyVisible Whether to skip the result elements that are not visible
	 * @return The result elements of the current page, or all the result elements
	 * when the page indexes are out of range
	 */
	public List getCurrentPageResultElements(boolean onlyVisible)  {
		List currentPageResultElements = new ArrayList();
		
	    // Out-of-range indexes return the stored list itself, unfiltered even when onlyVisible is
	    // set, so a caller changing it changes this result.
	    if (minResultIndex < 1 || maxResultIndex > resultElements.size())  {
	    	return resultElements;
	    }
	    
	    HealthViewResultElement resultElement = null;
	    // The indexes are 1-based and inclusive, so position minResultIndex maps to list index
	    // minResultIndex-1 and maxResultIndex is the last one taken.
	    for (int i=minResultIndex-1; i<maxResultIndex; i++)  {
	    	resultElement = 
	    		(HealthViewResultElement)resultElements.get(i);
	    	if (onlyVisible && !resultElement.isVisible())  {
	    		continue;
	    	}
	    	currentPageResultElements.add(resultElement);
	    }
	    
	    return currentPageResultElements;
	}


	public HealthViewResultMissingExecutions getMissingLogsExecutions() {
		return missingLogsExecutions;
	}

	public void setMissingLogsExecutions(HealthViewResultMissingExecutions executions) {
		missingLogsExecutions = executions;
	}

	public long getModelUpdateTime() {
		return modelUpdateTime;
	}

	public void setModelUpdateTime(long l) {
		modelUpdateTime = l;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String string) {
		searchTerm = string;
	}

	public HealthViewResultMissingExecutions getMissingHostsExecutions() {
		return missingHostsExecutions;
	}

	public void setMissingHostsExecutions(HealthViewResultMissingExecutions executions) {
		missingHostsExecutions = executions;
	}

}
