/*
 * Identifies the chart point whose tooltip is wanted, naming the search result, the shown element
 * ids and the slot's time bounds.
 */
package zalmerio.eye.search.ui;

import java.util.HashSet;

import zalmerio.eye.search.SearchResult;

/**
 * A chart point whose tooltip is asked for: the graph type, the search result, the ids of the
 * elements (logs) shown and the time slot.
 */
public class SearchGraphTooltipQuery {

	protected int graphType;

	protected SearchResult searchResult;

	/**
	 * Starts as an empty set. setElementIds replaces it by reference, and getElementIds returns it
	 * live, so callers may add to it directly.
	 */
	protected HashSet elementIds = new HashSet();

	/**
	 * Together with endTimestamp, marks the time slot of the point; both stay 0 until set.
	 */
	protected long startTimestamp;

	protected long endTimestamp;

	public int getGraphType() {
		return graphType;
	}

	public void setGraphType(int graphType) {
		this.graphType = graphType;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	public void setSearchResult(SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	public HashSet getElementIds() {
		return elementIds;
	}

	public void setElementIds(HashSet elementIds) {
		this.elementIds = elementIds;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
}
