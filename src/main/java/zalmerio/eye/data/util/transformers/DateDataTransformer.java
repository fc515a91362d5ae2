package zalmerio.eye.data.util.transformers;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public class DateDataTransformer extends DataPatternTransformer{

    private static final Logger log = Logger.getLogger(DateDataTransformer.class);
    

    public static final String DATE_INDEX_ATT= "dateIndex";
    public static final String DATE_FORMAT_ATT= "dateFormat";
    public static final String LOCALE_ATT= "locale";
    
    /** index of a date column */
    protected int dateIndex;

    /** format used */
    protected String format;

    /** date foarmat utility */
    protected SimpleDateFormat dateFormat = null;
    
    protected String locale = null;
    
    public DateDataTransformer(){
    }
    
    /**
     * Builds the formatter immediately, so this instance can parse right away.
     */
    public DateDataTransformer(int dateIndex, String dateFormat){
        setDateIndex(dateIndex);
        setDateFormat(dateFormat);
        updateInfo();
    }
    
    /**
     * Absent or empty attributes keep the current values. A non-numeric index makes parseInt throw
     * NumberFormatException. updateInfo runs last so the formatter reflects the final format and
     * locale.
     */
    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        String str = elem.getAttribute(DATE_INDEX_ATT);
        if(str != null && str.length() > 0)
            setDateIndex(Integer.parseInt(str));
        str = elem.getAttribute(DATE_FORMAT_ATT);
        if(str != null && str.length() > 0)
            setDateFormat(str);
        str = elem.getAttribute(LOCALE_ATT);
        if(str != null && str.length() > 0)
            setLocale(str);
        
        updateInfo();
    }
    
    /**
     * The localized formatter replaces the default one only when createLocale returns a locale. On
     * failure the error is logged and dateFormat keeps its previous value, which is null at first.
     * Parsing with a null formatter then throws, and the catch in transformDataPattern turns the
     * cell into null.
     */
    protected void updateInfo(){
        try{
            dateFormat = new SimpleDateFormat(format);
            if(locale != null && locale.length() > 0){
                Locale loc = ZalmerioUtil.createLocale(locale);
                if(loc != null)
                    dateFormat = new SimpleDateFormat(format, loc);
            }
        } catch(Exception ex){
            log.error("Failed to initiliaze date format", ex);
        }
    }
    
    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
        elem.setAttribute(DATE_FORMAT_ATT, getDateFormat());
        if(locale != null && locale.length() > 0)
            elem.setAttribute(LOCALE_ATT, locale);
        return elem;
    }
    
    
    /**
     * Set index of a date column.
     * @param index
     */
    public void setDateIndex(int index){
        this.dateIndex = index;
    }
    
    /**
     * Get index of date column.
     * @return if -1, no date column in use
     */
    public int getDateIndex(){
        return dateIndex;
    }

    /**
     * Set date format.
     * @param format
     */
    public void setDateFormat(String format){
        // Does not rebuild the formatter. The new format takes effect only after updateInfo runs,
        // through the constructor, setConfiguration or a non-empty setLocale.
        this.format = format;
    }
    
    /**
     * Get date format
     */
    public String getDateFormat(){
        return format;
    }

    /**
     * Transform given data pattern.
     * @param data to transform
     * @param header extra data source header, can be null if not known
     * @return transformed values, can be eather same as was passed or new entirely new created array
     */
    public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header){
        return transformDataPattern(data);
    }
    
    
    /**
     * Transform given data pattern.
     * @param data to transform
     * @return transformed values, can be eather same as was passed or new entirely new created array
     */
    public Object[] transformDataPattern(Object[] data){
        // The array is changed in place. An out-of-range index or a null cell leaves data
        // untouched. An empty or unparsable string becomes null rather than raising an error.
        if(dateIndex >= 0 && dateIndex < data.length && data[dateIndex] != null){
            try{
                String str = data[dateIndex].toString();
                if(str.length() > 0)
                    data[dateIndex] = dateFormat.parseObject(str);
                else
                    data[dateIndex] = null;
            } catch(Exception ex){
                //can't parse data, set as null
                data[dateIndex] = null;
            }
        }
        return data;
    }


    public String getLocale() {
        return locale;
    }

    
    /**
     * The formatter is rebuilt only for a non-empty locale. Clearing the locale keeps the
     * localized formatter until updateInfo runs again.
     */
    public void setLocale(String locale) {
        this.locale = locale;
        if(locale != null && locale.length() > 0)
            updateInfo();
    }
}
