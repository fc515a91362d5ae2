/*
 * Marks up text for display by wrapping the parts that match search or filter terms in HTML span
 * tags. A search string is parsed into FilterField terms held in searchList. indexOfSearch finds
 * the earliest match of any term, and updateStringWithSearch loops over those matches to splice
 * begin and end markers around each one. The filter, knowledge and risk methods each build a
 * temporary term list from another source, install it on a given SearchManager with setSearchList
 * and setFilterAction(true), run updateStringWithSearch with a colour-specific begin marker, and
 * then reset the list to empty. Knowledge and risk terms are grouped by risk type and applied in
 * low, medium, high order, each pass working on the output of the last.
 */
package zalmerio.eye;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.ColumnQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.filters.query.StringQueryFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.QueryResultFilter;
import zalmerio.eye.knowledge.common.filters.TextResultFilter;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.search.FilterTermsConverter;

public class SearchManager {

	/**
	 * Begin marker for ordinary search and filter hits; it is the default of searchFindingBegin
	 * and the MARKER_TYPE entry in markings.
	 */
	public static final String DEFAULT_BEGINING_STRING = "<span class=\"SEARCH_AND_FILTER_COLOR\">";
	public static final String DEFAULT_END_STRING = "</span>";
	public static final String INACTIVE_FILTER_BEGINING_STRING = "<span class=\"" + "INACTIVE_FILTER_COLOR" + "\">";
	public static final String HIGH_KNOWLEDGE_FILTER_BEGINING_STRING = "<span class=\"" + "KNOWLEDGE_HIGH_FILTER_COLOR" + "\">";
	public static final String MEDIUM_KNOWLEDGE_FILTER_BEGINING_STRING = "<span class=\"" + "KNOWLEDGE_MEDIUM_FILTER_COLOR" + "\">";
	public static final String LOW_KNOWLEDGE_FILTER_BEGINING_STRING = "<span class=\"" + "KNOWLEDGE_LOW_FILTER_COLOR" + "\">";
	public static final String DEFAULT_KNOWLEDGE_FILTER_BEGINING_STRING = "<span class=\"KNOWLEDGE_";
	
	/**
	 * Terms matched by indexOfSearch; every constructor path through setSearchString assigns an
	 * array here, empty when there is nothing to search.
	 */
	protected FilterField[] searchList = null;
	protected String searchString = "";
	// isRegExp used for search text
	protected boolean isRegExp = false;
	/**
	 * Begin marker used by the one-argument updateStringWithSearch and highlightString.
	 */
	protected String searchFindingBegin = DEFAULT_BEGINING_STRING;
	/**
	 * End marker appended after every match, whatever begin marker a caller passes.
	 */
	protected String searchFindingEnd = DEFAULT_END_STRING;
	protected String inactiveFilterBegin = INACTIVE_FILTER_BEGINING_STRING;
	/**
	 * When true, indexOfSearch HTML-encodes each entry before matching; the filter, knowledge and
	 * risk methods set it on the manager they use and do not reset it.
	 */
	protected boolean isFilterAction = false;

	/**
	 * Orders FilterField entries or strings by length, longest first; it holds no state, so one
	 * shared instance serves setSearchList and sortByStrLength.
	 */
	public static final FilterLengthComparator comp = new FilterLengthComparator();
	
	public final static String MARKER_TYPE = "MARKER";
	public final static String LIGHT_MARKER_TYPE = "LIGHT_MARKER";
	
	/**
	 * When true, updateStringWithSearch puts a space on both sides of every inserted marker;
	 * removeExtraSpaces strips those spaces again around span tags.
	 */
	protected boolean addTagsSpaces = false;
	
	/**
	 * Maps a marker type name to its begin tag for updateFilterTermStr; a type not in the map
	 * falls back to searchFindingBegin.
	 */
	protected static final HashMap markings = new HashMap();
	
	static {
		markings.put(MARKER_TYPE, DEFAULT_BEGINING_STRING);
		markings.put(LIGHT_MARKER_TYPE, INACTIVE_FILTER_BEGINING_STRING);
	}
	
	
	/**
	 * Read once per instance from the search engine singleton; indexOfSearch takes its extra
	 * word-delimiter characters from it.
	 */
	SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();

	public SearchManager() {
		this(null);
	}

	/**
	 * Parses as plain text unless a term itself contains a pipe after its first character.
	 */
	public SearchManager(String searchStr) {
		setSearchString(searchStr, false);
	}
		
	public SearchManager(String searchStr, boolean regExp) {
		isRegExp = regExp;
		setSearchString(searchStr, regExp);
	
	}
	
	/**
	 * A null string empties the term list but leaves the previous searchString in place; a
	 * non-null one is stored and parsed.
	 */
	public void setSearchString(String searchStr, boolean regExp) {
		if (searchStr != null) {
			searchString = searchStr;
			parseSearchString(searchStr, regExp);
		} else {
			searchList = new FilterField[0];
		}
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchFindingBeginWith(String findingBegin) {
		searchFindingBegin = findingBegin;
	}
	
	public String getSearchFindingBeginWith() {
		return searchFindingBegin;
	}

	public void setSearchFindingEndWith(String findingEnd) {
		searchFindingEnd = findingEnd;
	}
	
	public String getSearchFindingEndWith() {
		return searchFindingEnd;
	}

	public String getInactiveFilterBegin() {
		return inactiveFilterBegin;
	}

	public void setInactiveFilterBegin(String inactiveFilterBegin) {
		this.inactiveFilterBegin = inactiveFilterBegin;
	}

	/**
	 * Each formatted term becomes one FilterField with an HTML-encoded entry, and an empty string
	 * gives an empty list. The case-sensitive prefix marker is stripped from the term and turns on
	 * case sensitivity for that field only. The regExp flag is reused across the loop: once a term
	 * contains a pipe after its first character, that term and every later one are built as regex
	 * fields, with their alternatives reordered by sortByStrLength.
	 */
	protected void parseSearchString(String searchStr, boolean regExp) {
		
		
		if (searchStr != null && !searchStr.equals("")) {
			LinkedList fieldsList = new LinkedList();
			List list = FilterTermsConverter.getFormattedTermAsList(searchStr);

			for (Iterator iter = list.iterator(); iter.hasNext();) {
				boolean isCaseSensitive = false;
				String term = (String) iter.next();
				if (term != null && term.indexOf("CASE_SENSITIVE_TERM_PREFIX") > -1) {
					term = term.replaceAll("CASE_SENSITIVE_TERM_PREFIX", "");
					isCaseSensitive = true;
				}
				regExp = regExp == true ? regExp : term.indexOf("|") > 0;
				if (regExp == true) {
					term = sortByStrLength(term);
				}
				FilterField f = new FilterField(WebUtil.doHTMLEncoding(term), false, regExp);
				if (isCaseSensitive)
					f.setCaseSensitive(true);
				fieldsList.add(f);
			}
			searchList = (FilterField[]) fieldsList
					.toArray(new FilterField[fieldsList.size()]);
		} else {
			searchList = new FilterField[0];
		}
	}

	/**
	 * Uses the configured searchFindingBegin as the begin marker.
	 */
	public String updateStringWithSearch(String text) {
		return updateStringWithSearch(text, searchFindingBegin);

	}
	
	/**
	 * Repeatedly takes the earliest match in the remaining text, copies the text before it, the
	 * begin marker, the matched text and searchFindingEnd, then continues after the match. For
	 * example, with the single term "err" and the text "an error", indexOfSearch returns [3, 6]
	 * and the result is "an " + begin + "err" + end + "or". With an empty term list or empty text,
	 * the text is returned unchanged.
	 */
	public String updateStringWithSearch(String text, String stringStart) {
		StringBuffer result = new StringBuffer();
		if (searchList.length > 0 && text.length() > 0) {
			int[] indexes = indexOfSearch(text);
			while (indexes[0] >= 0 && text.length() > 0) {
				result.append(text.substring(0, indexes[0]));
                if(addTagsSpaces)
                    result.append(" ");
				result.append(stringStart);
                if(addTagsSpaces)
                    result.append(" ");
                
				result.append(text.substring(indexes[0], indexes[1]));
                
                if(addTagsSpaces)
                    result.append(" ");
				result.append(searchFindingEnd);
                if(addTagsSpaces)
                    result.append(" ");

				// The new text starts at the match end, indexes[1], so the next search positions
				// are relative to this shortened text.
				text = text.substring(indexes[0] + (indexes[1] - indexes[0]),
						text.length());
				indexes = indexOfSearch(text);
			}
			result.append(text);
		} else {
			result.append(text);
		}
		return result.toString();
	}

	/**
	 * Wraps the whole text with searchFindingBegin without looking for terms.
	 */
	public String highlightString(String text) {
		return highlightString(text, searchFindingBegin);
	}
    
    /**
     * Removes one space on each side of an opening or closing span tag, undoing the padding added
     * when addTagsSpaces is on; for example " <span class=X> err </span> " becomes "<span
     * class=X>err</span>".
     */
    public String removeExtraSpaces(String value){
        if(value != null){
            value = value.replaceAll(" (<[/]?span[^>]*>) ","$1");
        }
        return value;
    }

	/**
	 * Unlike updateStringWithSearch, this ignores addTagsSpaces.
	 */
	public String highlightString(String text, String stringStart) {
		StringBuffer result = new StringBuffer();
		result.append(stringStart);
		result.append(text);
		result.append(searchFindingEnd);
		return result.toString();
	}
	
	/**
	 * Returns {start, end} of the earliest match of any term in text, with start -1 when nothing
	 * matches; end is then 0 and carries no meaning. A later term replaces the current best only
	 * when it starts strictly earlier, so on equal starts the term earlier in searchList wins.
	 * Because setSearchList sorts longest first, that is the longer term.
	 */
	public int[] indexOfSearch(String text) {
		int[] result = new int[2];
		result[0] = -1;
		
		// Word delimiters are the configured special characters plus space, tab, carriage return
		// and newline.
		String indexSpecialChars = searchEngineConfig.getIndexSpecialChars();
		if (indexSpecialChars == null) {
			indexSpecialChars = " \t\r\n";
		} else {
			indexSpecialChars += " \t\r\n";
		}		
			
		for (int i = 0; i < searchList.length; i++) {
			FilterField f = searchList[i];
			String s = f.getEntry();
			if (isFilterAction)
				s = WebUtil.doHTMLEncoding(s);
			

			int sLength = s.length();
			boolean isCaseSensitive = f.isCaseSensitive();
			boolean matchWholeWords = f.isMatchWholeWords();
			
			// Fields without a display pattern use plain substring search; fields with one use the
			// regex.
			Pattern p = f.getDisplayPattern();
			
			if (p == null) {
				// Case-insensitive search lowercases both the text and the term.
				int index = isCaseSensitive ? text.indexOf(s) : text.toLowerCase().indexOf(s.toLowerCase());
				if (index >= 0 && (result[0] == -1 || index < result[0])) {					
					// Whole-word mode walks the occurrences from the left and stops once they
					// start at or after the current best match. An occurrence is accepted when it
					// is at the text start, when the character before it is a delimiter, or when
					// the term itself begins with a delimiter; the right edge is checked the same
					// way. For example, with the term "log" in "catalog log", the hit at 4 is
					// rejected because 'a' precedes it, and the hit at 8 is accepted, giving [8,
					// 11].
					if (matchWholeWords) {
						int indStart = -1;
						for (int fromIndex = 0; (indStart = (isCaseSensitive ? text.indexOf(s, fromIndex) : text.toLowerCase().indexOf(s.toLowerCase(), fromIndex))) != -1; fromIndex = indStart + 1) {
							if (result[0] != -1 && indStart >= result[0])
								break;
							String leftDelim = (indStart == 0) ? null : text.substring(indStart-1, indStart);
							if (leftDelim == null || indexSpecialChars.indexOf(leftDelim) != -1 || indexSpecialChars.indexOf(text.charAt(indStart)) != -1) {
								int indEnd = indStart + sLength;
								String rightDelim = (indEnd == text.length()) ? null : text.substring(indEnd, indEnd+1);
								if (rightDelim == null || indexSpecialChars.indexOf(rightDelim) != -1 || indexSpecialChars.indexOf(text.charAt(indEnd-1)) != -1) {
									result[0] = indStart;
									result[1] = indStart + sLength;
									break;
								}
							}
						}
					} else {
						result[0] = index;
						result[1] = index + s.length();
					}
				}
			} else {
				// The pattern is applied to the lowercased text without consulting the
				// case-sensitive or whole-word flags, and only its first match is considered.
				Matcher m = p.matcher(text.toLowerCase());
				if (m.find() && (result[0] == -1 || m.start() < result[0])) {
					result[0] = m.start();
					result[1] = m.end();
				}
			}
		}
		return result;
	}

	public static void main(String[] args) {
	}

	public FilterField[] getSearchList() {
		return searchList;
	}

	/**
	 * Sorts the passed array in place, longest entry first, and keeps a reference to that array.
	 */
	public void setSearchList(FilterField[] searchList) {
		Arrays.sort(searchList, comp);
		this.searchList = searchList;
	}

	/**
	 * Returns -1 when the first entry is longer and 1 otherwise, so longer entries come first; a
	 * null argument orders before a non-null one.
	 */
	private static class FilterLengthComparator implements Comparator, Serializable {
		private static final long serialVersionUID = 7591554354381997258L;

		FilterLengthComparator() {			
		}
		
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;
			if (o1 == null)
				return -1;
			if (o2 == null)
				return 1;
			String str1 = o1 instanceof FilterField ? ((FilterField) o1).getEntry() : (String) o1;
			String str2 = o1 instanceof FilterField ? ((FilterField) o2).getEntry() : (String) o2;
			return str1.length() > str2.length() ? -1 : 1;
		}
	}
	
	public boolean isFilterAction() {
		return isFilterAction;
	}

	public void setFilterAction(boolean isFilterAction) {
		this.isFilterAction = isFilterAction;
	}
	
	

	/**
	 * Uses the MARKER_TYPE begin tag.
	 */
	public String updateFilterTermStr(FilterManager filterManager, SearchManager searchManager, String value, int colIndx) {
		return updateFilterTermStr(filterManager, searchManager, value, colIndx, MARKER_TYPE, false);
	}
	
	/**
	 * Decides how to mark a cell value of column colIndx from the active filter collection. Date
	 * filters are skipped. For each number filter or other non-date filter it adds that filter's
	 * column to activeFiltersColIndx, and for a string filter that lists colIndx it adds colIndx
	 * itself. MultiFilters are expanded through the collections they reference by id.
	 * activeStringFiltersColIndx keeps only the columns of the last string filter seen.
	 */
	public String updateFilterTermStr(FilterManager filterManager, SearchManager searchManager, String value, int colIndx, String markType, boolean forceTextMatch) {
		String strStart = (String) markings.get(markType);
		if (strStart == null)
			strStart = searchFindingBegin;
		HashSet activeFiltersColIndx = new HashSet(); 
		int[] activeStringFiltersColIndx = null;
		FilterCollection fc = filterManager.getFilterCollectionById(filterManager.getActiveFilterId());
		Filter filter = null;
		if (fc != null) {
			List activeFilters = fc.getFilters();
			for (Iterator iter = activeFilters.iterator(); iter.hasNext();) {
				filter = (Filter)iter.next();
				StringFilter strFilter = null;
				NumberFilter numberFilter = null;
				if ((filter == null) || (filter instanceof DateFilter))
					continue;
				
				if (filter instanceof StringFilter) {
					strFilter = (StringFilter)filter;
				} else if (filter instanceof QueryFilter) {
					// updateFilter is called before getFilter is read; a ColumnQueryFilter is
					// unwrapped one level to reach a StringQueryFilter, whose own filter may be a
					// string or a number filter.
					QueryFilter qf = (QueryFilter)filter;
					qf.updateFilter();
					AbstractQueryFilter aqf = qf.getFilter();
					StringQueryFilter sqf = null;
					if (aqf instanceof StringQueryFilter) {
						sqf = (StringQueryFilter)aqf;
					} else if (aqf instanceof ColumnQueryFilter) {
						ColumnQueryFilter cqf = (ColumnQueryFilter)aqf;
						AbstractQueryFilter aqf0 = cqf.getFilter();
						if (aqf0 instanceof StringQueryFilter) {
							sqf = (StringQueryFilter)aqf0;
						}
					}
					if (sqf != null) {
						AbstractFilter af = sqf.getFilter();
						if (af instanceof StringFilter) {
							strFilter = (StringFilter)af;
						} else if (af instanceof NumberFilter) {
							numberFilter = (NumberFilter)af;
						}
					}
				}
				
				if (strFilter != null) {
					activeStringFiltersColIndx = strFilter.getColumnsIndexes();
					for (int x=0; activeStringFiltersColIndx != null && x < activeStringFiltersColIndx.length; x++) {
						if (activeStringFiltersColIndx[x] == colIndx)
							activeFiltersColIndx.add(String.valueOf(activeStringFiltersColIndx[x]));
					}
				} else {
					if (numberFilter != null) {
						activeFiltersColIndx.add(String.valueOf(numberFilter.getColIndex()));
					} else {
					
						//MultiFilter handling
						if (filter instanceof MultiFilter) {
							MultiFilter multiFilter = (MultiFilter)filter;
							List filtersList = multiFilter.getFilterCollectionList();
							for (int i=0; filtersList != null && i < filtersList.size(); i++) {
								String id = (String)filtersList.get(i);
								FilterCollection multiFc = filterManager.getFilterCollectionById(id);
								if (multiFc != null) {
									List _activeFilters = multiFc.getFilters();
									for (Iterator _iter = _activeFilters.iterator(); _iter.hasNext();) {
										filter = (Filter)_iter.next();
										if (filter == null) 
											continue;
										if (filter instanceof StringFilter) {
											strFilter = (StringFilter)filter;
											activeStringFiltersColIndx = strFilter.getColumnsIndexes();
											// A string filter inside a MultiFilter with no column
											// list discards all columns collected so far,
											// including those from earlier top-level filters.
											if (activeStringFiltersColIndx == null) {
												activeFiltersColIndx.clear();
												continue;
											}
											for (int x=0; activeStringFiltersColIndx != null && x < activeStringFiltersColIndx.length; x++) {
												if (activeStringFiltersColIndx[x] == colIndx)
													activeFiltersColIndx.add(String.valueOf(activeStringFiltersColIndx[x]));
											}
										} else if (!(filter instanceof DateFilter) && !(filter instanceof MultiFilter))
											activeFiltersColIndx.add(String.valueOf(filter.getColIndex()));
									}
								}
							}
						} else { 
							// end of MultiFilter handling
							activeFiltersColIndx.add(String.valueOf(filter.getColIndex()));
						}
					}
				}
			}
		}
		
		// If the column is filtered and the last string filter covers it, only the matching terms
		// from createSearchList are marked. If the column is filtered some other way, for example
		// by a number filter on that column, the whole value is wrapped. If the column is not
		// filtered, terms are still marked when the last string filter has no columns or lists
		// colIndx.
		if (activeFiltersColIndx.contains(String.valueOf(colIndx))) {
			if (activeStringFiltersColIndx != null && isContain(activeStringFiltersColIndx, colIndx)) {
				List filtersList = filterManager.createSearchList();
				if (filtersList != null) {
					searchManager.setSearchList((FilterField[]) filtersList.toArray(new FilterField[filtersList.size()]));
					// The term list is installed, used and reset to empty on the given
					// searchManager, so it holds filter terms only during this call.
					searchManager.setFilterAction(true);
					value = searchManager.updateStringWithSearch(value, strStart);
					searchManager.setSearchList(new FilterField[0]);
				}
			} else {
				value = searchManager.highlightString(value, strStart);
			}
		} else
			if (activeStringFiltersColIndx == null || activeStringFiltersColIndx.length == 0 || isContain(activeStringFiltersColIndx, colIndx)) {
				List filtersList = filterManager.createSearchList();
				if (filtersList != null && filtersList.size() > 0) {
					searchManager.setSearchList((FilterField[]) filtersList.toArray(new FilterField[filtersList.size()]));
					searchManager.setFilterAction(true);
					value = searchManager.updateStringWithSearch(value, strStart);
					searchManager.setSearchList(new FilterField[0]);
				}
			}
		return value;
	}

	/**
	 * Marks terms from knowledge results in a cell value and raises the record's risk level. Text
	 * result filters are converted directly. Query result filters are parsed with the record's
	 * mask and unwrapped to a StringQueryFilter. Such a query is kept only when colIndx is -1, the
	 * query names no columns, or it names colIndx, and then the first FilterField of its string
	 * filter is used.
	 */
	public String updateKnowledgeTermStr(KnowledgeResponse res, SearchManager searchManager, String value, int colIndx, SearchResultRecord searchResultRecord) {
		List dataList = res.getDataResults();
		ArrayList filtersListHigh = new ArrayList();
		ArrayList filtersListMedium = new ArrayList();
		ArrayList filtersListLow = new ArrayList();		
		
		HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
		int maxRiskLevel = -1; 		
			
		for (int i=0; dataList != null && i < dataList.size(); i++) {
			KnowledgeResponseData data = (KnowledgeResponseData)dataList.get(i);
			List list = data.getAllResponseResults();
			for (int j=0; list != null && j < list.size(); j++) {
				KnowledgeResult result = (KnowledgeResult)list.get(j);
				List filters = result.getFiltersList();
				if (filters != null) {
					for (int k=0; k<filters.size();k++) {
						Object object = filters.get(k);
						FilterField filter = null;
						if (object instanceof TextResultFilter) {
							filter = KnowledgeLogHelper.convertTextFilterField((TextResultFilter)object);
						} else if (object instanceof QueryResultFilter) {
							QueryResultFilter queryFilter = (QueryResultFilter)object;
							String query = queryFilter.getFilter();
							QueryFilterParser parser = new QueryFilterParser();
							// A query that fails to parse is caught here and contributes no term.
							try {
								AbstractQueryFilter aqf = parser.parseQuery(query, searchResultRecord != null && searchResultRecord.getLbm() != null ? searchResultRecord.getLbm().getRecordMask() : null);
								StringQueryFilter sqf = null; 
								if (aqf instanceof StringQueryFilter) {
									sqf = (StringQueryFilter)aqf;
								} else if (aqf instanceof ColumnQueryFilter) {
									ColumnQueryFilter cqf = (ColumnQueryFilter)aqf;
									AbstractQueryFilter aqf0 = cqf.getFilter();
									if (aqf0 instanceof StringQueryFilter) {
										sqf = (StringQueryFilter)aqf0;
									}
								}
								if (sqf != null) {
									int[] cols = sqf.getFilterColumns();
				         		 	
				         		 	boolean foundCols = colIndx == -1 || cols == null || cols.length == 0;
				         		 	if (!foundCols) {
				             		 	for (int l=0; l < cols.length; l++) {
				    		        		if (colIndx == cols[l]) {
				    		        			foundCols = true;
				    		        			break;
				    		        		}
				    		        	}
				         		 	}
				             		 
				        		 	AbstractFilter strFil = foundCols ? sqf.getFilter() : null;
				        		 	if (strFil != null && strFil instanceof StringFilter) {
				        		 		StringFilter stringFilter = (StringFilter)strFil;
				        		 		Collection col = stringFilter.getFilterFields();
				        		 		if (col != null) {
				        		 			Iterator iter = col.iterator();
				        		 			if (iter.hasNext()) {
				        		 				filter = (FilterField)iter.next();
				        		 			}
				        		 		}
				        		 	}
				        		}
				        	} catch (Exception e) {
				        	}
				        }
				        // Each term goes to a list by the risk model's type for its result's
				        // level: 2 is low, 3 medium, 4 high. Other types add no term, but their
				        // level still counts toward maxRiskLevel.
				        if (filter != null) {
    						int riskLevel = result.getRiskLevel();
    						if (riskLevel > maxRiskLevel)
    							maxRiskLevel = riskLevel;
    						int type = riskModel.getRiskType(riskLevel);
    						switch (type) {
    							case 2:
    								filtersListLow.add(filter);
    								break;
    							case 3:
    								filtersListMedium.add(filter);
    								break;	
    							case 4:
    								filtersListHigh.add(filter);
    								break;
    						}
    					}
					}
				}
			}
		}
		
		// Passes run low, medium, then high, each on the output of the previous one, so later
		// passes see the span tags already inserted.
		if (filtersListLow != null && !filtersListLow.isEmpty()) {
			searchManager.setSearchList((FilterField[]) filtersListLow.toArray(new FilterField[filtersListLow.size()]));
            searchManager.setFilterAction(true);
            value = searchManager.updateStringWithSearch(value, LOW_KNOWLEDGE_FILTER_BEGINING_STRING);
            searchManager.setSearchList(new FilterField[0]);
		}
		 
		if (filtersListMedium != null && !filtersListMedium.isEmpty()) {
			searchManager.setSearchList((FilterField[]) filtersListMedium.toArray(new FilterField[filtersListMedium.size()]));
            searchManager.setFilterAction(true);
      		value = searchManager.updateStringWithSearch(value, MEDIUM_KNOWLEDGE_FILTER_BEGINING_STRING);
            searchManager.setSearchList(new FilterField[0]);
		}
 
		if (filtersListHigh != null && !filtersListHigh.isEmpty()) {
			searchManager.setSearchList((FilterField[]) filtersListHigh.toArray(new FilterField[filtersListHigh.size()]));
		    searchManager.setFilterAction(true);
		    value = searchManager.updateStringWithSearch(value, HIGH_KNOWLEDGE_FILTER_BEGINING_STRING);
		    searchManager.setSearchList(new FilterField[0]);
		}
		
		// A maximum of 0 is treated as no risk, and the record's level is only raised, never
		// lowered; a null record is skipped.
		if (maxRiskLevel == 0)
			maxRiskLevel = -1;
		if (searchResultRecord != null && maxRiskLevel > searchResultRecord.getRiskLevel())
			searchResultRecord.setRiskLevel(maxRiskLevel);
		
		return value;
	}

	/**
	 * Works like updateKnowledgeTermStr, but terms come from whole filter collections. Each
	 * collection's risk level is the largest weight of its computation units, truncated to int,
	 * and fman.createSearchList(col) supplies its terms. For example, unit weights 2.5 then 4.0
	 * give level 4. Collections without units keep level -1 and are skipped. searchResultRecord
	 * must not be null here.
	 */
	public String updateFilterRiskTermStr(SearchManager searchManager, String value, int colIndx, SearchResultRecord searchResultRecord, FilterManager fman, ArrayList eventRiskFiltersList) {
			ArrayList filtersListHigh = new ArrayList();
			ArrayList filtersListMedium = new ArrayList();
			ArrayList filtersListLow = new ArrayList();		
			
			HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
			int maxRiskLevel = -1; 		
								
			if (eventRiskFiltersList != null && eventRiskFiltersList.size() > 0) {
				for (int i=0; i < eventRiskFiltersList.size(); i++) {
					FilterCollection col = (FilterCollection)eventRiskFiltersList.get(i);
					FilterComputationDefUnit[] units = col.getDefUnits();
					int riskLevel = -1;
					if (units != null) {
						for (int j=0; j < units.length; j++) {
							FilterComputationDefUnit filterComputationDefUnit = units[j];
							if (filterComputationDefUnit.getWeight() > riskLevel)
								riskLevel = (int)filterComputationDefUnit.getWeight();
						}
					}
					
					if (riskLevel != -1) {
						if (riskLevel > maxRiskLevel)
							maxRiskLevel = riskLevel;
						
						List filtersList = fman.createSearchList(col);
						if (filtersList != null) {
							int type = riskModel.getRiskType(riskLevel);
							switch (type) {
								case 2:
									filtersListLow.addAll(filtersList);
									break;
								case 3:
									filtersListMedium.addAll(filtersList);
									break;	
								case 4:
									filtersListHigh.addAll(filtersList);
									break;
							}
						}
					}
				}
			}

			if (filtersListLow != null && !filtersListLow.isEmpty()) {
				searchManager.setSearchList((FilterField[]) filtersListLow.toArray(new FilterField[filtersListLow.size()]));
	            searchManager.setFilterAction(true);
	            value = searchManager.updateStringWithSearch(value, LOW_KNOWLEDGE_FILTER_BEGINING_STRING);
	            searchManager.setSearchList(new FilterField[0]);
			}
			 
			if (filtersListMedium != null && !filtersListMedium.isEmpty()) {
				searchManager.setSearchList((FilterField[]) filtersListMedium.toArray(new FilterField[filtersListMedium.size()]));
	            searchManager.setFilterAction(true);
	      		value = searchManager.updateStringWithSearch(value, MEDIUM_KNOWLEDGE_FILTER_BEGINING_STRING);
	            searchManager.setSearchList(new FilterField[0]);
			}
	 
			if (filtersListHigh != null && !filtersListHigh.isEmpty()) {
				searchManager.setSearchList((FilterField[]) filtersListHigh.toArray(new FilterField[filtersListHigh.size()]));
			    searchManager.setFilterAction(true);
			    value = searchManager.updateStringWithSearch(value, HIGH_KNOWLEDGE_FILTER_BEGINING_STRING);
			    searchManager.setSearchList(new FilterField[0]);
			}
			
			if (maxRiskLevel == 0)
				maxRiskLevel = -1;
			if (maxRiskLevel > searchResultRecord.getRiskLevel())
				searchResultRecord.setRiskLevel(maxRiskLevel);
			
			return value;
	}
	
	/**
	 * Linear scan that stops at the first hit; returns false for a null or empty array.
	 */
	private boolean isContain(int[] arr, int num) {
		if (arr == null || arr.length == 0)
			return false;
		boolean result = false;
		for (int i=0; !result && i < arr.length; i++) {
			result = (arr[i] == num);
		}
		return result;
	}

	/**
	 * Splits a pipe-separated term, sorts the alternatives longest first and joins them again, so
	 * that as regex alternatives a longer term is tried before a shorter one it starts with;
	 * "ab|abcd|a" becomes "abcd|ab|a". Null, empty or pipe-free terms are returned as they are.
	 */
	public String sortByStrLength(String term) {
		if (term == null || term.length() == 0 || term.indexOf("|") < 0)
			return term;
		StringBuffer result = new StringBuffer();
		String[] arr = term.split("\\|");
		Arrays.sort(arr, SearchManager.comp);
		for (int i=0; i < arr.length; i++) {
			if (i > 0)
				result.append("|");
			result.append(arr[i]);
		}
		return result == null ? term : result.toString();
	}

    public boolean isAddTagsSpaces() {
        return addTagsSpaces;
    }

    public void setAddTagsSpaces(boolean addTagsSpaces) {
        this.addTagsSpaces = addTagsSpaces;
    }
}
