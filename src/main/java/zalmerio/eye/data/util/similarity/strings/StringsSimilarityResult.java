/*
 * Holds the outcome of comparing two strings as an ordered list of StringsBlocks, each pairing a
 * block of string 1 with a block of string 2 and saying whether the two match. getCommonPattern
 * walks the blocks in order, keeping the string 1 text of matched blocks and putting "<TEXT>"
 * placeholders where blocks differ. That pattern is also the similarity key and is wrapped as the
 * similarity object. getSimilarBlocks gathers only the matched text, which createFilterCollection
 * turns into one "contain" string filter per block.
 */
package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;

public class StringsSimilarityResult extends SimilarityResult{

	/** if strings similar, blocks of similar string */
	protected ArrayList stringsBlocks;

	protected int string1TokenSize;
	protected int string2TokenSize;	

	
	public ArrayList getStringsBlocks() {
		return stringsBlocks;
	}

	public void setStringsBlocks(ArrayList stringsBlocks) {
		this.stringsBlocks = stringsBlocks;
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

	public String toString(){
		boolean cutLongStrings = true;
	    SimilarityResultObject object1 = obj1;
	    SimilarityResultObject object2 = obj2;
	    
	    String s1 = object1.getStringRepresentation();
	    // Representations longer than 150 characters are cut to their first 150 plus "...", so one
	    // long line cannot swamp the output; a null representation prints as "null".
	    if(cutLongStrings && s1 != null && s1.length() > 150)
	        s1 = s1.substring(0, 150) + "...";

	    String s2 = object2.getStringRepresentation();
	    if(cutLongStrings && s2 != null && s2.length() > 150)
	        s2 = s2.substring(0, 150) + "...";

	    return  "common pattern: " + getCommonPattern() + "\n" +
	    		"s1: " + s1 + "\n" + 
				"s2: " + s2 + "\n" +
  	            "similarity = " + getSimilarity() + 
	            "\n";
	}

	public ArrayList getSimilarBlocks(){
		// With no blocks set this returns null rather than an empty list, and
		// createFilterCollection passes that null on.
		if(stringsBlocks == null)
			return null;
			
		ArrayList similarBlocks = new ArrayList();
		for (int i = 0; i < stringsBlocks.size(); i++) {
			StringsBlocks sb = (StringsBlocks) stringsBlocks.get(i);
			// Only matched blocks are kept, and the string 1 side is used for their text.
			if(sb.stringsMatch())
				similarBlocks.add(sb.getString1Block());
		}
		
		return similarBlocks;					
	}
	
	/**
	 * Get string that represents common pattern for both strings  
	 */
	public String getCommonPattern(){
		if(stringsBlocks == null)
			return "";
		
		StringBuffer pattern = new StringBuffer();
		for (int i = 0; i < stringsBlocks.size(); i++) {
			StringsBlocks sb = (StringsBlocks) stringsBlocks.get(i);
			if(sb.stringsMatch()){
				// Matched text is appended with no separator of its own, so any spacing comes from
				// the block text.
				pattern.append(sb.getString1Block());
			} else {
				//block not matching
				int min = Math.min(sb.getString1TokenSize(), sb.getString2TokenSize());
				if(min > 0){
					pattern.append(createPlaceHolderString(min) + " ");
				} else {
					pattern.append("<TEXT> ");
				}
			}

			
		}
		return pattern.toString();
	}

	/**
	 * Create place holder string for given number of tokens
	 * @param numTokens in string
	 */
	protected String createPlaceHolderString(int numTokens){
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < numTokens; i++) {
			// A space goes only between placeholders, and the caller adds the trailing one: 3
			// gives "<TEXT> <TEXT> <TEXT>", and 0 gives "".
			if(i > 0){
				sb.append(" ");
			}
			sb.append("<TEXT>");
		}
		
		return sb.toString();
	}

	public FilterCollection createFilterCollection(RecordMask recordMask) {
		
		ArrayList similarBlocks = getSimilarBlocks();
		if(similarBlocks == null)
			return null;
		
		FilterCollection fc = new FilterCollection();
		for (int i = 0; i < similarBlocks.size(); i++) {
			StringFilter sf = new StringFilter();
			// Each filter is bound to the record mask and requires the field to contain one
			// matched block. A row must pass every filter in the collection.
			sf.setIndexing(recordMask);
			FilterField field = new FilterField((String)similarBlocks.get(i), false, false);
			sf.addField(field);
			sf.setOperation("contain");
			fc.addFilter(sf);
		}
		
		return fc;
	}

	/**
	 * Get similarity object representation.
	 * @return if null not possible to create, otherwise object that can be used 
	 * to represent this cluster
	 */
	public SimilarityResultObject getSimilarityObject(){
		String s = getCommonPattern();
		if(s == null)
			return null;
			
		// getCommonPattern returns "" rather than null when there are no blocks, so an empty
		// pattern is still wrapped here.
		return  new StringsSimilarityResultObject(s);
	}
	

	/**
	 * Get prefered similarity key - textual representation of similarity object.
	 */
	public String getSimilarityKey(){
		return getCommonPattern();
	}
}
