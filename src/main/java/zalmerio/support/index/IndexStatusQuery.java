/*
 * Carries the limits for an index-status request: the log ids expected to be indexed, size caps in
 * bytes and percent, an indexing interval, and a flag for reading info from documents. Both
 * constructors set the inherited queryKey to "indexInfo"; the four-argument one chains to the
 * no-argument one first and then stores its arguments. isDefault reports whether every limit is at
 * its "not set" form.
 */
package zalmerio.support.index;

import java.util.HashSet;

import zalmerio.support.SupportQuery;

public class IndexStatusQuery extends SupportQuery{
	
	private static final long serialVersionUID = -7099178145207159150L;
	public static final String READ_INFO_FROM_INDEX_DOCS = "READ_INFO_FROM_INDEX_DOCS";
	
	/**
	 * True only when the id set is null or empty and each of the three numbers equals exactly -1;
	 * readInfoFromDocuments plays no part. Fields left at their initial 0 therefore make this
	 * false.
	 */
	public boolean isDefault(){
		if(
			(expectedIndexedLogIds == null || expectedIndexedLogIds.isEmpty()) && 
			(maxIndexSizeBytes == -1) && 
			(maxIndexSizePercent == -1) &&
			(indexingInterval == -1)
		  )
			return true;
		return false;
	}
	
	
	/**
	 * Raw HashSet; elements are not type-checked here.
	 */
	protected HashSet expectedIndexedLogIds = new HashSet();
	protected long maxIndexSizeBytes = 0;
	protected float maxIndexSizePercent = 0;
	protected long indexingInterval = 0;
	protected boolean readInfoFromDocuments = false;
	
	
	public IndexStatusQuery(){
		queryKey = "indexInfo";
	}
	
	public IndexStatusQuery(HashSet expectedIndexedLogIds, long maxIndexSizeBytes, float maxIndexSizePercent, long indexingInterval){
		this();
		// The caller's set is stored by reference, so later changes the caller makes to it show
		// through this query.
		this.expectedIndexedLogIds = expectedIndexedLogIds;
		this.maxIndexSizeBytes = maxIndexSizeBytes;
		this.maxIndexSizePercent = maxIndexSizePercent;
		this.indexingInterval = indexingInterval;
	}
	
	
	public HashSet getExpectedIndexedLogIds() {
		return expectedIndexedLogIds;
	}


	public void setExpectedIndexedLogIds(HashSet expectedIndexedLogIds) {
		this.expectedIndexedLogIds = expectedIndexedLogIds;
	}


	public long getMaxIndexSizeBytes() {
		return this.maxIndexSizeBytes;
	}


	public void setMaxIndexSizeBytes(long maxIndexSizeBytes) {
		this.maxIndexSizeBytes = maxIndexSizeBytes;
	}


	public float getMaxIndexSizePercent() {
		return maxIndexSizePercent;
	}

	public void setMaxIndexSizePercent(float maxIndexSizePercent) {
		this.maxIndexSizePercent = maxIndexSizePercent;
	}

	public long getIndexingInterval() {
		return indexingInterval;
	}


	public void setIndexingInterval(long indexingInterval) {
		this.indexingInterval = indexingInterval;
	}

	public boolean isReadInfoFromDocuments() {
		return readInfoFromDocuments;
	}


	public void setReadInfoFromDocuments(boolean readInfoFromDocuments) {
		this.readInfoFromDocuments = readInfoFromDocuments;
	}
	
	
	

}
