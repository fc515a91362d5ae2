/*
 * Marks an event index in a result model.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

/**
 * A position in a search result model (the index of the event).
 */
public class SearchDataModelRef implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at -1 until setIndex is called.
	 */
	protected long index = -1;

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}
}
