/*
 * Splits a delimited "key=value" text held in one cell of a data row into several extra columns,
 * one per configured key, and writes the values back into the same row. The constructors or
 * setConfiguration set the source cell (refIndex), the first target cell (columnIndex), the
 * separators and the keys. Each key becomes a PropertyColumnInfo whose target cell is fixed as
 * columnIndex plus its position. transformDataPattern parses the source text either through
 * ZalmerioUtil or, in "space" mode, through the scanner in addPropertiesFromString, which writes
 * straight into the row using the keysToInfo map. Keys are compared in lower case when ignoreCase
 * is set, and getConfiguration writes the same settings back as XML attributes and PropertyColumn
 * children.
 */
package zalmerio.eye.data.util.transformers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class PropertiesDataTransformer extends DataPatternTransformer
{
    public static final String PROPERTY_COLUMN_ELE = "PropertyColumn";
    
    public static final String KEY_ATT = "key";
    public static final String COL_INDEX_ATT = "colIndex";
    public static final String REF_INDEX_ATT = "refIndex";
    public static final String PROP_SEP_ATT = "propSep";
    public static final String KEYS_SEP_ATT = "keysSep";
    public static final String IGNORE_CASE_ATT = "ignoreCase";
    
    /**
     * In the default mode each character is a separate property separator; setPropSep also accepts
     * "space" or a bracketed regular expression, which switch parsing to the pat-based paths.
     */
    protected String propSep = ",&;";
    /**
     * Each character may end a key, so both "a=1" and "a:1" are read as key a with value 1 by
     * default.
     */
    protected String keysSep = "=:";
    protected int refIndex = -1;
    protected int columnIndex = -1;
    /**
     * One entry per extracted column, in the order the extra columns appear after columnIndex.
     */
    protected PropertyColumnInfo[] columnsInfo = new PropertyColumnInfo[0];
    protected boolean ignoreCase = true;
    
    /**
     * Non-null only when propSep is "space" or of the form "[regex]"; when it is set,
     * transformDataPattern does not replace separator characters with line breaks.
     */
    protected Pattern pat = null;
    protected boolean isSpaceSep = false;
    
    /**
     * Maps each alternative key, lowercased when ignoreCase is set, to its column; a key listed
     * for two columns maps to the later one. The space-mode scanner reads it to find target cells.
     */
    protected HashMap keysToInfo = new HashMap();
    
    public PropertiesDataTransformer(){}
    /**
     * refIndex and columnIndex are assigned before setKeys because setKeys copies columnIndex into
     * each column's target cell.
     */
    public PropertiesDataTransformer(int refIndex, int columnIndex, String[] keys)
    {
        this.refIndex = refIndex;
        this.columnIndex = columnIndex;
        setKeys(keys);
    }
    
    public PropertiesDataTransformer(int refIndex, int columnIndex, String[] keys, String propSep, String keysSep)
    {
        this(refIndex, columnIndex, keys);
        setPropSep(propSep);
        setKeysSep(keysSep);
    }
    
    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        // This must run before setColumnsConfiguration at the end, since column targets are
        // computed from columnIndex at that moment; calling setColumnIndex alone later does not
        // move them.
        setColumnIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
        setRefIndex(XMLUtil.getAttribute(elem, REF_INDEX_ATT, -1));
        setPropSep(XMLUtil.getAttribute(elem, PROP_SEP_ATT, ",&;"));
        setKeysSep(XMLUtil.getAttribute(elem, KEYS_SEP_ATT, "=:"));
        setIgnoreCase(XMLUtil.getAttribute(elem, IGNORE_CASE_ATT, true));
        setColumnsConfiguration(elem);
    }
    
    
    protected void setColumnsConfiguration(Element elem)
    {
        List list = XMLUtil.getChildsElementsByTagName(elem, PROPERTY_COLUMN_ELE);
        if (list != null)
        {
            // Column i writes to cell columnIndex + i, e.g. with columnIndex 5 the third
            // PropertyColumn fills cell 7; an empty list yields zero columns.
            columnsInfo = new PropertyColumnInfo[list.size()];
            for(int i = 0; i < list.size(); i++)
            {
                Element e = (Element)list.get(i);
                columnsInfo[i] = createColumnsConfiguration(e);
                columnsInfo[i].refIndex = columnIndex + i;
            }
            // Rebuilds the key lookup so the space-mode scanner sees the new columns.
            updateKeysToInfo();
            return;
        }
        columnsInfo = new PropertyColumnInfo[0];
        updateKeysToInfo();
    }
    
    protected PropertyColumnInfo createColumnsConfiguration(Element e)
    {
        return createColumnsConfiguration(e.getAttribute(KEY_ATT));
    }
    
    protected PropertyColumnInfo createColumnsConfiguration(String key)
    {
        PropertyColumnInfo result = new PropertyColumnInfo();
        result.initFromKey(key);
        return result;
    }
    
    public Element getConfiguration(Document doc)
    {
        Element e = super.getConfiguration(doc);
        e.setAttribute(COL_INDEX_ATT, String.valueOf(getColumnIndex()));
        e.setAttribute(REF_INDEX_ATT, String.valueOf(getRefIndex()));
        e.setAttribute(PROP_SEP_ATT, getPropSep());
        e.setAttribute(KEYS_SEP_ATT, getKeysSep());
        e.setAttribute(IGNORE_CASE_ATT, String.valueOf(isIgnoreCase()));
        updateColumnsConfiguration(doc, e);
        return e;
    }
    
    protected void updateColumnsConfiguration(Document doc, Element e)
    {
        if (columnsInfo != null)
        {
            for(int i = 0; i < columnsInfo.length; i++)
            {
                Element elem = doc.createElement(PROPERTY_COLUMN_ELE);
                // The key attribute joins the alternatives with "|", the same form initFromKey
                // splits, so a saved configuration reloads to the same columns.
                elem.setAttribute(KEY_ATT, columnsInfo[i].getFormatKey());
                e.appendChild(elem);
            }
            return;
        }
    }
    
    public Object[] transformDataPattern(Object[] data)
    {
        // Nothing happens unless both indexes are set; the row must already hold getExtraColumns
        // cells starting at columnIndex.
        if (refIndex != -1 && columnIndex != -1 && columnsInfo != null)
        {
            // The source cell is cast to String, so it must hold text or null; null leaves the row
            // as it is.
            String dataValue = (String)data[refIndex];
            if (dataValue != null)
            {
                Properties prop = null;
                // In space mode the scanner writes matched values directly into the row and prop
                // stays null, so the loop below only replaces missing values with empty strings.
                if( pat != null && isSpaceSep)
                {
                    addPropertiesFromString(dataValue, data, pat, keysSep);
                }
                else
                if( pat != null)
                {                    
                    prop = ZalmerioUtil.getPropertiesFromString(dataValue, pat, keysSep, true);
                }
                else
                {
                    prop = ZalmerioUtil.getPropertiesFromString(dataValue, propSep, keysSep, true);
                }
                // Lowercasing here pairs with getDataFromProp, which lowercases the key it looks
                // up, so "Host=a" is found for the key "HOST"; keys that differ only in case
                // collapse into one entry.
                if (prop != null && ignoreCase)
                {
                    Properties lower = new Properties();
                    for (Iterator it = prop.keySet().iterator(); it.hasNext();)
                    {
                        String key = (String)it.next();
                        lower.setProperty(key.toLowerCase(), prop.getProperty(key));
                    }
                    prop = lower;
                }
                // Each column takes the first non-empty value among its alternative keys; a column
                // whose keys are all absent ends up as "".
                for(int i = 0; i < columnsInfo.length; i++)
                {
                    if (prop != null)
                    {
                        data[columnIndex + i] = columnsInfo[i].getDataFromProp(prop);
                    }
                    if(data[columnIndex + i] == null)
                    {
                        data[columnIndex + i] = "";
                    }
                }
                // In the default mode every separator character is turned into a line break, so
                // with ",&;" the source "a=1,b=2" is stored back as "a=1\nb=2"; in the pattern
                // modes the source text keeps its form.
                if( pat == null)
                {
                    char[] chars = propSep.toCharArray();
                    for(int i = 0; i < chars.length; i++)
                    {
                        dataValue = ZalmerioUtil.replaceAll(dataValue, String.valueOf(chars[i]), "\n");
                    }
                }
                data[refIndex] = dataValue;
                return data;
            }
        }
        return data;
    }
    
    /**
     * Each configured key adds one column to the row.
     */
    public int getExtraColumns()
    {
        return columnsInfo.length;
    }
    
    public int getColumnIndex()
    {
        return columnIndex;
    }
    
    public void setColumnIndex(int columnIndex)
    {
        this.columnIndex = columnIndex;
    }
    
    public String getKeysSep()
    {
        return keysSep;
    }
    
    public void setKeysSep(String keysSep)
    {
        this.keysSep = keysSep;
    }
    
    public String getPropSep()
    {
        return propSep;
    }
    
    public void setPropSep(String propSep)
    {
        this.propSep = propSep;
        // "space" is matched ignoring case and makes transformDataPattern use the space-mode
        // scanner instead of ZalmerioUtil.
        if( propSep != null && propSep.equalsIgnoreCase("space"))
        {
            pat = Pattern.compile("(\\s+)\\S+=");
            isSpaceSep = true;
        }
        else
        if( propSep != null && propSep.length() > 2
            && propSep.startsWith("[") && propSep.endsWith("]"))
        {
            // A value such as "[;\s*]" becomes the regular expression ";\s*", handed to
            // ZalmerioUtil to split properties; a bare "[]" has length 2 and falls to the default
            // mode.
            pat = Pattern.compile(propSep.substring(1, propSep.length() - 1));
            isSpaceSep = false;
        }
        else
        {
            // Any other text uses its characters as plain separators.
            pat = null;
            isSpaceSep = false;
        }
    }
    
    public int getRefIndex()
    {
        return refIndex;
    }
    
    public void setRefIndex(int refIndex)
    {
        this.refIndex = refIndex;
    }
    
    public boolean isIgnoreCase()
    {
        return ignoreCase;
    }
    
    public void setIgnoreCase(boolean ignoreCase)
    {
        this.ignoreCase = ignoreCase;
        // Rebuilds the lookup so stored keys follow the new case rule.
        updateKeysToInfo();
    }
    
    protected void updateKeysToInfo()
    {
        // Clearing first drops keys of replaced columns; with no columns the map stays empty.
        keysToInfo.clear();
        if(columnsInfo != null && columnsInfo.length > 0)
        {
            for (int i = 0; i < columnsInfo.length; i++)
            {
                if (columnsInfo[i].keys != null)
                {
                    for(int j = 0; j < columnsInfo[i].keys.length; j++)
                    {
                        String key = columnsInfo[i].keys[j];
                        if (ignoreCase)
                        {
                            key = key.toLowerCase();
                        }
                        keysToInfo.put(key, columnsInfo[i]);
                    }
                }
            }
            return;
        }
    }
    
    public String[] getKeys()
    {
        String[] keys = new String[columnsInfo.length];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = columnsInfo[i].getFormatKey();
        }
        return keys;
    }
    
    public void setKeys(String[] keys)
    {
        // A null array gives no columns; each entry may list alternatives separated by "|", and
        // column i targets cell columnIndex + i as columnIndex stands now.
        columnsInfo = new PropertyColumnInfo[keys == null ? 0 : keys.length];
        for (int i = 0; i < columnsInfo.length; i++)
        {
            columnsInfo[i] = createColumnsConfiguration(keys[i]);
            columnsInfo[i].refIndex = columnIndex + i;
        }
        updateKeysToInfo();
    }
    
    /**
     * One extracted column: the alternative keys tried for it and the row cell it fills. As an
     * inner class it reads the outer ignoreCase flag on every lookup.
     */
    public class PropertyColumnInfo
    {
        protected String[] keys;
        /**
         * Target cell in the row, set by the outer class; a negative value makes the space-mode
         * scanner skip the column.
         */
        protected int refIndex = -1;
        
        public void initFromKey(String key)
        {
            // "host|server" gives the keys host and server, tried in that order.
            keys = key.split("\\|");
        }
        
        public String getFormatKey()
        {
            if (keys == null)
            {
                return "";
            }
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < keys.length; i++)
            {
                if (i > 0)
                {
                    buffer.append("|");
                }
                buffer.append(keys[i]);
            }
            return buffer.toString();
        }
        
        public Object getDataFromProp(Properties prop)
        {
            // Returns the first value that is neither null nor empty, otherwise the last lookup
            // result, which may be null or "". With keys [host, server] and properties {server=a},
            // host gives null and server gives "a".
            if (keys == null)
            {
                return null;
            }
            Object result = null;
            for (int i = 0; i < keys.length; i++)
            {
                result = getDataFromProp(prop, keys[i]);
                if (!isValueEmpty(result))
                {
                    return result;
                }
            }
            return result;
        }
        
        protected boolean isValueEmpty(Object obj)
        {
            if ((obj == null) || (obj.toString().length() == 0))
            {
                return true;
            }
            return false;
        }
        
        /**
         * When ignoreCase is set, prop holds lowercased keys.
         */
        public Object getDataFromProp(Properties prop, String key)
        {
            return prop.getProperty(ignoreCase ? key.toLowerCase() : key);
        }
    }
    
    
    /**
     * Space-mode parser: scans the text once and writes the value of each known key into data at
     * that key's target cell, skipping unknown keys. Any character of keySep ends a key, and a
     * word after whitespace stays tentative until a later character shows whether it starts a new
     * key or continues the value. Tracing "msg=hello world x=1": "hello" is the value, "world" is
     * held until the next blank joins it, giving "hello world", and " x" becomes the next key when
     * '=' arrives.
     */
    public void addPropertiesFromString(String propData, Object[] data, Pattern separatorPat, 
            String keySep)
    {
        if( propData == null )
        {
            return;
        }
        char[] chars = keySep.toCharArray();
        int startKeyIndex = -1;
        int endKeyIndex = -1;
        int startValueIndex = -1;
        int endValueIndex = -1;
        int startTmpIndex = -1;
        int endTmpIndex = -1;
        // afterSpace is true before the first key and after each blank, sending characters to the
        // tentative span; once a key is read it turns false and characters go to the value.
        // lastSpace records that the previous character was a blank or tab.
        boolean afterSpace = true;
        boolean lastSpace = false;
        for(int i = 0; i < propData.length(); i++)
        {
            char c = propData.charAt(i);
            boolean isKeyChar = false;
            for(int j = 0; j < chars.length; j++)
            {
                if( c == chars[j] )
                {
                    isKeyChar = true;
                }
            }
            if( isKeyChar )
            {
                // A new separator closes the previous pair, emitted only if its key span is
                // non-empty; a key with no value text writes "".
                if( startKeyIndex >= 0 && endKeyIndex > startKeyIndex)
                {
                    String key = propData.substring(startKeyIndex, endKeyIndex);
                    key = ignoreCase ? key.toLowerCase() : key;
                    PropertyColumnInfo info = (PropertyColumnInfo)keysToInfo.get(key);
                    if (info != null && info.refIndex >= 0)
                    {
                        data[info.refIndex] = (startValueIndex == -1) ? "" : 
                            propData.substring(startValueIndex, endValueIndex);
                    }
                    startKeyIndex = -1;
                    endKeyIndex = -1;
                    startValueIndex = -1;
                    endValueIndex = -1;
                }
                String tmp = (startTmpIndex == -1) ? "" : 
                    propData.substring(startTmpIndex, endTmpIndex).trim();
                // When no tentative text precedes the separator, it is not a key boundary and the
                // steps below keep it as ordinary text.
                if( tmp.length() > 0)
                {
                    startKeyIndex = (startKeyIndex == -1) ? startTmpIndex : startKeyIndex;
                    endKeyIndex = endTmpIndex;
                    // Leading blanks and tabs are skipped, so the tentative span " b" becomes the
                    // key "b".
                    for(int j = startKeyIndex; j < endKeyIndex; j++)
                    {
                        char c1 = propData.charAt(j);
                        if( c1 == ' ' || c1 == '\t' )
                        {
                            startKeyIndex++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    startTmpIndex = -1;
                    endTmpIndex = -1;
                    afterSpace = false;
                    // The separator character itself belongs to no span.
                    continue;
                }
            }
            if(c == ' ' || c == '\t')
            {
                // The first blank after a word moves the tentative word into the value, so
                // blank-separated words build one value until a separator turns the last word into
                // a key.
                if( afterSpace && !lastSpace)
                {
                    startValueIndex = (startValueIndex == -1) ? startTmpIndex : startValueIndex;
                    endValueIndex = endTmpIndex;
                    startTmpIndex = -1;
                    endTmpIndex = -1;
                }
                afterSpace = true;
                // Blanks open or extend the tentative span, so it may start with blanks that the
                // later trim and key skipping remove.
                startTmpIndex = (startTmpIndex == -1) ? i : startTmpIndex;
                endTmpIndex = i + 1;
                lastSpace = true;
            }
            else
            {
                lastSpace = false;
                // Before a key is read, or after a blank, text is tentative; directly after a
                // separator it goes straight into the value.
                if( afterSpace )
                {
                    if( startTmpIndex == -1 )
                    {
                        startTmpIndex = i;
                    }
                    endTmpIndex = i + 1;
                }
                else
                {
                    if( startValueIndex == -1 )
                    {
                        startValueIndex = i;
                    }
                    endValueIndex = i + 1;
                }
            }
        }
        // Tentative text left at the end joins the value, as no separator follows to make it a
        // key.
        if( startTmpIndex >= 0)
        {
            startValueIndex = (startValueIndex == -1) ? startTmpIndex : startValueIndex;
            endValueIndex = endTmpIndex;
            startTmpIndex = -1;
            endTmpIndex = -1;
        }
        // The last pair is emitted here because no later separator closes it.
        if( startKeyIndex >= 0)
        {
            String key = propData.substring(startKeyIndex, endKeyIndex);
            key = ignoreCase ? key.toLowerCase() : key;
            PropertyColumnInfo info = (PropertyColumnInfo)keysToInfo.get(key);
            if (info != null && info.refIndex >= 0)
            {
                data[info.refIndex] = (startValueIndex == -1) ? "" : 
                    propData.substring(startValueIndex, endValueIndex);
            }
        }
    }
    
    /**
     * Builds a fresh Properties from the text using the Properties-filling scanner below.
     */
    public Properties getPropertiesFromString(String propData, Pattern separatorPat, String keySep, 
            boolean lowerCase)
    {
        Properties prop = new Properties();
        addPropertiesFromString(propData, prop, separatorPat, keySep, lowerCase);
        return prop;
    }

    /**
     * Same scan as the data-writing overload, but every pair with a non-empty key is stored in
     * prop, whether or not a column uses it.
     */
    public void addPropertiesFromString(String propData, Properties prop, Pattern separatorPat, 
            String keySep, boolean lowerCase)
    {
        if( propData == null )
        {
            return;
        }
        keySep.toCharArray();
        int startKeyIndex = -1;
        int endKeyIndex = -1;
        int startValueIndex = -1;
        int endValueIndex = -1;
        int startTmpIndex = -1;
        int endTmpIndex = -1;
        boolean afterSpace = true;
        boolean lastSpace = false;
        for(int i = 0; i < propData.length(); i++)
        {
            char c = propData.charAt(i);
            // Only '=' ends a key here, so "a:1" is read as plain text.
            if( c == '=' )
            {
                if( startKeyIndex >= 0 && endKeyIndex > startKeyIndex)
                {
                    String key = propData.substring(startKeyIndex, endKeyIndex);
                    prop.setProperty(ignoreCase ? key.toLowerCase() : key, 
                            (startValueIndex == -1) ? "" : 
                                propData.substring(startValueIndex, endValueIndex)); 
                    startKeyIndex = -1;
                    endKeyIndex = -1;
                    startValueIndex = -1;
                    endValueIndex = -1;
                }
                String tmp = (startTmpIndex == -1) ? "" : 
                    propData.substring(startTmpIndex, endTmpIndex).trim();
                if( tmp.length() > 0)
                {
                    startKeyIndex = (startKeyIndex == -1) ? startTmpIndex : startKeyIndex;
                    endKeyIndex = endTmpIndex;
                    for(int j = startKeyIndex; j < endKeyIndex; j++)
                    {
                        char c1 = propData.charAt(j);
                        if( c1 == ' ' || c1 == '\t' )
                        {
                            startKeyIndex++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    startTmpIndex = -1;
                    endTmpIndex = -1;
                    afterSpace = false;
                    continue;
                }
            }
            if(c == ' ' || c == '\t')
            {
                if( afterSpace && !lastSpace)
                {
                    startValueIndex = (startValueIndex == -1) ? startTmpIndex : startValueIndex;
                    endValueIndex = endTmpIndex;
                    startTmpIndex = -1;
                    endTmpIndex = -1;
                }
                afterSpace = true;
                startTmpIndex = (startTmpIndex == -1) ? i : startTmpIndex;
                endTmpIndex = i + 1;
                lastSpace = true;
            }
            else
            {
                lastSpace = false;
                if( afterSpace )
                {
                    if( startTmpIndex == -1 )
                    {
                        startTmpIndex = i;
                    }
                    endTmpIndex = i + 1;
                }
                else
                {
                    if( startValueIndex == -1 )
                    {
                        startValueIndex = i;
                    }
                    endValueIndex = i + 1;
                }
            }
        }
        if( startTmpIndex >= 0)
        {
            startValueIndex = (startValueIndex == -1) ? startTmpIndex : startValueIndex;
            endValueIndex = endTmpIndex;
            startTmpIndex = -1;
            endTmpIndex = -1;
        }
        if( startKeyIndex >= 0)
        {
            prop.setProperty(propData.substring(startKeyIndex, endKeyIndex).toLowerCase(), 
                    (startValueIndex == -1) ? "" : 
                        propData.substring(startValueIndex, endValueIndex)); 
        }
    }

}
