package zalmerio.eye.util.search;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * formatting filter terms to support complex search terms.
 * A search term built of AND / OR parts is converted to a list of terms
 * which all have to match; every list item holds alternatives joined by "|".
 * Quoted parts are kept as case sensitive terms.
 */
public class FilterTermsConverter {

	public static final String AND_SEPARATOR_REG_EXP = " (and|AND) ";
	public static final String OR_SEPARATOR_REG_EXP = " (or|OR) ";
	public static final String AND_SEPARATOR = " AND ";
	public static final String OR_SEPARATOR = " OR ";
	public static final String AND_IN_COMMAS_SEPARATOR = "#and#";
	public static final String OR_IN_COMMAS_SEPARATOR = "#or#";
	public static final String CASE_SENSITIVE_TERM_PREFIX = "CASE_SENSITIVE_TERM_PREFIX";//if prefixed=case sensitive
	public static final String COMMAS_SEPARATOR = "#COMMAS#"; //encoding for "

	public static List getFormattedTermAsList(String term) {
		List listOfAnds = new LinkedList();
		// Quotes standing between two non-space characters are encoded first, so only quotes that
		// open or close a quoted part are seen below.
		term = updateCommasInTerms(term, false);
		// AND / OR inside quoted parts are hidden behind placeholders, so the splits below do not
		// cut a quoted phrase apart.
		term = updateSeparatoresInTerms(term, false);
		//first split by "or"
		String[] arrOfORs = term.split(OR_SEPARATOR_REG_EXP);
		for (int i = 0; arrOfORs != null && i < arrOfORs.length; i++) {
			String andTerm = arrOfORs[i];
			List list = new LinkedList();
			if (andTerm != null && andTerm.length() > 0) {
				String[] arrOfANDs = andTerm.split(AND_SEPARATOR_REG_EXP);
				for (int j = 0; arrOfANDs != null && j < arrOfANDs.length; j++) {
					String value = arrOfANDs[j];
					if (value != null && value.length() > 0) {
						// Placeholders are restored only after both splits are done, and encoded
						// quotes only after the quoting quotes are found.
						value = value.replaceAll("#(and|AND)#", " $1 ").replaceAll("#(or|OR)#", " $1 ");
						if (value.indexOf("\"") > -1) {
							int startIndex = value.indexOf("\"");
							int endIndex = value.lastIndexOf("\"");
							startIndex = updateCommasInTerms(value.substring(0, startIndex), true).length();
							endIndex = updateCommasInTerms(value.substring(0, endIndex), true).length();
							value = updateCommasInTerms(value, true);
							// A single quote marks no quoted part, so the value is kept as is and
							// is not case sensitive.
							if (startIndex == endIndex) {
								list.add(value);
							} else {
								if (startIndex == 0) {
									//case sensitive term
									list.add(new StringBuilder(CASE_SENSITIVE_TERM_PREFIX).append(value.substring(1, endIndex)).toString());
								} else {
									list.add(value.substring(0, startIndex));
									list.add(new StringBuilder(CASE_SENSITIVE_TERM_PREFIX).append(value.substring(startIndex + 1, endIndex)).toString());
								}
								if (endIndex < value.length() - 1) {
									list.add(value.substring(endIndex + 1));
								}
							}
						} else {
							list.add(updateCommasInTerms(value, true));
						}
					}
				}
			}
			// Every OR part adds one array, which is empty when the part held no terms.
			listOfAnds.add((String[])list.toArray(new String[list.size()]));
		}
		// Each later OR part is spread over the items so far: "a AND b OR c AND d" gives [a|c,
		// b|c, a|d, b|d], and all of these have to match.
		List resultList = new LinkedList();
		List tempResultList = new LinkedList();
		Iterator it = listOfAnds.iterator();
		int cntr = 0;
		int firstObj = 1;
		HashSet andResultsSet = null, orResultsSet = null;
		while (it.hasNext()) {
			cntr++;
			String[] andsArr = (String[])it.next();
			if (cntr == firstObj) {
				andResultsSet = new HashSet();
				//just add all ands for first object
				for (int j = 0; andsArr != null && j < andsArr.length; j++) {
					String andValue = andsArr[j];
					// Case sensitive terms keep their spaces. Other terms are trimmed, and
					// repeated ones are dropped.
					andValue = (andValue.indexOf(CASE_SENSITIVE_TERM_PREFIX) == -1) ? andValue.trim() : andValue;
					if (!andResultsSet.contains(andValue)) {
						resultList.add(andValue);
						andResultsSet.add(andValue);
					}
				}
				continue;
			} else {
				tempResultList = new LinkedList();
				//create or items
				String andResultObj = "";
				for (int j = 0; andsArr != null && j < andsArr.length; j++) {
					String andObj = (andsArr[j]).trim();
					Iterator iter = resultList.iterator();
					orResultsSet = new HashSet();
					while (iter.hasNext()) {
						andResultObj = (String)iter.next();
						// The check is against the whole joined item. A pair that is equal,
						// ignoring case, adds no item.
						if (andResultObj != null && andObj != null && !andResultObj.equalsIgnoreCase(andObj)) {//if they are not same = check for duplications like a|a|b
							if (andResultObj != null && andResultObj.length() > 0) {
								andResultObj = new StringBuilder(andResultObj).append("|").toString();
							}
							andResultObj = new StringBuilder(andResultObj).append(andObj).toString();
							tempResultList.add(andResultObj);
						}
					}
				}
				// The list grows as a product: 2 items so far and 3 terms in this OR part give 6
				// items.
				resultList = tempResultList;
			}
		}
		return resultList;
	}
	
	
	/**
	 * Joins the items with " AND " and returns an empty string when there are none.
	 */
	public static String getFormattedTerm(String term) {
		String result = "";
		List list = getFormattedTermAsList(term);
		if (list != null && !list.isEmpty()) {
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				String filterTermStr = (String)iter.next();
				if (result.length() > 0) {
					result = new StringBuilder(result).append(AND_SEPARATOR).toString();
				}
				result = new StringBuilder(result).append(filterTermStr).toString();
			}
		} else {
			return result;
		}
		return result;
	}

	/**
	 * Returns null rather than an empty array when no item results.
	 */
	public static String[] getFormattedTermAsStrings(String term) {
		List list = getFormattedTermAsList(term);
		if (list != null && !list.isEmpty()) {
			return (String[])list.toArray(new String[0]);
		}
		return null;
	}

	/**
	 * replacing modifiers for case sensitive terms
	 */
	public static String updateSeparatoresInTerms(String term, boolean isReplaceBack) {
		if (term == null) {
			return term;
		}
		if (isReplaceBack) {
			return term.replaceAll("#(and|AND)#", " $1 ").replaceAll("#(or|OR)#", " $1 ").replaceAll(COMMAS_SEPARATOR, "\"");
		} else {
			int startIndx = term.indexOf("\"");
			int endIndx = term.lastIndexOf("\"");
			// Fewer than two quotes means there is no quoted part to protect.
			if (startIndx == endIndx) {
				return term;
			}
			// encode quotes standing inside a word, so only quoting quotes are left
			term = term.replaceAll("(\\S)(\")(\\S)", "$1" + COMMAS_SEPARATOR + "$3");
			String result = "";
			// After splitting on quotes, every second piece lies inside quotes, and isInCommas
			// tracks which pieces those are.
			String[] arr = term.split("\"");
			boolean isInCommas = false;
			for (int i = 0; arr != null && i < arr.length; i++) {
				if (arr[i] != null) {
					result = new StringBuilder(result)
					.append(
							(isInCommas) ? 
									new StringBuilder("\"").append(arr[i].replaceAll(AND_SEPARATOR_REG_EXP, "#$1#").replaceAll(OR_SEPARATOR_REG_EXP, "#$1#")).append("\"").toString() 
									:
									arr[i]
					).toString();
				}
				isInCommas = !isInCommas;
			}
			return result;
		}
	}

	/**
	 * Updating \" in the filter term to avoid case were terms are "COMMA"File.dll
	 */
	public static String updateCommasInTerms(String term, boolean isReplaceBack) {
		if (term == null) {
			return term;
		}
		if (isReplaceBack) {
			return term.replaceAll(COMMAS_SEPARATOR, "\"");
		}
		// A quote with non-space characters on both sides, as in ab"cd, becomes ab#COMMAS#cd and
		// is not taken as quoting.
		return term.replaceAll("(\\S)(\")(\\S)", "$1" + COMMAS_SEPARATOR + "$3");
	}
}
