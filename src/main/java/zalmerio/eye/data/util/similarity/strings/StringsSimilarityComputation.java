/*
 * Scores how alike two strings are by splitting them into tokens, aligning the tokens with an
 * edit-distance matrix, and grouping the alignment into alternating matched and unmatched blocks
 * that a weighting logic turns into one score. compareStrings drives the steps: pattern filtering,
 * optional digit masking, splitting, an optional token-overlap gate, delimiter capture, then
 * blocks and weighting. The fields s, t, s1, s2, d1 and d2 carry one comparison's state between
 * these methods, so an instance runs one comparison at a time.
 */
package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.util.similarity.admin.SimilarityComputation;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;
import zalmerio.eye.data.util.similarity.admin.SimilarityQueryInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;

public class StringsSimilarityComputation extends SimilarityComputation {
	
	public static final String STRING_PLACE_HOLDER = "<TEXT>";
	/**
	 * Replaces each run of digits when numbers are ignored, so tokens that differ only in their
	 * numbers still align as equal.
	 */
	public static final String NUMBER_PLACE_HOLDER = "<NUMBER>";
	
	/**
	 * Regex used both to split the strings and to find the text between tokens when the query
	 * gives no delimiter.
	 */
	public static final String DEFAULT_DELIMITER = "\\s+";
	public static final String DEFAULT_DELIMITER_STR = " ";
	
	public static final String STRING_PLACE_HOLDERS_PATTERN = "\\<TEXT\\>(\\s*\\<TEXT\\>)*";
	public static final String NUMBER_PLACE_HOLDERS_PATTERN = "\\<NUMBER\\>(\\s\\<NUMBER\\>)*";
	
	protected StringsSimilarityResult stringsSimResult;
	
	protected SimilarityResults stringsSimResults;
	
	protected double threshold = 0.30;
	
	protected LanguageDictionary dictionary;
	
	/**
	 * Working state of the current comparison: the trimmed and possibly masked strings, their
	 * token arrays, and the text following each token.
	 */
	String s;
	String t; 
	String[] s1;
	String[] s2;
	String[] d1;
	String[] d2;
	
	public StringsSimilarityComputation(LanguageDictionary dictionary) {
		this.dictionary = dictionary;
	}
	
	public StringsSimilarityComputation() {
		
	}
	
	public SimilarityResult computeSimilarity(SimilarityQuery q) {
		return compareStrings(q);
	}
	
	public SimilarityResults computeSimilarities(SimilarityQuery q) {
		return compareAllStrings(q);
	}

	
	/**
	 * Returns null when either string fails the pattern filters. Otherwise it returns a result
	 * with blocks and a weighted similarity, or, when the overlap gate fails, a result holding
	 * only the objects and token counts.
	 */
	protected SimilarityResult compareStrings(SimilarityQuery queryArg) {
		
		stringsSimResult = new StringsSimilarityResult();
		
		StringsSimilarityQuery q = (StringsSimilarityQuery)queryArg;
		
		s = q.getString1().trim();
		t = q.getString2().trim();
		
		List excludePatterns = q.getExcludePatterns();
		List includePatterns = q.getIncludePatterns();
		
		if (!checkString(s, excludePatterns, includePatterns))
			return null;
		if (!checkString(t, excludePatterns, includePatterns))
			return null;
		
		if (s == null || t == null)
			return null;
		
		String delimiter = q.getDelimiter();
		// The delimiter is a regex for both split and delimiter capture, so regex metacharacters
		// must be escaped to be taken literally.
		String del = (delimiter != null && delimiter.length() > 0) ? delimiter : DEFAULT_DELIMITER;
		
		ArrayList stringsBlocks = null;
		
		StringsSimilarityComputationLogic logic = new UnmatchedBlocksComputationLogic(dictionary);

		// Identical trimmed strings skip masking and the matrix and get one fully matched block
		// covering all their tokens.
		if (s.equals(t)) {

			s1 = s.split(del);
			s2 = t.split(del);
			
			// The result objects keep the original query strings, while the token counts come from
			// the processed ones.
			stringsSimResult.setObj1(new StringsSimilarityResultObject(q.getString1()));
			stringsSimResult.setObj2(new StringsSimilarityResultObject(q.getString2()));
			
			stringsSimResult.setString1TokenSize(s1.length);
			stringsSimResult.setString2TokenSize(s2.length);
			
			stringsBlocks = createStringsBlocksForIdenticalStrings(s, s1.length);
			
			stringsSimResult.setStringsBlocks(stringsBlocks);
			
			logic.updateSimilarityWeight(stringsSimResult);
			
			return stringsSimResult;
		}
		
		boolean ignoreNumbers = q.isIgnoreNumbers();
		
		// Masking runs before splitting, so "10 items" and "25 items" both become "<NUMBER> items"
		// and match token for token.
		if (ignoreNumbers) {
			s = replaceDigitsInString(s);
			t = replaceDigitsInString(t);
		}

		s1 = s.split(del);
		s2 = t.split(del);
		
		stringsSimResult.setObj1(new StringsSimilarityResultObject(q.getString1()));
		stringsSimResult.setObj2(new StringsSimilarityResultObject(q.getString2()));
		
		stringsSimResult.setString1TokenSize(s1.length);
		stringsSimResult.setString2TokenSize(s2.length);
		
		if (q.isCheckTokensMatch()) {
			double tokensMatch = checkStringsTokens(s1, s2);
			// Early exit without blocks or similarity. For example, 3 tokens against 10 with one
			// shared gives 1/3, which passes the default 0.30.
			if (tokensMatch < threshold) {
				return stringsSimResult;
			}
		}
		
		// Taken from the processed strings, so that each token plus its delimiter re-creates that
		// text inside the blocks.
		d1 = getDelmitersArrayFromString(s, s1, del);
		d2 = getDelmitersArrayFromString(t, s2, del);
		
		stringsBlocks = getStringsBlocks();
		
		stringsSimResult.setStringsBlocks(stringsBlocks);
		
		logic.updateSimilarityWeight(stringsSimResult);
		
		return stringsSimResult;
	}
	
	
	/**
	 * Collapses each maximal run of digits into one marker and copies every other character. For
	 * example, "v12.30b" becomes "v<NUMBER>.<NUMBER>b".
	 */
	public static String replaceDigitsInString(String s) {
		StringBuffer sb = new StringBuffer();
		boolean inNumberToken = false;
		for(int j = 0; j < s.length(); j++) {
			char c = s.charAt(j);
			if (Character.isDigit(c)) {
				if (!inNumberToken) {
					inNumberToken = true;
					sb.append(StringsSimilarityComputation.NUMBER_PLACE_HOLDER);
				}
			} else {
				if (inNumberToken) {
					inNumberToken = false;
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	protected ArrayList createStringsBlocksForIdenticalStrings(String s, int size) {
		ArrayList blocks = new ArrayList();
		StringsBlocks stringsBlock = new StringsBlocks(1.0, s, size, s, size);
		blocks.add(stringsBlock);
		
		return blocks;
	}
	
	// Token-level edit distance matrix between s1 and s2
	public ArrayList getStringsBlocks() {

		int l1 = s1.length;
		int l2 = s2.length;
		// d[i][j] is the fewest token edits needed to turn the first i tokens of s1 into the first
		// j tokens of s2. This reads the s1 and s2 fields, so compareStrings must have set them
		// first.
		int[][] d = new int[l1+1][l2+1];
		
		for (int i = 0; i <= l1; i++)
			d[i][0] = i;

		for (int j = 0; j <= l2; j++)
			d[0][j] = j;

		for (int i = 1; i <= l1; i++) {
			for (int j = 1; j <= l2; j++) {
				// Tokens compare exactly, so a case or punctuation difference costs a
				// substitution.
				int cost = s1[i-1].equals(s2[j-1]) ? 0 : 1;
				int delCost = d[i-1][j] + 1;
				int insCost = d[i][j-1] + 1;
				int substCost = d[i-1][j-1] + cost;
				d[i][j] = Math.min(Math.min(delCost, insCost), substCost);
			}
		}
		
		return createStringBlocks(d);
	}
	
	// Walks the distance matrix backwards, grouping tokens into matched and unmatched blocks
	protected ArrayList createStringBlocks(int[][] d) {
		
		// Walks back from the bottom-right cell. Entries are prepended, so each block stays in
		// string order. For example, "a b c" against "a x c" yields matched "a ", then unmatched
		// "b " against "x ", then matched "c".
		int l1 = s1.length;
		int l2 = s2.length;
		
		int i = l1; int j = l2;
		ArrayList block1 = new ArrayList();
		ArrayList block2 = new ArrayList();

		ArrayList blocks = new ArrayList();
		
		// op is the step just taken (0 match, 3 substitution, 2 token only in s2, 1 token only in
		// s1), and last_op is the previous one. The value -1 means no step has been taken yet.
		int op = -1;
		int last_op = -1;
		
		while (i > 0 || j > 0) {
			int c = d[i][j];
			int c1 = -1; int c2 = -1;  int c3 = -1;
			if (i > 0 && j > 0) {
				c1 = d[i-1][j]; 
				c2 = d[i][j-1]; 
				c3 = d[i-1][j-1];
			} else if (i > 0) {
				c1 = d[i-1][j]; 
				c2 = Integer.MAX_VALUE; 
				c3 = Integer.MAX_VALUE;
			} else if (j > 0) {
				c2 = d[i][j-1]; 
				c1 = Integer.MAX_VALUE; 
				c3 = Integer.MAX_VALUE;
			}
			
			int c_min = Math.min(c1, Math.min(c2, c3));
			// A cell can equal its smallest neighbour only through a zero-cost diagonal, that is,
			// equal tokens. Switching between matching and editing closes the open block, while
			// consecutive edits of any kind merge into one unmatched block.
			if (c == c_min) {
				op = 0;
				if (last_op != 0 && last_op != -1) {
					addBlocks(block1, block2, blocks, true);
					block1 = new ArrayList(); block2 = new ArrayList();
				}
				// Each entry is the token plus the text that followed it, so joining a block
				// rebuilds its span.
				block1.add(0, s1[(i-1)] + d1[i-1]);
				block2.add(0, s2[(j-1)] + d2[j-1]);
				i--; j--;
			} else if (c_min == c3) {
				op = 3;
				if (last_op == 0) {
					addBlocks(block1, block2, blocks, true);
					block1 = new ArrayList(); block2 = new ArrayList();
				}
				block1.add(0, s1[(i-1)] + d1[i-1]);
				block2.add(0, s2[(j-1)] + d2[j-1]);
				i--; j--;
			} else if (c_min == c2) {
				op = 2;
				if (last_op == 0) {
					addBlocks(block1, block2, blocks, true);
					block1 = new ArrayList(); block2 = new ArrayList();
				}
				
				block2.add(0, s2[(j-1)] + d2[j-1]);
				j--;
			} else if (c_min == c1) {
				op = 1;
				if (last_op == 0) {
					addBlocks(block1, block2, blocks, true);
					block1 = new ArrayList(); block2 = new ArrayList();
				}
				block1.add(0, s1[(i-1)] + d1[i-1]);
				i--;
			}
			last_op = op;
		}
		// Flushes the last open block, which holds the earliest tokens.
		addBlocks(block1, block2, blocks, true);
		
		return blocks;
	}
	
	/**
	 * Joins the blocks with spaces, keeping matched text and writing ".*" for each unmatched
	 * block.
	 */
	protected String createPatternFromBlocks(ArrayList stringsBlocks) {
		StringBuffer sb = new StringBuffer();
		StringsBlocks b = null; 
		for(int i = 0; i < stringsBlocks.size(); i++) {
			b  = (StringsBlocks)stringsBlocks.get(i);
			if (sb.length() > 0) {
				sb.append(" ");
			}
			if (b.stringsMatch()) {
				sb.append(b.getString1Block());
			} else {
				sb.append(".*");
			}
		}
		String s = sb.toString();
		s = s.replaceAll("(<XPLG>)(\\s+<XPLG>)+", "$1");
		return sb.toString();
	}
	
	
	/**
	 * Returns 0 when either array is null or exactly one of them is empty.
	 */
	public static double checkStringsTokens(String[] s1, String[] s2) {
	  
		if (s1 == null && s2 == null) {
				return 0.00;
		}
		
		if (s1 == null || s2 == null) {
				return 0.00;
		}
	  
		if ((s1.length == 0 && s2.length != 0) || (s1.length != 0 && s2.length == 0)) {
				return 0.00;
		}
	  
		return _checkStringsTokens(s1, s2);
	}
	
	/**
	 * Counts each token's occurrences per array, sums the smaller count for every shared token,
	 * and divides by the shorter length. For example, [a,b,b] against [b,b,c,d] gives 2/3. Two
	 * empty arrays give 0/0, which is NaN.
	 */
	public static double _checkStringsTokens(String[] s1, String[] s2) {
		HashMap s1TokensMap = new HashMap();
		int s1TokenSize = 0;
		
		for(int i = 0; i < s1.length; i++) {
			String t = s1[i];
			s1TokenSize++;
			ArrayList list = (ArrayList)s1TokensMap.get(t);
			if (list == null) {
				list = new ArrayList();
				s1TokensMap.put(t, list);
			}
			list.add(new Token(i));
		}
		
		HashMap s2TokensMap = new HashMap();
		
		int s2TokenSize = 0;
		
		for(int i = 0; i < s2.length; i++) {
			String t = s2[i];
			s2TokenSize++;
			ArrayList list = (ArrayList)s2TokensMap.get(t);
			if (list == null) {
				list = new ArrayList();
				s2TokensMap.put(t, list);
			}
			list.add(new Token(i));
		}

		Set set1 = s1TokensMap.keySet();
		Set set2 = s2TokensMap.keySet();
		
		// retainAll on the keySet view also removes the unshared entries from s1TokensMap; only
		// shared keys are looked up afterwards.
		set1.retainAll(set2);
		Iterator it = set1.iterator();
		double result = 0.00;
		while (it.hasNext()) {
			String t = (String)it.next();
			ArrayList l1 = (ArrayList)s1TokensMap.get(t);
			ArrayList l2 = (ArrayList)s2TokensMap.get(t);
			result += Math.min(l1.size(), l2.size());
		}
		
		return (result / Math.min(s1TokenSize, s2TokenSize));
	}
	
	/**
	 * Compares each new string from getNextString with every earlier one, so n strings give
	 * n(n-1)/2 comparisons, each on a clone of the query. Pairs rejected by the filters are left
	 * out.
	 */
	protected SimilarityResults compareAllStrings(SimilarityQuery queryArg) {
		stringsSimResults = new SimilarityResults();
		StringsSimilarityQuery q = (StringsSimilarityQuery)queryArg;
		
		ArrayList strings = new ArrayList();
		String s1 = null;
		while ((s1 = q.getNextString()) != null) {
			strings.add(s1);
			if (strings.size() > 1) {
				for(int i = 0; i < strings.size() - 1; i++) {
					String s2 = (String)strings.get(i);
					StringsSimilarityQuery q1 = (StringsSimilarityQuery)q.clone();
					q1.setObj1(s1);
					q1.setObj2(s2);
					SimilarityResult result = compareStrings(q1);
					if (result != null) {
						stringsSimResults.addResult(result, true, true);
					}
				}
			}
		}
		return stringsSimResults;
	}
	
	/**
	 * The block counts as matched only when both joined texts are equal after trimming, so a
	 * difference in trailing delimiter text does not break a match. A pair of empty blocks adds
	 * nothing.
	 */
	protected void addBlocks(ArrayList block1, ArrayList block2, ArrayList blocks, boolean addAtBeginning) {
		if (block1.size() == 0 && block2.size() == 0) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < block1.size(); i++) {
			sb.append((String)block1.get(i));
		}
		String b1 = sb.toString();
		
		sb = new StringBuffer();
		
		for(int i = 0; i < block2.size(); i++) {
			sb.append((String)block2.get(i));
		}
		
		String b2 = sb.toString();
		
		boolean matching = false; 
		
		matching = b1.trim().equals(b2.trim());
		
		StringsBlocks stringsBlock = new StringsBlocks(matching ? 1 : 0, b1, block1.size(), b2, block2.size());
		if (addAtBeginning) {
			blocks.add(0, stringsBlock);
		} else {
			blocks.add(stringsBlock);
		}
	}
	
	/**
	 * One is stored per token occurrence; _checkStringsTokens relies only on how many it collects
	 * for each token.
	 */
	static class Token {
		
		String text;
		int index;
		int position;
		String delimiter;
		
		public Token(int position, String delimiter) {
			this.position = position;
			this.delimiter = delimiter;
		}
		
		public Token(int index) {
			this.index = index;
		}
		
		public Token(String text, int index) {
			this.text = text;
			this.index = index;
		}
	}
	
	/**
	 * A string passes only if it matches no exclude pattern and, when include patterns are given,
	 * at least one of them. Pattern.matches requires the whole string to match.
	 */
	protected boolean checkString(String s, List excludePatterns, List includePatterns) {
		boolean result = true;
		if (excludePatterns != null && excludePatterns.size() > 0) {
			result = checkExcludePattern(s, excludePatterns);
		}
		if (result && includePatterns != null && includePatterns.size() > 0) {
			result = checkIncludePattern(s, includePatterns);
		}
		return result;
	}
	
	protected boolean checkExcludePattern(String s, List excludePatterns) {
		if (excludePatterns == null || excludePatterns.size() == 0) {
			return true;
		}
		for(int i = 0; i < excludePatterns.size(); i++) {
			if (Pattern.matches((String)excludePatterns.get(i), s)) {
				return false;
			}
		}
		return true;
	}
	
	protected boolean checkIncludePattern(String s, List includePatterns) {
		if (includePatterns == null || includePatterns.size() == 0) {
			return true;
		}
		for(int i = 0; i < includePatterns.size(); i++) {
			if (Pattern.matches((String)includePatterns.get(i), s)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds the whitespace after each token. The last entry is
	 * always "", and an entry is null when no whitespace follows. Needs s1 non-empty. Example: "a
	 * b c" gives ["  ", " ", ""].
	 */
	public String[] getDelmitersArrayFromString(String s, String[] s1) {
		return getDelmitersArrayFromString(s, s1, DEFAULT_DELIMITER);
	}
	
	/**
	 * Advances pos past each token, then takes the first delimiter match in the remainder as that
	 * token's trailing text and skips past it. For example, "x, y" with the delimiter ", " gives
	 * [", ", ""].
	 */
	private String[] getDelmitersArrayFromString(String s, String[] s1, String delimiter) {
		
		int pos = 0;
		
		String[] result = new String[s1.length];
		
		Pattern p = Pattern.compile(delimiter);
		
		for(int i = 0; i < s1.length - 1; i++) {
			String del = null;
			String t = s1[i];
			pos += t.length();
			String tmp = s.substring(pos);
			Matcher m = p.matcher(tmp);
			if (m.find()) {
				del = m.group();
			}
			result[i] = del;
			if (del != null) {
				pos += del.length();
			}
		}
		result[s1.length - 1] = "";
		return result;
	}
	
	/**
	 * Clears only the per-comparison working fields; the dictionary and the results are kept.
	 */
	public void reset() {
		this.s = null;
		this.t = null;
		this.s1 = null;
		this.s2 = null;
		this.d1 = null;
		this.d2 = null;
	}

	public String getType() {
		return "StringsSimilarity";
	}
	
	public SimilarityResultsBucket[] addToSimilarityResults(Object obj,
			SimilarityResults results, SimilarityQueryInfo queryInfo) {
		return null;
	}

	public LanguageDictionary getDictionary() {
		return dictionary;
	}

	public void setDictionary(LanguageDictionary dictionary) {
		this.dictionary = dictionary;
	}
}
