/*
 * Caches a multi-source search computation, with one SearchComputationSerialiaze per source. All
 * sources share the time range and step given at construction.
 */
package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The cached computation state of a multi-source search, one entry per source (log).
 */
public class MultiSearchComputationSerialiaze implements Serializable {

	private static final long serialVersionUID = 1L;

	protected long startTime;

	protected long endTime;

	protected long step;

	/**
	 * Raw map from a source name to its SearchComputationSerialiaze; getSourceCache casts each
	 * value back.
	 */
	protected HashMap sourcesCache = new HashMap();

	public MultiSearchComputationSerialiaze(long startTime, long endTime, long step) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.step = step;
	}

	/**
	 * Passing a null cache removes the source's entry instead of storing null, so getSourceCache
	 * returns null for an absent source.
	 */
	public void addSourceCache(String source, SearchComputationSerialiaze cache) {
		if (cache == null)
			sourcesCache.remove(source);
		else
			sourcesCache.put(source, cache);
	}

	public SearchComputationSerialiaze getSourceCache(String source) {
		return (SearchComputationSerialiaze) sourcesCache.get(source);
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
}
