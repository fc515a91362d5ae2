/*
 * Holds the result element tree shown as a chart point's tooltip.
 */
package zalmerio.eye.search.ui;

/**
 * The tooltip of a chart point: the result element tree of the events counted in that slot.
 */
public class SearchGraphTooltip {

	/**
	 * Null until setRootNodeResultElement is called.
	 */
	protected SearchResultElement rootNodeResultElement;

	public SearchResultElement getRootNodeResultElement() {
		return rootNodeResultElement;
	}

	public void setRootNodeResultElement(SearchResultElement rootNodeResultElement) {
		this.rootNodeResultElement = rootNodeResultElement;
	}
}
