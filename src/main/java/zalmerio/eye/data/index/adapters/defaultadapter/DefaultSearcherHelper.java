/*
 * Turns search requests into index queries for record data in two stages. updateSearchTerm
 * flattens a SearchTerm tree into Lucene query strings and embeds marker words in the text for
 * negation, column restrictions and operators. updateSearchString, reformatWildcardString and
 * reformatNumberString expand leading-wildcard and numeric searches. They scan the contents terms
 * of an IndexReader and OR the matches together, under clause-count and length caps. The
 * create...Query methods map a parsed Lucene query tree onto record query objects, using
 * getWrapper to strip the markers back out of each term's text. WORD_PREF and SPECIAL_WORD_PREF
 * are read from configuration once, when the class loads.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.BooleanRecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MatchedRecordsQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.PrefixRecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RecordMultiTermQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RecordPhraseQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RegExpRecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.WildcardRecordQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.ZalmerioRecordQuery;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.Constants;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;
import zalmerio.eye.util.search.SearchTermsCoverter;

/**
 * Holds only static members; the two prefix arrays below are public, mutable state shared by every
 * caller in the process.
 */
public class DefaultSearcherHelper {

    /**
     * Prefixes that updateWildCardPrefix puts in front of a token that starts with a wildcard. The
     * static initializer sets this from the defaultIndexerPrefs property, split on commas, so any
     * spaces around the commas stay part of the entries.
     */
    public static String[] WORD_PREF = null;
    /**
     * Special-character prefixes for the same expansion, read from defaultIndexerSpecialPrefs and
     * split on single whitespace characters. updateWildCardPrefix puts a backslash before each
     * one.
     */
    public static String[] SPECIAL_WORD_PREF = null;

    /**
     * Default for WORD_PREF: 36 entries, the 26 lowercase letters followed by the 10 digits.
     */
    public static String DEF_WORD_PREF = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z,0,1,2,3,4,5,6,7,8,9";
    /**
     * Default for SPECIAL_WORD_PREF: 25 single-character entries separated by one space each; the
     * last entry is one backslash.
     */
    public static String DEF_SPECIAL_WORD_PREF = "[ ] ( ) - = : ; ! ~ @ # $ % ^ + , < > { } \" ' / \\";

    /**
     * Marker words embedded into generated query strings. getWrapper finds the negation and column
     * markers case-insensitively, but finds the regex and wildcard spans only in lowercase, so the
     * text may reach it already lowercased.
     */
    public static final String XPLG_NULL = "XPLGNULL";
    public static final String XPLG_NULL_LOWER_CASE = XPLG_NULL.toLowerCase();
    /**
     * Inside a nested group, updateSearchTerm puts XPLG_NOT in front of a negated leaf and wraps a
     * negated subgroup as (XPLG_GROUP_NOT...). getWrapper removes the first occurrence of each,
     * and the group form also sets its isGroup flag.
     */
    public static final String XPLG_NOT = "XPLGNOT";
    public static final String XPLG_GROUP_NOT = "XPLGGROUPNOT";
    public static final String XPLG_REG_EXP = "XPLGRE";
    public static final String XPLG_REG_EXP_START = "XPLGRESTART";
    public static final String XPLG_REG_EXP_END = "XPLGREEND";
    /**
     * Lowercase start marker, a lazily matched body, then the lowercase end marker. getWrapper
     * parses the captured body as a decimal character code and replaces the whole span with that
     * character, e.g. xplgrestart42xplgreend becomes *.
     */
    public static final String XPLG_REG_EXP_PATTERN = XPLG_REG_EXP_START.toLowerCase() + "(.+?)" + XPLG_REG_EXP_END.toLowerCase();
    /**
     * Each operator has its own start/end pair. createColumnsString wraps the column numbers in
     * the pair for the term's op type, and getWrapper tests the pairs in a fixed order to recover
     * the operator.
     */
    public static final String XPLG_COLUMN_EQUALS_START = "XPLGCOLEQST";
    public static final String XPLG_COLUMN_EQUALS_END = "XPLGCOLEQEND";
    public static final String XPLG_COLUMN_CONTAINS_START = "XPLGCOLCONTAINSST";
    public static final String XPLG_COLUMN_CONTAINS_END = "XPLGCOLCONTAINSEND";
    public static final String XPLG_COLUMN_NOT_EQUALS_START = "XPLGCOLNOTEQST";
    public static final String XPLG_COLUMN_NOT_EQUALS_END = "XPLGCOLNOTEQEND";
    public static final String XPLG_COLUMN_LESS_THAN_START = "XPLGCOLLTST";
    public static final String XPLG_COLUMN_LESS_THAN_END = "XPLGCOLLTEND";
    public static final String XPLG_COLUMN_LESS_THAN_OR_EQUALS_START = "XPLGCOLLTOREQST";
    public static final String XPLG_COLUMN_LESS_THAN_OR_EQUALS_END = "XPLGCOLLTOREQEND";
    public static final String XPLG_COLUMN_GREATER_THAN_START = "XPLGCOLGTST";
    public static final String XPLG_COLUMN_GREATER_THAN_END = "XPLGCOLGTEND";
    public static final String XPLG_COLUMN_GREATER_THAN_OR_EQUALS_START = "XPLGCOLGTOREQST";
    public static final String XPLG_COLUMN_GREATER_THAN_OR_EQUALS_END = "XPLGCOLGTOREQEND";
    public static final String XPLG_COLUMN_RANGE_START = "XPLGCOLRANGEST";
    public static final String XPLG_COLUMN_RANGE_END = "XPLGCOLRANGEEND";
    /**
     * Separator between column numbers, e.g. columns {2, 5} with EQUALS_OP_TYPE give
     * XPLGCOLEQST2OR5XPLGCOLEQEND. getWrapper splits on the lowercase form, so the list must be
     * lowercase by the time it is decoded.
     */
    public static final String XPLG_COLUMN_DELIMITER = "OR";
    public static final String XPLG_RECORD_START = "XPLGRECORDST";
    public static final String XPLG_WILDCARD_START = "XPLGWILDCARDST";
    public static final String XPLG_WILDCARD_END = "XPLGWILDCARDEND";
    /**
     * Same shape as XPLG_REG_EXP_PATTERN; getWrapper decodes these spans into characters and marks
     * the result as a wildcard.
     */
    public static final String XPLG_WILDCARD_PATTERN = XPLG_WILDCARD_START.toLowerCase() + "(.+?)" + XPLG_WILDCARD_END.toLowerCase();
    public static final String XPLG_BACKSLASH = "XPLGBACKSLASH";

    protected static final Logger log = Logger.getLogger(DefaultSearcherHelper.class);

    static {
        // Runs once at class load; unset properties fall back to the DEF_ values.
        String wordPref = Configuration.getInstance().getPropertiesManager().
                getProperty("defaultIndexerPrefs", DEF_WORD_PREF);
        String specialPref = Configuration.getInstance().getPropertiesManager().
                getProperty("defaultIndexerSpecialPrefs", DEF_SPECIAL_WORD_PREF);         

        WORD_PREF = wordPref.split(",");
        // Two whitespace characters in a row yield an empty entry, which becomes a lone backslash
        // in front of the token during expansion.
        SPECIAL_WORD_PREF = specialPref.split("\\s");

    }

    /**
     * Rewrites each whitespace-separated token that begins with '*' or '?' into an OR group with
     * one alternative per configured prefix, and wraps every other token in parentheses. Tokens
     * are joined with ' && ' when isUseAllwords is set, else with a space. Example with WORD_PREF
     * {a,b}, SPECIAL_WORD_PREF {-} and isUseAllwords false: '*foo bar' becomes
     * '((foo)||(a*foo)||(b*foo)||(\-*foo)) (bar)'.
     */
    public static String updateWildCardPrefix(String searchString, boolean isUseAllwords) {
        // Splitting on a single whitespace character means two spaces in a row give an empty
        // token, which ends up as ().
        String tok, tokens[] = searchString.split("\\s");

        for (int i = 0; i < tokens.length; i++) {
            StringBuffer sb = new StringBuffer();
            String token = tokens[i];

            if (token.startsWith("*")) {
                tok = token.substring(1);
                // Drops any further leading '?' or '*' so the bare alternative holds plain text,
                // e.g. '**?foo' leaves 'foo'.
                while (tok.startsWith("?") || tok.startsWith("*")) {
                    tok = tok.substring(1);
                }
                // Only the '*' branch adds the bare text as an alternative of its own; the '?'
                // branch below does not.
                sb.append("(" + tok + ")");

                for (int j = 0; j < WORD_PREF.length; j++) {
                   if (sb.length() > 0) sb.append("||");
                    // Uses the untrimmed token, so each alternative keeps its wildcard, e.g.
                    // prefix a with '*foo' gives (a*foo).
                    sb.append("(" + WORD_PREF[j] + token + ")");
                }
                for (int j = 0; j < SPECIAL_WORD_PREF.length; j++) {
                    sb.append("||");
                    // The leading backslash escapes the special character. The '||' is added
                    // without a check because sb already holds the bare alternative.
                    sb.append("(\\" + SPECIAL_WORD_PREF[j] + token + ")");
                }

                tokens[i] = "(" + sb.toString() + ")";
                continue;
            }

            if (token.startsWith("?")) {
                tok = token.substring(1);
                while (tok.startsWith("?") || tok.startsWith("*")) {
                    tok = tok.substring(1);
                }

                // Here the '?' and any wildcards after it are replaced by the prefix itself.
                // '?foo' with prefix a gives (afoo), or (+afoo) when isUseAllwords marks every
                // alternative as required.
                for (int j = 0; j < WORD_PREF.length; j++) {
                    if (sb.length() > 0) sb.append("||");
                    sb.append("(" + (isUseAllwords ? "+" : "") + WORD_PREF[j] + tok + ")");
                }
                for (int j = 0; j < SPECIAL_WORD_PREF.length; j++) {
                    if (sb.length() > 0) sb.append("||");
                    sb.append("(" + (isUseAllwords ? "+" : "") + "\\" + SPECIAL_WORD_PREF[j] + tok + ")");
                }
                tokens[i] = "(" + sb.toString() + ")";
                continue;
            }

            // Tokens without a leading wildcard are only parenthesized.
            tokens[i] = "(" + tokens[i] + ")";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < tokens.length; i++) {
            if (i != 0) result.append(isUseAllwords ? " && " : " ");
            result.append(tokens[i]);
        }
        return result.toString();
    }

    /**
     * Entry point for a whole term. A leaf is handled as a one-element child list and counts as
     * the root query, so a leaf's own negation is later set as a flag instead of an inline marker.
     */
    public static SearchTerm createLuceneSearchTerm(SearchTerm searchTerm, boolean searchEngineSearch, String searchPath, IndexReader reader) throws Exception {
        SearchTerm children[] = searchTerm.hasChildren() ?
                searchTerm.getChildren() :
                new SearchTerm[] {searchTerm};
        return updateSearchTerm(searchTerm, children, searchEngineSearch, searchPath, reader, searchTerm.getColumns(), !searchTerm.hasChildren());
    }

    /**
     * Flattens terms into at most one child per string type. Each child is cloned and converted to
     * LUCENE_TERM_TYPE, and nested groups are converted recursively. Non-DATE texts of the same
     * type are folded into one string with the children operator. The map entries then become the
     * children of a clone of searchTerm: one entry replaces the result, two or more make it a
     * boolean group. When terms is null the whole term goes to the default search adapter instead.
     */
    public static SearchTerm updateSearchTerm(SearchTerm searchTerm, SearchTerm terms[],
                                              boolean searchEngineSearch, String searchPath, IndexReader reader, int[] columns, boolean isRootQuery) throws Exception {
        int i;
        // Works on a clone of searchTerm; its children list is replaced below.
        SearchTerm term = null, luceneTerm = null, luceneSearchTerm = (SearchTerm) searchTerm.clone();
        boolean allStringTypesAreWord = true;

        if (terms != null) {
            luceneSearchTerm.setChildren(new ArrayList());
            // Keyed by the converted term's string type as text. Each entry holds the term
            // accumulated so far for that type.
            HashMap searchTerms = new HashMap();
            // Children operator AND joins merged texts with AND; every other value joins them with
            // OR.
            boolean isAnd = luceneSearchTerm.getChildrenOperator() == SearchTerm.AND;
            String op = (isAnd ? " AND " : " OR "),
                    searchString, termKey;
            // The entry already stored for the current child's type, read back before this child
            // is folded in.
            SearchTerm prevTerm = null;

            for (i = 0; i < terms.length; i++) {
                boolean isBoolean = false, isAll = false;
                term = terms[i];
                term = (SearchTerm) term.clone();
                boolean isNot = term.isNot();
                boolean isRegExp = term.isRegExp();
                searchString = term.getTerm();
                // A bare '*' that is not an exact match skips conversion and keeps its raw text.
                // The folding below is skipped for it as well, so it is stored as '*'.
                isAll = (searchString != null && searchString.equals("*") && !term.isExactMatch());

                if (!isAll) {
                    luceneTerm = SearchTermConverter.convertSearchTerm((SearchTerm) term.clone(), SearchTerm.LUCENE_TERM_TYPE);
                } else {
                    luceneTerm = new SearchTerm(searchString, SearchTerm.LUCENE_TERM_TYPE, term.getOpType());
                }

                // Columns passed by the caller win; the child's own columns apply only when none
                // were passed.
                int[] cols = columns;
                if (cols == null && term.getColumns() != null) {
                    cols = term.getColumns();
                }

                // A child with children is converted recursively with its own columns and
                // isRootQuery false. Its flattened result is then used as a boolean term, which
                // keeps the column prefix and phrase quotes off its text.
                if (term.hasChildren()) {
                    term = updateSearchTerm(term, term.getChildren(), searchEngineSearch, searchPath, reader, term.getColumns(), false);
                    luceneTerm = term;
                    isBoolean = true;
                }


                // Empty when cols is null or empty; otherwise the marker-wrapped column list for
                // the child's op type.
                String cs = createColumnsString(cols, term.getOpType());
                int type = luceneTerm.getStringType();


// add all word terms to a one search term
                if (type != SearchTerm.DATE) {

                    if (!isAll) {                    
                        
                        termKey = type + "";
                        prevTerm = (SearchTerm) searchTerms.get(termKey);
                        String pstr = (prevTerm != null ? prevTerm.getTerm() : null);

                        // A child counts as regex if it was flagged so or its term type is
                        // REG_EXP_TERM_TYPE.
                        isRegExp = isRegExp || isRegExp(term);
                        searchString = SearchTermConverter.getFormattedTerm(luceneTerm);
                        if (cs.length() > 0 && !isBoolean) {
                            // The column prefix goes before the text, e.g.
                            // XPLGCOLEQST3XPLGCOLEQEND followed by the formatted term.
                            searchString = cs + searchString;
                        }
                        // At the root, negation stays a flag on the term. Deeper down it is
                        // written into the text. A leaf gets XPLG_NOT in front of its column
                        // prefix. A group is wrapped as (XPLG_GROUP_NOT...) and its flags are
                        // cleared so the negation is not applied a second time.
                        if (isNot) {
                            if (isRootQuery) {
                                luceneTerm.setNot(true);
                            } else {
                                if (!isBoolean) {
                                    searchString = XPLG_NOT + searchString;
                                } else {
                                    searchString = "(" + XPLG_GROUP_NOT + searchString + ")";
                                    isNot = false;
                                    luceneTerm.setNot(false);
                                }
                            }
                        }
                        // A whole-word text that contains a space is quoted as a phrase. Exact
                        // matches are always quoted; other texts are quoted only when they contain
                        // no ' or ' or ' and ' in any letter case.
                        if (luceneTerm.isMatchWholeWords() && searchString.indexOf(" ") != -1 && !isBoolean) {
                            if (luceneTerm.isExactMatch() || (searchString.toLowerCase().indexOf(" or ") == -1 &&
                                    searchString.toLowerCase().indexOf(" and ") == -1)) {
                                searchString = "\"" + searchString + "\"";
                            }
                        }
                        // Folds this child into the text already stored for its type and marks the
                        // result as boolean, e.g. 'foo' then 'bar' under AND gives '(foo AND
                        // bar)'.
                        if ((searchString != null && searchString.length() > 0) && (pstr != null && pstr.length() > 0)) {
                            searchString = "(" + pstr + op + searchString + ")";
                            isBoolean = true;
                        }

                    }

                    luceneTerm.setTerm(searchString);
                    luceneTerm.setBoolean(isBoolean);
                    // Every stored non-DATE term is marked whole-word, whatever the child
                    // requested.
                    luceneTerm.setMatchWholeWords(true);
                    // A combined boolean term takes the child's negation only when nothing was
                    // stored before for its type or the stored term was itself negated.
                    if (isBoolean && (prevTerm == null || prevTerm.isNot()))
                    {
                        if (isNot) luceneTerm.setNot(isNot);
                    }
                    luceneTerm.setRegExp(isRegExp);
                } else {
                    // DATE children are stored as converted, without folding, so a later DATE
                    // child replaces the earlier entry under the same key.
                    allStringTypesAreWord = false;
                }

                // put replaces the previous entry for this type; for non-DATE types that entry's
                // text is already inside the new one.
                searchTerms.put(type + "", luceneTerm);

            }

            // The combined term gets string type WORD only when no child was of type DATE.
            if (allStringTypesAreWord) {
                luceneSearchTerm.setStringType(SearchTerm.WORD);
            }

            // HashMap iteration order is unspecified, so the order of the resulting per-type
            // children is not fixed.
            Iterator it = searchTerms.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                term = (SearchTerm) entry.getValue();
                searchString = term.getTerm();


                // The flattened text now carries everything, so the stored term is turned into a
                // leaf.
                term.setChildren(new ArrayList());

                if (term.isBoolean()) {
                    term.setTerm(searchString);
                }

                // With children operator -1, the first entry visited becomes the whole result and
                // the remaining types are not used.
                if (luceneSearchTerm.getChildrenOperator() != -1) {
                    try {
                        luceneSearchTerm.addSearchTerm(term);
                    } catch (Exception e) {
                        // A term that cannot be added is printed and left out; the loop goes on
                        // with the next type.
                        e.printStackTrace();
                    }
                } else {
                    luceneSearchTerm = term;   
                    break;
                }
            }
            // A single child collapses into the result itself. Two or more make the result a group
            // with op type BOOLEAN_OP_TYPE.
            if (luceneSearchTerm.getNumberOfChildren() == 1) {
                // term is the last entry visited by the loop above.
                if (term != null) luceneSearchTerm = term;   
            } else if (luceneSearchTerm.getNumberOfChildren() > 1) {
                luceneSearchTerm.setOpType(SearchTerm.BOOLEAN_OP_TYPE);
            }
        } else {
            // No child list: conversion is left entirely to the default search adapter.
            luceneSearchTerm = SearchEngineManager.getInstance().getDefaultSearchAdapter().convertSearchTermToSearcher(luceneSearchTerm);

        }
        // The original term's negation becomes a flag on the result unless the result's text
        // already starts with a NOT marker, so the term is not negated twice.
        if (searchTerm.isNot()) {
            String searchString = luceneSearchTerm.getTerm();
            if (!searchString.startsWith(XPLG_NOT) && !searchString.startsWith(XPLG_GROUP_NOT)) {
                luceneSearchTerm.setNot(true);
            }
        }
        return luceneSearchTerm;
    }

    /**
     * Wraps columns in the marker pair for opType; any op type not listed here uses the contains
     * pair. Null or empty columns give an empty string. Example: {1, 4} with GREATER_THAN_OP_TYPE
     * gives XPLGCOLGTST1OR4XPLGCOLGTEND.
     */
    protected static String createColumnsString(int columns[], int opType) {
        String cs = "", XPLG_COLUMN_START = XPLG_COLUMN_CONTAINS_START, XPLG_COLUMN_END = XPLG_COLUMN_CONTAINS_END;

        if (opType == SearchTerm.EQUALS_OP_TYPE) {
            XPLG_COLUMN_START = XPLG_COLUMN_EQUALS_START;
            XPLG_COLUMN_END = XPLG_COLUMN_EQUALS_END;
        } else if (opType == SearchTerm.NOT_EQUALS_OP_TYPE) {
            XPLG_COLUMN_START = XPLG_COLUMN_NOT_EQUALS_START;
            XPLG_COLUMN_END = XPLG_COLUMN_NOT_EQUALS_END;
        } else if (opType == SearchTerm.SMALLER_THAN_OP_TYPE) {
            XPLG_COLUMN_START = XPLG_COLUMN_LESS_THAN_START;
            XPLG_COLUMN_END = XPLG_COLUMN_LESS_THAN_END;
        } else if (opType == SearchTerm.SMALLER_THAN_OR_EQUALS_OP_TYPE) {
            XPLG_COLUMN_START = XPLG_COLUMN_LESS_THAN_OR_EQUALS_START;
            XPLG_COLUMN_END = XPLG_COLUMN_LESS_THAN_OR_EQUALS_END;
        } else if (opType == SearchTerm.GREATER_THAN_OP_TYPE) {
            XPLG_COLUMN_START = XPLG_COLUMN_GREATER_THAN_START;
            XPLG_COLUMN_END = XPLG_COLUMN_GREATER_THAN_END;
        } else if (opType == SearchTerm.GREATER_THAN_OR_EQUALS_OP_TYPE) {
            XPLG_COLUMN_START = XPLG_COLUMN_GREATER_THAN_OR_EQUALS_START;
            XPLG_COLUMN_END = XPLG_COLUMN_GREATER_THAN_OR_EQUALS_END;
        } else if (opType == SearchTerm.RANGE_OP_TYPE) {
            XPLG_COLUMN_START = XPLG_COLUMN_RANGE_START;
            XPLG_COLUMN_END = XPLG_COLUMN_RANGE_END;
        }

        if (columns != null && columns.length > 0) {
            StringBuffer sb = new StringBuffer(XPLG_COLUMN_START);
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) sb.append(XPLG_COLUMN_DELIMITER);
                sb.append(String.valueOf(columns[i]));
            }
            sb.append(XPLG_COLUMN_END);
            return sb.toString();
        }
        return cs;
    }

    /**
     * Expands a search string that starts with '*' or '?' into OR lists of real index terms via
     * reformatWildcardString; other strings come back unchanged. A single word is matched anywhere
     * inside terms. With several words, the first is matched against term starts, the last against
     * term ends, and the words between are kept as a quoted phrase, all joined with AND. For
     * example, '*ab cd ef' gives firstList AND "cd" AND lastList.
     */
    public static String updateSearchString(boolean isRegExp, String regExpSearchString, String searchString, int opType, String searchPath, boolean searchEngineSearch, IndexReader reader) throws Exception {
        if (searchString.startsWith("*") || searchString.startsWith("?")) {
            // Removes the leading wildcard and also a trailing '*' or '?', e.g. '*foo*' becomes
            // 'foo'.
            searchString = searchString.substring(1, (!searchString.endsWith("*") && !searchString.endsWith("?")) ? searchString.length() : searchString.length() - 1);
            String reformatedString = searchString;
            // Plain strings are unescaped and passed through supportLuceneIndexing so they compare
            // against index terms in indexed form; regex strings are used as written.
            if (!isRegExp) {
                reformatedString = SearchTermConverter.removeLuceneEscapeChars(reformatedString);
                reformatedString = SearchTermsCoverter.supportLuceneIndexing(reformatedString, true);
            }
            if (reformatedString.indexOf(" ") != -1) {
                int firstIndex = reformatedString.indexOf(" ");
                int lastIndex = reformatedString.lastIndexOf(" ");
                String firstWord = reformatedString.substring(0, firstIndex);
                if (isRegExp) {
                    // For regex searches each end word is rebuilt as a REG_EXP_TERM_TYPE term and
                    // formatted, replacing the regExpSearchString passed in.
                    SearchTerm regExpSearchTerm = SearchTermConverter.createSearchTerm(firstWord, SearchTerm.REG_EXP_TERM_TYPE, opType);
                    regExpSearchString = SearchTermConverter.getFormattedTerm(regExpSearchTerm);
                }
                // exactMatch true quotes each matched term. searchIn 2 keeps terms that start with
                // the word, or anchors the pattern with \A for regex.
                firstWord = reformatWildcardString(isRegExp ? regExpSearchString : firstWord, searchPath, "", "", true, searchEngineSearch, isRegExp, 2, reader);
                String middlePart = (firstIndex == lastIndex) ? "" : reformatedString.substring(firstIndex + 1, lastIndex);
                String lastWord = reformatedString.substring(lastIndex + 1);
                if (isRegExp) {
                    SearchTerm regExpSearchTerm = SearchTermConverter.createSearchTerm(lastWord, SearchTerm.REG_EXP_TERM_TYPE, opType);
                    regExpSearchString = SearchTermConverter.getFormattedTerm(regExpSearchTerm);
                }
                // searchIn 3 keeps terms that end with the word, or anchors the pattern with \z
                // for regex.
                lastWord = reformatWildcardString(isRegExp ? regExpSearchString : lastWord, searchPath, "", "", true, searchEngineSearch, isRegExp, 3, reader);

                if (middlePart.length() > 0) {
                    return firstWord + " AND " + "\"" + middlePart + "\"" + " AND " + lastWord;
                } else {
                    return firstWord + " AND " + lastWord;
                }
            } else {
                // searchIn 1 keeps terms that contain the word anywhere; the matched terms are not
                // quoted.
                searchString = reformatWildcardString(isRegExp ? regExpSearchString : reformatedString, searchPath, "", "", false, searchEngineSearch, isRegExp, 1, reader);
            }
        }
        return searchString;
    }

    /**
     * True only for a non-null term whose term type is REG_EXP_TERM_TYPE; the term's own regex
     * flag is not consulted.
     */
    public static boolean isRegExp(SearchTerm searchTerm) {
        if (searchTerm == null) {
            return false;
        } else if (searchTerm.getTermType() == SearchTerm.REG_EXP_TERM_TYPE) {
            return true;
        }
        return false;
    }

    /**
     * Scans every term in the reader and builds '(t1 OR t2 ...)' from the contents terms that
     * match searchString. Each match is escaped, wrapped in leftString/rightString and, when
     * exactMatch, in quotes. searchIn picks the test: 1 contains, 2 starts with, 3 ends with; for
     * regex the pattern must be found anywhere in the term. No match gives an empty string, and a
     * single match drops the outer parentheses, e.g. '(foo)' becomes 'foo'.
     */
    public static String reformatWildcardString(String searchString, String path, String leftString, String rightString, boolean exactMatch,
                                                boolean searchEngineSearch, boolean isRegExp, int searchIn, IndexReader reader) throws Exception {
        if (isRegExp) {
            // Anchors the regex to the start (searchIn 2) or end (searchIn 3) of the term text.
            if (searchIn == 2) {
                searchString = "\\A" + searchString;
            } else if (searchIn == 3) {
                searchString = searchString + "\\z";
            }
        }
        if (leftString != null && leftString.length() > 0) {
            leftString = SearchTermConverter.updateLuceneSpecialChars(leftString);
        }
        if (rightString != null && rightString.length() > 0) {
            rightString = SearchTermConverter.updateLuceneSpecialChars(rightString);
        }
        // Enumerates the terms of all fields, so the scan cost grows with the whole index, not
        // only the contents field.
        TermEnum terms = reader.terms();

        StringBuffer sb = new StringBuffer("");

        int count = 0;
        String s;
        Pattern p = null;
        boolean exceeds = false;
        String exact = (exactMatch) ? "\"" : "";
        if (isRegExp) {
            // Compiled once before the scan; an invalid pattern throws here and leaves the method
            // before any term is read.
            p = Pattern.compile(searchString);
        }

        // Non-search-engine queries stop 10 clauses short of MAX_CLAUSE_COUNT; search-engine
        // queries use their own limits.
        long maxClauseCount = searchEngineSearch ? DefaultSearcher.MAX_CLAUSE_COUNT_FOR_SEARCH_ENGINE_QUERY : (DefaultSearcher.MAX_CLAUSE_COUNT - 10);
        long maxSearchStringLength = searchEngineSearch ? DefaultSearcher.MAX_SEARCH_STRING_LENGTH_FOR_SEARCH_ENGINE_QUERY : DefaultSearcher.MAX_SEARCH_STRING_LENGTH;

        // Created per call and disposed in the finally block even if the scan throws. processCPU
        // is called once per term, and an interrupt during it is ignored so the scan goes on.
        CPULimitation cpuLimit = new CPULimitation("searchEngineSearcher");
        try {
            while (terms.next()) {
                try {
                    cpuLimit.processCPU();
                } catch (InterruptedException e) {

                }
                Term t = terms.term();
                // Only terms of the contents field are candidates.
                if (t.field().equals("contents")) {
                    if (!isRegExp) {
                        if (!(
                                (searchIn == 1 && t.text().indexOf(searchString) != -1) ||
                                        (searchIn == 2 && t.text().startsWith(searchString)) ||
                                        (searchIn == 3 && t.text().endsWith(searchString))
                        )) {
                            continue;
                        }
                    } else {
                        if (!p.matcher(t.text()).find()) {
                            continue;
                        }
                    }
                    if (sb.length() == 0) {
                        sb.append("(");
                    } else {
                        sb.append(" OR ");
                    }
                    s = t.text();
                    // Inside quotes only double quotes are escaped; unquoted terms get the full
                    // Lucene special-character escaping. '*' and '?' are escaped in both cases so
                    // the matched text is taken literally.
                    if (!exactMatch) {
                        s = SearchTermsCoverter.updateLuceneSpecialChars(s);
                    } else {
                        s = s.replaceAll("\\\"", "\\\\\"");
                    }
                    s = s.replaceAll("\\*", "\\\\*");
                    s = s.replaceAll("\\?", "\\\\?");
                    String value = leftString + s + rightString;
                    // A value containing a space gets its own parentheses.
                    boolean phrase = (value.indexOf(" ") != -1);
                    sb.append((phrase) ? "(" : "").append(exact).append(leftString).append(s).append(rightString).append(exact).append((phrase) ? ")" : "");
                    count++;
                    // The limits are tested after appending, so the string may end slightly above
                    // maxSearchStringLength, while the count stops exactly at maxClauseCount.
                    if (count >= maxClauseCount || sb.length() > maxSearchStringLength) { // max count
                        exceeds = true;
                        break;
                    }
                }
            }
        } finally {
            if (cpuLimit != null) cpuLimit.dispose();
        }
        if (sb.length() != 0) {
            sb.append(")");
        }
        s = sb.toString();
        if (count == 1) {
            s = s.substring(1, s.length() - 1);
        }
        // Only non-search-engine callers learn of truncation, through the EXCEEDS_STR prefix.
        if (!searchEngineSearch && exceeds) {
            s = DefaultSearcher.EXCEEDS_STR + s;
        }
        return s;
    }

    /**
     * Builds an OR list of the numeric contents terms that satisfy opType against searchString,
     * with the same caps and EXCEEDS_STR rule as reformatWildcardString. For RANGE_OP_TYPE the
     * string must split on '-' into exactly two numbers, e.g. '10-20'. '-5-10' splits into three
     * parts and returns null, as does any parse failure.
     */
    public static String reformatNumberString(String searchString, String path, int opType, boolean searchEngineSearch, IndexReader reader) throws Exception {
        double searchNumberTo = 0d, searchNumberFrom;

        try {
            if (opType != SearchTerm.RANGE_OP_TYPE) {
                searchNumberFrom = Double.parseDouble(searchString);
            } else {
                String narr[] = searchString.split("-");
                if (narr == null || narr.length != 2) {
                    return null;
                } else {
                    searchNumberFrom = Double.parseDouble(narr[0]);
                    searchNumberTo = Double.parseDouble(narr[1]);
                }
            }
        } catch (Exception e) {
            log.error("Failed to parse range " + searchString, e);
            return null;
        }

        TermEnum terms = reader.terms();

        StringBuffer sb = new StringBuffer("");

        boolean exceeds = false;
        double num = Double.NaN;
        boolean numberTokenFound = false, tokenIsNumber = false;
        int count = 0;

        long maxClauseCount = searchEngineSearch ? DefaultSearcher.MAX_CLAUSE_COUNT_FOR_SEARCH_ENGINE_QUERY : (DefaultSearcher.MAX_CLAUSE_COUNT - 10);
        long maxSearchStringLength = searchEngineSearch ? DefaultSearcher.MAX_SEARCH_STRING_LENGTH_FOR_SEARCH_ENGINE_QUERY : DefaultSearcher.MAX_SEARCH_STRING_LENGTH;

        CPULimitation cpuLimit = new CPULimitation("searchEngineSearcher");
        try {
            while (terms.next()) {
                try {
                    cpuLimit.processCPU();
                } catch (InterruptedException e) {

                }
                Term t = terms.term();
                num = Double.NaN;
                tokenIsNumber = false;

                if (t.field().equals("contents")) {
                    try {
                        String text = t.text();
                        // A term counts as a number only if it starts with a digit and parses as a
                        // double, so '-5' and '.5' are skipped while '1e3' is read as 1000.
                        if (text != null && text.length() > 0 && Character.isDigit(text.charAt(0))) {
                            num = Double.parseDouble(t.text());
                            numberTokenFound = true;
                            tokenIsNumber = true;
                        }
                    } catch (Exception e) {

                    }
                    if (Double.isNaN(num)) continue; // it isn't a number
                    if (numberTokenFound && !tokenIsNumber) { // we ran out of numbers
                        break;
                    }
                    // Both range ends are inclusive, e.g. range '10-20' keeps 10, 15 and 20.
                    // Equality uses NUMBER_EQUALS_OP_TYPE, and any other op type matches nothing.
                    if (
                            (opType == SearchTerm.NUMBER_EQUALS_OP_TYPE && searchNumberFrom == num) ||
                                    (opType == SearchTerm.GREATER_THAN_OP_TYPE && num > searchNumberFrom) ||
                                    (opType == SearchTerm.GREATER_THAN_OR_EQUALS_OP_TYPE && num >= searchNumberFrom) ||
                                    (opType == SearchTerm.SMALLER_THAN_OP_TYPE && num < searchNumberFrom) ||
                                    (opType == SearchTerm.SMALLER_THAN_OR_EQUALS_OP_TYPE && num <= searchNumberFrom) ||
                                    (opType == SearchTerm.RANGE_OP_TYPE && (num >= searchNumberFrom && num <= searchNumberTo))
                            ) {
                        if (sb.length() == 0) {
                            sb.append("(");
                        } else {
                            sb.append(" OR ");
                        }
                        // Each match is escaped and parenthesized, so a single match comes back as
                        // '(15)' after the outer parentheses are dropped.
                        sb.append("(").append(SearchTermsCoverter.updateLuceneSpecialChars(t.text())).append(")");
                        count++;
                        if (count >= maxClauseCount || sb.length() > maxSearchStringLength) { // max count
                            exceeds = true;
                            break;
                        }
                    }
                }
            }
        } finally {
            if (cpuLimit != null) cpuLimit.dispose();
        }
        if (sb.length() != 0) {
            sb.append(")");
        }
        String s = sb.toString();
        if (count == 1) {
            s = s.substring(1, s.length() - 1);
        }
        if (!searchEngineSearch && exceeds) {
            s = DefaultSearcher.EXCEEDS_STR + s;
        }

        return s;
    }

    /**
     * Converts a parsed Lucene BooleanQuery into a BooleanRecordQuery. Required numeric comparisons
     * on the same column are merged into one range clause. Query types other than term, prefix,
     * wildcard, boolean and phrase are dropped. A lone required or optional TermQuery clause is
     * converted on its own; any other single clause is built like the many-clause case.
     */
    public static QueryWrapper createBooleanRecordQuery(BooleanQuery booleanQuery, RecordMask recordMask, 
                                                        int[] columns, boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults) {
        BooleanRecordQuery booleanRecordQuery = new BooleanRecordQuery();
        BooleanClause[] clauses = booleanQuery.getClauses();
        if (clauses == null) {
            return null;
        }
        // The returned wrapper always reports CONTAINS and no group properties, whatever its
        // clauses carry.
        int opType = Constants.OperationTypes.CONTAINS;
        boolean groupProperties = false;
        if (clauses.length == 1 && clauses[0].getQuery() instanceof TermQuery
                && !BooleanClause.Occur.MUST_NOT.equals(clauses[0].getOccur())) {
            Query q = clauses[0].getQuery();
            clauses[0].getOccur(); 
            // The lone clause passes isNot false and allowSimpleRecordScorer true; any negation
            // then comes only from markers in its text.
            return createRecordQueryFromTermQuery((TermQuery) q, recordMask, columns, false, exactMatch, dateSearchResults, true);
        }
        // Maps a column number to the first clause seen whose query is a RecordMultiTermQuery on
        // that column, so later clauses on that column can be merged into it.
        HashMap columnClauses = new HashMap();
        
        for (int i = 0; i < clauses.length; i++) {
            Query q = clauses[i].getQuery();
            BooleanClause.Occur o = clauses[i].getOccur();
            QueryWrapper qw = null;
            if (q instanceof TermQuery) { 
                // Nested clauses get no date results; only the outer query receives
                // dateSearchResults below.
                qw = createRecordQueryFromTermQuery((TermQuery) q, recordMask, columns, false, exactMatch, null);
            } else if (q instanceof PrefixQuery) {
                qw = createPrefixRecordQueryFromPrefixQuery((PrefixQuery) q, recordMask, columns, false, null);
            } else if (q instanceof WildcardQuery) {
                qw = createWildcardRecordQueryFromWildcardQuery((WildcardQuery) q, recordMask, columns, false, null);
            } else if (q instanceof BooleanQuery) {
                // Nested boolean queries inherit this query's isNot.
                qw = createBooleanRecordQuery((BooleanQuery) q, recordMask, columns, isNot, exactMatch, null);
            } else if (q instanceof PhraseQuery) {
                qw = createRecordPhraseQueryFromPhraseQuery((PhraseQuery) q, recordMask, columns, false, exactMatch, null);
            }               
                           
            int col =-1;
            RecordMultiTermQuery mergedQuery = null;
            boolean addClauseToMap = false;
            // Only the first clause seen for a column is recorded. A later numeric clause on that
            // column, when both are required, replaces its query with the merged range, and is not
            // added itself.
            if (qw != null && qw.query != null) {
                if (qw.query instanceof RecordMultiTermQuery) {
                    RecordMultiTermQuery multiTermQuery = (RecordMultiTermQuery) qw.query;
                    col = multiTermQuery.getColumn();

                    if (col != -1) {
                        BooleanClause prevColClause = (BooleanClause) columnClauses.get(new Integer(col));
                        if (prevColClause != null) {
                            RecordMultiTermQuery prevColQuery = (RecordMultiTermQuery) prevColClause.getQuery();
                            if (prevColQuery != null && BooleanClause.Occur.MUST.equals(o)
                                    && BooleanClause.Occur.MUST.equals(prevColClause.getOccur())) {
                                // Example: required 'column 3 > 10' then required 'column 3 <= 20'
                                // become one BETWEEN query '10 - 20' that excludes 10 and includes
                                // 20, stored in the first clause.
                                mergedQuery = mergeNumericalQueries(prevColQuery, multiTermQuery);
                                if (mergedQuery != null) {                                 
                                    prevColClause.setQuery(mergedQuery);
                                }
                            }
                        } else {
                            addClauseToMap = true;
                        }
                    }
                }
                // A clause that could not be merged is added as it is; only a column's first
                // clause enters the map.
                if (mergedQuery == null) {
                    BooleanClause bc = new BooleanClause(qw.query, o);
                    booleanRecordQuery.add(bc);
                    if (addClauseToMap) {
                        columnClauses.put(new Integer(col), bc);
                    }
                    // A child carrying the group-NOT marker hands its negation to this whole
                    // boolean query.
                    if (qw.groupProperties && qw.isNot) {
                        qw.isNot = false;
                        isNot = true;
                    }
                }
            }
        }
        booleanRecordQuery.setNot(isNot);
        booleanRecordQuery.setDateSearchResults(dateSearchResults);
        // A negated group is rewritten so the negation sits on its clauses.
        if (booleanRecordQuery.isNot()) {
            reformatBooleanRecordQuery(booleanRecordQuery);
        }
        // isNot here may be true even after reformatBooleanRecordQuery cleared the query's own
        // flag.
        return new QueryWrapper(booleanRecordQuery, isNot, opType, columns, false, false, groupProperties);
    }
    
    /**
     * Pushes a group's negation down to its clauses. Required and optional occurrences are swapped
     * and each child's not flag is toggled, so NOT(+a +b) becomes (not a) OR (not b). Prohibited
     * clauses keep their occurrence but still have their query's flag toggled. Nothing is done for
     * a group that is not negated, has no clauses or has only one clause; otherwise the group's
     * own flag is cleared at the end.
     */
    protected static void reformatBooleanRecordQuery(BooleanRecordQuery booleanQuery) {
        if (!booleanQuery.isNot()) {
            return ;
        }
        BooleanClause[] clauses = booleanQuery.getClauses();
        if (clauses == null) {
            return ;
        }
        if (clauses.length == 1) {
            return ;
        }

        for (int i = 0; i < clauses.length; i++) {
            Query q = clauses[i].getQuery();
            BooleanClause.Occur o = clauses[i].getOccur();  
            if (BooleanClause.Occur.MUST.equals(o)) {
                   clauses[i].setOccur(BooleanClause.Occur.SHOULD);
            } else if (BooleanClause.Occur.SHOULD.equals(o)) {
                   clauses[i].setOccur(BooleanClause.Occur.MUST);
            }

            // A nested group is toggled first and then rewritten if it is now negated; it is
            // tested before RecordQuery.
            if (q instanceof BooleanRecordQuery) {
                BooleanRecordQuery brq = (BooleanRecordQuery) q;
                brq.setNot(!brq.isNot());
                reformatBooleanRecordQuery(brq);
            } else if (q instanceof RecordQuery) {
                RecordQuery rq = (RecordQuery) q;
                rq.setNot(!rq.isNot());
            } else if (q instanceof MatchedRecordsQuery) {
                MatchedRecordsQuery mrq = (MatchedRecordsQuery) q;
                mrq.setNot(!mrq.isNot());
            }
        }

        booleanQuery.setNot(false);
    }

    /**
     * Combines a lower-bound query (greater than, or greater than or equals) and an upper-bound
     * query on the same column, in either order, into one BETWEEN query with term text 'min -
     * max'. Returns null for column -1, different columns, a non-numeric op type, two bounds on
     * the same side, or an empty bound. Example: >= 5 merged with < 9 gives '5 - 9', with the
     * minimum included and the maximum excluded.
     */
    protected static RecordMultiTermQuery mergeNumericalQueries(RecordMultiTermQuery query,
            RecordMultiTermQuery queryToMerge) {

        int queryColumn = query.getColumn();
        int queryToMergeColumn = queryToMerge.getColumn();
        int queryOpType = query.getOpType();
        int queryToMergeOpType = queryToMerge.getOpType();
        if (queryColumn ==-1 ||
            !Constants.OperationTypes.isNumericalOperationType(queryOpType) ||
            queryToMergeColumn != queryColumn ||
            !Constants.OperationTypes.isNumericalOperationType(queryToMergeOpType)) {
            return null;
        }
        String minValue = null;  
        String maxValue = null;
        boolean includeMinValue = true;
        boolean includeMaxValue = true;
        if (queryOpType == Constants.OperationTypes.GREATER_THAN ||
            queryOpType == Constants.OperationTypes.GREATER_THAN_OR_EQUALS) {
            minValue = query.getTerm().text();
            includeMinValue = queryOpType == Constants.OperationTypes.GREATER_THAN_OR_EQUALS;
            if (queryToMergeOpType == Constants.OperationTypes.LESS_THAN ||
                queryToMergeOpType == Constants.OperationTypes.LESS_THAN_OR_EQUALS) {
                maxValue = queryToMerge.getTerm().text();
                includeMaxValue = queryToMergeOpType == Constants.OperationTypes.LESS_THAN_OR_EQUALS;
            }        
        } else if (queryToMergeOpType == Constants.OperationTypes.GREATER_THAN ||
            queryToMergeOpType == Constants.OperationTypes.GREATER_THAN_OR_EQUALS) {
            minValue = queryToMerge.getTerm().text();
            includeMinValue = queryToMergeOpType == Constants.OperationTypes.GREATER_THAN_OR_EQUALS;
            if (queryOpType == Constants.OperationTypes.LESS_THAN ||
                queryOpType == Constants.OperationTypes.LESS_THAN_OR_EQUALS) {
                maxValue = query.getTerm().text();
                includeMaxValue = queryOpType == Constants.OperationTypes.LESS_THAN_OR_EQUALS;
            }
        }
        if (minValue == null || minValue.length() == 0 ||
            maxValue == null || maxValue.length() == 0) {
            return null;
        }
        String text = minValue + " - " + maxValue;
        RecordMultiTermQuery recordMultiTermQuery = new RecordMultiTermQuery(new Term(query.getTerm().field(), text));
        // Mask, columns, negation, date results and inner query are taken from the first query
        // only.
        recordMultiTermQuery.setRecordMask(query.getRecordMask());
        recordMultiTermQuery.setColumns(query.getColumns());
        recordMultiTermQuery.setNot(query.isNot());
        // BETWEEN is the range type in the decoded set that getWrapper produces.
        recordMultiTermQuery.setOpType(Constants.OperationTypes.BETWEEN);
        recordMultiTermQuery.setDateSearchResults(query.getDateSearchResults());
        recordMultiTermQuery.setIncludeMinValue(includeMinValue);
        recordMultiTermQuery.setIncludeMaxValue(includeMaxValue);        
        recordMultiTermQuery.setInnerQuery(query.getInnerQuery());
        return recordMultiTermQuery;
    }

    /**
     * Returns a RecordMultiTermQuery wrapper only for non-null text and a numerical op type, else
     * null. The op type stored in the query is decoded from the markers in text, not taken from
     * opType.
     */
    public static QueryWrapper createNumericalQuery(String field, String text, int opType, RecordMask recordMask, int[] columns, 
                                                          boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults) {    
        if (text != null && SearchTerm.isNumericalOpType(opType)) {
            return createRecordMultiTermQueryFromTermQueryFieldAndText(field, text, recordMask, columns, isNot, dateSearchResults);
        }
        return null;
    }
    
    /**
     * Result of one conversion. Its fields are package-private and are read and changed directly
     * by createBooleanRecordQuery. isNot may be true while the wrapped query itself is not
     * negated, when groupProperties is set.
     */
    public static class QueryWrapper {
        Query query;
        boolean isNot;
        int opType;
        int[] columns;
        boolean regExp;
        boolean wildcard;
        boolean groupProperties;

        public QueryWrapper(Query query, boolean isNot, int opType, int[] columns, boolean regExp, boolean wildcard, boolean groupProperties) {
            this.query = query;
            this.isNot = isNot;
            this.opType = opType;
            this.columns = columns;
            this.regExp = regExp;
            this.wildcard = wildcard;
            this.groupProperties = groupProperties;
        }

        public Query getQuery() {
            return query;
        }

        public void setQuery(Query query) {
            this.query = query;
        }
        
    }
    
    
    /**
     * Same conversion with allowSimpleRecordScorer off.
     */
    public static QueryWrapper createRecordQueryFromTermQuery(TermQuery query, RecordMask recordMask, 
                                                              int[] columns, boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults) {
        return createRecordQueryFromTermQuery(query, recordMask, columns, isNot, exactMatch, dateSearchResults, false);
    }

    /**
     * Decodes the term text with getWrapper. Whenever the text is non-null, its columns, negation
     * and op type replace the arguments, even when it holds no markers (columns then become null).
     * Numeric op types, regex literals and wildcard literals go to their own builders, tested in
     * that order. Everything else becomes a RecordQuery with a companion inner query.
     */
    public static QueryWrapper createRecordQueryFromTermQuery(TermQuery query, RecordMask recordMask,
                                                              int[] columns, boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults, boolean allowSimpleRecordScorer) {
        Term term = query.getTerm();
        String field = term.field();
        String text = term.text();
        int opType = Constants.OperationTypes.CONTAINS;
        boolean groupProperties = false;
        if (text != null) {
            SearchStringWrapper wrapper = getWrapper(text);
            text = wrapper.searchString;
            columns = wrapper.columns;
            isNot = wrapper.isNot;
            opType = wrapper.opType;
            groupProperties = wrapper.isGroup;
            // getWrapper already toggles negation for a not-equals marker, so a lone not-equals
            // marker reaches here as a negated EQUALS. With XPLG_NOT as well, the two toggles
            // cancel and the op stays NOT_EQUALS without negation.
            if (opType == Constants.OperationTypes.NOT_EQUALS && isNot && !groupProperties) {
                opType = Constants.OperationTypes.EQUALS;
                }

            if (Constants.OperationTypes.isNumericalOperationType(opType)) {
                return createRecordMultiTermQueryFromTermQuery(query, recordMask, columns, isNot, dateSearchResults);
            }
            
            if (wrapper.regExp) {
                // The regex and wildcard builders receive the original term, markers included, and
                // decode it again themselves.
                return createRegExpRecordQueryFromTerm(term, recordMask, columns, isNot, opType, dateSearchResults);
            }
            if (wrapper.wildcard) {
                return createWildcardRecordQueryFromTerm(term, recordMask, columns, isNot, opType, dateSearchResults);
            }
        }
        // The inner query on the same field, with text xplgrecend, carries the same mask, columns,
        // negation, op type and date results. Negation is left off both when the group marker was
        // present; createBooleanRecordQuery then moves it to the enclosing group.
        RecordQuery recordQuery = new RecordQuery(new Term(field, text));

        recordQuery.setRecordMask(recordMask);
        recordQuery.setColumns(columns);
        recordQuery.setNot(isNot && !groupProperties);
        recordQuery.setOpType(opType);
        recordQuery.setDateSearchResults(dateSearchResults);
        recordQuery.setAllowSimpleRecordScorer(allowSimpleRecordScorer);
        RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
        innerQuery.setRecordMask(recordMask);
        innerQuery.setColumns(columns);
        innerQuery.setNot(isNot && !groupProperties);
        innerQuery.setOpType(opType);
        innerQuery.setDateSearchResults(dateSearchResults);
        recordQuery.setInnerQuery(innerQuery);

        return new QueryWrapper(recordQuery, isNot, opType, columns, false, false, groupProperties);
    }

    public static QueryWrapper createRecordMultiTermQueryFromTermQuery(TermQuery query, RecordMask recordMask, int[] columns,                                                                    
                                                                       boolean isNot, DateSearchResults dateSearchResults) {
        Term term = query.getTerm();
        String field = term.field();
        String text = term.text();
        return createRecordMultiTermQueryFromTermQueryFieldAndText(field, text, recordMask, columns, isNot, dateSearchResults);        
    }
    
     /**
      * Like the term variant, but always builds a RecordMultiTermQuery. The not-equals conversion
      * ignores the group flag, and negation is set on the query even for group markers. Null text
      * builds a term with null text and keeps the arguments.
      */
     public static QueryWrapper createRecordMultiTermQueryFromTermQueryFieldAndText(String field, String text, RecordMask recordMask, int[] columns,
                                                                       boolean isNot, DateSearchResults dateSearchResults) {
       
        int opType = Constants.OperationTypes.CONTAINS;
        boolean groupProperties = false;
        if (text != null) {
            SearchStringWrapper wrapper = getWrapper(text);
            text = wrapper.searchString;
            columns = wrapper.columns;
            isNot = wrapper.isNot;
            opType = wrapper.opType;
            if (opType == Constants.OperationTypes.NOT_EQUALS && isNot) {
                opType = Constants.OperationTypes.EQUALS;
            }
            groupProperties = wrapper.isGroup;
        }
        RecordMultiTermQuery recordQuery = new RecordMultiTermQuery(new Term(field, text));

        recordQuery.setRecordMask(recordMask);
        recordQuery.setColumns(columns);
        recordQuery.setNot(isNot);
        recordQuery.setOpType(opType);
        recordQuery.setDateSearchResults(dateSearchResults);
        RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
        innerQuery.setRecordMask(recordMask);
        innerQuery.setColumns(columns);
        innerQuery.setNot(isNot);
        innerQuery.setOpType(opType);
        innerQuery.setDateSearchResults(dateSearchResults);
        recordQuery.setInnerQuery(innerQuery);

        return new QueryWrapper(recordQuery, isNot, opType, columns, false, false, groupProperties);
    }
    
    /**
     * Decodes with literal spans replaced by their characters.
     */
    protected static SearchStringWrapper getWrapper(String searchString) {
        return getWrapper(searchString, false);
    }

    /**
     * Strips markers from searchString in a fixed order: the first group-NOT, then the first NOT,
     * then one column marker pair. The pairs are tried as equals, contains, not-equals, less-than,
     * less-or-equal, greater-than, greater-or-equal and range; the first pair found wins, and a
     * not-equals pair toggles negation. Finally, regex and wildcard literal spans are decoded into
     * characters and flagged. With keepRegexpLiterals the spans stay in the text but the flags are
     * still set.
     */
    protected static SearchStringWrapper getWrapper(String searchString, boolean keepRegexpLiterals) {
        boolean isNot = false, regExp = false, wildcard = false, isGroup = false;
        int ind, len, colStart, colEnd, opType;
        int[] columns = (int[]) null;

        // Found case-insensitively; only this occurrence is cut out.
        if ((ind = searchString.toLowerCase().indexOf(XPLG_GROUP_NOT.toLowerCase())) != -1) {
            len = XPLG_GROUP_NOT.length();
            if (ind == 0) {
                searchString = searchString.substring(len);
            } else {
                searchString = searchString.substring(0, ind) + searchString.substring(ind + len);
            }
        isNot = true;
        isGroup = true;
        }

        // Runs after the group-NOT removal, so it sees the remaining text; either marker sets
        // isNot.
        if ((ind = searchString.toLowerCase().indexOf(XPLG_NOT.toLowerCase())) != -1) {
            len = XPLG_NOT.length();
            if (ind == 0) {
                searchString = searchString.substring(len);
            } else {
                searchString = searchString.substring(0, ind) + searchString.substring(ind + len);
            }
        isNot = true;
        }


        String xplgColumnStart = XPLG_COLUMN_EQUALS_START.toLowerCase();
        String xplgColumnEnd = XPLG_COLUMN_EQUALS_END.toLowerCase();
        colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
        opType = Constants.OperationTypes.EQUALS;
        if (colStart == -1) {
            xplgColumnStart = XPLG_COLUMN_CONTAINS_START.toLowerCase();
            xplgColumnEnd = XPLG_COLUMN_CONTAINS_END.toLowerCase();
            colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
            opType = Constants.OperationTypes.CONTAINS;
            if (colStart == -1) {
                xplgColumnStart = XPLG_COLUMN_NOT_EQUALS_START.toLowerCase();
                xplgColumnEnd = XPLG_COLUMN_NOT_EQUALS_END.toLowerCase();
                colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
                opType = Constants.OperationTypes.NOT_EQUALS;
                if (colStart == -1) {
                    xplgColumnStart = XPLG_COLUMN_LESS_THAN_START.toLowerCase();
                    xplgColumnEnd = XPLG_COLUMN_LESS_THAN_END.toLowerCase();
                    colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
                    opType = Constants.OperationTypes.LESS_THAN;
                    if (colStart == -1) {
                        xplgColumnStart = XPLG_COLUMN_LESS_THAN_OR_EQUALS_START.toLowerCase();
                        xplgColumnEnd = XPLG_COLUMN_LESS_THAN_OR_EQUALS_END.toLowerCase();
                        colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
                        opType = Constants.OperationTypes.LESS_THAN_OR_EQUALS;
                        if (colStart == -1) {
                            xplgColumnStart = XPLG_COLUMN_GREATER_THAN_START.toLowerCase();
                            xplgColumnEnd = XPLG_COLUMN_GREATER_THAN_END.toLowerCase();
                            colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
                            opType = Constants.OperationTypes.GREATER_THAN;
                            if (colStart == -1) {
                                xplgColumnStart = XPLG_COLUMN_GREATER_THAN_OR_EQUALS_START.toLowerCase();
                                xplgColumnEnd = XPLG_COLUMN_GREATER_THAN_OR_EQUALS_END.toLowerCase();
                                colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
                                opType = Constants.OperationTypes.GREATER_THAN_OR_EQUALS;
                                if (colStart == -1) {
                                    xplgColumnStart = XPLG_COLUMN_RANGE_START.toLowerCase();
                                    xplgColumnEnd = XPLG_COLUMN_RANGE_END.toLowerCase();
                                    colStart = searchString.toLowerCase().indexOf(xplgColumnStart);
                                    opType = Constants.OperationTypes.BETWEEN;
                                    if (colStart == -1) {
                                        // No column marker: CONTAINS, with columns left null.
                                        opType = Constants.OperationTypes.CONTAINS;
                                    }                                    
                                }
                            }
                        }
                    }                                        
                } else {
                    // A not-equals marker flips the negation collected so far.
                    isNot = !isNot;
                }
            }
        }
        // Reads the column list between the markers and cuts the whole marker span out of the
        // text, e.g. 'xplgcolgtst4or7xplgcolgtend12' gives columns {4, 7}, GREATER_THAN and text
        // '12'. If the end marker does not follow the start, the text is left as it is and columns
        // stay null. A non-numeric column entry throws NumberFormatException.
        if (colStart != -1) {
            colEnd = searchString.toLowerCase().indexOf(xplgColumnEnd);
            if (colEnd > colStart) {
                String colPrefix = searchString.substring(colStart + xplgColumnStart.length(), colEnd);
                String[] colsArr = colPrefix.split(XPLG_COLUMN_DELIMITER.toLowerCase());
                columns = new int[colsArr.length];
                for (int i = 0; i < colsArr.length; i++) {
                    columns[i] = Integer.parseInt(colsArr[i]);
                }
                if (colStart > 0) {
                    searchString = searchString.substring(0, colStart) + searchString.substring(colEnd + xplgColumnEnd.length());
                } else {
                    searchString = searchString.substring(colEnd + xplgColumnEnd.length());
                }
            }
        }

        // check if string is a regular expression
        Pattern p = Pattern.compile(XPLG_REG_EXP_PATTERN);
        Matcher m = p.matcher(searchString);
        StringBuffer sb = new StringBuffer();
        boolean matchFound = false;
        while (m.find()) {
            String g = m.group(1);
            // The span body must be a decimal number; anything else throws NumberFormatException.
            int cValue = Integer.parseInt(g);
            char c = (char) cValue;
            String replacement = String.valueOf(c);
            // a backslash is special in appendReplacement and has to be escaped
            if (replacement.equals("\\")) {
                replacement = "\\\\";
            }
            m.appendReplacement(sb, replacement);
            if (!matchFound) {
                matchFound = true;
            }
        }
        m.appendTail(sb);
        if (matchFound) {
            if (!keepRegexpLiterals) {
                searchString = sb.toString();
            }
            regExp = true;
        }

        //check if string is a wildcard
        p = Pattern.compile(XPLG_WILDCARD_PATTERN);
        m = p.matcher(searchString);
        sb = new StringBuffer();
        matchFound = false;
        while (m.find()) {
            String g = m.group(1);
            int cValue = Integer.parseInt(g);
            char c = (char) cValue;
            m.appendReplacement(sb, String.valueOf(c));
            if (!matchFound) {
                matchFound = true;
            }
        }
        m.appendTail(sb);
        if (matchFound) {
            if (!keepRegexpLiterals) {
                searchString = sb.toString();
            }
            wildcard = true;
        }

        return new SearchStringWrapper(searchString, isNot, columns, opType, regExp, wildcard, isGroup);
    }

    /**
     * Parts that getWrapper decodes from a term text: the cleaned text, negation, op type,
     * columns, and whether regex, wildcard or group-NOT markers were present.
     */
    static class SearchStringWrapper {
        String searchString;
        boolean isNot;
        int opType;
        int[] columns;
        boolean regExp;
        boolean wildcard;
        boolean isGroup;

        public SearchStringWrapper(String searchString, boolean isNot, int[] columns, int opType, boolean regExp, boolean wildcard, boolean isGroup) {
            this.searchString = searchString;
            this.isNot = isNot;
            this.columns = columns;
            this.opType = opType;
            this.regExp = regExp;
            this.wildcard = wildcard;
            this.isGroup = isGroup;
        }
    }


    /**
     * Decodes the prefix text. A prefix that held wildcard literals becomes a WildcardRecordQuery,
     * with '*' appended unless it already ends with one, so 'ab?c' becomes 'ab?c*'. Any other
     * prefix becomes a PrefixRecordQuery. Columns and negation come from the markers; no op type
     * is set on the multi-term query, and the wrapper reports CONTAINS.
     */
    public static QueryWrapper createPrefixRecordQueryFromPrefixQuery(PrefixQuery query, RecordMask recordMask, 
                                                                      int[] columns, boolean isNot, DateSearchResults dateSearchResults) {
        Term term = query.getPrefix();
        String field = term.field();
        String text = term.text();
        boolean isWildcard = false;
        int opType = Constants.OperationTypes.CONTAINS;
        boolean groupProperties = false;
        if (text != null) {
            SearchStringWrapper wrapper = getWrapper(text);
            text = wrapper.searchString;
            columns = wrapper.columns;
            isNot = wrapper.isNot;
            isWildcard = wrapper.wildcard;
            groupProperties = wrapper.isGroup;
        }
        RecordMultiTermQuery recordMultiTermQuery = null;
        if (!isWildcard) {
            recordMultiTermQuery = new PrefixRecordQuery(new Term(field, text));
        } else {
            if (!text.endsWith("*")) {
                text += "*";
            }
            recordMultiTermQuery = new WildcardRecordQuery(new Term(field, text));
        }
        recordMultiTermQuery.setRecordMask(recordMask);
        recordMultiTermQuery.setColumns(columns);
        recordMultiTermQuery.setNot(isNot);
        recordMultiTermQuery.setDateSearchResults(dateSearchResults);
        RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
        innerQuery.setRecordMask(recordMask);
        innerQuery.setColumns(columns);
        innerQuery.setNot(isNot);
        innerQuery.setOpType(1);
        innerQuery.setDateSearchResults(dateSearchResults);
        recordMultiTermQuery.setInnerQuery(innerQuery);

        return new QueryWrapper(recordMultiTermQuery, isNot, opType, columns, false, false, groupProperties);
    }

    /**
     * Decodes the pattern text; columns and negation come from its markers, and the wrapper is
     * flagged as wildcard with op type CONTAINS.
     */
    public static QueryWrapper createWildcardRecordQueryFromWildcardQuery(WildcardQuery query, RecordMask recordMask, 
                                                                          int[] columns, boolean isNot, DateSearchResults dateSearchResults) {
        Term term = query.getTerm();
        String field = term.field();
        String text = term.text();
        int opType = Constants.OperationTypes.CONTAINS;
        boolean groupProperties = false;
        if (text != null) {
            SearchStringWrapper wrapper = getWrapper(text);
            text = wrapper.searchString;
            columns = wrapper.columns;
            isNot = wrapper.isNot;
            groupProperties = wrapper.isGroup;
        }
        WildcardRecordQuery wildcardRecordQuery = new WildcardRecordQuery(new Term(field, text));

        wildcardRecordQuery.setRecordMask(recordMask);
        wildcardRecordQuery.setColumns(columns);
        wildcardRecordQuery.setNot(isNot);
        wildcardRecordQuery.setDateSearchResults(dateSearchResults);
        RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
        innerQuery.setRecordMask(recordMask);
        innerQuery.setColumns(columns);
        innerQuery.setNot(isNot);
        innerQuery.setOpType(1);
        innerQuery.setDateSearchResults(dateSearchResults);
        wildcardRecordQuery.setInnerQuery(innerQuery);

        return new QueryWrapper(wildcardRecordQuery, isNot, opType, columns, false, true, groupProperties);
    }

    /**
     * Rebuilds a phrase from its terms, decoded with literal spans kept. Unless exactMatch, a lone
     * '*' or '?' is glued onto the previous term when that term does not start with a special
     * character. The next term is then glued on too if it does not start with one, so foo, *, bar
     * become the single term 'foo*bar'. Two or more remaining terms give a RecordPhraseQuery, one
     * gives a RecordQuery, and none gives null.
     */
    public static QueryWrapper createRecordPhraseQueryFromPhraseQuery(PhraseQuery query, RecordMask recordMask,
                                                                      int[] columns, boolean isNot, boolean exactMatch, DateSearchResults dateSearchResults) {
        SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();

        Term[] terms = query.getTerms();
        String field = null;
        String text = null;
        String lastText = null;
        ArrayList termsToAdd = new ArrayList();
        Term term = null;
        Term lastTerm = null;
        int[] lastColumns = (int[]) null;
        boolean appendToLastTerm = false;
        int opType = Constants.OperationTypes.CONTAINS;
        boolean groupProperties = false;

        if (terms != null) {
            for (int i = 0; i < terms.length; i++) {
                field = terms[i].field();
                text = terms[i].text();

                if (text != null && text.length() > 0) {
                    SearchStringWrapper wrapper = getWrapper(text, true);
                    text = wrapper.searchString;
                    if (!exactMatch && lastText != null && lastText.length() > 0 && !searchEngineConfig.isSpecialChar(lastText.charAt(0))
                            && (text.equals("*") || text.equals("?"))) {
                        if (lastTerm != null) {
                            text = lastTerm.text() + text;
                            termsToAdd.remove(lastTerm);
                            appendToLastTerm = true;
                        }
                    } else if (appendToLastTerm && !searchEngineConfig.isSpecialChar(text.charAt(0))) {
                        if (lastTerm != null) {
                            text = lastTerm.text() + text;
                            termsToAdd.remove(lastTerm);
                            appendToLastTerm = false;
                        }
                    } else {
                        appendToLastTerm = false;
                    }
                    // columns ends as the last non-empty term's list, which may be null;
                    // lastColumns keeps the last non-null list as a fallback.
                    columns = wrapper.columns;
                    if (i == 0) {
                        // Op type and group flag come from the first term only, while negation is
                        // set once any term carries it.
                        opType = wrapper.opType;
                              groupProperties = wrapper.isGroup;
                    }
                    if (!isNot)             isNot = wrapper.isNot;
                    term = new Term(field, text);
                }

                if (text != null && text.length() > 0) {
                    termsToAdd.add(term);
                    lastTerm = term;
                    lastText = term.text();
                }
                if (columns != null) {
                    lastColumns = columns;
                }
            }
        }
       // Same not-equals to equals rule as the other builders, without the group check.
       if (opType == Constants.OperationTypes.NOT_EQUALS && isNot) {
                     opType = Constants.OperationTypes.EQUALS;
       }

        if (termsToAdd.size() > 1) {
            RecordPhraseQuery recordPhraseQuery = new RecordPhraseQuery();
            for (int i = 0; i < termsToAdd.size(); i++) {
                term = (Term) termsToAdd.get(i);
                recordPhraseQuery.add(term);
            }

            if (columns == null && lastColumns != null) {
                columns = lastColumns;
            }
            recordPhraseQuery.setRecordMask(recordMask);
            recordPhraseQuery.setColumns(columns);
            recordPhraseQuery.setNot(isNot);
            recordPhraseQuery.setOpType(opType);
            recordPhraseQuery.setExactMatch(exactMatch);
            recordPhraseQuery.setDateSearchResults(dateSearchResults);
            // field is that of the last term in the phrase.
            RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
            innerQuery.setRecordMask(recordMask);
            innerQuery.setColumns(columns);
            innerQuery.setNot(isNot);
            innerQuery.setOpType(opType);
            innerQuery.setExactMatch(exactMatch);
            innerQuery.setDateSearchResults(dateSearchResults);
            recordPhraseQuery.setInnerQuery(innerQuery);

            return new QueryWrapper(recordPhraseQuery, isNot, opType, columns, false, false, groupProperties);
        } else if (termsToAdd.size() == 1) {
            RecordQuery recordQuery = new RecordQuery((Term) termsToAdd.get(0));
            if (columns == null && lastColumns != null) {
                columns = lastColumns;
            }
            recordQuery.setRecordMask(recordMask);
            recordQuery.setColumns(columns);
            recordQuery.setNot(isNot);
            recordQuery.setOpType(opType);
            recordQuery.setDateSearchResults(dateSearchResults);
            RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
            innerQuery.setRecordMask(recordMask);
            innerQuery.setColumns(columns);
            innerQuery.setNot(isNot);
            innerQuery.setOpType(opType);
            innerQuery.setDateSearchResults(dateSearchResults);
            recordQuery.setInnerQuery(innerQuery);

            return new QueryWrapper(recordQuery, isNot, opType, columns, false, false, groupProperties);
        }

        return null;
    }

    /**
     * Columns from the text are used only when the caller passed none. The op type is the
     * caller's, turned into EQUALS for a negated NOT_EQUALS. A group marker keeps negation off the
     * query and inner query, while the wrapper still reports it.
     */
    public static QueryWrapper createRegExpRecordQueryFromTerm(Term term, RecordMask recordMask, int[] columns, boolean isNot, int opType, DateSearchResults dateSearchResults) {
        String field = term.field();
        String text = term.text();
        boolean groupProperties = false;

        if (text != null) {
            SearchStringWrapper wrapper = getWrapper(text);
            text = wrapper.searchString;
            if (columns == null)
                    columns = wrapper.columns;
            if (opType == Constants.OperationTypes.NOT_EQUALS && isNot) {
                     opType = Constants.OperationTypes.EQUALS;
                }
            groupProperties = wrapper.isGroup;
        }

        RegExpRecordQuery recordQuery = new RegExpRecordQuery(new Term(field, text));
        recordQuery.setRecordMask(recordMask);
        recordQuery.setColumns(columns);
        recordQuery.setNot(isNot && !groupProperties);
        recordQuery.setOpType(opType);
        recordQuery.setDateSearchResults(dateSearchResults);
        RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
        innerQuery.setRecordMask(recordMask);
        innerQuery.setColumns(columns);
        innerQuery.setNot(isNot && !groupProperties);
        innerQuery.setOpType(opType);
        innerQuery.setDateSearchResults(dateSearchResults);
        recordQuery.setInnerQuery(innerQuery);

        return new QueryWrapper(recordQuery, isNot, opType, columns, true, false, groupProperties);
    }

    /**
     * Same rules as createRegExpRecordQueryFromTerm, building a WildcardRecordQuery whose own op
     * type is not set; the wrapper is flagged as wildcard.
     */
    public static QueryWrapper createWildcardRecordQueryFromTerm(Term term, RecordMask recordMask, int[] columns, boolean isNot, int opType, DateSearchResults dateSearchResults) {
        String field = term.field();
        String text = term.text();
        boolean groupProperties = false;
        if (text != null) {
            SearchStringWrapper wrapper = getWrapper(text);
            text = wrapper.searchString;
            if (columns == null) {
                columns = wrapper.columns;
            }
            if (opType == Constants.OperationTypes.NOT_EQUALS && isNot) {
                opType = Constants.OperationTypes.EQUALS;
            }
            groupProperties = wrapper.isGroup;
        }
        WildcardRecordQuery wildcardRecordQuery = new WildcardRecordQuery(new Term(field, text));

        wildcardRecordQuery.setRecordMask(recordMask);
        wildcardRecordQuery.setColumns(columns);
        wildcardRecordQuery.setNot(isNot && !groupProperties);
        wildcardRecordQuery.setDateSearchResults(dateSearchResults);
        RecordQuery innerQuery = new RecordQuery(new Term(field, "xplgrecend"));
        innerQuery.setRecordMask(recordMask);
        innerQuery.setColumns(columns);
        innerQuery.setNot(isNot && !groupProperties);
        innerQuery.setOpType(1);
        innerQuery.setDateSearchResults(dateSearchResults);
        wildcardRecordQuery.setInnerQuery(innerQuery);

        return new QueryWrapper(wildcardRecordQuery, isNot, opType, columns, false, true, groupProperties);
    }

    /**
     * Returns {-1, -1} unless the term is string type DATE and formats as "[<digits> TO <digits>]".
     * For example, "[100 TO 200]" gives the adapter's times for "100" and "200".
     */
    public static long[] getStartAndEndTimeFromDateSearchTerm(SearchTerm searchTerm) {
        long[] result = new long[]{-1L, -1L};
        if (searchTerm.getStringType() == SearchTerm.DATE) {
            String searchString = SearchTermConverter.getFormattedTerm(searchTerm);
            // The whole formatted term must match, with one or more whitespace characters around
            // TO.
            Pattern p = Pattern.compile("\\[(\\d+)\\s+TO\\s+(\\d+)\\]");
            Matcher m = p.matcher(searchString);
            if (m.matches()) {
                IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
                String lowerTerm = m.group(1);
                String upperTerm = m.group(2);
                if (lowerTerm != null && lowerTerm.length() > 0) {
                    result[0] = adapter.transformStringToTime(lowerTerm);
                }
                if (upperTerm != null && upperTerm.length() > 0) {
                    result[1] = adapter.transformStringToTime(upperTerm);
                }
            }
        }
        return result;
    }

    /**
     * Makes one copy of query per DateSearchResults entry, each deep-cloned and given its own
     * results. A query that is not a ZalmerioRecordQuery leaves every slot null. A null query
     * gives null, and no results give a one-element array holding the query itself.
     */
    public static Query[] splitQuery(Query query, DateSearchResults[] results) {
        if (query == null) {
            return null;
        } else if (results == null || results.length == 0) {
            return new Query[]{query};
        }
        Query[] queries = new Query[results.length];
        for (int i = 0; i < queries.length; i++) {
            if (query instanceof ZalmerioRecordQuery) {
                queries[i] = (Query) ((ZalmerioRecordQuery) query).deepClone();
                if (queries[i] instanceof ZalmerioRecordQuery) {
                    ((ZalmerioRecordQuery) queries[i]).setDateSearchResults(results[i]);
                }
            }
        }
        return queries;
    }

    /**
     * Builds a DATE search term spanning 01/01/1970 00:00:00 to 12/31/9999 23:59:59, parsed in the
     * default time zone and converted with the default index adapter. Returns null if either bound
     * converts to an empty string or if anything throws, in which case the error is logged.
     */
    public static SearchTerm createAllDateSearchTerm() {
        SearchTerm result = null;
        try {
            IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

            Date d = sdf.parse("01/01/1970 00:00:00");
            String startDate = adapter.transformToDateString(d.getTime());

            d = sdf.parse("12/31/9999 23:59:59");
            String endDate = adapter.transformToDateString(d.getTime());

            boolean hasStartDate = startDate != null && startDate.length() > 0;
            boolean hasEndDate = endDate != null && endDate.length() > 0;

            if (!hasStartDate || !hasEndDate) {
                return null;
            }

            int op = -1;
            String str = null;
            
            // Equal bounds give a single-value term; different bounds give a '[start TO end]'
            // range.
            if (hasStartDate && hasEndDate) { // range
                if (startDate.equals(endDate)) {
                    op = 13;
                    str = startDate;
                } else {
                    op = 12;
                    str = "[" + startDate + " TO " + endDate + "]";
                }
            } else {
                if (hasStartDate) {
                    op = 13;
                    str = startDate;
                } else {
                    op = 13;
                    str = endDate;
                }
            }
            
            result = SearchTermConverter.createSearchTerm(str, SearchTerm.SIMPLE_TERM_TYPE, op, false, SearchTerm.DATE, false);
        } catch (Throwable t) {
          log.error("Failed to create all date search term", t);  
        }
        return result;
    }

}
