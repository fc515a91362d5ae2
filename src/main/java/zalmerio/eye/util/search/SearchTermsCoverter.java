/*
 * Converts search queries between four numbered term types: type 1 and type 2 text (type 2 is
 * written as a regular expression) into type 4 Lucene query text, type 3 whitespace-and-quote text
 * into type 2 regular expressions or into type 4, and type 4 back into type 3. String input is
 * parsed into SearchTerm trees, and each leaf is rewritten by string substitution or, for regular
 * expressions, by a character state machine. The pieces are then joined back into a
 * SearchTermsCollection. Text bound for Lucene goes through supportLuceneIndexing, which runs
 * every stretch between * and ? wildcards through the default indexer's analyzer, and then through
 * updateLuceneSpecialChars, which escapes Lucene metacharacters. Throughout, op type 1 goes with
 * quoted exact text and op type 3 with star-wrapped contains text. The class holds no mutable
 * state, and the analyzer is looked up again on each call.
 */
package zalmerio.eye.util.search;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexer;
import zalmerio.eye.data.index.adapters.defaultadapter.ZalmerioAnalyzer;

public class SearchTermsCoverter {

	/**
	 * States of the character scanner in convertFromRegExpToLucene(SearchTerm): plain literal
	 * text, inside a [...] class, inside a {...} quantifier, and just after a backslash. The
	 * scanner starts in the literal state and returns to it after each escape, class or
	 * quantifier.
	 */
	private static final int REG_EXP_LITERAL_STATE = 1;
	private static final int REG_EXP_GROUP_STATE = 2;
	private static final int REG_EXP_CHARS_CHOICE_STATE = 3;
	private static final int REG_EXP_CHARS_FUNC_STATE = 4;
	private static final int REG_EXP_BACKSLASH_STATE = 5;

	/**
	 * Convert String search term to a proper search terms collection
	 * @param terms String term
	 * @param fromTermType term type of the source term
	 * @param toTermType term type to convert to
	 * @return converted collection
	 */
	public static SearchTermsCollection convertSearchTerm(String terms,int fromTermType, int toTermType){
		// Supported pairs are (1,4), (2,4), (3,2), (3,4) and (4,3). Any other pair leaves result
		// null and ends in UnsupportedOperationException, so asking for 4 to 2, for example,
		// throws.
		SearchTermsCollection result = null;
		switch(fromTermType){
			case 1:
				switch(toTermType){
					case 4:
						result = convertFromSimpleToLucene(terms);
						break;
				}
				break;
			case 2:
				switch(toTermType){
					case 4:
						result = convertFromRegExpToLucene(terms);
						break;
				}
				break;
			case 3:
				switch(toTermType){
					case 2:
						result = convertFromSearchEngineToRegExp(terms);
						break;
					case 4:
						result = convertFromSearchEngineToLucene(terms);
						break;
				}
				break;
			case 4:
				switch(toTermType){
					case 3:
						result = convertFromLuceneToSearchEngine(terms);
						break;
				}
				break;
		}
		if (result == null){
			throw new UnsupportedOperationException("Not supported convert from type "+fromTermType+" to "+toTermType);
		}
		return result;
	}
	
	public static SearchTermsCollection convertSearchTerm(SearchTerm term, int toTermType){
		// A tree is converted node by node so its structure and flags survive. A leaf is rendered
		// back to text, so its op type becomes quotes or stars, and is then re-parsed by the
		// string dispatcher with the leaf's own type as the source type.
		if (term.hasChildren()){
			SearchTerm newTerm = convertSearchTermTree(term, toTermType);
			SearchTermsCollection col = new SearchTermsCollection(toTermType);
			if (newTerm != null){
				col.addSearchTerm(newTerm);
			}
			// A tree whose children all convert to null yields an empty collection rather than
			// null.
			return col;
		}
		return convertSearchTerm(getFormattedTerm(term),term.getTermType(),toTermType);
	}

	
	public static SearchTerm convertSearchTermTree(SearchTerm term, int toTermType){
		SearchTerm result = null;
		if (term.hasChildren()){
			// The new parent copies the op type, children operator, columns and the not, regexp
			// and exact-match flags; only the children are converted.
			result = new SearchTerm();
			result.setTermType(toTermType);
			result.setOpType(term.getOpType());
			result.setChildrenOperator(term.getChildrenOperator());
			result.setColumns(term.getColumns());
			result.setNot(term.isNot());
			result.setRegExp(term.isRegExp());
			result.setExactMatch(term.isExactMatch());
			SearchTerm[] terms = term.getChildren();
			for (int i=0;i<terms.length;i++){
				SearchTerm childTerm = convertSearchTermTree(terms[i],toTermType);
				if (childTerm != null){
					// A node with a single child collapses to that converted child, which drops
					// the parent's own flags. With several children, a child whose add throws is
					// silently left out.
					if (terms.length == 1){
						return childTerm;
					} else {
						try{
							result.addSearchTerm(childTerm);
						} catch(Exception ex){}
					}
				}
			}
			// A parent none of whose children converted is reported as null, so the recursion
			// above skips it.
			if (!result.hasChildren()){
				return null;
			}
		} else {
			// A leaf goes through the string converters, which throw UnsupportedOperationException
			// for an unsupported type pair; only the first term of the returned collection is
			// kept.
			SearchTermsCollection col = convertSearchTerm(getFormattedTerm(term),term.getTermType(), toTermType);
			if (col != null && col.getSearchTermsCount() > 0){
				result = col.getSearchTermAt(0);
			}
		}
		return result;
	}
	
	public static String getFormattedTerm(SearchTerm term){
		if (!term.hasChildren()){
			return getFormattedLeafTerm(term);
		}
		SearchTerm[] terms = term.getChildren();
		// Children are rendered recursively and separated by one space when the children operator
		// is 1 or 2 and the term type is 1 to 4. Any other combination joins them with no
		// separator, so children a and b become ab.
		StringBuffer sb = new StringBuffer("");
		for (int i=0;i<terms.length;i++){
			if (i > 0){
				switch(term.getChildrenOperator()){
					case 1:
						switch(term.getTermType()){
							case 1:
							case 2:
							case 3:
							case 4:
								sb.append(" ");
								break;
						}
						break;
						
					case 2:
						switch(term.getTermType()){
							case 1:
							case 2:
							case 4:
								sb.append(" ");
								break;
							case 3:
								sb.append(" ");
								break;
						}
						break;
						
				}
			}
			sb.append(getFormattedTerm(terms[i]));
		}
		return sb.toString();
	}

	public static String getFormattedLeafTerm(SearchTerm term){
		String result = term.getTerm();
		// Null or empty text renders as an empty string whatever the op type, so no bare ** or
		// empty quotes are produced.
		if (result == null || result.length() == 0){
			return "";
		}
		// Op type 3 on types 1 and 2 adds surrounding stars (foo becomes *foo*), and op type 1 on
		// types 3 and 4 adds surrounding double quotes. Other combinations return the text
		// unchanged.
		switch(term.getTermType()){
			case 1:
			case 2:
				if (term.getOpType() == 3){
					result = "*"+result+"*";
				}
				break;
			case 3:
			case 4:
				if (term.getOpType() == 1){
					result = "\""+result+"\"";
				}
				break;
		}
		return result;
	}
	
	/**
	 * Convert search terms collection to a proper search terms collection
	 * @param col Search terms collection
	 * @param toTermType term type to convert to
	 * @return Search terms collection of type toTermType
	 */
	public static SearchTermsCollection convertSearchTerm(SearchTermsCollection col, int toTermType){
		// Each source term may expand to several converted terms, which are appended in source
		// order. An unsupported pair on any leaf aborts the whole call with
		// UnsupportedOperationException.
		SearchTermsCollection result = new SearchTermsCollection(toTermType);
		for (int i=0;i<col.getSearchTermsCount();i++){
			SearchTerm term = col.getSearchTermAt(i);
			result.addSearchTerms(convertSearchTerm(term, toTermType));
		}
		return result;
	}
	
	/**
	 * Create collection with one element
	 * @param str value
	 * @param termType type of value 
	 * @param defaultOpType operation type
	 * @return
	 */
	public static final SearchTermsCollection createSearchTerms(String str, int termType, int defaultOpType){
		SearchTermsCollection result = new SearchTermsCollection(termType);
		// Types 1 and 2 keep the string as one term with the given op type. Types 3 and 4 are
		// split on whitespace and quotes, which assign their own op types, so defaultOpType is
		// ignored for them. Any other type gives an empty collection.
		switch(termType){
			case 1:
				result.addSearchTerm(new SearchTerm(str,termType,defaultOpType));
				break;
			case 2:
				result.addSearchTerm(new SearchTerm(str,termType,defaultOpType));
				break;
			case 3:
			case 4:
				result.addSearchTerms(splitSearchStringToTerms(str, termType));
				break;
			default:
		}
		return result;
	}

	/**
	 * Convert {@link SearchTermsCollection} to String. &quot; &quot; is uses as separator
	 * @param col collection to convert
	 * @return String representation of this collection
	 */
	public static String convertCollectionToString(SearchTermsCollection col){
		if (col==null){
			return "";
		}
		if (col.getSearchTermsCount()==0){
			return "";
		}
		// The first term's type decides the format: types 1 to 4 all join with a single space, and
		// any other type gives an empty string.
		int type = col.getSearchTermAt(0).getTermType();
		switch(type){
			case 1:
			case 2:
			case 3:
			case 4:
				return convertCollectionToString(col, " ");
		}
		return "";
	}

	/**
	 * Convert {@link SearchTermsCollection} to String. separator is uses as separator
	 * 
	 * @param col collection to convert
	 * @param separator separator string to use
	 * @return String representation of this collection
	 */
	public static String convertCollectionToString(SearchTermsCollection col, String separator){
		if (col == null){
			return null;
		}
		// Terms are rendered with getFormattedTerm and joined by separator, so an empty collection
		// gives an empty string while a null one gives null.
		String result = "";
		for (int i=0;i<col.getSearchTermsCount();i++){
			SearchTerm term = col.getSearchTermAt(i);
			if (i == 0){
				result = getFormattedTerm(term);
			} else {
				result += separator+getFormattedTerm(term);
			}
		}
		return result;
	}

	/**
	 * Convert search term from Search engine to RegExp
	 * @param terms
	 * @return
	 */
	public static SearchTermsCollection convertFromSearchEngineToRegExp(String terms){
		SearchTermsCollection tmp = new SearchTermsCollection(2);
		// The string is parsed as type 3 text and each top-level term is converted to a regexp. If
		// more than one results, they are merged into one alternation term (a)|(b) with op type 3;
		// otherwise the converted collection is returned as is.
		SearchTermsCollection searchTermsCol = splitSearchStringToTerms(terms,3);
		for (int i=0;i<searchTermsCol.getSearchTermsCount();i++){
			SearchTerm term = convertFromSearchEngineToRegExp(searchTermsCol.getSearchTermAt(i));
			if (term != null){
				tmp.addSearchTerm(term);
			}
		}
		
		SearchTermsCollection result = new SearchTermsCollection(2);
		String str = null;
		SearchTerm searchTerm = null;
		searchTerm = new SearchTerm();
		searchTerm.setTerm("");
		searchTerm.setTermType(2);
		searchTerm.setChildrenOperator(2);
		if (tmp.getSearchTermsCount() > 1){
			
			for (int i=0;i<tmp.getSearchTermsCount();i++){
				SearchTerm term = tmp.getSearchTermAt(i);
				if (i==0){
					str = "("+term.getTerm();
				}else{
					str += ")|("+term.getTerm();
					if (i == tmp.getSearchTermsCount()-1){
						str += ")";
					}
				}
			}
			result.addSearchTerm(new SearchTerm(str,2,3));
		}else {
			result = tmp;
		}
		return result;
	}

	
	public static SearchTerm convertFromSearchEngineToRegExp(SearchTerm searchTerm){
		if(searchTerm == null){
			return null;
		}
		// A parent becomes one regexp alternation: each child is converted, and its string form is
		// placed in (...) groups separated by |. The new term copies the op type, columns and
		// flags.
		if (searchTerm.hasChildren()){
			SearchTerm[] searchTerms = searchTerm.getChildren();
			String str = "";
			for (int i=0;i<searchTerms.length;i++){
				if (i == 0){
					str = "("+convertFromSearchEngineToRegExp(searchTerms[i]);
				} else {
					str += ")|("+convertFromSearchEngineToRegExp(searchTerms[i]);
					if (i == searchTerms.length-1){
						str += ")";
					}
				}
			}
			SearchTerm result = new SearchTerm(str,2,searchTerm.getOpType());
			result.setColumns(searchTerm.getColumns());
			result.setNot(searchTerm.isNot());
			result.setRegExp(searchTerm.isRegExp());
			result.setExactMatch(searchTerm.isExactMatch());
			return result;
		}
		SearchTerm result = null;
		String term = searchTerm.getTerm();
		// escape punctuation except the wildcards, then turn wildcards into regexp
		term = term.replaceAll("[\\p{Punct}&&[^*?]]", "\\\\$0");
		// Escaping runs first so that the dots inserted for the wildcards are not escaped
		// themselves; for example a.b*c? becomes a\.b.*c.
		term = term.replaceAll("\\*", ".*");
		term = term.replaceAll("[?]", ".");
		// A leaf result keeps only its text, type 2 and the op type; unlike the parent case,
		// columns and flags are not copied.
		result = new SearchTerm(term,2,searchTerm.getOpType());
		return result;
	}
	
	public static SearchTermsCollection splitSearchStringToTerms(String str, int type){
		SearchTermsCollection result = new SearchTermsCollection(type);
		// One parent with children operator 2 collects every word and phrase. It is always the
		// single term of the returned collection, and for null or blank input it has no children.
		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setChildrenOperator(2);
		searchTerm.setTermType(type);
		if (str != null){
			boolean inTerm = false;
			StringTokenizer tokens = new StringTokenizer(str.trim());
			String word = null;
			int i=0;
			while (tokens.hasMoreTokens()){
				String token = tokens.nextToken();
				// Inside a quote, words are appended with single spaces until a token ending in a
				// double quote closes the phrase, which is added with op type 1. An opening quote
				// that is never closed leaves its words out.
				if (inTerm) {												
					if(token.endsWith("\"")){
						token = token.substring(0,token.length()-1);
						word +=" "+token;
						try{
							searchTerm.addSearchTerm(new SearchTerm(word,type,1));
						} catch(Exception ex){}
						inTerm = false;
					} else {
						word+=" "+token;
					}
				} else {
					// A token that both starts and ends with a quote is a one-word phrase, and a
					// plain token becomes a child with op type 3. For example foo "bar baz" qux
					// yields foo (3), bar baz (1) and qux (3).
					if (token.startsWith("\"")){
						inTerm = true;
						token = token.substring(1);
						if(token.endsWith("\"")){
							inTerm = false;
							token = token.substring(0,token.length()-1);
							word = token;

							try{
								searchTerm.addSearchTerm(new SearchTerm(word,type,1));
							} catch(Exception ex){}
						} else{
							word = token;
						}
					} else {
						try{
							searchTerm.addSearchTerm(new SearchTerm(token,type,3));
						} catch(Exception ex){}
					}
				}
				i++;
			}
		}
		// With exactly one child, the child itself is returned, so a single word is not wrapped in
		// a parent.
		if (searchTerm.hasChildren()){
			if (searchTerm.getChildren().length == 1){
				searchTerm = searchTerm.getChildren()[0];
			}
		}
		result.addSearchTerm(searchTerm);
		return result;
	}
	
	
	public static SearchTermsCollection convertFromSearchEngineToLucene(String terms){
		SearchTermsCollection tmp = new SearchTermsCollection(4);
		// Each top-level term is converted and written back as text, with phrases in quotes, and
		// all of them are joined into one type 4 term with op type 3. If nothing converts, the
		// collection stays empty.
		SearchTermsCollection searchTermsCol = splitSearchStringToTerms(terms,3);
		for (int i=0;i<searchTermsCol.getSearchTermsCount();i++){
			SearchTerm term = convertFromSearchEngineToLucene(searchTermsCol.getSearchTermAt(i));
			if (term != null){
				tmp.addSearchTerm(term);
			}
		}
		SearchTermsCollection result = new SearchTermsCollection(4);
		String str = null;
		for (int i=0;i<tmp.getSearchTermsCount();i++){
			SearchTerm term = tmp.getSearchTermAt(i);
			String termStr = term.getTerm();
			if (term.getOpType() == 1){
				termStr = "\""+termStr+"\"";
			}
			if (i==0){
				str = termStr;
			}else {
				str+=" "+termStr;
			}
		}
		if (str != null){
			result.addSearchTerm(new SearchTerm(str,4,3));
		}
		return result;
	}

	/**
	 * A parent's children, each converted, joined by spaces into one term of the target type; a
	 * quoted child keeps its quotes.
	 */
	private static SearchTerm convertChildren(SearchTerm searchTerm, boolean toLucene){
		SearchTerm[] children = searchTerm.getChildren();
		String str = null;
		for (int i=0;i<children.length;i++){
			// Each child goes through the leaf converter for the chosen direction, and a child
			// that converts to null is skipped.
			SearchTerm child = toLucene ? convertFromSearchEngineToLucene(children[i]) : convertFromLuceneToSearchEngine(children[i]);
			if (child == null){
				continue;
			}
			String childStr = child.getTerm();
			if (child.getOpType() == 1){
				childStr = "\""+childStr+"\"";
			}
			str = str == null ? childStr : str+" "+childStr;
		}
		// The joined term always has op type 3, and null is returned when every child converted to
		// null.
		return str == null ? null : new SearchTerm(str,toLucene ? 4 : 3,3);
	}

	public static SearchTerm convertFromSearchEngineToLucene(SearchTerm searchTerm){
		if(searchTerm == null){
			return null;
		}
		if (searchTerm.hasChildren()){
			return convertChildren(searchTerm, true);
		}
		SearchTerm result = null;
		String term = searchTerm.getTerm();
		
		// Analysis runs first. For text without * or ? that the analyzer splits into several
		// tokens, supportLuceneIndexing returns the tokens in quotes, so such a term is then
		// handled as an exact phrase.
		term = supportLuceneIndexing(term, false);
		// A phrase with op type 1 is quoted unless analysis already quoted it, so both routes
		// reach the same isEquals check.
		if (searchTerm.getOpType() == 1 && term.length() > 0 && !(term.startsWith("\"") && term.endsWith("\""))){
			term = "\""+term+"\"";
		}
		boolean isEquals = term.startsWith("\"") && term.endsWith("\"");
		if (isEquals){
			term = term.substring(1,term.length()-1);			
		} else {
			// Unquoted text of zero or one character is dropped by returning null. Longer text
			// without wildcards is wrapped to match as a substring, so cat becomes *cat*, while
			// ca?t is left as typed.
			if (term.length() <=1){
				return null;
			}
			if (term.length() > 0){
				if (term.indexOf("*")==-1 && term.indexOf("?") == -1){
					term = "*"+term+"*";
				}
			}
		}
		// Escaping happens after the quotes are stripped, so only the inner characters are
		// escaped; the op type is 1 for a phrase and 3 otherwise.
		term = updateLuceneSpecialChars(term);
		result = createLuceneSearchTerm(term, isEquals?1:3);
		return result;
	}

	public static SearchTermsCollection convertFromLuceneToSearchEngine(String terms){
		SearchTermsCollection tmp = new SearchTermsCollection(3);
		// The string is parsed as type 4 text, each term is converted back and quoted if its op
		// type is 1, and all are joined into one type 3 term with op type 3. Empty input gives an
		// empty collection.
		SearchTermsCollection searchTermsCol = splitSearchStringToTerms(terms,4);
		for (int i=0;i<searchTermsCol.getSearchTermsCount();i++){
			SearchTerm term = convertFromLuceneToSearchEngine(searchTermsCol.getSearchTermAt(i));
			if (term != null){
				tmp.addSearchTerm(term);
			}
		}
		SearchTermsCollection result = new SearchTermsCollection(3);
		String str = null;
		for (int i=0;i<tmp.getSearchTermsCount();i++){
			SearchTerm term = tmp.getSearchTermAt(i);
			String termStr = term.getTerm();
			if (term.getOpType() == 1){
				termStr = "\""+termStr+"\"";
			}
			if (i==0){
				str = termStr;
			} else {
				str+=" "+termStr;
			}
		}
		if (str != null){
			result.addSearchTerm(new SearchTerm(str,3,3));
		}
		return result;

	}
	
	public static SearchTerm convertFromLuceneToSearchEngine(SearchTerm searchTerm){
		if(searchTerm == null){
			return null;
		}
		if (searchTerm.hasChildren()){
			return convertChildren(searchTerm, false);
		}
		SearchTerm result = null;
		String term = searchTerm.getTerm();
		// Only an op type 3 term wrapped in stars loses them, so *cat* becomes cat. A lone *
		// stays, and a term with a star on one side only stays as well.
		if (searchTerm.getOpType()==3 && term.length()>1 && term.startsWith("*")&& term.endsWith("*")){
			term = term.substring(1,term.length()-1);
		}
		// remove the escaping of Lucene special characters
		term = term.replaceAll("\\\\([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:&&[^*?]])|\\\\(\\&\\&)|\\\\(\\|\\|)", "$1$2$3");
		// The backslash is removed before every character that updateLuceneSpecialChars escapes,
		// and before && and ||, so a\-b becomes a-b. Alternatives that did not match are replaced
		// by nothing. The rebuilt term has type 4 and keeps the op type, columns and flags.
		result = new SearchTerm(term,4,searchTerm.getOpType());
		result.setColumns(searchTerm.getColumns());
		result.setNot(searchTerm.isNot());
		result.setRegExp(searchTerm.isRegExp());
		result.setExactMatch(searchTerm.isExactMatch());
		return result;
	}
	
	public static SearchTermsCollection splitRegExpStringToTerms(String str){
		// A leading star marks a contains pattern. In that case the first and the last characters
		// are both removed, whatever the last one is, and every group gets op type 3; otherwise
		// every group gets op type 1.
		boolean isContain = str.startsWith("*");
		if (isContain){
			str = str.substring(1,str.length()-1);
		}
		SearchTermsCollection result = new SearchTermsCollection(2);
		if (str != null){
			int i;
			// The string is split on | and each piece is trimmed. A piece ending in a backslash
			// holds an escaped bar, so it is rejoined with the next piece; for example ab|c\|d
			// gives the groups ab and c\|d. A final piece ending in a backslash is never added.
			String[] terms = str.split("\\|");
			ArrayList<String> list = new ArrayList<String>();
			
			String group= "";
			for (i=0;i<terms.length;i++){
				group += terms[i].trim();
				// an escaped '|' is part of the group, not a separator
				if (!group.endsWith("\\")){
					list.add(group);
					group = "";
				} else {
					group = group + "|";
				}
			}
			String[] groups = list.toArray(new String[list.size()]);
			for (i=0;i<groups.length;i++){
				result.addSearchTerm(new SearchTerm(groups[i],2,isContain?3:1));
			}
		}
		return result;
	}
	
	public static SearchTermsCollection convertFromRegExpToLucene(String terms){
		SearchTermsCollection result = new SearchTermsCollection(4);
		SearchTermsCollection searchTermsCol = splitRegExpStringToTerms(terms);
		
		// Converted groups that come back null or are shorter than two characters are dropped. The
		// rest become children of one parent with children operator 2, which collapses to the
		// child itself when only one remains.
		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setChildrenOperator(2);
		searchTerm.setTermType(4);
		for (int i=0;i<searchTermsCol.getSearchTermsCount();i++){
			SearchTerm term = convertFromRegExpToLucene(searchTermsCol.getSearchTermAt(i));
			if (term != null && term.getTerm().length() > 1){
				try{
					searchTerm.addSearchTerm(term);
				} catch(Exception ex){}
			}
		}
		result = new SearchTermsCollection(4);
		if (searchTerm.hasChildren()){
			SearchTerm[] terms1 = searchTerm.getChildren();
			if (terms1.length == 1){
				searchTerm = terms1[0];
			}
		}
		result.addSearchTerm(searchTerm);
		return result;
	}
	
	public static SearchTerm convertFromRegExpToLucene(SearchTerm searchTerm){
		String METACHARS = "\\+-!(){}[]^\"~:?*|&";
		if(searchTerm == null){
			return null;
		}
		SearchTerm result = null;
		String term = searchTerm.getTerm();
		Pattern pt = Pattern.compile("\\p{Punct}");
		Matcher mt = pt.matcher(term);

		int i = 0,length = term.length();
		// save current state
		int state = REG_EXP_LITERAL_STATE;
		
		StringBuffer buffer = new StringBuffer();
		
		char c;
		char oldChar;
		int groupCount = 0;
		// The pattern is scanned once, character by character, into a Lucene wildcard string. A
		// single-character construct becomes ?, a repetition becomes *, a whitespace escape
		// becomes a space, and grouping syntax is dropped. For example colou?r becomes colo?r, and
		// a.*b becomes a*b.
		while(i < length) {
			c = term.charAt(i);
			switch(state){
				case REG_EXP_LITERAL_STATE:
					switch(c) {
						case '\\':
							state = REG_EXP_BACKSLASH_STATE;
							break;
						case '.':
							buffer.append("?");
							break;
						case '[':
							state = REG_EXP_CHARS_CHOICE_STATE;
							groupCount = 1;
							break;
						case '(':
							break;
						case ')':
							break;
						// A + keeps the previous character and adds *, so ab+ becomes ab*. Nothing
						// is added right after a space.
						case '+':
							if (buffer.length()==0){
								buffer.append("*");
							} else if (buffer.charAt(buffer.length()-1)!=' '){
								buffer.append("*");
							}
							break;
						// A ? or * replaces the previous character, since that character may be
						// absent: ab? gives a? and ab* gives a*. At the start they are appended,
						// and after a space they are ignored.
						case '?':
							if (buffer.length()==0){
								buffer.append("?");
							} else if (buffer.charAt(buffer.length()-1)!=' '){
								buffer.setCharAt(buffer.length()-1,'?');
							}
							break;
						case '*':
							if (buffer.length()==0){
								buffer.append("*");
							} else if (buffer.charAt(buffer.length()-1)!=' '){
								buffer.setCharAt(buffer.length()-1,'*');
							}
							break;
						// A {n,m} quantifier is skipped up to the closing brace, and then the
						// previous character is turned into *, so xa{2} becomes x*.
						case '{':
							state = REG_EXP_CHARS_FUNC_STATE;
							break;
						default:
							buffer.append(c);
					}
					break;
				// Inside a character class, nested [ and ] are counted, and the whole class
				// collapses into one ? when the count returns to zero, so [a-z] becomes ?. A
				// backslash skips the next character, so an escaped ] cannot close the class.
				case REG_EXP_CHARS_CHOICE_STATE:
					switch(c) {
						case '[':
							groupCount++;
							break;
						case ']':
							groupCount--;
							if (groupCount == 0){
								state = REG_EXP_LITERAL_STATE;
								buffer.append("?");
							}
							break;
						case '\\':
							// skip the meta-characters
							if (i < length - 1) {
								c = term.charAt(++i);
							}
							break;
					}
					break;
				case REG_EXP_CHARS_FUNC_STATE:
					switch(c) {
						case '}':
							state = REG_EXP_LITERAL_STATE;
							if (buffer.length()>0 && buffer.charAt(buffer.length()-1)!=' '){
								buffer.setCharAt(buffer.length()-1,'*');
							}
							break;
					}
					break;
				case REG_EXP_BACKSLASH_STATE:
					switch(c) {
						// Escapes for one arbitrary character (\d, \D, \S, \w, \W, \f, \a and \e)
						// become ?. The escapes \s, \n, \r and \t become a single space unless the
						// buffer is empty or already ends in one.
						case 'D':
							state = REG_EXP_LITERAL_STATE;
							buffer.append("?");
							break;
						case 'd':
							state = REG_EXP_LITERAL_STATE;
							buffer.append("?");
							break;
						case 's':
							state = REG_EXP_LITERAL_STATE;
							if (buffer.length()>0 && buffer.charAt(buffer.length()-1)!=' '){
								buffer.append(' ');
							}
							break;
						case 'S':
							buffer.append("?");
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'w':
							buffer.append("?");
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'W':
							buffer.append("?");
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'u':
							// skip the next 4 characters
							int countU = 0;
							while (countU++ < 4) {
								++i;
								if (i >= length){
									break;
								}
							}
							buffer.append("?");
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'x':
							// skip the next 2 characters
							int countX = 0;
							while (countX++ < 2) {
								++i;
								if (i >= length){
									break;
								}
							}
							buffer.append("?");
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'f':
							buffer.append("?");
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'n':
							if (buffer.length()>0 && buffer.charAt(buffer.length()-1)!=' '){
								buffer.append(' ');
							}
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'r':
							if (buffer.length()>0 && buffer.charAt(buffer.length()-1)!=' '){
								buffer.append(' ');
							}
							state = REG_EXP_LITERAL_STATE;
							break;
						case 't':
							if (buffer.length()>0 && buffer.charAt(buffer.length()-1)!=' '){
								buffer.append(' ');
							}
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'a':
							buffer.append("?");
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'e':
							buffer.append("?");
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'Q':
							// copy the quoted text until \E
							int j = i;
							// Text between \Q and \E is copied literally, except that a backslash
							// not followed by E is kept together with its next character. On \E,
							// scanning resumes after the E.
							char old = 0xFFFF;
							while (true){
								j++;
								if (j >= length){
									break;
								}
								old = term.charAt(j);
								if (old != '\\'){
									buffer.append(old);
									continue;
								}
								j++;
								if (j >= length){
									buffer.append(old);
									continue;
								}
								old = term.charAt(j);
								if (old == 'E'){
									i = j;
									break;
								}
								buffer.append("\\");
								buffer.append(old);
							}
							state = REG_EXP_LITERAL_STATE;
							break;
						case 'p':
							// character class function, e.g. \p{Space}
							int p = i;
							boolean endFunc = false;
							boolean doFunc = false;
							c = 0xFFFF;
							StringBuffer funcBuf = new StringBuffer();
							while (!endFunc && p+1 < length){
								c = term.charAt(++p);
								if (doFunc){
									switch(c){
										case '}':
											endFunc = true;
											i = p;
											break;
										default:
											funcBuf.append(c);
									}

								} else {
									switch(c){
										case '{':
											doFunc = true;
											break;
										case ' ':
											break;
										default:
											endFunc = true;
									}
								}
							}
							state = REG_EXP_LITERAL_STATE;
							String func = funcBuf.toString().trim();
							if (func.equalsIgnoreCase("space") || func.equalsIgnoreCase("blank")){
								buffer.append(" ");								
							} else {
								buffer.append("?");
							}
							break;
						case '0':
							// octal number
							int numb = i;
							
							// The 0 is followed by up to two more octal digits, which are
							// consumed, and the whole escape stands for one ?, so \012 becomes ?.
							char charCode = term.charAt(numb);
							char temp;
							if (charCode >= '0' && charCode <= '3'){
								if (numb < length - 1) {
									temp = term.charAt(++numb); // [0-7]
									if (temp >= '0' && temp <= '7'){
										if (numb < length - 1) {
											temp = term.charAt(++numb); // [0-7]
											if (temp >= '0' && temp <= '7'){
												i = numb;
											} else {
												i = numb -1;
											}
										} else {
											i = numb;
										}									
									} else {
										i = numb -1;
									}
								} else {
									i = numb;
								}
							} else {
								if (numb < length - 1) {
									temp = term.charAt(++numb); // [0-7]
									if (temp >= '0' && temp <= '7'){
										i = numb;
									} else {
										i = numb -1;
									}
								} else {
									i = numb;
								}
							}
							state = REG_EXP_LITERAL_STATE;
							buffer.append("?");
							break;
						default:
							// Any other escaped character is copied as itself, so \. becomes a
							// plain dot and \( a plain parenthesis.
							state = REG_EXP_LITERAL_STATE;
							buffer.append(c);
					}
					
					break;
				default:
					
			}

			oldChar = c;
			i++;
		}
		
		String str = buffer.toString();
		boolean isContain = searchTerm.getOpType() == 3;
		
		// A result made only of whitespace and stars, such as the * produced from .*, gives null.
		// Otherwise the words are rebuilt without lone * tokens and, for a contains pattern,
		// without one-character words.
		boolean match = str.matches(".*[^\\s\\*].*");
		if (match){
			StringTokenizer tokens = new StringTokenizer(str);
			buffer = new StringBuffer();
			while (tokens.hasMoreTokens()){
				String token = tokens.nextToken();
				if (!token.equals("*")){
					if (!isContain || token.length()>1){
						buffer.append(token+" ");
					}
				}
			}
			str = buffer.toString();
			// The rebuilt words end in a space, which is trimmed after analysis. Contains patterns
			// are then wrapped in stars, and the closing star is added only when the text does not
			// already end in *.
			str = supportLuceneIndexing(str, isContain).trim();
			str = updateLuceneSpecialChars(str);
			if (isContain){
				str = "*"+str;
				if (!str.endsWith("*")){
					str += "*";
				}
			}
			// The original op type is passed on, and the columns and flags are copied from the
			// regexp term.
			result = createLuceneSearchTerm(str.trim(), searchTerm.getOpType());
			result.setColumns(searchTerm.getColumns());
			result.setNot(searchTerm.isNot());
			result.setRegExp(searchTerm.isRegExp());
			result.setExactMatch(searchTerm.isExactMatch());
		}
		return result;
	}
	
	public static String updateLuceneSpecialChars(String str){
		// A backslash is put before each of \ + - ! ( ) { } [ ] ^ " ~ : and before && and ||,
		// while * and ? stay as wildcards and a single & or | is untouched. For example a+b
		// becomes a\+b.
		str = str.replaceAll("([\\\\\\+\\-\\!\\(\\)\\{\\}\\[\\]\\^\\\"\\~\\:&&[^*?]])|(\\&\\&)|(\\|\\|)", "\\\\$0");
		return str;
	}

	public static SearchTermsCollection convertFromSimpleToLucene(String terms){
		SearchTermsCollection result = new SearchTermsCollection(4);
		// Text longer than one character and wrapped in stars is a contains search: the stars are
		// removed, one-character words are dropped, and the stars are put back after analysis and
		// escaping, so *a big cat* becomes *big cat* apart from analyzer changes. Any other text
		// keeps all its words and gets op type 1.
		boolean isContain = terms.length() > 1 && terms.startsWith("*") && terms.endsWith("*");
		if (isContain){
			terms = terms.substring(1, terms.length()-1);
		}
		StringTokenizer tokens = new StringTokenizer(terms);
		StringBuffer buffer = new StringBuffer();
		while (tokens.hasMoreTokens()){
			String str = tokens.nextToken();
			if (str.length()<=1 && isContain){
				continue;
			}
			if (buffer.length()>0){
				buffer.append(" ");
			}
			buffer.append(str);
		}
		terms = buffer.toString();
		terms = supportLuceneIndexing(terms, isContain);
		
		terms = updateLuceneSpecialChars(terms);
		if (isContain){
			terms = "*"+terms+"*";
		}
		result.addSearchTerm(createLuceneSearchTerm(terms,isContain?3:1));
		return result;
	}

	private static SearchTerm createLuceneSearchTerm(String term, int op){
		// Text in double quotes loses the quotes. An op of -1 means the op is chosen by that test,
		// 3 for unquoted text and 1 for quoted text; any other op is kept as given. The result
		// always has type 4.
		boolean isContain = !term.startsWith("\"") || !term.endsWith("\"");
		if (!isContain){
			term = term.substring(1,term.length()-1);
		}
		op = op == -1?isContain?3:1:op;
		return new SearchTerm(term,4,op);
	}
	
	/**
	 * Var term is search String
	 * @param term
	 * @param isContain
	 * @return
	 */
	public static String supportLuceneIndexing(String term, boolean isContain){
		// The default index adapter's analyzer is used when that adapter is a DefaultIndexer, and
		// a new ZalmerioAnalyzer is used otherwise; the adapter is looked up on every call.
		ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();
		IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		if (adapter instanceof DefaultIndexer){	
			analyzer = ((DefaultIndexer)adapter).getAnalyzer();
		}
		Pattern pt = Pattern.compile("[\\*\\?]");
		Matcher mt = pt.matcher(term);
		String match = "";
		int end = 0;
		StringBuffer buffer = new StringBuffer();
		boolean usewildcard = false;
		// Each run of text before a * or ? is analyzed and the wildcard is re-attached after it,
		// so fo*ba? is handled as fo then *, and ba then ?. A wildcard with no text before it is
		// copied alone, and a leading space in a run is kept so that words stay apart.
		while (mt.find()){
			// Once any wildcard has been seen, usewildcard stays true for the rest of the term,
			// including the tail, which stops parseToLuceneTokens from quoting multi-token text.
			usewildcard = true;
			match = term.substring(end,mt.start());
			if (match.length()>0){
				if (match.startsWith(" ")){
					buffer.append(" ");
				}
				buffer.append(parseToLuceneTokens(analyzer, match, mt.group(), usewildcard, isContain));
			} else {
				buffer.append(mt.group());
			}
			end = mt.end();
		}
		// The text after the last wildcard, or the whole term when there is no wildcard, is
		// analyzed with no wildcard appended.
		match = term.substring(end,term.length());
		if (match.length()>0){
			if (match.startsWith(" ")){
				buffer.append(" ");
			}
			buffer.append(parseToLuceneTokens(analyzer, match, "", usewildcard, isContain));
		}
		return buffer.toString();
	}

	private static String parseToLuceneTokens(ZalmerioAnalyzer analyzer, String match, String group, boolean usewildcard, boolean isContain){
		StringBuffer buffer = new StringBuffer();

		Reader reader = new StringReader(match);
		
		// Token texts are joined with single spaces, a trailing space in the input is kept, and
		// the wildcard group goes last, so fo analyzed with * gives fo*.
		TokenStream tokenStream =  analyzer.tokenStream("", reader);
		
		Token token;
		String str = null;
		Set<String> termsSet = new HashSet<String>();
		int tokensCount = 0;
		// on failure keep reading from the same stream
		while (true){
			// A thrown exception is printed and reading resumes from the same stream; tokens
			// appended before the failure stay in the buffer.
			try {
				token = tokenStream.next();
				while (token != null){
					tokensCount++;
					if (str!=null){
						buffer.append(" ");
					}
					str = token.termText();
					buffer.append(str);
					termsSet.add(str);
					token = tokenStream.next();
				}
				if (match.endsWith(" ")){
					buffer.append(" ");
				}
				buffer.append(group);
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String result = buffer.toString();
		// Several tokens are quoted as a phrase only when no wildcard was seen anywhere in the
		// term and it is not a contains search. For example, if big cat analyzes to two tokens,
		// the result is "big cat".
		if (!isContain && !usewildcard && tokensCount > 1){
			result = "\""+result+"\"";
		}
		return result;
	}
}
