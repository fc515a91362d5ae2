package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;

/**
 * Unmached blocks similarity computation logic.
 * <p>
 * Uses following logic: each unmatched word decreases similarity by the unmatched word weight
 * <p> 
 * 1. All unmatched words weight together at most 80%
 * 2. If strings have 10 tokens or more, each unmatched word takes 5% of score 
 * 3. If strings have 5 tokens or less, each unmatched word takes 20% of score 
 * 4. Unmatched words of the first string are taken first, then those of the second string
 */
public class UnmatchedBlocksComputationLogic extends StringsSimilarityComputationLogic {

	/** max unmatched word weight - used if total token count is not more than maxWeightWordsSize */
	protected double maxUnmatchedWordWeight = 0.2;

	/** if word pair length is not more than this number, use maxUnmatchedWordWeight */
	protected int maxWeightWordsSize = 5; 

	/** minimum weight of unmatched word */
	protected double minUnmatchedWordWeight = 0.05;

	/** if word pair length is at least this number, use minUnmatchedWordWeight */
	protected int minWeightWordsSize = 10; 

	/** max similarity weight if all words not matched */
	protected double maxUnmatchedSimilarityWeight = 0.80;

	/** 
	 * dictionary to check words 
	 * If null, every unmatched word is counted 
	 */
	protected LanguageDictionary dictionary; 
	
	public UnmatchedBlocksComputationLogic(LanguageDictionary dictionary) {
		this.dictionary = dictionary;
	}
	
	public UnmatchedBlocksComputationLogic() {
	}

	/**
	 * The result must already hold its blocks list. Each unmatched word lowers similarity by one
	 * word weight.
	 */
	public void updateSimilarityWeight(StringsSimilarityResult result) {
		if(result == null)
			return;
			
		ArrayList stringsBlocksList = result.stringsBlocks;
		
		int s1TokenSize = 0;
		int s2TokenSize = 0;
		int s1UnmatchedTokenSize = 0;
		int s2UnmatchedTokenSize = 0;
		StringBuffer unmatchedTokens1 = new StringBuffer();
		StringBuffer unmatchedTokens2 = new StringBuffer();

		//compute string weights
		for (int i = 0; i < stringsBlocksList.size(); i++) {
			StringsBlocks stringsBlocks = (StringsBlocks) stringsBlocksList.get(i);
			boolean match = stringsBlocks.stringsMatch();
			s1TokenSize += stringsBlocks.getString1TokenSize();
			s2TokenSize += stringsBlocks.getString2TokenSize();
			if(!match){
				s1UnmatchedTokenSize += stringsBlocks.getString1TokenSize();
				s2UnmatchedTokenSize += stringsBlocks.getString2TokenSize();
				
				//create list of unmatched tokens
				if(unmatchedTokens1.length() > 0)
					unmatchedTokens1.append(" ");
				unmatchedTokens1.append(stringsBlocks.string1Block);
				if(unmatchedTokens2.length() > 0)
					unmatchedTokens2.append(" ");
				unmatchedTokens2.append(stringsBlocks.string2Block);
			}
		}
		
		// Both strings' unmatched text is joined and re-split on whitespace, so weight is charged
		// per word rather than per block.
		String totalUnmatched = unmatchedTokens1.length() > 0
				? unmatchedTokens1.toString() + " " + unmatchedTokens2.toString()
				: unmatchedTokens2.toString() + " ";
		String[] unmatched = totalUnmatched.split("\\s+");

		//final similarity score
		int totalTokens = s1TokenSize + s2TokenSize;
		int totalUnmatchedTokens = s1UnmatchedTokenSize + s2UnmatchedTokenSize;
		
		
		// Up to 5 tokens the weight is 0.2, and from 10 tokens it is 0.05. Between those it is
		// 0.05 + 0.15 / (10 - unmatched tokens). For example, 8 tokens with 4 unmatched give 0.05
		// + 0.15 / 6 = 0.075. Unmatched tokens never exceed total tokens, which is below 10 here,
		// so the divisor is at least 1 and the weight at most 0.2.
		double unmatchedWordWeight = 0;
		if(totalTokens <= maxWeightWordsSize){
			unmatchedWordWeight = maxUnmatchedWordWeight;
		} else {
			if(totalTokens >= minWeightWordsSize){
				unmatchedWordWeight = minUnmatchedWordWeight;
			} else {
				double weightDiff = maxUnmatchedWordWeight - minUnmatchedWordWeight;
				unmatchedWordWeight = minUnmatchedWordWeight + weightDiff / (minWeightWordsSize - totalUnmatchedTokens);
			}
			
		}
		
			
		// With a dictionary, words failing checkWord add no weight. The loop stops once the weight
		// reaches 0.8, and the last word may overshoot. For example, eleven words at 0.075 give
		// 0.825, so similarity is 0.175.
		double unmatchedWeight = 0;
		for (int i = 0; i < unmatched.length; i++) {
			if(dictionary == null || dictionary.checkWord(unmatched[i]))
				unmatchedWeight += unmatchedWordWeight;
			if(unmatchedWeight >= 0.8)
				break;
		}
			
		double sim = 1 - unmatchedWeight;
		result.setSimilarity(sim);
		
	}

	public LanguageDictionary getDictionary() {
		return dictionary;
	}

	public void setDictionary(LanguageDictionary dictionary) {
		this.dictionary = dictionary;
	}
}
