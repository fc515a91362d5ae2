/*
 * Base class for objects that turn a function's raw value into a ZalmeRioFunctionFormatResult
 * holding both the value and its display text. format(query) is a template method: createResult()
 * stamps the result with this format's type, then the subclass's abstract format fills it in,
 * usually through the protected overloads that pick Double, String or generic rendering.
 * Configuration travels through a FunctionFormat XML element. setConfiguration reads it, and
 * setPropertiesStr rebuilds the Properties object and fires the initProp hook. Formats compare
 * equal on type plus case-insensitive name, and FORMAT_COMPARATOR orders them by display label.
 */
package zalmerio.eye.data.util.functions.formats;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Format the result of function.
 */
public abstract class ZalmeRioFunctionFormat implements Cloneable{

    /**
     * Raw Comparator shared by all formats; it casts both arguments to ZalmeRioFunctionFormat, so
     * it is only for lists of formats.
     */
    public static final Comparator FORMAT_COMPARATOR =  new FormatComparator();
    
    public static final String LINE_GRAPH_TYPE = "line";
    public static final String BAR_GRAPH_TYPE = "bar";

    public static final String HEADER_NAMES_PROPERTY = "headernames";
    public static final String SORT_BY_PROPERTY = "sortby";
    public static final String SORT_ASCEND_PROPERTY = "sortascend";


    /**
     * Renders at most two fraction digits and drops trailing zeros, so 3.14159 shows as "3.14" and
     * 2.0 as "2".
     */
    protected DecimalFormat decFormat = new DecimalFormat("#.##");
   
    
    
    
    // Configuaration stuff
    public static final String FUNCTION_FORMAT_TAG = "FunctionFormat";
    public static final String TYPE_ATT = "type";
    public static final String NAME_ATT = "name";
    public static final String MULTI_LINE_ATT = "multiLine";
    public static final String PROP_ATT = "prop";
    public static final String  DISPLAY_NAME_ATT  =  "displayName";
    public static final String TABLE_VIEW_HTML_TAG ="TableViewHtml";
    protected String type = null;
    protected String name = null;
    protected String displayName = null;
    protected boolean isMultiLine = false;
    /**
     * Raw "prop" attribute text, kept alongside the parsed prop so getConfiguration can write it
     * back unchanged.
     */
    protected String propertiesStr = "";
    protected Properties prop = new Properties();
    protected String tableViewHTML = null;
    protected String graphType = LINE_GRAPH_TYPE;
    
    public ZalmeRioFunctionFormat() {
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }
    
    /**
     * The type is set before the subclass runs, so subclasses only need to fill in value and text.
     */
    public ZalmeRioFunctionFormatResult format(ZalmeRioFunctionFormatQuery query) {
        ZalmeRioFunctionFormatResult result = createResult();
        format(query, result);
        return result;
    }
    
    protected ZalmeRioFunctionFormatResult createResult() {
        ZalmeRioFunctionFormatResult result = new ZalmeRioFunctionFormatResult();
        result.setType(getType());
        return result;
    }
    
    
    protected abstract void format(ZalmeRioFunctionFormatQuery query, ZalmeRioFunctionFormatResult result);
    
    /**
     * The current type, name and display name are passed as defaults, so attributes missing from
     * the element keep the values already set. multiLine falls back to false and prop to "", which
     * resets prop to an empty Properties.
     */
    public void setConfiguration(Element elem) {
        setType(XMLUtil.getAttribute(elem, TYPE_ATT, getType()));
        setName(XMLUtil.getAttribute(elem, NAME_ATT, getName()));
        setMultiLine(XMLUtil.getAttribute(elem, MULTI_LINE_ATT, false));
        setDisplayName(XMLUtil.getAttribute(elem, DISPLAY_NAME_ATT, getDisplayName()));
        setPropertiesStr(XMLUtil.getAttribute(elem, PROP_ATT, ""));
    }
    
    /**
     * classKey holds the runtime subclass name. Null type, name, display name or property string
     * are left out, but multiLine is always written.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(FUNCTION_FORMAT_TAG);
        elem.setAttribute("classKey", this.getClass().getName());
        if (getType() != null) {
            elem.setAttribute(TYPE_ATT, getType());   
        }
        if (getName() != null) {
            elem.setAttribute(NAME_ATT, getName());
        }
        elem.setAttribute(MULTI_LINE_ATT, String.valueOf(isMultiLine()));
        if (getDisplayName() != null) {
            elem.setAttribute(DISPLAY_NAME_ATT, getDisplayName());
        }
        
        if (propertiesStr != null) {
            elem.setAttribute(PROP_ATT, propertiesStr);
        }
        return elem;
    }
    
    /**
     * Dispatches on the runtime type: Double goes through decFormat, String is passed through as
     * is, and anything else keeps the object as the value and uses its toString() as the text.
     */
    protected void format(ZalmeRioFunctionFormatQuery query, ZalmeRioFunctionFormatResult result, Object data) {
        if (data instanceof Double) {
            format(query, result, ((Double)data).doubleValue());
        }
        else if (data instanceof String) {
            format(query, result, (String)data);
        }
        else {
            result.setResult(data);
            result.setResultFomat(data.toString());
        }
    }
    
    
    protected void format(ZalmeRioFunctionFormatQuery query, ZalmeRioFunctionFormatResult result, double data) {
        result.setResult(new Double(data));
        result.setResultFomat(decFormat.format(data));
    }

    protected void format(ZalmeRioFunctionFormatQuery query, ZalmeRioFunctionFormatResult result, String data) {
        result.setResult(data);
        result.setResultFomat(data);
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
   
    
    public boolean equals(Object obj) {
        if (obj instanceof ZalmeRioFunctionFormat) {
            return equals((ZalmeRioFunctionFormat)obj);
        }
        else {
            return false;
        }
    }
    
    
    /**
     * Type is compared case-sensitively, while names match ignoring case or when both are null.
     * This matches hashCode, which lower-cases the name.
     */
    public boolean equals(ZalmeRioFunctionFormat format) {
        if (format == null) {
            return false;
        }
        boolean result = format.getType().equals(getType());
        result = result && ((format.getName() == null && getName() == null) || (format.getName() != null && format.getName().equalsIgnoreCase(getName())));
        return result;
    }
    
    /**
     * Hashes type and lower-cased name joined by "_", e.g. type "sum" with no name hashes "sum_".
     */
    public int hashCode() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getType());
        buffer.append("_");
        if (getName() != null) {
            buffer.append(getName().toUpperCase(Locale.ENGLISH).toLowerCase(Locale.ENGLISH));
        }
        return buffer.toString().hashCode();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * Object.clone makes a shallow copy, so the clone shares the same Properties and DecimalFormat
     * objects with this one. It returns null if cloning throws.
     */
    public Object clone() {
        try {
            return super.clone();
        }
        catch(Exception e) {
            return null;
        }
    }
    
    
   /**
    * Null entries sort after all formats. Non-null formats compare by display name, or by type
    * when no display name is set, using case-sensitive String.compareTo.
    */
   static class FormatComparator implements Comparator {
       public int compare(Object o1, Object o2) {
           if (o1 == o2) {
               return 0;
           }
           if (o1 == null) {
               return 1;
           }
           else if (o2 == null) {
               return -1;
           }
           else {
               ZalmeRioFunctionFormat format1 = (ZalmeRioFunctionFormat)o1;
               ZalmeRioFunctionFormat format2 = (ZalmeRioFunctionFormat)o2;
               String name1 = format1.getDisplayName() == null ? format1.getType() : format1.getDisplayName();
               String name2 = format2.getDisplayName() == null ? format2.getType() : format2.getDisplayName(); 
               return name1.compareTo(name2);
           }
       }
   }

   
    public boolean isMultiLine() {
        return isMultiLine;
    }
    
    

    public void setMultiLine(boolean isMultiLine) {
        this.isMultiLine = isMultiLine;
    }
    
    public Properties getProp() {
        return prop;
    }
    
    /**
     * Hook run each time setProp installs a new Properties object, including through
     * setPropertiesStr and setConfiguration; the base does nothing.
     */
    protected void initProp() {
        
    }

    public void setProp(Properties prop) {
        this.prop = prop;
        initProp();
    }
    
    public String getPropertiesStr() {
        return propertiesStr;
    }
    
    /**
     * A non-empty string is parsed by ZalmerioUtil with "," as the separator argument. A null or
     * empty string installs an empty Properties, and either way initProp runs.
     */
    public void setPropertiesStr(String propertiesStr) {
        this.propertiesStr = propertiesStr;
        if ((propertiesStr != null) && (propertiesStr.length() > 0)) {
            setProp(ZalmerioUtil.getPropertiesFromString(propertiesStr, ",", true));
        }
        else {
            setProp(new Properties());
        }
    }
    
    public String getTableViewHTML() {
        return tableViewHTML;
    }
    
    public void setTableViewHTML(String tableViewHTML) {
        this.tableViewHTML = tableViewHTML;
    }
    
    public String getGraphType() {
        return graphType;
    }
    
    
    public void setGraphType(String graphType) {
        this.graphType = graphType;
    }
   
    /**
     * Base versions return null.
     */
    public String[] getTopKeysNames(ZalmeRioFunctionFormatQuery query, int max) {
        return null;
    }
    
    public Map getKeysValues(ZalmeRioFunctionFormatQuery query) {
        return null;
    }
    
    /**
     * Emits one header row from the model's header names, then one row per data entry. Each row
     * reads exactly names.length cells, so every data row must have at least that many. Every cell
     * is HTML-escaped.
     */
    protected String getDisplayString(FunctionFormatTableModel model) {
        String[] names = model.getHeaderNames();
        String[][] data = model.getData();
        StringBuffer buffer = new StringBuffer();
        buffer.append("<table width=\"100%\" border=\"0\"  cellspacing=\"0\" cellpadding=\"0\" height=\"100%\">");
        buffer.append("<tr height=\"20\" bgcolor=\"#D7DAF9\">");
        for (int i = 0; i < names.length; i++) {
            buffer.append("<td style=\"padding-left:10\"><span class=\"REPORT_TABLE_SUB_HEADER\">").append(escapeHtml(names[i])).append("</span></td>");
        }
        buffer.append("</tr>");
        for (int i = 0; i < data.length; i++) {
            buffer.append("<tr>");
            for (int j = 0; j < names.length; j++) {
                buffer.append("<td style=\"padding-left:10\"> <span class=\"REPORT_TABLE_TEXT\">").append(escapeHtml(data[i][j])).append("</span></td>");
            }
            buffer.append("</tr>");
         }
        buffer.append("</table>");
        return buffer.toString();
        
    }

    /**
     * Escapes the five HTML-special characters, so a&b<c becomes a&amp;b&lt;c. A null cell is
     * rendered as the text "null".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return String.valueOf(text);
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
