/*
 * Holds one step's count as values fixed at construction, with getters only, so a caller builds a
 * new object instead of changing one. The four argument constructor marks the step as holding
 * data; pass true to the five argument constructor for a step without data.
 */
package zalmerio.eye.site.statistics.admin;

/**
 * The total counted in one step (time unit) of the data, with the key of its time unit and the
 * start and end of the step; a step without data has a total of 0.
 */
public class StatisticsTimeUnitInfo {

	protected String key;
	protected long total;
	protected long startOfStep;
	protected long endOfStep;
	/**
	 * True for a step that had no data
	 */
	protected boolean empty = false;

	public StatisticsTimeUnitInfo(String key, long total, long startOfStep, long endOfStep) {
		this(key, total, startOfStep, endOfStep, false);
	}

	public StatisticsTimeUnitInfo(String key, long total, long startOfStep, long endOfStep, boolean empty) {
		this.key = key;
		this.total = total;
		this.startOfStep = startOfStep;
		this.endOfStep = endOfStep;
		this.empty = empty;
	}

	public String getKey() {
		return key;
	}

	public long getTotal() {
		return total;
	}

	public long getStartOfStep() {
		return startOfStep;
	}

	public long getEndOfStep() {
		return endOfStep;
	}

	public boolean isEmpty() {
		return empty;
	}
}
