/*
 * Wraps a compared value and also carries the score it was last matched with and an occurrence
 * count. The value's string form drives equality, hashing, ordering, key and description. The
 * update methods are empty hooks here, and getFilterStrings returns null, which leaves a bucket
 * built on this object with no filters.
 */
package zalmerio.eye.data.util.similarity.result;

public class SimilarityResultObject {

	protected Object value;
	/**
	 * -1.0 marks an unset score, and toString omits the score while it holds this value; value
	 * "abc" with 0.8 prints "abc (similarity:0.8)".
	 */
	protected double similarity = -1.0;
	protected int occurrences = 1;
	protected SimilarityResultInfo info;
	
	public SimilarityResultObject() {
		
	}
	
	public SimilarityResultObject(Object value) {
		this.value = value;
	}

	public double getSimilarity() {
		return similarity;
	}

	public void setSimilarity(double similarity) {
		this.similarity = similarity;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * value must be non-null before equals, hashCode, getKey, getDescription or toString run,
	 * since all of them go through this toString call.
	 */
	public String getStringRepresentation() {
		return value.toString();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof SimilarityResultObject) {
			SimilarityResultObject o = (SimilarityResultObject)obj;
			return o.getStringRepresentation().equals(getStringRepresentation());
			
		}
		return false;
	}
	
	public int compareToResultObject(Object obj) {
		SimilarityResultObject o = (SimilarityResultObject)obj;
		return getStringRepresentation().compareTo(o.getStringRepresentation());
	}
	
	public String getDescription() {
		return getStringRepresentation();
	}
	
	public String getDescription(SimilarityResultInfo info) {
		return getDescription();
	}
	
	public int hashCode() {
		
		return getStringRepresentation().hashCode();
	}
	
	public String toString() {
		return getStringRepresentation()+(similarity != -1.0?" (similarity:"+getSimilarity()+")":"");
	}

	public void updateFilterStrings() {
		
	}
	
	public void updateSimilarityResultInfo() {
		
	}
	
	public void updateSimilarityResultInfo(SimilarityResultInfo similarityResultInfo) {
		
	}
	
	public String[] getFilterStrings() {
		return null;
	}

	public int getOccurrences() {
		return occurrences;
	}

	public void setOccurrences(int occurrences) {
		this.occurrences = occurrences;
	}
	
	public String getKey() {
		return getStringRepresentation();
	}

	public SimilarityResultInfo getInfo() {
		return info;
	}

	public void setInfo(SimilarityResultInfo info) {
		this.info = info;
	}
}
