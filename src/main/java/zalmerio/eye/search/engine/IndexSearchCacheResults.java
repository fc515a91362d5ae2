/*
 * Caches one index search: the time range and step searched, the list of all results, and a map
 * from log to its results. Both collections start empty and are replaced whole by their setters.
 */
package zalmerio.eye.search.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached result of an index search: the time range and step searched, all the results and the
 * results of each log.
 */
public class IndexSearchCacheResults implements Serializable {

	private static final long serialVersionUID = 1L;

	protected long startTime;

	protected long endTime;

	protected long step;

	protected List searchResults = new ArrayList();

	protected Map logsToSearchResults = new HashMap();

	/**
	 * Returns the same list object as getSearchResults, seen as a Collection.
	 */
	public Collection getAllResults() {
		return searchResults;
	}

	public List getSearchResults() {
		return searchResults;
	}

	/**
	 * Replaces the reference without copying. Passing null makes both getAllResults and
	 * getSearchResults return null.
	 */
	public void setSearchResults(List searchResults) {
		this.searchResults = searchResults;
	}

	public Map getLogsToSearchResults() {
		return logsToSearchResults;
	}

	/**
	 * Replaces the map reference without copying. Passing null makes getLogsToSearchResults return
	 * null.
	 */
	public void setLogsToSearchResults(Map logsToSearchResults) {
		this.logsToSearchResults = logsToSearchResults;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}
}
