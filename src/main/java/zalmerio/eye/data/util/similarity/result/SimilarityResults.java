/*
 * Groups similarity results into buckets kept in a map by key, plus a key list re-sorted by each
 * bucket's similarity object. addResult first tries mergeBuckets, which handles scores at or above
 * the threshold: it folds an existing bucket of either object into one keyed by the shared
 * similarity object. When mergeBuckets declines, addResult files each side into a bucket of its
 * own, creating buckets as needed. results and resultsList must stay in step, and a key must be in
 * results before it enters the list, because the list comparator looks buckets up there.
 */
package zalmerio.eye.data.util.similarity.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class SimilarityResults {
	
	protected HashMap results = new HashMap();
	protected List resultsList = new LinkedList();
	protected HashMap maxResults = new HashMap();
	protected HashMap resultObjectsToValues = new HashMap();
	protected HashMap matchedObjects = new HashMap();
	/**
	 * With the default -1.0, any score not below -1.0 counts as at or above the threshold, so both
	 * sides of a result go to the shared similarity object's bucket.
	 */
	protected double threshold = -1.0;
	protected String type;
	protected boolean saveResultObjects = false;
	
	protected SimilarityResultsBucketsComparator bucketComp = new SimilarityResultsBucketsComparator();
	
	/**
	 * Plain string ordering of bucket keys, used by printResults.
	 */
	public static final SimilarityResultKeysComparator comp = new SimilarityResultKeysComparator();
	
	public SimilarityResults() {
		results = new HashMap();
	}
	
	/**
	 * Returns the buckets used for obj1 and obj2. When mergeBuckets handled the result, both slots
	 * hold the same merged bucket and the addObj1/addObj2 flags are not consulted. With threshold
	 * 0.5, a score of 0.8 puts both sides under the similarity object's key, so one bucket may
	 * receive two additions; a score of 0.2 files obj1 and obj2 under their own keys.
	 */
	public SimilarityResultsBucket[] addResult(SimilarityResult result, boolean addObj1, boolean addObj2) {
		
		SimilarityResultsBucket resultBucket = null;
		if ((resultBucket = mergeBuckets(result))!=null) return new SimilarityResultsBucket[] {resultBucket, resultBucket};
		
		double similarity = result.getSimilarity();
		SimilarityResultObject obj = null;
		
		SimilarityResultsBucket[] buckets = new SimilarityResultsBucket[2];
		
		if (similarity >= getThreshold()) {
			obj = result.getSimilarityObject();
		} else {
			obj = result.getObj1();
		}

		// Stamps the result's score on the chosen object; this changes an object the result also
		// holds, and the stamped score shows up in its toString.
		obj.setSimilarity(result.getSimilarity());
		String key = obj.getKey();
		String description = obj.getDescription();
		
		SimilarityResultsBucket bucket = (SimilarityResultsBucket)results.get(key);
		if (bucket == null) {
			bucket = new SimilarityResultsBucket(obj, key, description);
			// The bucket goes into results before addToResultsList, since the sort comparator
			// looks each listed key up in results.
			results.put(bucket.getSimilarityKey(), bucket);
			addToResultsList(bucket);
		}
		// Filters are rebuilt from the bucket's own similarity object, which for an existing
		// bucket is the object it was created with, not the one just chosen.
		bucket.updateFilters();
		buckets[0] = bucket;

		if (addObj1) bucket.addToBucket(obj, saveResultObjects);
		
		if (similarity >= getThreshold()) {
			obj = result.getSimilarityObject();
		} else {
			obj = result.getObj2();
		}
		obj.setSimilarity(result.getSimilarity());
		key = obj.getKey();
		
		description = obj.getDescription();
		
		bucket = (SimilarityResultsBucket)results.get(key);
		if (bucket == null) {
			bucket = new SimilarityResultsBucket(obj, key, description);
			results.put(bucket.getSimilarityKey(), bucket);
			addToResultsList(bucket);
		}
		bucket.updateFilters();
		buckets[1] = bucket;
		if (addObj2) bucket.addToBucket(obj, saveResultObjects);
		
		return buckets;
	}
	
	/**
	 * Returns null when the score is under the threshold or neither object has a bucket, and
	 * addResult then does the normal filing. Example: bucket "a" of size 3 exists, "b" has none,
	 * and the shared key is "s". "a" is removed and replaced by "s" with size 3 and result keys
	 * {"a"}, plus the size and keys of any earlier "s" bucket; obj2 is then added, giving size 4.
	 */
	protected SimilarityResultsBucket mergeBuckets(SimilarityResult result) {
		double similarity = result.getSimilarity();
		if (similarity >= getThreshold()) {
			SimilarityResultObject similarityObject = result.getSimilarityObject();
			String similarityKey = similarityObject.getKey();
			
			SimilarityResultObject obj1 = result.getObj1();
			String key1 = obj1.getKey();
			
			SimilarityResultObject obj2 = result.getObj2();
			String key2 = obj2.getKey();
			
			SimilarityResultsBucket bucket1 = (SimilarityResultsBucket)results.get(key1);
			SimilarityResultsBucket bucket2 = (SimilarityResultsBucket)results.get(key2);
			
			SimilarityResultsBucket bucket = null;
			
			if (bucket1 == null && bucket2 == null) return null;
			
			if (bucket1 == null) {
				// The existing bucket already is the shared one, so obj1 just joins it.
				if (bucket2.getSimilarityKey().equals(similarityKey)) {
					bucket2.addToBucket(obj1, saveResultObjects);
					return bucket2;
				}
				results.remove(key2);
				resultsList.remove(key2);
				bucket = new SimilarityResultsBucket();
				bucket.setSimilarityObject(similarityObject);
				bucket.setSimilarityKey(similarityKey);
				bucket.setName(similarityKey);
				String desc = similarityObject.getDescription();
				bucket.setDescription(desc);
				bucket.setSize(bucket2.getSize());
				// The absorbed bucket's result keys and its own key are kept, so containsKey on
				// the new bucket reports what was merged into it.
				bucket.addResultKeys(bucket2.getResultsKeys());
				bucket.addResultKey(bucket2.getSimilarityKey());
				SimilarityResultsBucket existing = (SimilarityResultsBucket)results.get(similarityKey);
				if (existing != null) {
					bucket.setSize(bucket.getSize()+existing.getSize());
					bucket.addResultKeys(existing.getResultsKeys());
					// The old list entry for this key is dropped before the merged bucket is
					// added, keeping one list entry per key; results.put below replaces the map
					// entry.
					resultsList.remove(similarityKey);
				}
				bucket.addToBucket(obj1, saveResultObjects);
				bucket.updateFilters();
				results.put(similarityKey, bucket);
				addToResultsList(bucket);
				
			} else if (bucket2 == null) {
				if (bucket1.getSimilarityKey().equals(similarityKey)) {
					bucket1.addToBucket(obj2, saveResultObjects);
					return bucket1;
				}
				results.remove(key1);
				resultsList.remove(key1);
				bucket = new SimilarityResultsBucket();
				bucket.setSimilarityObject(similarityObject);
				bucket.setSimilarityKey(similarityKey);
				bucket.setName(similarityKey);
				String desc = similarityObject.getDescription();
				bucket.setDescription(desc);
				bucket.setSize(bucket1.getSize());
				bucket.addResultKeys(bucket1.getResultsKeys());
				bucket.addResultKey(bucket1.getSimilarityKey());
				SimilarityResultsBucket existing = (SimilarityResultsBucket)results.get(similarityKey);
				if (existing != null) {
					bucket.setSize(bucket.getSize()+existing.getSize());
					bucket.addResultKeys(existing.getResultsKeys());
					resultsList.remove(similarityKey);
				}
				bucket.addToBucket(obj2, saveResultObjects);
				bucket.updateFilters();
				results.put(similarityKey, bucket);
				addToResultsList(bucket);
			} else {
				// Both objects already have buckets: they are combined into a new bucket under the
				// shared key, and no further object is added to it.
				bucket = mergeBuckets(bucket1, bucket2, similarityKey, similarityObject);
				results.remove(key1);
				results.remove(key2);
				results.put(similarityKey, bucket);
				resultsList.remove(key1);
				resultsList.remove(key2);
				addToResultsList(bucket);
			}
			return bucket;
			
		}
		
		return null;
	}
	
	public void printResults() {
		// Keys are sorted alphabetically, independent of resultsList order; each printed line is
		// cut at the key's first newline.
		ArrayList list = new ArrayList(results.keySet());
		Collections.sort(list, comp);
		for (int i=0; i < list.size(); i++) {
			String key = (String)list.get(i);
			SimilarityResultsBucket bucket = (SimilarityResultsBucket)results.get(key);
			int maxLength = -1;
			String objStr = key;
			if (maxLength != -1 && objStr.length() > maxLength) {
				objStr = objStr.substring(0, maxLength);
			}
			if (objStr.indexOf("\n")!= -1) objStr = objStr.substring(0,objStr.indexOf("\n"));
			System.out.println(objStr+"; matches: "+bucket.getSize()+", contained keys size: "+bucket.getResultsKeys().size());
			
		}
	}
	
	protected void addResultObjectValue(SimilarityResultObject obj) {
		addResultObjectValue(obj, obj.getValue());
	}
	
	/**
	 * Objects with equal string representations share one value set, because
	 * SimilarityResultObject hashes and compares by that string.
	 */
	protected void addResultObjectValue(SimilarityResultObject obj, Object value) {
		HashSet set = (HashSet)resultObjectsToValues.get(obj);
		if (set == null) {
			set = new HashSet();
			resultObjectsToValues.put(obj, set);
		}
		set.add(value);
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}
	private static class SimilarityResultKeysComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = -8151691206503357140L;
		
		SimilarityResultKeysComparator() {
			
		}
		public int compare(Object o1, Object o2) {
			
			String key1 = (String)o1;
			String key2 = (String)o2;
			return key1.compareTo(key2);
		}
	}
	
	public class SimilarityResultsBucketsComparator implements Comparator {
		
		/**
		 * Orders bucket keys by comparing their buckets' similarity objects in string form; if
		 * only the second key has a bucket, the first sorts before it, and two keys without
		 * buckets are equal.
		 */
		public int compare(Object o1, Object o2) {
			
			if (o1 == o2) return 0;
			if (o1 == null) return -1;
			if (o2 == null) return 1;
			
			String key0 = (String)o1;
			String key1 = (String)o2;
			
			
			SimilarityResultsBucket b0 = (SimilarityResultsBucket)results.get(key0);
			SimilarityResultsBucket b1 = (SimilarityResultsBucket)results.get(key1);
			
			SimilarityResultObject sro0 = b0 != null ? b0.getSimilarityObject() : null;
			SimilarityResultObject sro1 = b1 != null ? b1.getSimilarityObject() : null;
			if (b0 != null) {
				return sro0.compareToResultObject(sro1);
			} else if (b1 != null) {
				return -1;
			} 
			return 0;
		}
	
	}
	
	/**
	 * Builds a fresh bucket whose size is the sum of both sizes and whose result keys are the
	 * union of both key sets plus both buckets' own keys; it changes neither results nor
	 * resultsList.
	 */
	public SimilarityResultsBucket mergeBuckets(SimilarityResultsBucket bucket1, SimilarityResultsBucket bucket2, String similarityKey, SimilarityResultObject similarityObject) {
		SimilarityResultsBucket result = new SimilarityResultsBucket();
		result.setSimilarityKey(similarityKey);
		result.setName(similarityKey);
		result.setSimilarityObject(similarityObject);
		String description = similarityObject.getDescription();
		result.setDescription(description);
		result.setSize(bucket1.getSize()+bucket2.getSize());
		result.addResultKeys(bucket1.getResultsKeys());
		result.addResultKey(bucket1.getSimilarityKey());
		
		result.addResultKeys(bucket2.getResultsKeys());
		result.addResultKey(bucket2.getSimilarityKey());
		
		result.updateFilters();
		
		return result;
	}
	
	/**
	 * Every insert re-sorts the whole list, with a map lookup for each key compared.
	 */
	protected void addToResultsList(SimilarityResultsBucket bucket) {
		resultsList.add(bucket.getSimilarityKey());
		Collections.sort(resultsList, bucketComp);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSaveResultObjects() {
		return saveResultObjects;
	}

	public void setSaveResultObjects(boolean saveResultObjects) {
		this.saveResultObjects = saveResultObjects;
	}
	
	/**
	 * Comes in HashMap iteration order; getSortedBucketKeys gives the comparator order.
	 */
	public SimilarityResultsBucket[] getBuckets() {
		return (SimilarityResultsBucket[])results.values().toArray(new SimilarityResultsBucket[results.size()]);
	}
	
	public String[] getSortedBucketKeys() {
		return (String[])resultsList.toArray(new String[resultsList.size()]);
	}

	public SimilarityResultsBucket getBucketByKey(String key) {
		return (SimilarityResultsBucket)results.get(key);
	}
}
