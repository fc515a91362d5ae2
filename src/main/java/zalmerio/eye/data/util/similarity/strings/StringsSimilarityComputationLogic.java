/*
 * Turns an ordered list of matched and unmatched blocks into one similarity score, using two
 * weights that can be set from XML attributes.
 */
package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StringsSimilarityComputationLogic {
	
	public static final String FIRST_MATCH_BLOCK_WEIGHT_ATT = "firstMathcBlockWeight"; 
	
	public static final String MATCHED_BLOCK_SIZE_WEIGHT_ATT = "matchedBlocksSizeWeight";
	
	protected double firstMatchWeight = 1.0;
	
	protected double matchedBlocksSizeWeight = 1.0;
	
	public void setConfiguration(Element elem) {
		setFirstMatchWeight(XMLUtil.getAttribute(elem, FIRST_MATCH_BLOCK_WEIGHT_ATT, 1.0));
		setMatchedBlocksSizeWeight(XMLUtil.getAttribute(elem, MATCHED_BLOCK_SIZE_WEIGHT_ATT, 1.0));
	}
	
	/**
	 * Each matched block adds 1 + matchedBlocksSizeWeight*(tokens-1) to the denominator, and the
	 * same amount divided by 1 + index*firstMatchWeight to the numerator, so later matches count
	 * less. Unmatched blocks add their similarity above and their larger token count below. For
	 * example, "a b c" against "a x c" with default weights scores (1+0+1/3)/3 ≈ 0.44. A single
	 * matched block of n tokens scores n/n = 1.0, and an empty list gives 0/0, which is NaN.
	 */
	public void updateSimilarityWeight(StringsSimilarityResult result) {
		ArrayList stringsBlocksList = result.stringsBlocks;
		double totalSimilarity = 0.00;
		
		double totalMatchedTokens = 0;
		double totalUnmatchedTokens = 0;
		
		for(int i = 0; i < stringsBlocksList.size(); i++) {
			StringsBlocks stringsBlocks = (StringsBlocks)stringsBlocksList.get(i);
			boolean match = stringsBlocks.stringsMatch();
			
			int s1TokenSize = stringsBlocks.getString1TokenSize();
			int s2TokenSize = stringsBlocks.getString2TokenSize();
			double sim = stringsBlocks.getSimilarity();
			double blockWeight;
			
			if (match) {
				double sizeWeight = 1 + matchedBlocksSizeWeight * (s1TokenSize - 1);
				totalMatchedTokens += sizeWeight;
				blockWeight = (sizeWeight * sim) / ((i * firstMatchWeight) + 1);
			} else {
				blockWeight = sim / 1.0;
				totalUnmatchedTokens += Math.max(s1TokenSize, s2TokenSize);
			}
			totalSimilarity += blockWeight;
		}
		
		totalSimilarity = totalSimilarity / (totalMatchedTokens + totalUnmatchedTokens);
		result.setSimilarity(totalSimilarity);
	}

	public double getFirstMatchWeight() {
		return firstMatchWeight;
	}

	public void setFirstMatchWeight(double firstMatchWeight) {
		this.firstMatchWeight = firstMatchWeight;
	}
	
	public double getMatchedBlocksSizeWeight() {
		return matchedBlocksSizeWeight;
	}

	public void setMatchedBlocksSizeWeight(double matchedBlocksSizeWeight) {
		this.matchedBlocksSizeWeight = matchedBlocksSizeWeight;
	}
}
