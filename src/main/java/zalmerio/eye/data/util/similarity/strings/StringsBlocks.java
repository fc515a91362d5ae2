/*
 * Holds one aligned pair of text segments, one taken from each compared string, with a similarity
 * score and the number of tokens each segment spans. The strings computation builds ordered lists
 * of these, and the weighting logic reads them to score the whole pair.
 */
package zalmerio.eye.data.util.similarity.strings;

public class StringsBlocks implements Cloneable {

	protected double similarity;
	
	protected String string1Block;
	
	protected int string1TokenSize;

	protected String string2Block;
	
	protected int string2TokenSize;
	
	public StringsBlocks(double similarity, String string1Block, int string1TokenSize, String string2Block, int string2TokenSize) {
		this.similarity = similarity;
		this.string1Block = string1Block;
		this.string1TokenSize = string1TokenSize;
		this.string2Block = string2Block;
		this.string2TokenSize = string2TokenSize;
	}
	
	/**
	 * Shallow copy through Object.clone: the class is Cloneable, so the catch is not reached in
	 * practice, and both copies share the same String references.
	 */
	public Object clone() {
		StringsBlocks sb = null;
		try {
			sb = (StringsBlocks)super.clone();
		} catch(CloneNotSupportedException e) {
			
		}
		return sb;
	}

	public double getSimilarity() {
		return similarity;
	}

	public void setSimilarity(double similarity) {
		this.similarity = similarity;
	}

	public String getString1Block() {
		return string1Block;
	}

	public void setString1Block(String string1Block) {
		this.string1Block = string1Block;
	}

	public String getString2Block() {
		return string2Block;
	}

	public void setString2Block(String string2Block) {
		this.string2Block = string2Block;
	}
	
	/**
	 * Only an exact similarity of 1.0 counts as a match. The computation gives a block 1 when its
	 * trimmed texts are equal and 0 otherwise.
	 */
	public boolean stringsMatch() {
		if (getSimilarity() == 1.00) {
			return true;
		}
		return false;
	}

	public int getString1TokenSize() {
		return string1TokenSize;
	}

	public void setString1TokenSize(int string1TokenSize) {
		this.string1TokenSize = string1TokenSize;
	}

	public int getString2TokenSize() {
		return string2TokenSize;
	}

	public void setString2TokenSize(int string2TokenSize) {
		this.string2TokenSize = string2TokenSize;
	}
	
	public String toString() {
		return "string 1: " + string1Block + "\n" + "string 2: " + string2Block;
	}
}
