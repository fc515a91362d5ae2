/*
 * Column metadata for an over-time result, adding its start and end times and slot length (step).
 */
package zalmerio.eye.search.data.impl.overtime;

import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;

/**
 * The columns of an over-time search result and its time range and slot size (step, ms).
 */
public class SearchDataModelOverTimeMeta extends SearchDataModelTableMeta {

	private static final long serialVersionUID = 1L;

	protected long startTime;

	protected long endTime;

	/**
	 * Slot length in milliseconds, per the class comment. It has no default beyond 0 until setStep
	 * is called.
	 */
	protected long step;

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
