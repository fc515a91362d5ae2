/*
 * Holds one group of matched objects: a representative similarity object and key, a running match
 * count, the keys of buckets merged into it, the matched objects when asked to keep them, and a
 * list of filters. updateFilters rebuilds the filter list from the representative object's filter
 * strings. The other update and description methods forward to that object and do nothing, or
 * return null, when it is absent.
 */
package zalmerio.eye.data.util.similarity.result;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.data.util.similarity.admin.filters.SimilarityResultsBucketFilter;
import zalmerio.eye.data.util.similarity.admin.filters.SimilarityTextResultFilter;

public class SimilarityResultsBucket {

	protected SimilarityResultObject similarityObject;
	protected String similarityKey;
	/**
	 * Counts every addToBucket call and can be set directly during merges, so it may exceed the
	 * number of stored objects.
	 */
	protected int size;
	/**
	 * Keys of buckets absorbed by merges; getResultsKeys returns this live set, so changes made by
	 * callers affect the bucket.
	 */
	protected HashSet resultsKeys = new HashSet();
	protected HashSet objects = new HashSet();
	protected boolean saveObjects = false;
	protected String type;
	protected String name;
	protected String description;
	protected String restDescription;
	protected int riskLevel = -1;
	protected int confidenceLevel = -1;
	protected List filters = null;
	protected String shortKey;
	
	public SimilarityResultsBucket(SimilarityResultObject similarityObject, String similarityKey) {
		this(similarityObject, similarityKey, similarityKey);
	}
	public SimilarityResultsBucket(SimilarityResultObject similarityObject, String similarityKey, String description) {
		this.similarityObject = similarityObject;
		this.similarityKey = similarityKey;
		this.name = similarityKey;
		this.description = description;
	}
	
	public SimilarityResultsBucket() {
		
	}
	
	/**
	 * size grows on every call, but obj is stored only when the bucket or the call asks for it;
	 * objects is a HashSet, so an object equal to one already stored is not kept twice yet is
	 * still counted.
	 */
	public void addToBucket(Object obj, boolean saveObject) {
		if (saveObjects || saveObject) objects.add(obj);
		size++;
	}


	public String getSimilarityKey() {
		return similarityKey;
	}

	public void setSimilarityKey(String similarityKey) {
		this.similarityKey = similarityKey;
	}

	public SimilarityResultObject getSimilarityObject() {
		return similarityObject;
	}

	public void setSimilarityObject(SimilarityResultObject similarityObject) {
		this.similarityObject = similarityObject;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void addResultKey(String key) {
		resultsKeys.add(key);
	}
	
	public void addResultKeys(HashSet keys) {
		resultsKeys.addAll(keys);
	}
	
	public boolean containsKey(String key) {
		return resultsKeys.contains(key);
	}
	public HashSet getResultsKeys() {
		return resultsKeys;
	}
	public void setResultsKeys(HashSet resultsKeys) {
		this.resultsKeys = resultsKeys;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public int getConfidenceLevel() {
		return confidenceLevel;
	}
	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getRiskLevel() {
		return riskLevel;
	}
	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}
	public String getShortKey() {
		return shortKey;
	}
	public void setShortKey(String shortKey) {
		this.shortKey = shortKey;
	}
	public List getFiltersList() {
		return filters;
	}
	public void setFilters(List filters) {
		this.filters = filters;
	}
	/**
	 * The list is created on first use, and filters are appended in call order.
	 */
	public void addFilter(SimilarityResultsBucketFilter filter, boolean checkIfExists) {
		if (filters == null) filters = new ArrayList();
		
		filters.add(filter);
		
	}
	
	public void addFilters(List filters, boolean checkIfExists) {
		if (filters == null) return;
		for (int i=0; i<filters.size(); i++) {
			SimilarityResultsBucketFilter filter = (SimilarityResultsBucketFilter)filters.get(i);
			addFilter(filter, checkIfExists);
		}
	}
	/**
	 * Never returns null: with no list, the result is an empty array.
	 */
	public SimilarityResultsBucketFilter[] getFilters() {
		return filters == null ? new SimilarityResultsBucketFilter[0] :  (SimilarityResultsBucketFilter[])filters.toArray(new SimilarityResultsBucketFilter[filters.size()]);
	}
	
	/**
	 * Returns an empty string when there are no filters, and a null separator means newline;
	 * filters printing "x" and "y" with sep "," give "x,y".
	 */
	public String getFiltersAsStr(String sep) {
		if (filters == null || filters.size() == 0) return "";
		if (sep == null) sep = "\n";
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<filters.size(); i++) {
			SimilarityResultsBucketFilter filter = (SimilarityResultsBucketFilter)filters.get(i);
			if (buffer.length() > 0) buffer.append(sep);
			buffer.append(filter.toString());
		}
		return buffer.toString();
		
	}
	
	public void updateFilters() {
		if (similarityObject == null) return;
		String[] stringFilters = similarityObject.getFilterStrings();
		// Earlier filters are cleared first, so if the object supplies no strings, or only empty
		// ones, the list stays null rather than empty.
		filters = null;
		if (stringFilters == null) return;
		for (int i=0; i<stringFilters.length; i++) {
			String f = stringFilters[i];
			// Each filter built here is a plain-text filter, not a regular expression; empty
			// strings are skipped.
			boolean isRegExp = false;
			if (f.length() > 0) {
				SimilarityTextResultFilter filter = new SimilarityTextResultFilter(f, isRegExp);
				addFilter(filter, false);
			}
				
			
		}
	}
	
	public void updateSimilarityResultInfo() {
		if (similarityObject == null) return;
		similarityObject.updateSimilarityResultInfo();
	}
	
	public void updateSimilarityResultInfo(SimilarityResultInfo info) {
		if (similarityObject == null) return;
		similarityObject.updateSimilarityResultInfo(info);
	}
	
	public String getDescriptionFromObject(SimilarityResultInfo info) {
		if (similarityObject == null) return null;
		return similarityObject.getDescription(info);
	}
	public String getRestDescription() {
		return restDescription;
	}
	public void setRestDescription(String restDescription) {
		this.restDescription = restDescription;
	}
}
