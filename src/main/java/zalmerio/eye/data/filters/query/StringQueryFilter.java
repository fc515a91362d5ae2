/*
 * Turns a user's text query into a StringFilter for marking records and into a SearchTerm for the
 * search engine. Callers set entry and the flags, then call update(), which builds the filter
 * once; isRecordAccepted and getMarkFilters rely on that filter and report no match or null before
 * it exists. createStringFilter rewrites the entry as a quoted exact phrase, a regexp: pattern, a
 * wildcard pattern or the word NULL. getFilterEntriesAsSearchTerm parses the same entry separately
 * and maps the inherited operation type to search-term codes.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;

public class StringQueryFilter extends AbstractQueryFilter {
	private static final long serialVersionUID = -3410008424122037214L;

	/**
	 * Built only while null, so changing entry or flags after update() leaves matching unchanged
	 * until setFilter replaces it.
	 */
	protected AbstractFilter filter = null;

	protected boolean isEquals = false;

	protected String entry = "";

	protected boolean caseSensative = false;

	protected boolean regExp = false;

	protected boolean wildcard = false;

	protected boolean matchWholeWords = true;

	protected boolean exactAllWords = false;

	/**
	 * This flag and the next are cleared by createStringFilter when an end star sits next to a
	 * character the search engine configuration calls special.
	 */
	protected boolean addWordBoundaryToRegExpStart = true;

	protected boolean addWordBoundaryToRegExpEnd = true;
	
	public static final String REG_EXP_PREFIX= "regexp:";
	
	public void update() {
		if(filter==null) {
			filter = createStringFilter();
		}
	}
	
	
	protected StringFilter createStringFilter() {
		StringFilter stringFilter = new StringFilter(mask);
		int[] cols = getFilterColumns();
		
		// Explicit filter columns take precedence; the mask's index columns are used only when
		// none are given and mask.isUseIgnoreColIndex() is true.
		if(cols!=null && cols.length>0) {
			stringFilter.setForColumns(cols);	
		}else if(mask!=null && mask.isUseIgnoreColIndex()) {
			stringFilter.setForColumns(mask.getUseIndexColumns());
		}
		
		String fieldEntry = entry;		
		
		// operation types 1 and 2 are equals / not equals
		boolean isEquals = this.getOpType() == 1
					|| getOpType() == 2;
		
		if (isEquals)
			stringFilter.setOperation("equals");
		else
			stringFilter.setOperation("contains");

		// A typed \" becomes a plain quote before the quote test, so \"a b\" is handled like "a
		// b".
		if (fieldEntry.indexOf("\\\"") != -1) { // handle case when user type \"

			fieldEntry = ZalmerioUtil.replaceAll(fieldEntry, "\\\"", "\"");
		}

		// Only the first matching rewrite applies; with exactAllWords, "foo bar" loses its quotes
		// and skips the regexp, wildcard and NULL handling.
		if (exactAllWords && fieldEntry.length() > 1
				&& fieldEntry.startsWith("\"") && fieldEntry.endsWith("\"")) {			
			fieldEntry = fieldEntry.substring(1, fieldEntry.length() - 1);
		} else if(fieldEntry.toLowerCase().startsWith(REG_EXP_PREFIX)){
			fieldEntry = fieldEntry.substring(REG_EXP_PREFIX.length());	
			regExp=true;
		}else if (!exactAllWords
				&& (fieldEntry.indexOf("*") >= 0 || fieldEntry.indexOf("?") >= 0)) {
			matchWholeWords = true;
			
			if (fieldEntry.indexOf("*") >= 0 || fieldEntry.indexOf("?") >= 0) {
				// A lone star becomes .*; otherwise punctuation other than * ? / is escaped first,
				// so the backslashes later inserted by \S* and \w are not themselves escaped.
				if (fieldEntry.equals("*"))
					fieldEntry = ".*";
				else {
					SearchEngineConfiguration seConf = SearchEngineManager.getInstance()
						.getConfiguration();
					
					fieldEntry = fieldEntry.replaceAll("[\\p{Punct}&&[^*?/]]", "\\\\$0");
					
					if(fieldEntry.length()>=2 && fieldEntry.startsWith("*")) {
						if(seConf.isSpecialChar(fieldEntry.charAt(1))) {
							addWordBoundaryToRegExpStart = false;
						}
					}
					
					if(fieldEntry.length()>=2 && fieldEntry.endsWith("*")) {
						if(seConf.isSpecialChar(fieldEntry.charAt(fieldEntry.length()-2))) {
							addWordBoundaryToRegExpEnd = false;
						}
					}
					
					// Example: ab?c* becomes ab\wc\S*, a star matching any run of non-space
					// characters and a question mark one word character.
					fieldEntry = fieldEntry.replaceAll("\\*", "\\\\S*");
					fieldEntry = fieldEntry.replaceAll("[?]", "\\\\w");					
				}
				wildcard = true;
			}			
		} else if (fieldEntry.equalsIgnoreCase("NULL")) {
			// NULL in any letter case becomes the regexp .+ with the operation inverted, so the
			// filter selects values that .+ does not match.
			fieldEntry = ".+";
			regExp=true;
			if (isEquals) {
				stringFilter.setOperation("not equals");
			}else {
				stringFilter.setOperation("not contain");
			}
			matchWholeWords = false;
		}
		FilterField field = new FilterField(fieldEntry, caseSensative,
				regExp || wildcard);
		
		
		field.setAddWordBoundaryToRegExpStart(addWordBoundaryToRegExpStart);
		field.setAddWordBoundaryToRegExpEnd(addWordBoundaryToRegExpEnd);		
		field.setMatchWholeWords(matchWholeWords);
		stringFilter.addField(field);

		return stringFilter;
	}

	public List getMarkFilters() {
		if (filter != null) {
			ArrayList list = new ArrayList();
			list.add(filter);
			return list;
		}
		return null;
	}

	public String toString() {
		return entry;
	}

	/**
	 * Unlike createStringFilter, this strips the regexp: prefix before the quoted check, and NULL
	 * is sent as the literal token XPLGNULL.
	 */
	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm result = null;
		if (entry != null) {
			String ent = entry;
			// Code 3 stays for NULL, for quoted phrases unless the operation type is 0 or 1, and
			// for operation types not mapped below.
			int termType = 3;
			int opType = 3;
			
			if(ent.toLowerCase().startsWith(REG_EXP_PREFIX)){
				ent = ent.substring(REG_EXP_PREFIX.length());	
				regExp=true;
			}
			
			boolean exactMatch = false;
			if (ent.equalsIgnoreCase("NULL")) {
				ent = "XPLGNULL";
			} else if (exactAllWords && ent.length() > 1
					&& ent.startsWith("\"") && ent.endsWith("\"")) {
				ent = ent.substring(1, ent.length() - 1);
				if (getOpType() == 0
						|| getOpType() == 1) {
					opType = 1;
					isEquals = true;
				}
				exactMatch = true;
			} else if (getOpType() == 1
					|| getOpType() == 2) {
				opType = 1;
			} else if (getOpType() == 4) {
				opType = 10;
			} else if (getOpType() == 5) {
				opType = 11;
			} else if (getOpType() == 6) {
				opType = 8;
			} else if (getOpType() == 7) {
				opType = 9;
			} else if (getOpType() == 8) {
				opType = 12;
			}
			
			result = new SearchTerm(ent,termType,opType,1,true);
			// The not flag follows operation type 2 in every branch: "a b" with exactAllWords and
			// type 2 yields text a b, code 3, with not and exact match set.
			result.setNot(getOpType()==2);			
			result.setRegExp(isRegExp());
			result.setExactMatch(exactMatch);
		}
		
		return result;
	}

	public boolean isRecordAccepted(Record rec) {
		return filter != null ? filter.isRecordAccepted(rec) : false;
	}

	public boolean isEquals() {
		return isEquals;
	}

	public void setEquals(boolean isEquals) {
		this.isEquals = isEquals;
	}

	public AbstractFilter getFilter() {
		return filter;
	}

	public void setFilter(StringFilter filter) {
		this.filter = filter;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public boolean isCaseSensative() {
		return caseSensative;
	}

	public void setCaseSensative(boolean caseSensative) {
		this.caseSensative = caseSensative;
	}

	public boolean isRegExp() {
		return regExp;
	}

	public void setRegExp(boolean regExp) {
		this.regExp = regExp;
	}

	public boolean isMatchWholeWords() {
		return matchWholeWords;
	}

	public void setMatchWholeWords(boolean matchWholeWords) {
		this.matchWholeWords = matchWholeWords;
	}

	public boolean isExactAllWords() {
		return exactAllWords;
	}

	public void setExactAllWords(boolean exactAllWords) {
		this.exactAllWords = exactAllWords;
	}

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(boolean wildcard) {
		this.wildcard = wildcard;
	}

}
