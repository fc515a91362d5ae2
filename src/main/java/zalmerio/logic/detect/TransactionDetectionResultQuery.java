/*
 * Carries the criteria for selecting detection results as plain values. The class applies none of
 * them itself, so whatever reads it decides how each field is used. The defaults leave results
 * unrestricted: all four thresholds are -1 and the distance window spans 0 to 100 percent.
 */
package zalmerio.logic.detect;

/**
 * What to show of a detection's results: the results of a parent result (and one of its
 * permutations) or all of them, the instances whose id contains the id filter, whose total time
 * (ms) and share of the transactions (percent) are within the thresholds, and the distance from
 * the average time (percent) within which instances count as near it. A threshold of -1 does not
 * filter.
 */
public class TransactionDetectionResultQuery {

	/**
	 * Parent result whose results are wanted; the permutation id narrows this to one permutation
	 * of that result.
	 */
	protected String resultId;

	protected String permutationId;

	protected String idfilter;

	/**
	 * Time thresholds are in milliseconds, and -1 leaves that side open. For example, a minimum of
	 * 200 with a maximum of -1 keeps every instance of 200 ms or more.
	 */
	protected long minTimeThreshold = -1;

	protected long maxTimeThreshold = -1;

	/**
	 * Percentage thresholds are in percent rather than fractions, so 5 means five percent of the
	 * transactions.
	 */
	protected double minPercentageThreshold = -1;

	protected double maxPercentageThreshold = -1;

	/**
	 * Window of distance from the average time, in percent; the default of 0 to 100 accepts every
	 * distance up to 100 percent.
	 */
	protected int minTimeDistanceThreshold = 0;

	protected int maxTimeDistanceThreshold = 100;

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public String getPermutationId() {
		return permutationId;
	}

	public void setPermutationId(String permutationId) {
		this.permutationId = permutationId;
	}

	public String getIdfilter() {
		return idfilter;
	}

	public void setIdfilter(String idfilter) {
		this.idfilter = idfilter;
	}

	public long getMinTimeThreshold() {
		return minTimeThreshold;
	}

	public void setMinTimeThreshold(long minTimeThreshold) {
		this.minTimeThreshold = minTimeThreshold;
	}

	public long getMaxTimeThreshold() {
		return maxTimeThreshold;
	}

	public void setMaxTimeThreshold(long maxTimeThreshold) {
		this.maxTimeThreshold = maxTimeThreshold;
	}

	public double getMinPercentageThreshold() {
		return minPercentageThreshold;
	}

	public void setMinPercentageThreshold(double minPercentageThreshold) {
		this.minPercentageThreshold = minPercentageThreshold;
	}

	public double getMaxPercentageThreshold() {
		return maxPercentageThreshold;
	}

	public void setMaxPercentageThreshold(double maxPercentageThreshold) {
		this.maxPercentageThreshold = maxPercentageThreshold;
	}

	public int getMinTimeDistanceThreshold() {
		return minTimeDistanceThreshold;
	}

	public void setMinTimeDistanceThreshold(int minTimeDistanceThreshold) {
		this.minTimeDistanceThreshold = minTimeDistanceThreshold;
	}

	public int getMaxTimeDistanceThreshold() {
		return maxTimeDistanceThreshold;
	}

	public void setMaxTimeDistanceThreshold(int maxTimeDistanceThreshold) {
		this.maxTimeDistanceThreshold = maxTimeDistanceThreshold;
	}
}
