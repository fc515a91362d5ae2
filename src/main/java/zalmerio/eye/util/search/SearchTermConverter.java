/*
 * Converts SearchTerm trees between the numeric term types 1 to 4 and turns their text into
 * strings for a Lucene-based search engine (type 4) and back into display text. convertSearchTerm
 * walks a tree recursively: it copies each parent's settings and hands leaves to
 * convertSearchTerm0, which picks a string converter by the from/to type pair. Type 4 strings pass
 * through one pipeline. Wildcards or regex metacharacters are swapped for placeholder markers,
 * supportLuceneIndexing and parseToLuceneTokens run the text through the analyzer,
 * updateLuceneSpecialChars escapes Lucene syntax, and the singleton indexer's
 * updateToTermSupported adjusts the result. Everything is static, and the configuration, analyzer
 * and indexer are fetched from SearchEngineManager on each call.
 */
package zalmerio.eye.util.search;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexer;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioAnalyzer;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchTermConverter {

	protected static final Logger log = Logger
	.getLogger(SearchTermConverter.class);

	/**
	 * States of the character scanner in convertFromRegExpToLucene; the current state decides how
	 * the next character is read.
	 */
	private static final int REG_EXP_LITERAL_STATE = 1;
	private static final int REG_EXP_CHARS_CHOICE_STATE = 3;
	private static final int REG_EXP_CHARS_FUNC_STATE = 4;
	private static final int REG_EXP_BACKSLASH_STATE = 5;


	/**
	 * Converts one leaf term. It returns null only for a null term string and throws
	 * UnsupportedOperationException when no converter exists for the pair or the converter yields
	 * null; the handled pairs are 1→4, 2→4, 3→4, 3→2 and 4→3.
	 */
	public static SearchTerm convertSearchTerm0(SearchTerm searchTerm, int toTermType){

		String converted = null;

		String searchTermString = searchTerm.getTerm();

		if (searchTermString == null)
			return null;

		int fromTermType = searchTerm.getTermType();

		// The op type is mapped first so both flags below use the target-side value; for example
		// op 4 converted to type 4 becomes -1, so it is neither numerical nor a wildcard search.
		int opType = convertOpType(searchTerm.getTermType(), toTermType, searchTerm.getOpType());

		int stringType = searchTerm.getStringType();

		boolean matchWholeWords = searchTerm.isMatchWholeWords();

		boolean exactMatch = searchTerm.isExactMatch();

		// Op types 7 through 12 count as numerical; such text skips the analyzer, the escaping and
		// the "not" quoting in convertFromSimpleToLucene.
		boolean numericalSearch = (opType >= 7 &&
				opType <= 12);

		boolean addWildcards = opType == 3 && !matchWholeWords;

		String reStart = "XPLGWILDCARDST".toLowerCase();
		String reEnd = "XPLGWILDCARDEND".toLowerCase();

		// The marker wraps the decimal code of '*', giving the lower-case markers around "42".
		String wildcardPlaceholder = reStart+(int)'*'+reEnd;

		switch(fromTermType){

		case 1:
			switch(toTermType){
			case 4:
				if (searchTerm.getStringType() == 3){
					converted = convertFromSimpleDateToLucene(searchTermString);	
				}else if (searchTerm.isRegExp()){
					converted = convertFromRegExpToLuceneRegExp(searchTermString);
				}else{
					// This overrides the term's own flags: with wildcards both are false, so the
					// text is split at wildcards before analysis; without them both are true, so
					// the text is analyzed and escaped as one exact piece.
					matchWholeWords = !addWildcards;
					exactMatch = !addWildcards;

					converted = convertFromSimpleToLucene(searchTermString, exactMatch, numericalSearch);

					if (addWildcards){
						// Example: "foo" with op 3 and no whole-word matching becomes the
						// placeholder, then the converted "foo", then a trailing "*".
						converted = wildcardPlaceholder + converted + "*";
					}	
				}
				break;
			}
			break;
		case 2:
			switch (toTermType){
			case 4:
				// Contains-searches on a regex get ".*" at each end unless already present, e.g.
				// "ab" becomes ".*ab.*" before conversion.
				if (addWildcards){
					if (!searchTermString.startsWith(".*")){
						searchTermString = ".*"+searchTermString;
					}
					if (!searchTermString.endsWith(".*")){
						searchTermString += ".*";
					}
				}
				converted = convertFromRegExpToLuceneRegExp(searchTermString);
				matchWholeWords = true;
				break;
			}
			break;
		case 3:
			switch (toTermType){
			case 4:				
				if (stringType == 3){
					converted = convertFromSimpleDateToLucene(searchTermString);	
				}else if (searchTerm.isRegExp()){
					converted = convertFromRegExpToLuceneRegExp(searchTermString);
				}else{
					converted = convertFromSimpleToLucene(searchTermString, exactMatch, numericalSearch);
				}

				break;
			case 2:
				converted = convertFromSearchEngineToRegExp(searchTerm.getTerm());
				break;
			}
			break;
		case 4:
			switch(toTermType){		
			case 3:
				converted = convertFromLuceneToSearchEngine(searchTermString);
				break;				
			}
			break;

		}

		if (converted == null)
			throw new UnsupportedOperationException("Not supported convert from type "+fromTermType+ " to "+toTermType);

		// The result is always created as a whole-word term; exactMatch and columns come from the
		// source after the flag changes above.
		SearchTerm result = createSearchTerm(converted, toTermType, opType, false, stringType, true);
		result.setExactMatch(exactMatch);
		result.setColumns(searchTerm.getColumns());

		//whole-word terms of type 3 converted to type 4 get op type 1, unless op type is 14 or numerical
		if (searchTerm.getTermType() == 3 && 
				toTermType == 4 &&
				searchTerm.isMatchWholeWords() &&
				opType != 14 &&
				!SearchTerm.isNumericalOpType(opType)){
			result.setOpType(1);
		}


		return result;


	}

	/**
	 * Returns the same instance when the types already match. For a parent, each child is
	 * converted recursively; children that throw or give null are dropped, a single-child parent
	 * returns the converted child itself (without the parent's not flag or columns), and a parent
	 * left with no children gives null.
	 */
	public static SearchTerm convertSearchTerm(SearchTerm term, int toTermType){
		if (term == null)
			return null;

		if (term.getTermType() == toTermType)
			return term;

		SearchTerm result = null;

		if (term.hasChildren()){

			result = new SearchTerm();
			result.setTermType(toTermType);
			result.setOpType(term.getOpType());
			result.setChildrenOperator(term.getChildrenOperator());
			result.setMatchWholeWords(term.isMatchWholeWords());
			result.setNot(term.isNot);
			result.setRegExp(term.isRegExp());
			result.setColumns(term.getColumns());
			result.setExactMatch(term.isExactMatch());

			SearchTerm[] terms = term.getChildren();
			for (int i = 0; i < terms.length; i++){
				// An exception from one child, such as an unsupported conversion, only drops that
				// child and does not stop the rest of the tree.
				try {
					SearchTerm childTerm = convertSearchTerm(terms[i], toTermType);
					if (childTerm != null){

						if (terms.length == 1)
							return childTerm;
						else
							result.addSearchTerm(childTerm);	
					}
				} catch (Exception e) {
				}
			}

			if (!result.hasChildren())
				return null;

		}else{
			int opType = convertOpType(term.getTermType(), toTermType, term.getOpType());

			result = convertSearchTerm0(term, toTermType);

			if (result == null)
				return null;

			result.setColumns(term.getColumns());

			//whole-word terms of type 3 converted to type 4 get op type 1, unless op type is 14 or numerical
			if (term.getTermType() == 3 && 
					toTermType == 4 &&
					term.isMatchWholeWords() &&
					opType != 14 &&
					!SearchTerm.isNumericalOpType(opType)){
				result.setOpType(1);
			}
		}

		return result;
	}

	/**
	 * Op types 2 and 4 are mapped to -1 for search engine terms (type 4).
	 */
	public static int convertOpType(int fromTermType, int toTermType, int opType){

		// Example: op 2 converted to type 4 gives -1, while op 2 converted to type 2 stays 2.
		if (toTermType == 4){
			if (opType == 4 ||
					opType == 2){
				return -1;
			}			
		}

		return opType;
	}

	public static final SearchTerm createSearchTerm(String term, int toTermType, int defaultOpType){
		return createSearchTerm(term, toTermType, defaultOpType, false, 1, false);
	}

	public static final SearchTerm createSearchTerm(String term, int toTermType, int defaultOpType, int stringType){
		return createSearchTerm(term, toTermType, defaultOpType, false, stringType, false);
	}

	/**
	 * Types 1, 3 and 4 build a leaf directly. Type 2 splits the text on '|' and ignores stringType
	 * and matchWholeWords. Any other type gives null.
	 */
	public static final SearchTerm createSearchTerm(String term, int toTermType, int defaultOpType, boolean useAllWords, int stringType, boolean matchWholeWords){
		switch(toTermType){
		case 1:
			return new SearchTerm(term, toTermType, defaultOpType, stringType, matchWholeWords);
		case 2:
			return splitRegExpStringToTerms(term, defaultOpType);
		case 4:
			return new SearchTerm(term, toTermType, defaultOpType, stringType, matchWholeWords);
		case 3:
			return new SearchTerm(term, toTermType, defaultOpType, stringType, matchWholeWords);
		}
		return null;
	}

	/**
	 * Splits on whitespace. A quoted run becomes one phrase child with op 1, e.g. `"big dog" cat`
	 * gives "big dog" and "cat". If a quote is never closed, the words after it are not added. A
	 * null string gives an empty parent that carries only the term and string types.
	 */
	public static SearchTerm splitSearchStringToTerms(String s, int termType, int childrenOperator, int defaultOpType, int stringType, boolean matchWholeWords){
		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setTermType(termType);
		searchTerm.setStringType(stringType);

		if (s != null){
			boolean inTerm = false;

			StringTokenizer tokens = new StringTokenizer(s.trim());

			String word = null;

			int numTokens = tokens.countTokens();
			int i = 0;

			while (tokens.hasMoreTokens()){
				String token = tokens.nextToken();

				if (inTerm){

					if (token.endsWith("\"")){
						token = token.substring(0, token.length() - 1);

						word += " "+ token;
						searchTerm.addSearchTerm(new SearchTerm(word, termType, 1, stringType, matchWholeWords), childrenOperator);
						inTerm = false;
					}else{
						word += " "+ token;
					}
				}else if (token.startsWith("\"")){
					inTerm = true;

					token = token.substring(1);

					if (token.endsWith("\"")){
						inTerm = false;

						token = token.substring(0, token.length() - 1);

						word = token;
						searchTerm.addSearchTerm(new SearchTerm(word, termType, 1, stringType, matchWholeWords), childrenOperator);
					}else{
						word = token;
					}
				}else{
					int op = defaultOpType;
					int cop = childrenOperator;
					// numTokens and i count the words inside quotes too, so positions refer to raw
					// whitespace tokens. Example: type 4, op 3, "a b c" gives a with op 6, b with
					// op 1 and c with op 5, joined with operator 1.
					if (termType == 4
							&& numTokens > 1){
						cop = 1;

						//first token gets op 6, last token op 5, the ones between op 1
						if (op == 3){
							if (i == 0)
								op = 6;
							else if (i == numTokens -1){
								op = 5;
							}
							else{
								op = 1;
							}
						}
					}

					searchTerm.addSearchTerm(new SearchTerm(token, termType, op, stringType, matchWholeWords), cop);
				}

				i++;
			}
		}

		// A single child is returned in place of its wrapper, so callers get a leaf for one-word
		// input.
		if (searchTerm.hasChildren()){
			if (searchTerm.getChildren().length == 1){
				searchTerm = searchTerm.getChildren()[0];
			}
		}

		return searchTerm;

	}

	/**
	 * A term wrapped in '*' on both sides loses them and is forced to op 3. Pieces split on '|'
	 * are trimmed, and a piece ending in a backslash is rejoined with the next by '|', so "a\|b|c"
	 * gives the groups "a\|b" and "c", combined with operator 2.
	 */
	public static SearchTerm splitRegExpStringToTerms(String term, int opType){
		boolean isContain = term.startsWith("*") && term.endsWith("*");
		if (isContain){
			term = term.substring(1, term.length()-1);
			opType = 3;
		}

		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setChildrenOperator(2);
		searchTerm.setTermType(2);

		if (term != null){
			String[] terms = term.split("\\|");

			ArrayList list = new ArrayList();

			String group = "";
			for (int i = 0; i < terms.length; i++){
				group += terms[i].trim();

				if (!group.endsWith("\\")){
					list.add(group);
					group = "";
				}else{
					group += "|";
				}

			}

			String[] groups = (String[])list.toArray(new String[list.size()]);


			for (int i = 0; i < groups.length; i++){
				try {
					// A group whose SearchTerm construction throws is skipped.
					searchTerm.addSearchTerm(new SearchTerm(groups[i], 2, opType));
				} catch (Exception e) {

				}
			}

			if (searchTerm.hasChildren()){
				if (searchTerm.getChildren().length == 1){
					searchTerm = searchTerm.getChildren()[0];
				}
			}
			return searchTerm;
		}


		return searchTerm;
	}

	/**
	 * Runs of whitespace are collapsed to single spaces. isContain is read from the raw input
	 * before that, so leading or trailing '*' decide it.
	 */
	public static String convertFromSimpleToLucene(String terms, boolean exactMatch, boolean numericalSearch){
		boolean isContain = terms.startsWith("*") && terms.endsWith("*");

		StringTokenizer tokens = new StringTokenizer(terms);
		StringBuffer buffer = new StringBuffer();
		while(tokens.hasMoreTokens()){
			String token = tokens.nextToken();
			if (token.length()>0){
				if (buffer.length() > 0)
					buffer.append(" ");

				buffer.append(token);
			}

		}

		terms = buffer.toString();

		if (!numericalSearch){
			terms = supportLuceneIndexing(terms, isContain, exactMatch);

			if (terms != null)
				terms = terms.trim();

			terms = updateLuceneSpecialChars(terms, exactMatch);

			// The check ignores case, but only the lower-case " not " is wrapped in quotes, and
			// only when exactMatch is false.
			if (terms.toLowerCase().indexOf(" not ") != -1 && !exactMatch){
				terms = ZalmerioUtil.replaceAll(terms, " not ", " \"not\" ");
			}	
		}

		terms = SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(terms);

		return terms;
	}

	/**
	 * '.' is escaped first so the dots added by ".*" and ".?" are not escaped again; for example
	 * "a.b*" becomes "a\.b.*".
	 */
	public static String convertFromSearchEngineToRegExp(String term){

		term = ZalmerioUtil.replaceAll(term, ".", "\\.");
		term = term.replaceAll("\\*", ".*");
		term = term.replaceAll("\\?", ".?");
		term = ZalmerioUtil.replaceAll(term, "+", "\\+");

		return term;
	}

	/**
	 * Date terms are only upper-cased.
	 */
	public static String convertFromSimpleDateToLucene(String terms){
		terms = terms.toUpperCase();
		return terms;
	}

	/**
	 * Approximates a regex with Lucene wildcards. '.' and character classes become '?', a '*' or
	 * '?' quantifier replaces the previous character, '+' adds '*', a {..} quantifier turns the
	 * previous character into '*', and parentheses are dropped. Examples: "a.c" gives "a?c",
	 * "ab+c" gives "ab*c" and "[abc]d" gives "?d".
	 */
	public static String convertFromRegExpToLucene(String term){
		int state = REG_EXP_LITERAL_STATE;
		StringBuffer buffer = new StringBuffer();

		int groupCount = 0;

		for (int i = 0; i < term.length(); i++){
			char c = term.charAt(i);

			switch (state){
			case REG_EXP_LITERAL_STATE:
				switch (c){
				case '.':
					buffer.append("?");
					break;
				case '[':
					state = REG_EXP_CHARS_CHOICE_STATE;
					groupCount = 1;
					break;
				case '+':
					if (buffer.length() == 0)
						buffer.append("*");
					else{
						if (buffer.charAt(buffer.length()-1) != ' ')
							buffer.append("*");
					}
					break;
				case '(':
					break;
				case ')':
					break;
				case '{':
					state = REG_EXP_CHARS_FUNC_STATE;
					break;
				case '\\':
					state = REG_EXP_BACKSLASH_STATE;
					break;
				case '*':
					if (buffer.length() == 0)
						buffer.append("*");
					else{
						if (buffer.charAt(buffer.length()-1)!=' ')
							buffer.setCharAt(buffer.length()-1, '*');
					}
					break;
				case '?':
					if (buffer.length() == 0)
						buffer.append("?");
					else{
						if (buffer.charAt(buffer.length()-1)!=' ')
							buffer.setCharAt(buffer.length()-1, '?');
					}
					break;
				default:
					buffer.append(c);
				}
				break;
			case REG_EXP_BACKSLASH_STATE:
				state = REG_EXP_LITERAL_STATE;

				switch(c){
				case 'd':
				case 'D':
				case 'S':
				case 'w':
				case 'W':
				case 'a':
				case 'f':
				case 'e':
					buffer.append("?");
					break;
				case 't':
				case 'n':
				case 'r':
				case 's':
					if (buffer.length()>0 && buffer.charAt(buffer.length()-1)!=' ')
						buffer.append(' ');

					break;
				// Collects the name between the braces after \p, skipping spaces before '{';
				// "space" or "blank" gives a space and any other name gives '?'.
				case 'p':
					{
						int j = i;
						StringBuffer funcBuf = new StringBuffer();
						boolean inFunc = false;
						boolean finished = false;
						char tmp = 0xFFFF;
						while (!finished){					
							j++;
							if (j >= term.length()){
								break;
							}
							tmp = term.charAt(j);

							if (!inFunc){
								switch (tmp){
								case '{':
									inFunc = true;
									break;
								case ' ':
									break;
								default:
									finished = true;
								}
								continue;
							}

							switch(tmp){
							case '}':
								finished = true;
								i = j+1;
								break;
							default:
								funcBuf.append(tmp);
							}
						}

						String func = funcBuf.toString().trim();
						if (func.equalsIgnoreCase("space") ||
								func.equalsIgnoreCase("blank")){
							buffer.append(" ");
						}else{
							buffer.append("?");
						}
					}
					break;
				case 'x':
					{
						for (int j = 0; j < 2; j++){
							i++;
							if (i >= term.length())
								break;
						}
					}
					buffer.append("?");
					break;
				case 'u':
					{
						for (int j = 0; j < 4; j++){
							i++;
							if (i >= term.length())
								break;
						}
					}
					buffer.append("?");
					break;
				// Reads up to two more octal digits after the leading '0', so "\012x" gives "?x".
				case '0':
					{
						int j = i;
						char tmp = term.charAt(j);
						if (tmp >= '0' && tmp <= '3'){
							if (j < term.length()-1){
								j++;

								tmp = term.charAt(j);
								if (tmp >= '0' && tmp <= '7'){
									if (j < term.length()-1){
										j++;
										tmp = term.charAt(j);
										if (tmp >= '0' && tmp <= '7'){
											i = j;
										}else
											i = j - 1;
									}else{
										i = j;
									}
								}else
									i = j - 1;
							}else{
								i = j;
							}
						}else{
							if (j < term.length()-1){
								j++;
								tmp = term.charAt(j);
								if (tmp >= '0' && tmp <= '7'){
									i = j;
								}else{
									i = j - 1;
								}
							}else{
								i = j;
							}
						}
					}
					buffer.append("?");
					break;
				// Copies the text after \Q up to "\E" as it stands, with any other backslash pair
				// copied whole, so "\Qa.b\E" gives "a.b".
				case 'Q':
					{
						int j = i;

						char tmp = 0xFFFF;
						while(true){
							j++;
							if (j >= term.length())
								break;

							tmp = term.charAt(j);

							if (tmp != '\\'){
								buffer.append(tmp);
								continue;
							}

							j++;
							if (j >= term.length()){
								buffer.append(tmp);
								continue;
							}

							tmp = term.charAt(j);

							if (tmp == 'E'){
								i = j;
								break;
							}

							buffer.append("\\");
							buffer.append(tmp);
						}

					}
					state = REG_EXP_LITERAL_STATE;
					break;
				default:
					buffer.append(c);
				}
				break;

			// Characters inside brackets are dropped until the bracket count returns to zero, and
			// then one '?' is written; an escaped character is skipped so "\]" does not close the
			// class.
			case REG_EXP_CHARS_CHOICE_STATE:
				switch(c){
				case '[':
					groupCount++;
				case ']':
					groupCount--;	
					if (groupCount == 0){
						state = REG_EXP_LITERAL_STATE;
						buffer.append("?");						
					}
					break;
				case '\\':
					if (i < term.length() - 1){
						i++;
						c = term.charAt(i);
					}
					break;
				}
				break;
			// The contents of {..} are dropped, and on '}' the previous character becomes '*', so
			// "ab{2}" gives "a*".
			case REG_EXP_CHARS_FUNC_STATE:
				switch(c){
				case '}':
					state = REG_EXP_LITERAL_STATE;
					if (buffer.length() > 0 && buffer.charAt(buffer.length()-1) != ' ')
						buffer.setCharAt(buffer.length()-1, '*');

					break;
				}
				break;

			}
		}

		String result = buffer.toString();
		// The length check keeps a lone "*" from being stripped to an empty string.
		boolean isContain = result.length() > 1 && result.startsWith("*") && result.endsWith("*");
		if (isContain){
			result = result.substring(1, result.length()-1);	
		}

		result = supportLuceneIndexing(result, isContain);
		
		result = updateLuceneSpecialChars(result);

		result = SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(result);

		return result;
	}

	public static void main(String[] args) {
		System.out.println(convertFromRegExpToLuceneRegExp("\\"));
	}
	
	/**
	 * Each regex metacharacter becomes "XPLGRESTART" + its decimal char code + "XPLGREEND", for
	 * example '.' gives the code 46. No '*' or '?' is left for the wildcard split in
	 * supportLuceneIndexing, and updateLuceneSpecialChars does not escape these characters; the
	 * markers are not turned back here.
	 */
	public static String convertFromRegExpToLuceneRegExp(String term){
		StringBuffer buffer = new StringBuffer();

		String reStart = "XPLGRESTART";
		String reEnd = "XPLGREEND";

		for (int i = 0; i < term.length(); i++){
			char c = term.charAt(i);
			int cValue = c;
			String placeholder = reStart+String.valueOf(cValue)+reEnd;
			switch(c){

			case '*':
			case '+':
			case '?':
			case '|':
			case '{':
			case '}':
			case '.':
			case '[':
			case ']':
			case '-':
			case '(':
			case ')':
			case '^':
			case '\\':
				buffer.append(placeholder);
				break;
			default:
				buffer.append(c);
			}
		}

		String result = buffer.toString();
		
		boolean isContain = result.startsWith("*") && result.endsWith("*");
		if (isContain){
			result = result.substring(1, result.length()-1);	
		}
		
		result = supportLuceneIndexing(result, isContain);
		
		result = updateLuceneSpecialChars(result);

		result = SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(result);
		
		return result;
	}

	/**
	 * Removes the backslash before Lucene special characters other than '*' and '?' and before
	 * "&&" and "||", so "a\-b" gives "a-b" while "a\*" is kept. An empty result gives null, which
	 * makes convertSearchTerm0 throw.
	 */
	public static String convertFromLuceneToSearchEngine(String term){
		term = term.replaceAll("\\\\([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:&&[^*?]])|\\\\(\\&\\&)|\\\\(\\|\\|)", "$1$2$3");

		if (term.length() == 0)
			return null;

		return term;
	}

	/**
	 * Splits the text at wildcards and analyzes it, gives null when nothing is left, then escapes
	 * the result and lets the indexer adjust it.
	 */
	public static String convertFromSearchEngineToLucene(String term){
		term = supportLuceneIndexing(term, false);

		if (term.length() == 0)
			return null;

		term = updateLuceneSpecialChars(term);

		term = SearchEngineManager.getInstance().getSingeltonIndexer().updateToTermSupported(term);

		return term;
	}

	/**
	 * Only one level is joined: children are formatted as leaves, so a nested parent adds only its
	 * own term text. Example: a type 3 parent with operator 2 and op 3 children a and b gives "a
	 * or b".
	 */
	public static String getFormattedTerm(SearchTerm term){
		if (term == null)
			return "";

		if (!term.hasChildren())
			return getFormattedLeafTerm(term);

		SearchTerm[] terms = term.getChildren();

		StringBuffer sb = new StringBuffer("");

		for (int i = 0; i < terms.length; i++){
			if (i > 0){
				switch (term.getChildrenOperator()){
				case 1:
					switch (term.getTermType()){
					case 1:
					case 3:
					case 2:
					case 4:
						sb.append(" and");
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (term.getTermType()){
					case 1:
					case 3:
					case 4:
						sb.append(" or");
						break;
					case 2:
						sb.append("|");
						break;
					default:
						break;
					}
					break;
				}
			}

			if (sb.length() > 0)
				sb.append(" ");

			sb.append(getFormattedLeafTerm(terms[i]));
		}

		return sb.toString().trim();
	}

	/**
	 * Type 3 terms with op 1 are quoted. For type 4 terms not matched as whole words, op 1 removes
	 * Lucene escapes unless the term is a regex, and ops 3, 5 and 6 add '*' at both ends, the end
	 * or the start; for example op 5 "abc" gives "abc*". Type 1 adds both '*' only for op 3.
	 */
	public static String getFormattedLeafTerm(SearchTerm term){
		String result = term.getTerm();

		if (result == null || result.length() == 0){
			return "";
		}

		switch(term.getTermType()){
		case 2:
			break;
		case 3:
			if (term.getOpType() == 1){
				result = "\""+result+"\"";
			}
			break;
		case 4:
			if (term.getOpType() == 1 &&
					!DefaultSearcher.isRegExp(term) &&
					!term.isMatchWholeWords()){
				result = convertFromLuceneToSearchEngine(result);
			}
			if (term.getOpType() == 3 &&
					!term.isMatchWholeWords()){
				result = (result.startsWith("*")? "":"*")+result+(result.endsWith("*")? "":"*");
			}
			if (term.getOpType() == 5 &&
					!term.isMatchWholeWords()){
				result = result+(result.endsWith("*")? "":"*");
			}

			if (term.getOpType() == 6 &&
					!term.isMatchWholeWords()){
				result = (result.startsWith("*")? "":"*")+result;
			}
			break;
		case 1:
			if (term.getOpType() == 3 &&
					!term.isMatchWholeWords()){
				result = (result.startsWith("*")? "":"*")+result+(result.endsWith("*")? "":"*");
			}
			break;
		}

		return result;
	}

	public static String supportLuceneIndexing(String term, boolean isContain){
		return supportLuceneIndexing(term, isContain, false);
	}

	/**
	 * Uses the default indexer's analyzer when it is a DefaultIndexer, otherwise a new
	 * ZalmerioAnalyzer. With exactMatch, the whole term is analyzed in one pass with no wildcard
	 * handling. Otherwise the text is cut at each '*' and '?', each piece is analyzed on its own,
	 * and the wildcard is appended after that piece. A piece that starts with a space or a
	 * configured special character is set apart by a space.
	 */
	public static String supportLuceneIndexing(String term, boolean isContain, boolean exactMatch){
		SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();
		ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();

		IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		if (adapter instanceof DefaultIndexer){
			analyzer = ((DefaultIndexer)adapter).getAnalyzer();
		} 

		if (exactMatch){
			return parseToLuceneTokens(searchEngineConfig, analyzer, term, "", false, isContain);
		}else{
			Pattern wildcard = Pattern.compile("[\\*\\?]");
			Matcher matcher = wildcard.matcher(term);
			String match = "";
			int end = 0;
			StringBuffer buffer = new StringBuffer();

			boolean usewildcard = false;

			boolean seperateTokens = false;
			boolean spaceAdded = false;

			String lastGroup = null;

			// Trace "foo*bar", taking the analyzer as keeping both words: "foo" is written with
			// "*" after it; then "bar" follows with no space, so that "*" is replaced by its
			// placeholder and the result is "foo", the placeholder, then "bar". A wildcard
			// followed by a space or at the end stays a plain '*'.
			while(matcher.find()){
				String group = matcher.group();
				usewildcard = true;

				match = term.substring(end, matcher.start());

				seperateTokens = false;
				if (match.length() > 0){
					char c = match.charAt(0);

					if (searchEngineConfig.isSpecialChar(c)){
						seperateTokens = true;
					}else
						seperateTokens = false;

					if (match.startsWith(" ") || seperateTokens){
						buffer.append(" ");
						spaceAdded = true;
					}else{
						spaceAdded = false;
					}

					String luceneTokens = parseToLuceneTokens(searchEngineConfig, analyzer, match, group, usewildcard, isContain);

					//a wildcard directly between two tokens replaces the last char with its placeholder
					if (!spaceAdded && lastGroup != null && luceneTokens != null && luceneTokens.length() > 0 &&
							luceneTokens.charAt(0) != ' '){
						String wc = getWildcardPlaceholder(lastGroup);

						buffer.replace(buffer.length()-1, buffer.length(), wc);
					}
					buffer.append(luceneTokens);

					lastGroup = group;
				}else{
					if (group != null){
						// A wildcard at the very start also becomes a placeholder; wildcards with
						// no text before them later on, as in "a**", are written plainly.
						if (end == 0 && group.length() == 1){
							String wc = getWildcardPlaceholder(group);
							buffer.append(wc);
						}else{
							buffer.append(group);
						}
					}
					lastGroup = null;
				}

				end = matcher.end();
			}

			match = term.substring(end, term.length());

			seperateTokens = false;

			if (match.length() > 0){
				char c = match.charAt(0);

				if (searchEngineConfig.isSpecialChar(c)){
					seperateTokens = true;
				}else
					seperateTokens = false;

				if (match.startsWith(" ") || seperateTokens){
					buffer.append(" ");
					spaceAdded = true;
				}else{
					spaceAdded = false;
				}

				if (!exactMatch){
					// Outer parentheses around the last piece are removed before analysis.
					if (match.startsWith("(") && match.endsWith(")")){
						match = match.substring(1, match.length()-1);
					}
				}

				String luceneTokens = parseToLuceneTokens(searchEngineConfig, analyzer, match, "", usewildcard, isContain);

				if (!spaceAdded && lastGroup != null && luceneTokens != null && luceneTokens.length() > 0 &&
						luceneTokens.charAt(0) != ' '){
					String wc = getWildcardPlaceholder(lastGroup);
					buffer.replace(buffer.length()-1, buffer.length(), wc);
				}
				buffer.append(luceneTokens);
			}

			return buffer.toString();
		}
	}

	/**
	 * Only the first character's code is used, between upper-case markers, so "?" gives code 63.
	 */
	protected static String getWildcardPlaceholder(String group){
		char c = group.charAt(0);
		int cValue = c;
		String wcStart = "XPLGWILDCARDST"; 
		String wcEnd = "XPLGWILDCARDEND"; 
		return wcStart+String.valueOf(cValue)+wcEnd;
	}
	/**
	 * Joins the analyzer's terms for match with single spaces. It then adds a space if match ends
	 * in one and another if the last term ends in a configured special character, and appends the
	 * wildcard group last; "Foo Bar " with group "*" gives the terms, a space, then "*".
	 */
	private static String parseToLuceneTokens(SearchEngineConfiguration searchEngineConfig, ZalmerioAnalyzer analyzer, 
			String match, String group, boolean usewildcard, boolean isContain){
		StringBuffer buffer = new StringBuffer();

		Reader r = new StringReader(match);

		TokenStream in = analyzer.tokenStream("", r);

		String token = null;

		String lastToken = null;
		int tokensCount = 0;

		while (true){
			try {
				if (!in.incrementToken()){
					if (match.endsWith(" ")){
						buffer.append(" ");
					}

					boolean appendSpace = false;
					if (lastToken != null && lastToken.length() > 0){
						char c = lastToken.charAt(lastToken.length() - 1);

						if (searchEngineConfig.isSpecialChar(c)){
							appendSpace = true;
						}else
							appendSpace = false;

					}

					if (appendSpace)
						buffer.append(" ");

					buffer.append(group);

					String result = buffer.toString();

					return result;
				}

				if (in.hasAttribute(TermAttribute.class)){
					TermAttribute termAttribute = (TermAttribute) in.getAttribute(TermAttribute.class);
					token = termAttribute.term();

					tokensCount++;
					if (buffer.length() > 0){
						buffer.append(" ");
					}
					buffer.append(token);
				}

			} catch (Exception e) {
				log.error("Failed to parse to lucense tokens", e);
			}

			// lastToken keeps its earlier value when a step yields no TermAttribute.
			lastToken = token;
		}
	}

	public static String updateLuceneSpecialChars(String str){
		return updateLuceneSpecialChars(str, false);
	}

	/**
	 * Three passes. An already-escaped special has its backslash swapped for a marker, every
	 * special including a backslash is then escaped, and the markers are removed. So "a-b" and
	 * "a\-b" both give "a\-b". '*' and '?' are escaped only with exactMatch, so without it "a*"
	 * stays "a*" and "\*" loses its backslash.
	 */
	public static String updateLuceneSpecialChars(String str, boolean exactMatch){
		str = str.replaceAll("\\\\(([\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:\\*\\?])|(\\&\\&)|(\\|\\|))", "XPLGBACKSLASH$1");
		if (exactMatch){
			str = str.replaceAll("([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:\\*\\?])|(\\&\\&)|(\\|\\|)", "\\\\$0");
		}else{
			str = str.replaceAll("([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:&&[^*?]])|(\\&\\&)|(\\|\\|)", "\\\\$0");
		}

		str = str.replaceAll("XPLGBACKSLASH", "");

		return str;
	}

	/**
	 * Drops the backslash before specials other than '*' and '?', so "a\(b\)" gives "a(b)".
	 */
	public static String removeLuceneEscapeChars(String str){
		return str.replaceAll("(\\\\)(([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:&&[^*?]])|(\\&\\&)|(\\|\\|))", "$2");

	}

	/**
	 * One leading wildcard, and then one trailing wildcard, are ignored, so "*abc*" and "*" give
	 * false while "a*c" and "**a" give true.
	 */
	public static boolean containsWildcards(String str){
		if (str.startsWith("*") || str.startsWith("?") ){
			str = str.substring(1, (str.length() > 1 && (str.endsWith("*") || str.endsWith("?")))? str.length() -1 : str.length());
		}
		if (str.indexOf("*") != -1 || str.indexOf("?") != -1){
			return true;
		}	

		return false;
	}
	
}
