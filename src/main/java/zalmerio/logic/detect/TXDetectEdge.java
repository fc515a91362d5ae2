/*
 * Holds the statistics of one edge of the detected graph. TXDetectedResults creates a TXDetectEdge
 * for each parent and child pair through its edge factory. It calls addGap every time the same
 * kind of child follows that parent again, so the count, sum and extremes of the gaps all build up
 * on the one edge.
 */
package zalmerio.logic.detect;

import org._3pq.jgrapht.edge.DirectedEdge;

/**
 * An edge of the detected graph, between two kinds of events seen one after the other: how many
 * times (fuzzy, total iterations) and the time gaps between them (ms).
 */
public class TXDetectEdge extends DirectedEdge {

	private static final long serialVersionUID = -4585541936409848813L;

	protected int fuzzy = 0;

	protected int totalIter = 0;

	/**
	 * Starts at Long.MAX_VALUE so the first addGap always replaces it; until a gap is added,
	 * minTime stays above maxTime.
	 */
	protected long minTime = Long.MAX_VALUE;

	protected long maxTime = Long.MIN_VALUE;

	protected long totalTime = 0;

	public TXDetectEdge(Object source, Object target) {
		super(source, target);
	}

	/**
	 * Counts one more pass over the edge with the given time gap.
	 */
	public void addGap(long gap) {
		// fuzzy and totalIter rise together here and differ only when a setter changes one of
		// them. Example: gaps of 40 then 10 give totalIter 2, totalTime 50, minTime 10 and maxTime
		// 40.
		fuzzy++;
		totalIter++;
		totalTime += gap;
		if (gap < minTime) {
			minTime = gap;
		}
		if (gap > maxTime) {
			maxTime = gap;
		}
	}

	public int getFuzzy() {
		return fuzzy;
	}

	public void setFuzzy(int fuzzy) {
		this.fuzzy = fuzzy;
	}

	public int getTotalIter() {
		return totalIter;
	}

	public void setTotalIter(int totalIter) {
		this.totalIter = totalIter;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
}
