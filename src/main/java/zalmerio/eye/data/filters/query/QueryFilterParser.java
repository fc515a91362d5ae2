/*
 * Turns a textual boolean search phrase into a tree of query filters. parseBlock splits the text
 * at top-level quotes and brackets, recurses into bracketed parts, and hands the plain stretches
 * to parseNonBlock, which cuts them into operator entries and text entries. parseList then folds
 * that flat list in passes: IN clauses, column comparisons, NOT, AND, then OR, each pass merging
 * an operator with its neighbours into one completed entry. The mask and user context held on the
 * parser are given to every filter it creates, so they must be set before parsing and they persist
 * across calls.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

public class QueryFilterParser {
	/**
	 * Messages for the exceptions thrown by the fold passes; the start and end prefixes get the
	 * offending operator appended.
	 */
	public static final String GENERAL_SYNTAX_ERROR = "General syntax error";

	public static final String START_SEARCH_PHRASE_ERROR_PREFIX = "Cannot start a search phrase with the term ";

	public static final String END_SEARCH_PHRASE_ERROR_PREFIX = "Cannot end a search phrase with the term ";

	public static final String WRONG_USAGE_OF_RESERVED_WORD_ERROR = "Wrong usage of the reserverd word ";

	/**
	 * Scan states of parseBlock: outside any group, inside brackets, or inside a double-quoted
	 * phrase.
	 */
	final static int NO_STATE = 0;

	final static int BLOCK_STATE = 1;

	final static int EQUALS_STATE = 2;

	/**
	 * Entry kinds; NO_TYPE covers both raw text still to be tokenized and unquoted text filters,
	 * while TEXT_TYPE is only set on quoted phrases.
	 */
	final static int NO_TYPE = 0;

	final static int BLOCK_TYPE = 1;

	final static int TEXT_TYPE = 2;

	final static int NOT_TYPE = 3;

	final static int AND_TYPE = 4;

	final static int OR_TYPE = 5;

	final static int COLUMN_TYPE = 6;

	final static int SOURCE_TYPE = 7;

	/**
	 * Handed to every filter built by the create methods; parseQuery(query, mask) overwrites it
	 * and parseQuery(query) reuses whatever was last set.
	 */
	protected RecordMask mask = null;

	protected UserContext userContext = null;

	public QueryFilterParser() {
	}

	/**
	 * Parse the query, generate the filter according to mask
	 * 
	 * @param query
	 *            text with the boolean query
	 * @param mask
	 *            mask for the generated filter
	 * @throws Exception
	 */
	public AbstractQueryFilter parseQuery(String query, RecordMask mask) throws Exception {
		this.mask = mask;
		return parseQuery(query);
	}

	/**
	 * Parse the query, generate the filter according to last filter set -
	 * 'mask' parameter.
	 * 
	 * @param query
	 *            text with the boolean query
	 * @return query filter matching passed query
	 * @throws Exception
	 */
	public AbstractQueryFilter parseQuery(String query) throws Exception {
		ParseInfo info = parseBlock(query);
		// A null or empty query gives null rather than a filter.
		return info == null ? null : info.filter;
	}

	/**
	 * index marks the start of the text not yet consumed and groupCount the bracket depth. Quoted
	 * phrases become exact-word text filters, bracketed parts are parsed recursively, and the
	 * stretches between them are kept as raw entries that are tokenized after the scan.
	 */
	protected ParseInfo parseBlock(String query) throws Exception {
		if (query == null || query.length() == 0) {
			return null;
		}
		ParseInfo result = new ParseInfo();
		result.inBlock = true;
		result.type = BLOCK_TYPE;
		result.query = query;
		List list = new ArrayList();
		int groupCount = 0;
		int state = NO_STATE;
		int index = 0;
		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			// A quote or bracket preceded by a backslash is not a delimiter and stays in the text;
			// quotes inside brackets are left to the recursive call.
			if (c == '"' && state != BLOCK_STATE && (i == 0 || query.charAt(i - 1) != '\\')) {
				if (state == EQUALS_STATE) {
					state = NO_STATE;
					// The substring keeps both quote characters, so for a "b c" the entry is "b c"
					// with its quotes.
					String blockQuery = query.substring(index, i + 1).trim();
					if (blockQuery.length() > 0) {
						ParseInfo inf = createText(blockQuery, true, false);
						inf.type = TEXT_TYPE;
						list.add(inf);
					}
					index = i + 1;
				} else {
					state = EQUALS_STATE;
					if (i > 0) {
						// index equals i only right after a closed quote or bracket, so "a""b" or
						// (a)"b" has no operator between the two groups and is rejected.
						if (i == index) {
							throw new QueryFilterParseException(
									"Cannot open a quote clause without a boolean operation",
									query.substring(0, i));
						}
						String blockQuery = query.substring(index, i).trim();
						if (blockQuery.length() > 0) {
							ParseInfo inf = new ParseInfo();
							inf.query = blockQuery;
							list.add(inf);
						}
					}
					index = i;
				}
			} else if (state != EQUALS_STATE) {
				if (c == '(' && (i == 0 || query.charAt(i - 1) != '\\')) {
					state = BLOCK_STATE;
					// Only the outermost bracket stores the preceding text and moves index; inner
					// brackets just raise the depth.
					if (groupCount == 0) {
						if (i > 0) {
							if (i == index) {
								throw new QueryFilterParseException(
										"Cannot open a brackets clause without a boolean operation",
										query.substring(0, i));
							}
							String blockQuery = query.substring(index, i).trim();
							if (blockQuery.length() > 0) {
								ParseInfo inf = new ParseInfo();
								inf.query = blockQuery;
								list.add(inf);
							}
						}
						index = i;
					}
					groupCount++;
				} else if (c == ')' && (i == 0 || query.charAt(i - 1) != '\\')) {
					groupCount--;
					if (groupCount < 0) {
						throw new QueryFilterParseException(
								"Cannot close a brackets clause without an openning bracket",
								query.substring(0, i));
					}
					if (groupCount == 0) {
						state = NO_STATE;
						// index points at the opening bracket, so index + 1 skips it and the inner
						// text is parsed as its own block.
						String blockQuery = query.substring(index + 1, i).trim();
						if (blockQuery.length() > 0) {
							ParseInfo inf = parseBlock(blockQuery);
							// AND and OR results get their query wrapped in brackets so the text
							// rebuilt by outer operators keeps the grouping, e.g. a and (b or c)
							// becomes a AND (b OR c).
							if (inf.filter != null && (inf.type == AND_TYPE || inf.type == OR_TYPE)) {
								inf.filter.setQuery("("+inf.filter.query+")");
								inf.query = "(" + inf.query + ")";
							}
							list.add(inf);
						}
						index = i + 1;
					}
				}
			}
		}
		// Reaching the end inside a quote or with a positive depth means a delimiter was never
		// matched.
		if (state == EQUALS_STATE) {
			throw new QueryFilterParseException("Equals clause was not closed", query);
		}
		if (groupCount > 0) {
			throw new QueryFilterParseException("Brackets clause was not closed", query);
		}
		if (index < query.length()) {
			String blockQuery = query.substring(index).trim();
			if (blockQuery.length() > 0) {
				ParseInfo inf = new ParseInfo();
				inf.query = blockQuery;
				list.add(inf);
			}
		}
		ArrayList newList = new ArrayList();
		for (int j = 0; j < list.size(); j++) {
			ParseInfo inf = (ParseInfo) list.get(j);
			// Every entry still of NO_TYPE is replaced, in place, by the entries parseNonBlock
			// cuts from its query text.
			if (inf.type == NO_TYPE) {
				newList.addAll(parseNonBlock(inf));
			} else {
				newList.add(inf);
			}
		}
		list = newList;
		result = parseList(result, list);
		return result;
	}

	/**
	 * The order of passes sets precedence: AND is folded before OR, so a or b and c becomes OR(a,
	 * AND(b, c)); comparisons are built before NOT, so not p=x negates the comparison.
	 */
	protected ParseInfo parseList(ParseInfo result, List list) throws Exception {
		if (list.size() > 1) {
			list = parseSourceList(list);
			list = parseColumnList(list);
			list = parseNotList(list);
			list = parseBooleanList(list, true);
			list = parseBooleanList(list, false);
		}
		// When several entries remain, such as a quoted phrase followed by plain words with no
		// operator, result gets no filter and parseQuery returns null.
		if (list.size() == 1) {
			ParseInfo inf = (ParseInfo) list.get(0);
			result.type = inf.type;
			result.filter = inf.filter;
			// query is null only for entries built inside parseSourceList, so the filter's text
			// stands in for it.
			if (result.query == null && inf.filter != null) {
				result.query = inf.filter.toString();
			}
		}
		return result;
	}

	/**
	 * NOT takes the one entry after it, which must carry a filter and must not be an IN clause. A
	 * completed operand becomes the NOT's child and query; the NOT is then marked complete so the
	 * AND and OR passes accept it as an operand.
	 */
	protected List parseNotList(List list) throws Exception {
		ArrayList result = new ArrayList();
		for (Iterator i = list.iterator(); i.hasNext();) {
			ParseInfo info = (ParseInfo) i.next();
			if (info.type == NOT_TYPE && !info.inBlock) {
				if (!i.hasNext()) {
					throw new QueryFilterParseException(END_SEARCH_PHRASE_ERROR_PREFIX + "NOT");
				}
				ParseInfo nextInfo = (ParseInfo) i.next();
				if (nextInfo.filter == null || (nextInfo.filter instanceof SourceQueryFilter)) {
					throw new QueryFilterParseException(WRONG_USAGE_OF_RESERVED_WORD_ERROR + "NOT");
				}
				if (nextInfo.inBlock) {
					NotQueryFilter filter = (NotQueryFilter) info.filter;
					filter.setFilter(nextInfo.filter);
					filter.setQuery(" NOT (" + nextInfo.query + ")");
					info.query = " NOT (" + nextInfo.query + ")";
				}
				info.inBlock = true;
				result.add(info);
			} else {
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * Left-to-right fold with one pending entry: each operator joins the pending entry with the
	 * next one and becomes pending itself, so a and b and c nests as AND(AND(a, b), c) with query
	 * a AND b AND c. Both operands must be completed entries, so a and or b fails here.
	 */
	protected List parseBooleanList(List list, boolean isAnd) throws Exception {
		ArrayList result = new ArrayList();
		ParseInfo prevInfo = null;
		for (Iterator i = list.iterator(); i.hasNext();) {
			ParseInfo info = (ParseInfo) i.next();
			if (!info.inBlock
					&& ((isAnd && info.type == AND_TYPE) || (!isAnd && info.type == OR_TYPE))) {
				BooleanQueryFilter filter = (BooleanQueryFilter) info.filter;
				if (prevInfo == null) {
					throw new QueryFilterParseException(START_SEARCH_PHRASE_ERROR_PREFIX
							+ (isAnd ? " AND " : " OR "));
				}
				if (!i.hasNext()) {
					throw new QueryFilterParseException(END_SEARCH_PHRASE_ERROR_PREFIX
							+ (isAnd ? " AND " : " OR "));
				}
				ParseInfo nextInfo = (ParseInfo) i.next();
				if (nextInfo.filter == null || prevInfo.filter == null) {
					throw new QueryFilterParseException(GENERAL_SYNTAX_ERROR);
				}
				filter.setQuery(prevInfo.query + (isAnd ? " AND " : " OR ") + nextInfo.query);
				info.query = filter.getQuery();
				if (prevInfo.inBlock) {
					filter.addFilter(prevInfo.filter);
				} else {
					throw new QueryFilterParseException(GENERAL_SYNTAX_ERROR);
				}
				if (nextInfo.inBlock) {
					filter.addFilter(nextInfo.filter);
				} else {
					throw new QueryFilterParseException(GENERAL_SYNTAX_ERROR);
				}
				info.inBlock = true;
				prevInfo = info;
			} else {
				if (prevInfo != null) {
					result.add(prevInfo);
				}
				prevInfo = info;
			}
		}
		if (prevInfo != null) {
			result.add(prevInfo);
		}
		return result;
	}

	/**
	 * An IN clause takes as its operand everything gathered in tmp since the list start or since
	 * the end of the previous IN clause, folding several entries with parseList, and takes the
	 * entry after IN as comma-separated source names. Example: a and b in s1,s2 gives a source
	 * filter over AND(a, b) with names s1 and s2.
	 */
	protected List parseSourceList(List list) throws Exception {
		ArrayList result = new ArrayList();
		ArrayList tmp = new ArrayList();
		boolean inSource = false;
		for (Iterator i = list.iterator(); i.hasNext();) {
			ParseInfo info = (ParseInfo) i.next();
			if (!info.inBlock && info.type == SOURCE_TYPE) {
				SourceQueryFilter filter = (SourceQueryFilter) info.filter;
				if (tmp.size() == 0) {
					throw new QueryFilterParseException(START_SEARCH_PHRASE_ERROR_PREFIX + "IN");
				}
				if (!i.hasNext()) {
					throw new QueryFilterParseException(END_SEARCH_PHRASE_ERROR_PREFIX + "IN");
				}
				ParseInfo prevInfo = null;
				if (tmp.size() == 1) {
					prevInfo = (ParseInfo) tmp.get(0);
				} else {
					prevInfo = new ParseInfo();
					prevInfo.inBlock = true;
					parseList(prevInfo, tmp);
				}
				tmp = new ArrayList();
				ParseInfo nextInfo = (ParseInfo) i.next();
				// The names after IN must be text, quoted or plain; an operator or a compound
				// expression there is rejected.
				if (nextInfo.query == null || prevInfo.filter == null
						|| (nextInfo.type != TEXT_TYPE && nextInfo.type != NO_TYPE)) {
					throw new QueryFilterParseException(GENERAL_SYNTAX_ERROR);
				}
				filter.setQuery(prevInfo.query + " IN " + nextInfo.query);
				info.query = filter.getQuery();
				if (prevInfo.inBlock) {
					filter.setFilter(prevInfo.filter);
				} else {
					throw new QueryFilterParseException(GENERAL_SYNTAX_ERROR);
				}
				if (nextInfo.inBlock) {
					String names[] = nextInfo.query.split(",");
					filter.setSourceNames(names);
				}
				info.inBlock = true;
				// The finished clause returns to tmp, so a later IN with no operator in between
				// takes it as part of its own operand.
				tmp.add(info);
				inSource = true;
			} else {
				// After an IN clause, the next operator closes it: tmp and the operator go
				// straight to result, keeping later terms out of another IN's operand. Before any
				// IN, operators stay in tmp for a possible later IN.
				if (info.savedOP && inSource) {
					result.addAll(tmp);
					result.add(info);
					tmp = new ArrayList();
				} else {
					tmp.add(info);
				}
			}
		}
		if (tmp.size() > 0) {
			result.addAll(tmp);
		}
		return result;
	}

	/**
	 * Same pending-entry fold as the boolean pass. The left operand must be completed unquoted
	 * text and is split on commas into column names; the right operand becomes the inner filter.
	 * Example: priority,level=high sets names priority and level, inner text filter high, op type
	 * 1.
	 */
	protected List parseColumnList(List list) throws Exception {
		ArrayList result = new ArrayList();
		ParseInfo prevInfo = null;
		for (Iterator i = list.iterator(); i.hasNext();) {
			ParseInfo info = (ParseInfo) i.next();
			if (!info.inBlock && info.type == COLUMN_TYPE) {
				ColumnQueryFilter filter = (ColumnQueryFilter) info.filter;
				if (prevInfo == null) {
					throw new QueryFilterParseException(START_SEARCH_PHRASE_ERROR_PREFIX + "=");
				}
				if (!i.hasNext()) {
					throw new QueryFilterParseException(END_SEARCH_PHRASE_ERROR_PREFIX + "=");
				}
				ParseInfo nextInfo = (ParseInfo) i.next();
				if (nextInfo.filter == null || prevInfo.query == null
						|| prevInfo.type == TEXT_TYPE) {
					throw new QueryFilterParseException(GENERAL_SYNTAX_ERROR);
				}
				filter.setQuery(prevInfo.query + filter.getOperationSign() + nextInfo.query);
				info.query = filter.getQuery();
				if (prevInfo.inBlock) {
					String names[] = prevInfo.query.split(",");
					filter.setColumnNames(names);
				} else {
					throw new QueryFilterParseException(GENERAL_SYNTAX_ERROR);
				}
				if (nextInfo.inBlock) {
					filter.setFilter(nextInfo.filter);
					if(filter.getFilter() != null) {
						// The inner filter gets the comparison's op type, e.g. 6 for >.
						filter.getFilter().setOpType(filter.getOpType());
					}
				}
				info.inBlock = true;
				prevInfo = info;
			} else {
				if (prevInfo != null) {
					result.add(prevInfo);
				}
				prevInfo = info;
			}
		}
		if (prevInfo != null) {
			result.add(prevInfo);
		}
		return result;
	}

	/**
	 * Tokenizes raw text on runs of whitespace and comparison signs; reserved words, in any case,
	 * and signs become operator entries, and the tokens between two operators are joined into one
	 * text entry. A text gets a NumberQueryFilter when the operator just before it is <, <=, >, >=
	 * or BETWEEN. Trace size > 10 and x: at > the buffer size becomes a string filter; at and
	 * prevIsNumOpType is true, so 10 becomes a number filter; the trailing x uses isNumOpType, now
	 * false.
	 */
	protected List parseNonBlock(ParseInfo info) throws Exception {
		String tokensList[] = ZalmerioUtil.splitByRegExp(
				Pattern.compile("((<\\=)|<|(>\\=)|>|(!\\=)|\\s|\\=)+"), info.query.trim());
		ArrayList list = new ArrayList();
		StringBuffer buffer = new StringBuffer();
		boolean isNumOpType = false;
		boolean prevIsNumOpType = false;
		for (int i = 0; i < tokensList.length; i++) {
			String token = tokensList[i];
			ParseInfo inf = null;
			String tok = token.trim();
			if (tok.equalsIgnoreCase("AND")) {
				// Saved before the update because the buffered text followed the previous
				// operator, not this one.
				prevIsNumOpType = isNumOpType;
				isNumOpType = false;
				inf = createAndInfo();
			} else if (tok.equalsIgnoreCase("OR")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = false;
				inf = createOrInfo();
			} else if (tok.equalsIgnoreCase("NOT") || tok.equalsIgnoreCase("!")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = false;
				inf = createNotInfo();
			} else if (tok.equalsIgnoreCase("IN")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = false;
				inf = createInInfo();
			} else if (tok.equalsIgnoreCase("=")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = false;
				// Op type codes passed on: = 1, != 2, CONTAINS 3, < 4, <= 5, > 6, >= 7, BETWEEN 8.
				inf = createColumnInfo("=", 1);
			} else if (tok.equalsIgnoreCase("CONTAINS")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = false;
				inf = createColumnInfo("CONTAINS", 3);
			} else if (tok.equalsIgnoreCase("!=")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = false;
				inf = createColumnInfo("!=", 2);
			} else if (tok.equalsIgnoreCase("<")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo("<", 4);
			} else if (tok.equalsIgnoreCase("<=")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo("<=", 5);
			} else if (tok.equalsIgnoreCase(">")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo(">", 6);
			} else if (tok.equalsIgnoreCase(">=")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo(">=", 7);
			} else if (tok.equalsIgnoreCase("BETWEEN")) {
				prevIsNumOpType = isNumOpType;
				isNumOpType = true;
				inf = createColumnInfo("BETWEEN", 8);
			}
			if (inf != null) {
				String txt = buffer.toString().trim();
				if (txt.length() > 0) {
					ParseInfo txtInfo = createText(txt, false, prevIsNumOpType);
					list.add(txtInfo);
				}
				list.add(inf);
				buffer = new StringBuffer();
			} else {
				// Tokens are appended untrimmed, so the words between operators keep their
				// spacing.
				buffer.append(token);
			}
		}
		// Text after the last operator takes that operator's numeric flag.
		String txt = buffer.toString().trim();
		if (txt.length() > 0) {
			ParseInfo txtInfo = createText(txt, false, isNumOpType);
			list.add(txtInfo);
		}
		return list;
	}

	/**
	 * Operator entries start without operands (inBlock false) and with savedOP set, which
	 * parseSourceList uses to close an IN clause.
	 */
	protected ParseInfo createAndInfo() {
		ParseInfo result = new ParseInfo();
		result.query = "AND";
		result.type = AND_TYPE;
		BooleanQueryFilter filter = new BooleanQueryFilter();
		filter.setMask(mask);
		filter.setAndType();
		result.filter = filter;
		result.savedOP = true;
		return result;
	}

	protected ParseInfo createOrInfo() {
		ParseInfo result = new ParseInfo();
		result.query = "OR";
		result.type = OR_TYPE;
		BooleanQueryFilter filter = new BooleanQueryFilter();
		filter.setMask(mask);
		filter.setOrType();
		result.filter = filter;
		result.savedOP = true;
		return result;
	}

	protected ParseInfo createNotInfo() {
		ParseInfo result = new ParseInfo();
		result.query = "NOT";
		result.type = NOT_TYPE;
		NotQueryFilter filter = new NotQueryFilter();
		filter.setMask(mask);
		result.filter = filter;
		result.savedOP = true;
		return result;
	}

	protected ParseInfo createInInfo() {
		ParseInfo result = new ParseInfo();
		result.query = "IN";
		result.type = SOURCE_TYPE;
		SourceQueryFilter filter = new SourceQueryFilter();
		filter.setMask(mask);
		filter.setUserContext(userContext);
		result.filter = filter;
		result.savedOP = true;
		return result;
	}

	protected ParseInfo createColumnInfo(String query, int opType) {
		ParseInfo result = new ParseInfo();
		result.query = query;
		result.type = COLUMN_TYPE;
		ColumnQueryFilter filter = new ColumnQueryFilter();
		filter.setMask(mask);
		filter.setUserContext(userContext);
		filter.setOpType(opType);
		result.filter = filter;
		result.savedOP = true;
		return result;
	}

	/**
	 * Text entries are complete from the start (inBlock true) and keep NO_TYPE unless the caller
	 * sets TEXT_TYPE; parseBlock passes exactAllWords true only for quoted phrases.
	 */
	protected ParseInfo createText(String query, boolean exactAllWords, boolean isNumOpType)
			throws Exception {
		ParseInfo result = new ParseInfo();
		result.query = query;
		StringQueryFilter filter = isNumOpType ? new NumberQueryFilter() : new StringQueryFilter();
		filter.setMask(mask);
		filter.setEntry(query);
		filter.setQuery(query);
		filter.setExactAllWords(exactAllWords);
		result.filter = filter;
		result.inBlock = true;
		return result;
	}

	/**
	 * One element of the list being folded: query is the rebuilt text, filter the built filter,
	 * inBlock whether the entry is a finished operand, and savedOP whether it came from an
	 * operator word or sign.
	 */
	static class ParseInfo {
		String query;

		int type;

		boolean inBlock = false;

		boolean savedOP = false;

		AbstractQueryFilter filter;

		public String toString() {
			return "{" + query + " , " + filter + "}";
		}
	}

	/**
	 * Demo entry point: parses a fixed phrase with no mask, updates and prints the filter or the
	 * parse error, then exits the JVM.
	 */
	public static void main(String[] args) {
		try {
			String query = "aaa and not (xxx or yyy) and not priority=aaa in log.xpologlog";
			QueryFilterParser parser = new QueryFilterParser();
			AbstractQueryFilter filter = parser.parseQuery(query);
			if (filter != null) {
				filter.update();
			}
			System.out.println("filter = " + filter);
			if (filter != null) {
				System.out.println("entries = " + filter.getFilterEntriesAsSearchTerm());
				System.out.println("entries 1 query = " + filter.getQuery());
			}
		} catch (QueryFilterParseException qe) {
			System.out.println("error " + qe.getMessage() + " with query "
					+ qe.getErrorQuery());
			qe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	public UserContext getUserContext() {
		return userContext;
	}

	/**
	 * Set user context for the parser. It is passed to the created source
	 * and column filters.
	 * @param userContext
	 */
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	/**
	 * @return the mask
	 */
	public RecordMask getMask() {
		return mask;
	}

	/**
	 * @param mask the mask to set
	 */
	public void setMask(RecordMask mask) {
		this.mask = mask;
	}

}
