/*
 * Pairs two compared objects with a similarity score, a threshold for this result and an optional
 * query. Subclasses supply the shared similarity object, its key and filter creation. When the
 * score reaches the threshold, getSimilarityObjectForObj1 and getSimilarityObjectForObj2 return
 * that shared object; otherwise each returns the other object of the pair. The static comparator
 * orders results by ascending score.
 */
package zalmerio.eye.data.util.similarity.result;

import java.io.Serializable;
import java.util.Comparator;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

public abstract class SimilarityResult implements Cloneable {

	protected SimilarityResultObject obj1;
	protected SimilarityResultObject obj2;
	protected double similarity = 0.0;
	/**
	 * Cut-off for this result, used by the two getSimilarityObjectFor methods; with the default
	 * 0.3, a score of 0.3 selects the shared object and 0.29 does not.
	 */
	protected double threshold = 0.3;
	protected SimilarityQuery query;
	
	public static final SimilarityResultComparator similarityResultComparator = new SimilarityResultComparator();
	
	public SimilarityResult() {
		
	}
	
	public SimilarityResult(SimilarityResultObject obj1, SimilarityResultObject obj2, double similarity) {
		this.obj1 = obj1;
		this.obj2 = obj2;
		this.similarity = similarity;
	}
	
	public SimilarityResultObject getObj1() {
		return obj1;
	}
	public void setObj1(SimilarityResultObject obj1) {
		this.obj1 = obj1;
	}
	public SimilarityResultObject getObj2() {
		return obj2;
	}
	public void setObj2(SimilarityResultObject obj2) {
		this.obj2 = obj2;
	}
	public double getSimilarity() {
		return similarity;
	}
	public void setSimilarity(double similarity) {
		this.similarity = similarity;
	}
	
	public boolean objectsMatch() {
		// Exact comparison: only a score of precisely 1.0 counts as a match, so 0.9999 returns
		// false.
		if (similarity == 1.0) return true;
		return false;
	}
	
	public abstract SimilarityResultObject getSimilarityObject();
	
	/**
	 * Object.clone gives a shallow copy, so the copy shares obj1, obj2 and query with this result;
	 * because the class implements Cloneable, the catch branch, which would leave null, is not
	 * expected to run.
	 */
	public Object clone() {
		SimilarityResult result = null;
		try {
			result = (SimilarityResult)super.clone();
		} catch (CloneNotSupportedException e) {
			
			// forget it
		}
		return result;
	}
	
	public abstract String getSimilarityKey();
	
	private static class SimilarityResultComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = -932026469623113024L;
		
		SimilarityResultComparator() {
			
		}
		public int compare(Object o1, Object o2) {
			
			SimilarityResult sr1 = (SimilarityResult)o1;
			SimilarityResult sr2 = (SimilarityResult)o2;
			double sim1 = sr1.getSimilarity();
			double sim2 = sr2.getSimilarity();
			// Ascending by score; NaN compares equal to any value because both tests fail.
			if (sim1<sim2) return -1;
			if (sim1>sim2) return 1;
			return 0;
		}
	}

	public abstract FilterCollection createFilterCollection(RecordMask mask);
	
	public SimilarityResultObject getSimilarityObjectForObj2() {
		if (getSimilarity() >= getThreshold()) return getSimilarityObject();
		return obj1;
	}
	
	public SimilarityResultObject getSimilarityObjectForObj1() {
		if (getSimilarity() >= getThreshold()) return getSimilarityObject();
		return obj2;
	}
	
	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public SimilarityQuery getQuery() {
		return query;
	}

	public void setQuery(SimilarityQuery query) {
		this.query = query;
	}

}
