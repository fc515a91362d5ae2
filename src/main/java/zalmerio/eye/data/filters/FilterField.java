package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;

public class FilterField implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1299904010625370654L;

    public static final String ENTRY_ATT = "entry";
    public static final String FIELD_TAG = "Field";
    public static final String CASE_SENSITIVE_ATT = "caseSensitive";
    public static final String REG_EXP_ATT = "isRegExp";
    public static final String MATCH_WHOLE_WORDS_ATT = "matchWholeWords";

    private static transient Logger log = Logger.getLogger(FilterField.class);

    String entry;
    Pattern pattern = null;
    boolean caseSensitive = false;
    boolean regExp = false;
    boolean matchWholeWords = false;
    Pattern displayPattern = null;

    boolean addWordBoundaryToRegExpStart = true;
    boolean addWordBoundaryToRegExpEnd = true;
    
    protected String wordBoundary = null;

    /**
     * Creates a new FilterField object.
     */
    public FilterField()
    {

    }

    /**
     * Creates a new FilterField object.
     *
     * @param entry
     * @param caseSensitive
     * @param regExp
     * 
     */
    public FilterField(String entry, boolean caseSensitive, boolean regExp)
    {
        this.entry = entry;
        this.caseSensitive = caseSensitive;
        this.regExp = regExp;

        try
        {
            if (regExp)
            {
                pattern = createPattern(entry);
                displayPattern = createPattern(entry, false);
            }
        }
        catch (Exception pe)
        {
            log.error("Failed to parse string " + entry, pe);
        }
    }

    /**
     * <p>
     * Sets the {@link FilterField} configuration properties. The root element
     * must be a {@link FilterField#FIELD_TAG} element and it can contain one or
     * all of the following attributes: {@link FilterField#ENTRY_ATT},
     * {@link FilterField#CASE_SENSITIVE_ATT}, {@link FilterField#REG_EXP_ATT}
     * or {@link FilterField#MATCH_WHOLE_WORDS_ATT}. If an attribute is missing
     * its default value is false, an empty string, etc.
     * </p>
     * <p>
     * Example
     * </p>
     * 
     * <pre>
     *     &lt;Field entry=&quot;hi&quot; isRegExp=&quot;false&quot; /&gt;
     * </pre>
     * 
     * @param e
     *            Root {@link FilterField#FIELD_TAG} element of a filter
     */
    public void setConfiguration(Element e)
    {
        // DOM getAttribute returns "" for a missing attribute, so entry becomes "" rather than
        // null.
        String entry = e.getAttribute(ENTRY_ATT);
        String caseSensitive = e.getAttribute(CASE_SENSITIVE_ATT);
        String regExp = e.getAttribute(REG_EXP_ATT);
        String matchWholeWords = e.getAttribute(MATCH_WHOLE_WORDS_ATT);

        this.entry = entry;
        // Only the exact lower-case "true" enables a flag. Any other value, including "TRUE",
        // means false.
        this.caseSensitive = caseSensitive != null && caseSensitive.equals("true");
        this.regExp = regExp != null && regExp.equals("true");
        this.matchWholeWords = matchWholeWords != null && matchWholeWords.equals("true");

        // When regExp is false, the previously compiled patterns are left in place.
        if (this.regExp)
        {
            try
            {
                // Flags are assigned first because createPattern reads caseSensitive and
                // matchWholeWords.
                pattern = createPattern(entry);
                displayPattern = createPattern(entry, false);
            }
            catch (Exception pe)
            {
                log.error("Failed to parse string " + entry, pe);
            }
        }
    }

    /**
     * 
     * <p>
     * Returns an XML element containing this {@link FilterField} configuration.
     * The returned element is created by the given document but not appended
     * to it.
     * </p>
     * 
     * @return An XML element containing this {@link FilterField} configuration.
     */
    public Element getConfigration(Document doc)
    {
        Element e = doc.createElement(FIELD_TAG);
        e.setAttribute(ENTRY_ATT, entry);
        e.setAttribute(CASE_SENSITIVE_ATT, caseSensitive ? "true" : "false");
        e.setAttribute(REG_EXP_ATT, regExp ? "true" : "false");
        e.setAttribute(MATCH_WHOLE_WORDS_ATT, matchWholeWords ? "true" : "false");
        return e;
    }

    public Pattern createPattern(String s) throws Exception
    {
        return createPattern(s, true);
    }

    /**
     * Word boundaries are added for matchWholeWords, and only a case-insensitive field is lowered
     * here.
     */
    public Pattern createPattern(String s, boolean addWordBoundaries) throws Exception
    {
        if (!caseSensitive || isMatchWholeWords())
        {
            // Make the search case insensitive by convert all upper case to
            // lower case but keep the escaped character
            // Otherwise, we may match \D to \d and vice versa
            Pattern p = Pattern.compile("\\w");
            
            if(isMatchWholeWords())
            {
                // Computed once per instance and reused, including by clones. Later changes to the
                // search engine configuration are not picked up.
                if(wordBoundary == null)
                {
	                SearchEngineConfiguration searchEngineConf = SearchEngineManager.getInstance().getConfiguration();
	                // \b treats '_' as a word character, so an underscore would not end a word
	                // without this alternative.
	                if(searchEngineConf.isSpecialChar('_'))
	                    wordBoundary = "(\\b|_)";
	                else
	                    wordBoundary = "\\b";
                }
                
                if(addWordBoundaries)
                {
	                // No leading boundary is added when the entry already starts with one or with
	                // a wildcard such as ".*".
	                if(addWordBoundaryToRegExpStart && 
	                   !entry.startsWith(wordBoundary) && 
	                   !entry.startsWith(".*") &&
	                   !entry.startsWith(".?") &&
	                   !entry.startsWith(".+"))
	                    s = wordBoundary + s;
	                
	                if(addWordBoundaryToRegExpEnd && 
	                   !s.endsWith(wordBoundary) && 
	                   !entry.endsWith(".*") &&
	                   !entry.endsWith(".?") &&
	                   !entry.endsWith(".+"))
	                    s = s + wordBoundary;
                }
            }

            // A case-sensitive field keeps its case.
            if (caseSensitive)
                return Pattern.compile(s);

            // A \w character directly after a backslash keeps its case and every other one is
            // lowered, e.g. "\DError" becomes "\Derror". No CASE_INSENSITIVE flag is used, so the
            // result matches lower-case text only.
            Matcher m = p.matcher(s);

            StringBuffer sb = new StringBuffer("");
            int end = 0;
            while (m.find())
            {
                // When start equals end, the previous character was a word character or the string
                // start, never a backslash, so the character can be lowered directly.
                if (m.start() == end)
                    sb.append(m.group().toLowerCase());
                else if (s.charAt(m.start() - 1) == '\\')
                    sb.append(s.substring(end, m.end()));
                else
                    sb.append(s.substring(end, m.end()).toLowerCase());

                end = m.end();
            }
            // Appends any tail after the last word character. If s has no word characters, all of
            // s is copied unchanged.
            if (end >= 0 && end < s.length())
                sb.append(s.substring(end));

            s = sb.toString();
        }

        return Pattern.compile(s);
    }

    public String getEntry()
    {
        return entry;
    }

    public void setEntry(String entry)
    {
        this.entry = entry;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    /**
     * This does not rebuild the pattern. Only setMatchWholeWords, setConfiguration and the
     * constructor do that.
     */
    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    public boolean isRegExp()
    {
        return regExp;
    }

    public void setRegExp(boolean regExp)
    {
        this.regExp = regExp;
    }

    public Pattern getPattern()
    {
        return pattern;
    }

    public void setPattern(Pattern pattern)
    {
        this.pattern = pattern;
    }

    public boolean isMatchWholeWords()
    {
        return matchWholeWords;
    }

    public void setMatchWholeWords(boolean matchWholeWords)
    {
        boolean wasMatchWholeWords = isMatchWholeWords();
        
        this.matchWholeWords = matchWholeWords;
       
        // Need to re-create the pattern if changing match whole word option in
        // regular expressions
        if (isRegExp() && wasMatchWholeWords != matchWholeWords)
        {
            String entry = getEntry();
            try
            {
                pattern = createPattern(entry);
                displayPattern = createPattern(entry, false);
            }
            catch (Exception pe)
            {
                log.error("Failed to update pattern " + entry, pe);
            }
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof FilterField))
            return false;

        FilterField f = (FilterField) obj;
        if (f.getEntry().equals(entry) && f.caseSensitive == caseSensitive && f.matchWholeWords == matchWholeWords
                && f.regExp == regExp)
            return true;
        else
            return false;
    }

    @Override
    public Object clone()
    {
        FilterField ff = null;
        try
        {
            // Shallow copy: the clone shares the compiled patterns and the cached word boundary.
            ff = (FilterField) super.clone();
        }
        catch (Exception e)
        {
            log.error("Failed to clone filter field " + toString(), e);
        }
        return ff;
    }

    /**
     * Returns the pattern of the entry compiled without the added word
     * boundaries.
     * 
     * @return the display pattern
     */
    public Pattern getDisplayPattern()
    {
        return displayPattern;
    }

    public void setDisplayPattern(Pattern displayPattern)
    {
        this.displayPattern = displayPattern;
    }

    
    public boolean isAddWordBoundaryToRegExpStart()
    {
        return addWordBoundaryToRegExpStart;
    }

    public void setAddWordBoundaryToRegExpStart(boolean addWordBoundaryToRegExpStart)
    {
        this.addWordBoundaryToRegExpStart = addWordBoundaryToRegExpStart;
    }

    public boolean isAddWordBoundaryToRegExpEnd()
    {
        return addWordBoundaryToRegExpEnd;
    }

    public void setAddWordBoundaryToRegExpEnd(boolean addWordBoundaryToRegExpEnd)
    {
        this.addWordBoundaryToRegExpEnd = addWordBoundaryToRegExpEnd;
    }

}
