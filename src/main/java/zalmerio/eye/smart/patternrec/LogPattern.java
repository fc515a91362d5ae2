/*
 * Holds one candidate log line pattern as a list of OutputToken objects joined by a delimiter,
 * with the record identifiers it covers in matchingLines. Patterns are merged and their common
 * prefixes built token by token through OutputToken.mergeOutputTokens, where a "!noMatch!" regexp
 * marks a pair that cannot merge. removeTokens prunes rarely read or redundant tokens.
 * translatePattern then renders the tokens as keyword text such as {string} or {date, ...},
 * folding adjacent date tokens, collapsing string runs and quoting stray braces. The comparator
 * orders patterns by how many lines they cover, largest first.
 */
package zalmerio.eye.smart.patternrec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.util.StringUtil;

public class LogPattern  {


	private ArrayList pattern;
	private int patternNr;
	/**
	 * Record identifiers covered by this pattern, stored as strings; the constructor seeds it with
	 * the pattern number and merges append to it, and its size drives the frequency thresholds in
	 * removeTokens and translatePattern.
	 */
	ArrayList matchingLines;
	private String delimiter;
	private String subDelimiter;
	private int numberOfTokens;

	/**
	 * Smallest token count above 3 seen in addMatchingLine; 0 means none is recorded yet.
	 */
	private int minNumberOfTokens;
	
	/**
	 * Rendered keyword text, empty until translatePattern runs; toString returns it.
	 */
	private String translatedPattern = "";
	private String prefixPattern = "";
	
	public static LogPatternComparator lpc = new LogPatternComparator();
	private static Logger log = Logger.getLogger(LogPattern.class);
	
	public LogPattern() {}
	
	/**
	 * The token list is stored by reference, so later edits to this pattern change the caller's
	 * list too.
	 */
	public LogPattern(ArrayList p, String del, int n, int m) {
		pattern = p;
		delimiter = del;
		patternNr = n;
		numberOfTokens = m;
		matchingLines = new ArrayList();
		matchingLines.add(Integer.toString(n));
	}

	public String toString() {
		return translatedPattern;
	}
	
	/**
	 * Only <, > and double quotes are replaced.
	 */
	public static String toHtmlString(String p) {
		String s = p;
		s = s.replaceAll("<", "&lt;");
		s = s.replaceAll(">", "&gt;");
		s = s.replaceAll("\"", "&quot;");
		return s;
	}
		
	/**
	 * Absorbs another pattern: its lines are appended, and when it is longer its trailing tokens
	 * are copied on, e.g. 5 tokens here and 7 there appends tokens 5 and 6 and sets the count to
	 * 7. Since numberOfTokens is then at least lp's count, min always equals lp's token count.
	 */
	void addMatchingLine(LogPattern lp) {
		
		matchingLines.addAll(lp.matchingLines);
		
		if (lp.numberOfTokens > numberOfTokens) {
			pattern.addAll(lp.pattern.subList(numberOfTokens, lp.numberOfTokens));
			numberOfTokens = lp.numberOfTokens;
		}
		int min = Math.min(lp.numberOfTokens, numberOfTokens);
		if (min > 3 && (min < minNumberOfTokens || minNumberOfTokens == 0))
			minNumberOfTokens = min; 
		
	}
	
	/**
	 * Tries to merge lp2 into lp1 in place and returns whether every compared token pair merged.
	 * It rejects outright when eq demands equal lengths that differ or one pattern is under half
	 * the other, e.g. 4 against 10 tokens. The work happens on a copy, so lp1.pattern is replaced
	 * only on success. With f set, though, the tab alignment below removes tokens from lp1 and lp2
	 * directly, and those removals stay even when the merge fails.
	 */
	public static boolean mergeLogPattern(LogPattern lp1, LogPattern lp2,
			boolean eq, boolean f) {

		boolean match = true;
		LogPattern result = new LogPattern();

		int n1 = lp1.numberOfTokens;
		int n2 = lp2.numberOfTokens;
		if ((n1 != n2 && eq) || n1 < n2 * 0.5
				|| n2 < n1 * 0.5)
			return false;

		result = new LogPattern(new ArrayList(lp1.pattern), lp1.delimiter,
				lp1.patternNr, lp1.numberOfTokens);

		int index1 = 0;
		int index2 = 0;

		// Stops at the end of the shorter pattern; lp1 tokens beyond that stay unchanged and extra
		// lp2 tokens are not added.
		while (index1 < lp1.numberOfTokens & index2 < lp2.numberOfTokens
				& match) {
			OutputToken ot1 = (OutputToken) lp1.pattern.get(index1);
			OutputToken ot2 = (OutputToken) lp2.pattern.get(index2);

			OutputToken otm = OutputToken.mergeOutputTokens(ot1, ot2);

			// With f set, a tab token on one side and a non-tab on the other drops tokens from the
			// non-tab side until its next tab. Neither index advances, so the next pass compares
			// the two tabs.
			if (f) {
				if (ot1.getRegExp().equals("\t") && !ot2.getRegExp().equals("\t")) {
					//advance index2 until ot2.getRegExp().equals("\t")
					while (index2 < lp2.numberOfTokens) {
						OutputToken otTemp = (OutputToken)lp2.pattern.get(index2);
						if (otTemp.getRegExp().equals("\t"))
							break;
						lp2.pattern.remove(index2);
						lp2.numberOfTokens--;
					}					
				}
				else
					if (!ot1.getRegExp().equals("\t") && ot2.getRegExp().equals("\t")) {
						//advance index1 until ot1.getRegExp().equals("\t")
						while (index1 < lp1.numberOfTokens) {
							OutputToken otTemp = (OutputToken)lp1.pattern.get(index1);
							if (otTemp.getRegExp().equals("\t"))
								break;
							lp1.pattern.remove(index1);
							// The copy in result must lose the same token so its indexes stay
							// aligned with lp1.
							result.pattern.remove(index1);
							lp1.numberOfTokens--;
						}
						result.numberOfTokens = lp1.numberOfTokens;
					}
					else {
						if (otm.getRegExp().compareTo(
								"!noMatch!") == 0) {
							match = false;
						} else {
							result.pattern.set(index1, otm);
							index1++;
							index2++;
						}
					}
			}
			 else {
				if (otm.getRegExp().compareTo(
						"!noMatch!") == 0) {
					match = false;
				} else {
					result.pattern.set(index1, otm);
					index1++;
					index2++;
				}
			}
		}

		if (match == true) {

			lp1.pattern = result.pattern;
		}
		return match;
	}
	
	
	/**
	 * Merges from the last tokens backwards, aligning the two patterns at their ends, and stops at
	 * the first pair that cannot merge; earlier tokens keep lp1's values. E.g. 5 tokens against 3
	 * merges pairs (4,2), (3,1), (2,0). The result's matchingLines holds only lp1's pattern
	 * number, and neither input's token list is modified here.
	 */
	public static LogPattern forceMerge(LogPattern lp1, LogPattern lp2) {
		ArrayList p = lp1.pattern.size() > lp1.pattern.size() ?
			lp1.pattern : lp2.pattern;
		LogPattern result = new LogPattern(new ArrayList(lp1.pattern), 
				lp1.delimiter, lp1.patternNr, lp1.numberOfTokens);
		int index1 = lp1.numberOfTokens - 1;
		int index2 = lp2.numberOfTokens - 1;
		for (; index1 >= 0 && index2 >=0; index1--, index2--) {
				OutputToken ot1 = (OutputToken) lp1.pattern.get(index1);
				OutputToken ot2 = (OutputToken) lp2.pattern.get(index2);			
				OutputToken otm = OutputToken.mergeOutputTokens(ot1, ot2);			
				if (otm.getRegExp().compareTo(
						"!noMatch!") == 0) {
					break;					
				}
				else
					result.pattern.set(index1, otm);					
		}
		
		return result;
		
	}
	
	/**
	 * True when the common prefix is as long as lp1's token list. Because getCommonPrefix adds a
	 * wildcard token at the first mismatch, a mismatch on lp1's last token still counts: 3 tokens
	 * with a mismatch at index 2 give a prefix of size 3.
	 */
	public boolean isSubPattern(LogPattern lp1) {
		
		LogPattern lp = getCommonPrefix(this, lp1);	
		if (lp.pattern.size() == lp1.pattern.size())
			return true;
		return false;
		
	}
	
	/**
	 * Merges tokens pairwise from the front up to the shorter length. At the first pair that fails
	 * to merge it appends one \w+ placeholder token and stops, so the prefix length is the
	 * mismatch index plus one. The result copies lp2's matching lines and takes lp1's delimiter;
	 * with zero tokens on either side it is empty.
	 */
	public static LogPattern getCommonPrefix(LogPattern lp1, LogPattern lp2) {
		int min = Math.min(lp1.numberOfTokens, lp2.numberOfTokens);
		
		LogPattern result = new LogPattern();
		ArrayList pref = new ArrayList(min);
		result.pattern = pref;
		result.delimiter = lp1.delimiter;
		result.matchingLines = new ArrayList(lp2.matchingLines);
		result.prefixPattern = "[pref]";
		
		boolean match = true;
		for (int i = 0; i < min && match; i++) {
			OutputToken ot1 = (OutputToken) lp1.pattern.get(i);
			OutputToken ot2 = (OutputToken) lp2.pattern.get(i);
			OutputToken otm = OutputToken.mergeOutputTokens(ot1, ot2);
			if (otm.getRegExp().compareTo(
					"!noMatch!") == 0) {
				match = false;	
				pref.add(new OutputToken("", "\\w+", i, ot1.getDelimiter()));
				result.numberOfTokens = i+1;
			}
			else  {
				pref.add(otm);
				result.numberOfTokens = i + 1;
			}
			
		}		
		return result;
		
	}
	
		
	/**
	 * Runs in two passes. The first keeps delimiter tokens, tokens for which
	 * StringUtil.matchBrackets returns non-empty, tokens read in at least 75% of matching lines,
	 * and tokens read at most once when that still reaches 25%, which needs at most 4 lines; e.g.
	 * with 10 lines a token needs 8 reads.
	 */
	void removeTokens(PatternDetector pd) {
		Pattern letters = Pattern.compile("[a-zA-Z]+");
		Matcher m1 = null;
		Matcher m2 = null;
		int i = 0;
		int n = this.numberOfTokens;
		StringUtil su = new StringUtil();
		String reum = "";
		for (; i < n; ) {
			
			OutputToken ot = (OutputToken)pattern.get(i);
			su.setS(ot.getRegExp());
			reum = su.matchBrackets();		
			if (ot.isDelimiterToken() || !reum.equals("")
					|| ot.getNrOfValuesRead() >= matchingLines.size() * 0.75 || 
					(ot.getNrOfValuesRead() <= 1 && ot.getNrOfValuesRead() >= matchingLines.size() * 0.25)) {
				i++;					
			}
			else {
				// Removing without advancing i lets the next token slide into the same slot.
				pattern.remove(i);
				n--;
				numberOfTokens--;
			}
		}
		// The second pass removes the right token of a neighbour pair that would merge. Both must
		// get an empty matchBrackets result and have no common prefix, the right one needs a space
		// delimiter, and each must have more than 2 values or have been read in under 90% of
		// lines. i then stays so the left token is tested against its new neighbour.
		i = 0;
		n = numberOfTokens - 1;
		while (i < n) {
			
			OutputToken ot1 = (OutputToken)pattern.get(i);
			OutputToken ot2 = (OutputToken)pattern.get(i+1);
			OutputToken otm = OutputToken.mergeOutputTokens(ot1, ot2);
			
			su.setS(ot1.getRegExp());
			reum = su.matchBrackets();		
			String reum1 = reum;
			
			su.setS(ot2.getRegExp());
			reum = su.matchBrackets();	
			String reum2 = reum;
			
			if (!otm.getRegExp().equals("!noMatch!") && reum1.equals("") && 
					reum2.equals("") && !ot1.hasCommonPrefix() && !ot2.hasCommonPrefix() &&
					ot2.getDelimiter().equals(" ") &&
					((ot1.getValues().size() > 2 || ot1.getNrOfValuesRead() < matchingLines.size()*0.9) &&
					(ot2.getValues().size() > 2 || ot2.getNrOfValuesRead() < matchingLines.size()*0.9))) {
				pattern.remove(i+1);
				n--;
				numberOfTokens--;				
			}
			else {				
				i++;
			}
		}
		
	}
	
	/**
	 * Walks the tokens in order. Consecutive date tokens are gathered into one text, each joined
	 * by its own delimiter run, and flushed through reformatDatePattern when a non-date token or
	 * the end arrives. Every other token appends OutputToken.translatePattern for the current line
	 * count.
	 */
	void translatePattern() {
		translatedPattern = "";
		Iterator it = pattern.iterator();
		boolean inDate = false;
		String datePattern = "";
		String datePatternDelimiter = "";
		// A tab delimiter is written as {tab}, so gathered date text holds no raw tab.
		String d = delimiter.compareTo("\t") == 0 ? "{tab}" : delimiter;
		while (it.hasNext()) {
			OutputToken ot = (OutputToken)it.next();
			String td = "";
			// The delimiter repeated getDelOccurences times, e.g. a space and 2 give two spaces.
			for (int i = 0; i < ot.getDelOccurences(); i++)
				td += d;			
			
			if (!ot.getDateString().equals("")) {
				// The delimiter before the first date token is kept apart and placed in front of
				// the whole date by reformatDatePattern.
				if (datePattern.equals(""))
					datePatternDelimiter = td;
				datePattern += (datePattern.equals("") ?
						"" : td) + ot.getDateString();
				inDate = true;
				continue;
			} else {
				OutputToken.TranslatedPattern tp = 
					ot.translatePattern(matchingLines.size());
				String tPattern = tp.getPattern();
				String patternType = tp.getType();
								
				if (!datePattern.equals("")) {
					translatedPattern += 
						reformatDatePattern(datePattern, datePatternDelimiter);						
					datePattern = "";
					datePatternDelimiter = "";
					inDate = false;					
				}				
				translatedPattern += tPattern;			
			}				
		}

		if (inDate)
			translatedPattern += 
				reformatDatePattern(datePattern, datePatternDelimiter);	
		
		// Removes every backslash, so regex escapes from the tokens do not reach the text, then
		// shows any remaining tabs as {tab}.
		translatedPattern = translatedPattern.replaceAll("\\\\", "");		
		translatedPattern = translatedPattern.replaceAll("\t", "{tab}");
		updateZalmerioString();

	}
	
	void updateZalmerioString() {
		String[] zalmerioStrings = new String[] {"{string}", "{date}", 
				"{choice}", "{priority}", "{eoe}", "{eol}", "{tab}", 
				"{number}", "{timestamp}"};
		String d = delimiter.compareTo("\t") == 0 ? "{tab}" : delimiter;
		
		//unite adjacent string tokens
		String s =  "[^=]\\{string\\}(\\s\\{string\\})+";
		// Collapses a run of {string} tokens separated by single whitespace into one, keeping the
		// character in front, which must not be '='; e.g. "x {string} {string}" becomes "x
		// {string}". The matcher is reset after each replace because the text changed.
		Pattern p = Pattern.compile(s);
		Matcher m = p.matcher(translatedPattern);
		while (m.find()) {
			String g = m.group();
			
				translatedPattern = m.replaceFirst(Matcher.quoteReplacement(g.substring(0,	1) + "{string}"));
				m.reset(translatedPattern);				
		}
		
		// A {string} at position 0 has no character before it for the loop to match, so it stays
		// apart; this joins it with the one that follows.
		translatedPattern = translatedPattern.replaceAll("^\\{string\\}\\s\\{string\\}",
			"{string}");
		
		// Doubles every single quote before reformatBrackets inserts its own single quotes.
		translatedPattern = translatedPattern.replaceAll("\\'", "''");
		reformatBrackets();
	
	}
	
	/**
	 * Wraps the opening and closing brace of each {...} group that is not a known keyword in
	 * single quotes. offset counts the quotes inserted so far, since sb grows while match
	 * positions refer to the unchanged translatedPattern; e.g. "{x}" becomes "'{'x'}'". When
	 * matchBrackets returns non-empty for the lazy group, findMatchingBracketIndex finds the
	 * closing brace, and a result of -1 skips the group.
	 */
	private void reformatBrackets() {
		Pattern zalmerioKeyWords = Pattern.compile(
				"(\\{string\\})|(\\{number\\})|(\\{date[^\\}]*\\})|(\\{choice[^\\}]*\\})" +
				"|(\\{priority[^\\}]*\\})|(\\{eoe\\})|(\\{eol\\})|(\\{tab\\})|(\\{timestamp[^\\}]*\\})");

		Pattern p = Pattern.compile("\\{.*?\\}");
		Matcher m = p.matcher(translatedPattern);
		StringUtil su = new StringUtil();
		StringBuffer sb = new StringBuffer(translatedPattern);
		int offset = 0;
		while(m.find()) {
			
			su.setS(m.group());
			if (zalmerioKeyWords.matcher(m.group()).matches())
				continue;
			int start = m.start();
			int end = m.end() - 1;
			if (!su.matchBrackets().equals(""))
				end = findMatchingBracketIndex(translatedPattern, start);
			if (end > start) {
				sb.insert(start + (offset++), '\'');
				sb.insert(start + 1 + (offset++), '\'');
				sb.insert(end + (offset++), '\'');
				sb.insert(end + 1 + (offset++), '\'');
			}
		}
		translatedPattern = sb.toString();
	
	}
	
	/**
	 * Grows a substring one character at a time from begin and returns the index of its last
	 * character once matchBrackets returns empty for it, or -1 when that never happens.
	 */
	private int findMatchingBracketIndex(String str, int begin) {
		StringUtil su = new StringUtil();
		StringBuffer sb = new StringBuffer(str.substring(begin, begin + 1));
		for (int i = begin; i < str.length() - 1; i++) {			
			su.setS(sb.toString());
			if (su.matchBrackets().equals(""))
				return i;
			sb.append(str.charAt(i + 1));			
		}
		return -1;
	}
	
	/**
	 * Wraps a date text in {date, ...}: the span from the first to the last run of letters or
	 * digits goes inside, text before and after stays outside, and del goes in front. E.g. "[ab
	 * cd]" gives del + "[{date, ab cd}]". With no letter or digit the start index stays -1,
	 * substring throws, and the catch returns del followed by {string}.
	 */
	String reformatDatePattern(String dp, String del) {
		try {
			String result = "";
			
			Pattern p = Pattern.compile("[a-zA-Z]+|(\\d)+");
		
			int beginOfFirstMatchingToken = -1; 
			int endOfLastMatchingToken = 0;
					
			String pref = "";
			String suffix = "";
			String group = "";
			
			Matcher m = p.matcher(dp);
			while (m.find()) {
				if (beginOfFirstMatchingToken == -1)
					beginOfFirstMatchingToken = m.start();
				endOfLastMatchingToken = m.end();
			}			
			if (beginOfFirstMatchingToken > 0)
				pref = dp.substring(0, beginOfFirstMatchingToken);
			if (endOfLastMatchingToken < dp.length())
				suffix = dp.substring(endOfLastMatchingToken, dp.length());
	
			result = del + new String(pref) +  "{date, " + 
				dp.substring(beginOfFirstMatchingToken,	endOfLastMatchingToken).trim() + "}" + 
				suffix;
				
			// For a tab delimiter each {tab} inside the date splits it into separate {date, ...}
			// groups; a {tab} at position 0 comes from del and is kept as is.
			if (delimiter.equals("\t")) {
				Pattern ptab = Pattern.compile("\\{tab\\}");
				Matcher mtab = ptab.matcher(result);
				int firstNonTabChar = -1;
				boolean found = mtab.find();
				if (found && mtab.start() == 0) {
					firstNonTabChar = mtab.end();
					String temp = result.substring(firstNonTabChar, result.length());
					temp = temp.replaceAll("\\{tab\\}", "}{tab}{date, ");
					result = result.substring(0, firstNonTabChar) + temp;
				}					
				else
					result = result.replaceAll("\\{tab\\}", "}{tab}{date, ");
			}
			return result;
		} catch (Exception e) {
			log.error("Error reformating date pattern " + dp + "; del=" + del, e);
			return del + "{string}";
		}
	}

	
	/**
	 * Sorts by matchingLines size, largest first.
	 */
	static class LogPatternComparator implements Comparator  {
		public int compare(Object o1, Object o2 ) {
			int n1 = ((LogPattern)o1).matchingLines.size();
			int n2 = ((LogPattern)o2).matchingLines.size();
			return n1 > n2 ? -1 : (n1 == n2 ? 0 : 1);
		}
	}

	public int getNumberOfTokens() {
		return numberOfTokens;
	}

	public int getPatternNr() {
		return patternNr;
	}
	
	ArrayList getPattern() {
		return pattern;
	}
	
	/**
	 * Joins token regexps with the raw delimiter, e.g. a, b, c with a space give "a b c"; an empty
	 * pattern gives an empty string.
	 */
	public String getRegExpPattern() {
		Iterator it = pattern.iterator();
		StringBuffer regexppat = new StringBuffer(); 
		while (it.hasNext()) {
			OutputToken ot = (OutputToken)it.next();
			regexppat.append(ot.getRegExp());
			if (it.hasNext())
				regexppat.append(delimiter);
		}
		return regexppat.toString();		
	}
	
	public String getTranslatedPattern() {
		return translatedPattern;
	}

	public ArrayList getMatchingLines() {
		return matchingLines;
	}

}
