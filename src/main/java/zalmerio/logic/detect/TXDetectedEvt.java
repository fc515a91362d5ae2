/*
 * Describes one node of the detection graph. TXDetectedResults compares nodes by getId, so when
 * two events of the same log and filter meet, the kept node's iteration number grows and the
 * second event object is dropped.
 */
package zalmerio.logic.detect;

/**
 * A node of the detected graph: a kind of event (its log and filter). The fuzzy number counts the
 * events folded into the node, the iteration number the times the node was reached.
 */
public class TXDetectedEvt {

	protected String logId;

	protected String filterId;

	protected int[] keyIndexs;

	/**
	 * Both counts start at 1 because a node only comes into being when an event creates it.
	 */
	protected int fuzzyNumber = 1;

	protected int iterationNumber = 1;

	/**
	 * @return the kind of the event, e.g. "log1:f2", or "log1" without a filter
	 */
	public String getId() {
		// With no filter the id is the log id alone, so an event read through a filter and one
		// read without a filter never share a node; String.valueOf turns a null log id into text
		// instead of throwing.
		return filterId == null ? String.valueOf(logId) : logId + ":" + filterId;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getFilterId() {
		return filterId;
	}

	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

	public int[] getKeyIndexs() {
		return keyIndexs;
	}

	public void setKeyIndexs(int[] keyIndexs) {
		this.keyIndexs = keyIndexs;
	}

	public int getFuzzyNumber() {
		return fuzzyNumber;
	}

	public void setFuzzyNumber(int fuzzyNumber) {
		this.fuzzyNumber = fuzzyNumber;
	}

	public int getIterationNumber() {
		return iterationNumber;
	}

	public void setIterationNumber(int iterationNumber) {
		this.iterationNumber = iterationNumber;
	}

	public String toString() {
		return getId();
	}
}
