/*
 * Extracts text from one cell of a data row with a regular expression and stores the captured
 * group, or all its captures, in a target cell. setRegexp compiles the expression once, wrapping
 * it in a group if it has none and expanding a "[XPLG_PARAM(...)]" placeholder into the group to
 * read. transformDataPattern then applies the compiled pattern to each row, and the settings are
 * read from and written to XML attributes.
 */
package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

public class RegExpDataTransformer extends DataPatternTransformer
{
    public static final String COL_INDEX_ATT = "colIndex";
    public static final String REF_INDEX_ATT = "refIndex";
    public static final String REG_EXP_ATT = "regexp";
    public static final String USE_MULTI_LINE_ATT = "useMultiLine";
    protected String regexp = "";
    protected int colIndex;
    protected int refIndex = -1;
    protected boolean useMultiLine = false;
    protected Pattern p;
    /**
     * Index of the capture group read from each match; 1 unless setRegexp finds a placeholder.
     */
    protected int groupNumber = 1; 
    
    public RegExpDataTransformer()
    {
        this(null, -1, -1);
    }
    
    public RegExpDataTransformer(String regexp, int colIndex, int refIndex)
    {
        this.colIndex = colIndex;
        this.refIndex = refIndex;
        // A null expression is stored as "", which leaves p null so every row gets "" in colIndex.
        setRegexp(regexp == null ? "" : regexp);
    }
    
    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        setColIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
        setRefIndex(XMLUtil.getAttribute(elem, REF_INDEX_ATT, -1));
        setRegexp(XMLUtil.getAttribute(elem, REG_EXP_ATT, ""));
        setUseMultiLine(XMLUtil.getAttribute(elem, USE_MULTI_LINE_ATT, false));
    }
    
    public Element getConfiguration(Document doc)
    {
        Element e = super.getConfiguration(doc);
        e.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
        e.setAttribute(REF_INDEX_ATT, String.valueOf(getRefIndex()));
        e.setAttribute(REG_EXP_ATT, getRegexp());
        e.setAttribute(USE_MULTI_LINE_ATT, String.valueOf(isUseMultiLine()));
        return e;
    }
    
    public Object[] transformDataPattern(Object[] data)
    {
        if(p != null && data != null && colIndex >= 0)
        {
            // The text comes from refIndex when set, otherwise from colIndex itself, which is then
            // overwritten with the result; a null source leaves the cell unchanged.
            Object key = data[refIndex == -1 ? colIndex : refIndex];
            if (key != null)
            {
                String value = "";
                List<String> list = isUseMultiLine() ? new ArrayList<String>() : null; 
                Matcher m = p.matcher(key.toString());
                // Matches with no text for the group are skipped; the first non-empty capture
                // starts the result and later non-empty ones are appended on new lines, e.g.
                // "(\d+)" on "a1 b22" gives "1\n22". With useMultiLine the captures are collected
                // in a list instead.
                while(groupNumber > 0 && m.find())
                {
                    String val = m.group(groupNumber); 
                    if(val == null) { continue; }
                    if(value.length() == 0)
                    {
                        value = val;
                        if( isUseMultiLine() )
                        {
                            list.add(val);
                        }
                    }
                    else
                    if(val.length() > 0)
                    {
                        if (isUseMultiLine())
                        {
                            list.add(val);
                        }
                        else
                        {
                            value += "\n" + val;
                        }
                    }
                }
                if(value != null)
                {
                    // A list is stored only when it has more than one entry, so a single match
                    // still yields a plain String; the example above gives the list ["1", "22"].
                    if( isUseMultiLine() && list.size() > 1 )
                    {
                        data[colIndex] = list; 
                    }
                    else
                    {
                        data[colIndex] = value;
                    }
                }
            }
        }
        else if (data != null && colIndex >= 0 && data.length > colIndex)
        {
            // Without a compiled pattern the target cell is cleared, provided the row has that
            // cell.
            data[colIndex] = "";
        }
        return data;
    }
    
    protected int getNumberOfGroups(String re)
    {
        // Counts ")" characters in the text, escaped ones included, e.g. "(\w+) (\d+) " gives 2.
        Pattern p = Pattern.compile("\\)");
        Matcher m = p.matcher(re);
        int occurrences = 0;
        for (int start = 0; m.find(start); start = m.end()) 
        {
            occurrences ++;
        }
        return occurrences;
    }
    
    protected String findWildcardString(String re)
    {
        // Returns the text between "[XPLG_PARAM(" and the last ")]" in the expression, or ".*"
        // when the placeholder has no parenthesised form.
        Pattern p = Pattern.compile("\\[XPLG_PARAM\\((.*)\\)\\]");
        Matcher m = p.matcher(re);
        if (m.find())
        {
            return m.group(1);
        }
        return ".*";
    }
    
    public int getExtraColumns()
    {
        int result = 0;
        // One extra column is needed only when the source and target cells differ.
        if( refIndex != -1 && refIndex != colIndex )
        {
            result += 1;
        }
        return result;
    }
    
    public int getColIndex()
    {
        return colIndex;
    }
    
    public void setColIndex(int colIndex)
    {
        this.colIndex = colIndex;
    }

    public int getRefIndex()
    {
        return refIndex;
    }
    
    public void setRefIndex(int refIndex)
    {
        this.refIndex = refIndex;
    }

    public String getRegexp()
    {
        return regexp;
    }
    
    public void setRegexp(String regexp)
    {
        this.regexp = regexp;
        // this.regexp keeps the text as given; the wrapping and placeholder expansion below only
        // shape the compiled pattern, so getConfiguration writes back the original text.
        if( regexp != null && regexp.length() > 0)
        {
            if( groupNumber > 0 && !regexp.matches(".*\\(.*\\).*"))
            {
                // the expression has no group, so the whole expression becomes one
                regexp = "(" + regexp + ")";
            }
            // preserve special characters
            String re = regexp.replaceAll(
                "(([\\\\\\+\\-\\!\\{\\}\\[\\]\\^\\\"\\~\\:])|(\\&\\&)|(\\|\\|))]", "\\\\$0");
            String startRegExp = "";
            int index = re.indexOf("[XPLG_PARAM");
            if (index != -1)
            {
                startRegExp = re.substring(0, index);
                // The placeholder's group follows every group closed before it, e.g. the prefix
                // "(\w+) " has one ")" so groupNumber becomes 2. Without a placeholder groupNumber
                // keeps its current value.
                groupNumber = getNumberOfGroups(startRegExp) + 1;
            }
            // Backslashes are doubled because replaceAll treats them as escapes in replacement
            // text, so the captured expression is inserted unchanged; a bare "[XPLG_PARAM]"
            // becomes "(.*)".
            String wildcardString = "(" + findWildcardString(re).replaceAll("\\\\", 
                    "\\\\$0") + ")";
            re = re.replaceAll("\\[XPLG_PARAM(\\((.*)\\))?\\]", wildcardString);
            // DOTALL lets "." cross line breaks, so multi-line cell text is matched as one string.
            p = Pattern.compile(re, Pattern.DOTALL);
        }
        else
        {
            p = null;
        }
    }

    public boolean isUseMultiLine()
    {
        return useMultiLine;
    }

    public void setUseMultiLine(boolean useMultiLine)
    {
        this.useMultiLine = useMultiLine;
    }

}
