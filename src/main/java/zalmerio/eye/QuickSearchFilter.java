/*
 * A record filter for quick text search. The search string is split into terms, and each term
 * becomes a FilterField. A record passes only if an optional external filter accepts it and every
 * term matches at least one searched field. Before matching, field values can be formatted through
 * the record mask. Terms match as lower-cased substrings, as whole words, or through the regex
 * pattern held by the FilterField. The default constructor installs StringFilter's
 * StringContainOperation as opToRun. The inner QuickStringContainOperation implements the same
 * operation interface with per-column masking and whole-word checks.
 */
package zalmerio.eye;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.search.FilterTermsConverter;
import zalmerio.eye.util.search.SearchTerm;

public class QuickSearchFilter extends StringFilter
{
    private static final long serialVersionUID = -2998762740573566117L;
    protected RecordFilter externalFilter;
    protected String searchStr;
    protected DataReference lastRef;
    protected FilterField filterField;
    protected boolean cs;
    protected boolean re;
    protected boolean matchWholeWord=false;

    public QuickSearchFilter()
    {
        super();
        opToRun = new StringFilter.StringContainOperation();
    }
    public QuickSearchFilter(String searchStr, boolean re, RecordMask masking)
    {
        this(searchStr, re, false, masking);
    }
    public QuickSearchFilter(String searchStr, boolean re, boolean matchWholeWord, RecordMask masking)
    {
        this();
        // re and matchWholeWord must be set before setSearchStr, because parseSearchString reads
        // both while building fields.
        this.re = re;
        this.matchWholeWord = matchWholeWord;
        setSearchStr(searchStr, re);
        setMasking(masking);
    }
    /**
     * Lower-cases the search string first and starts with regex off, although a term containing
     * "|" can still switch it on during parsing.
     */
    public QuickSearchFilter(String searchStr, RecordMask masking)
    {
        this();
        re = false;
        setSearchStr(searchStr.toLowerCase(), re);
        setMasking(masking);
    }
    /**
     * Stores the raw string and turns its terms into fields through addField. A null string is
     * stored but adds no fields.
     */
    public void setSearchStr(String searchStr, boolean re)
    {
        this.searchStr = searchStr;
        parseSearchString(searchStr, re);
    }
    public String getSearchString()
    {
        return searchStr;
    }
    public void setMasking(RecordMask masking)
    {
        this.masking = masking;
    }
    protected void parseSearchString(String str, boolean re)
    {
        if (str == null)
            return;
        LinkedList list = new LinkedList();
        // The converter's result must be a LinkedList, or the cast throws.
        list = (LinkedList)FilterTermsConverter.getFormattedTermAsList(str);
        Iterator iter = list.iterator();
        for (;iter.hasNext();)
        {
            boolean isCaseSensitive = false;
            String term = (String) iter.next();
            // A term carrying the marker text has it removed and its field is made case-sensitive.
            if(term != null && term.indexOf("CASE_SENSITIVE_TERM_PREFIX") > -1){
            	term = term.replaceAll("CASE_SENSITIVE_TERM_PREFIX","");
            	isCaseSensitive = true;
            }
            // Once re is true it stays true for all later terms, because the parameter itself is
            // reassigned. With terms "a|b" and "c", both become regex fields. A "|" at position 0
            // does not count.
            re = re?true:term.indexOf("|") > 0;
            FilterField f = new FilterField(term, false, re);
            if(isCaseSensitive)
            	f.setCaseSensitive(true);
            // matchWholeWords in FilterField to filter on whole word only.
            f.setMatchWholeWords(isMatchWholeWord());
            addField(f);
        }

    }
    public void setExternalFilter(RecordFilter filter)
    {
        this.externalFilter = filter;
    }
    /**
     * Returns false when there is no operation, the record is null, there are no terms, or the
     * record has no fields. The external filter is checked first. The loop then applies every term
     * with AND and stops at the first term that fails. Each term searches either all columns or
     * only the selected column indexes.
     */
    public boolean isRecordAccepted(Record rec)
    {
        if (opToRun != null && rec != null && fields.size() > 0)
        {
            boolean result;
            Object af[] = rec.getAllFields();
            if (af == null || af.length == 0)
                return false;
            result = externalFilter != null ? externalFilter.isRecordAccepted(rec) : true;
            Iterator i = fields.iterator();
            for (; i.hasNext() && result; )
            {
                FilterField f = (FilterField)i.next();
                if (isForAllColumns())
                    result = result && opToRun.checkIfAccept(f, af);
                else
                    result = result && opToRun.checkIfAcceptForSpecific(f, af, getColumnsIndexes());
            }

            return result;
        }
        else
        {
            return false;
        }
    }
    public void setLastReference(DataReference ref)
    {
        this.lastRef = ref;
    }
    public DataReference getLastReference()
    {
        return lastRef;
    }
    /**
     * Compares searchStr, cs, re and the external filter; matchWholeWord and masking are not
     * compared.
     */
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj != null && (obj instanceof QuickSearchFilter))
        {
            QuickSearchFilter filter2 = (QuickSearchFilter)obj;
            result = searchStr.equals(filter2.searchStr) && cs == filter2.cs && re == filter2.re;
            if (externalFilter != null)
                result = result && externalFilter.equals(filter2.externalFilter);
            else
                result = result && filter2.externalFilter == null;
        }
        return result;
    }
    /**
     * Returns "" when there is no operation or no terms.
     */
    public String getFilterEntries()
    {
        if (opToRun == null || fields.size() == 0)
            return "";
        else
            return opToRun.getOPFilterEntries((FilterField[])fields.toArray(new FilterField[fields.size()]));
    }
    public class QuickStringContainOperation implements StringFilter.StringOperation
    {
        private static final long serialVersionUID = 7560429960939374014L;

        /**
         * Null fields are skipped. Date fields are skipped only when there is no mask, because a
         * mask turns them into text, and mask column i formats field i. For plain terms, quotes
         * are removed and the field's lower-cased text is searched for the entry as given. The
         * entry itself is not lower-cased here, so "Err" never matches "error". Regex patterns use
         * find on lower-cased text, so a match anywhere counts. Returns true at the first matching
         * field.
         */
        public boolean checkIfAccept(FilterField f, Object fileds[])
        {
        	String contstr = null;
            Object obj = null;
            for (int i = 0; i < fileds.length; i++)
            {
                if (fileds[i] == null || masking == null && (fileds[i] instanceof Date))
                    continue;
                obj = fileds[i];
                if (masking != null)
                    obj = masking.getMaskColumn(i).format(obj);
                contstr = obj == null ? "" : obj.toString();
                if (f.getPattern() == null)
                {
                    String val = f.getEntry().replaceAll("\"", "");
                    if(f.isMatchWholeWords()){
                    	if (wholeWordMatched(contstr, val))
                    		return true;
                    } else if (contstr.toLowerCase().indexOf(val) != -1)
                        return true;
                }
                else
                {
                    Matcher m = f.getPattern().matcher(contstr.toLowerCase());
                    if (m.find())
                        return true;
                }
            }

            return false;
        }
        /**
         * Same as checkIfAccept, but only the columns listed in map are searched. Entries of -1
         * are skipped, and the mask column is picked by the real index map[i], not by i.
         */
        public boolean checkIfAcceptForSpecific(FilterField f, Object fileds[], int map[])
        {
        	String contstr = null;
            Object obj = null;
            for (int i = 0; i < map.length; i++)
            {
                if (map[i] == -1 || fileds[map[i]] == null || masking == null && (fileds[map[i]] instanceof Date))
                    continue;
                obj = fileds[map[i]];
                if (masking != null)
                    obj = masking.getMaskColumn(map[i]).format(obj);
                contstr = obj == null ? "" : obj.toString();
                if (f.getPattern() == null)
                {
                    String val = f.getEntry().replaceAll("\"", "");
                    if(f.isMatchWholeWords()){
                    	if (wholeWordMatched(contstr, val))
                    		return true;
                    } else if (contstr.toLowerCase().indexOf(val) != -1)
                        return true;
                }
                else
                {
                    Matcher m = f.getPattern().matcher(contstr.toLowerCase());
                    if (m.find())
                        return true;
                }
            }

            return false;
        }
        public String getOPFilterEntries(FilterField fields[])
        {
            return getFilterEntries(fields, true);
        }
        /**
         * Always returns null.
         */
        public String getOPFilterEntries(FilterField fields[], int index)
        {
            return null;
        }
        public SearchTerm getOPFilterEntriesAsSearchTerm(FilterField fields[]){
        	return getFilterEntriesAsSearchTerm(fields,  3);
        }
    }
    /**
     * Returns null when there is no operation or no terms; otherwise the operation builds the term
     * from all fields.
     */
    @Override
    public SearchTerm getFilterEntriesAsSearchTerm(){
    	if (opToRun == null || fields.size() == 0)
            return null;
        
    	FilterField[] filterFields = (FilterField[])fields.toArray(new FilterField[fields.size()]);
    	
    	return opToRun.getOPFilterEntriesAsSearchTerm(filterFields);
    }
    public boolean isMatchWholeWord() {
		return matchWholeWord;
	}
	public void setMatchWholeWord(boolean matchWholeWord) {
		this.matchWholeWord = matchWholeWord;
	}

}
