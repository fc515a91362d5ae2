/*
 * Holds the saved state of one computation over a search result. The time range and step are fixed
 * at construction. The function's data and the input position reached are set afterwards, so a
 * later run can go on from that position.
 */
package zalmerio.eye.search.computation;

import java.io.Serializable;

import zalmerio.eye.search.data.SearchDataModelRef;

/**
 * The cached state of a computation over a search result: the time range and step it was computed
 * for, the function's data and the position in the input reached.
 */
public class SearchComputationSerialiaze implements Serializable {

	private static final long serialVersionUID = 1L;

	protected long startTime;

	protected long endTime;

	protected long step;

	/**
	 * Function state; it stays null until setData is called.
	 */
	protected Serializable data;

	/**
	 * Position in the input reached so far; it is null until setDataRef is called.
	 */
	protected SearchDataModelRef dataRef;

	public SearchComputationSerialiaze(long startTime, long endTime, long step) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.step = step;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public long getStep() {
		return step;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public SearchDataModelRef getDataRef() {
		return dataRef;
	}

	public void setDataRef(SearchDataModelRef dataRef) {
		this.dataRef = dataRef;
	}
}
