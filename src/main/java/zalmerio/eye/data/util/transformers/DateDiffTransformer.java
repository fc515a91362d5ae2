/*
 * Shifts the Date in one column of a data row by a fixed number of milliseconds, and can drop the
 * milliseconds part afterwards. Its three settings are read from and written to attributes of an
 * XML element. The Date object in the row is changed in place and the same array is returned.
 */
package zalmerio.eye.data.util.transformers;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

public class DateDiffTransformer extends DataPatternTransformer {

    public static final String DATE_INDEX_ATT = "dateIndex";
    public static final String DIFF_ATT = "diff";
    public static final String IGNORE_MS_ATT = "ignoreMS";
    
    /** difference between dates*/
    protected long diff = 0;
    
    /** date column */
    protected int dateIndex = -1;
    
    protected boolean ignoreMS = false;

    public DateDiffTransformer(){
    }
    
    public DateDiffTransformer(int dateIndex, long diff){
        this(dateIndex, diff, false);
    }
    
    public DateDiffTransformer(int dateIndex, long diff, boolean ignoreMS){
        this.diff = diff;
        this.dateIndex = dateIndex;
        this.ignoreMS = ignoreMS;
    }
    
    public Object[] transformDataPattern(Object[] data){
        if(dateIndex >= 0 && dateIndex < data.length){
            // The column must hold a Date or null; any other type throws ClassCastException.
            Date d = (Date) data[dateIndex];
            if(d != null){
                long time = d.getTime() + diff;
                if(isIgnoreMS()){
                    // The shift is applied first, then the truncation: 12345 becomes 12000.
                    // Because Java's % keeps the sign, -1500 becomes -1000, so negative times
                    // round toward zero.
                    time = time - time % 1000;
                }
                // The existing Date is mutated rather than replaced, so anything else holding that
                // same Date also sees the shift.
                d.setTime(time);
            }
        }
        return data;
    }

    public void setConfiguration(Element elem){
        super.setConfiguration(elem);
        // The fallbacks -1, 0 and false match the field defaults. An index of -1 makes
        // transformDataPattern leave rows unchanged.
        setDateIndex(XMLUtil.getAttribute(elem, DATE_INDEX_ATT, -1));
        setDiff(XMLUtil.getAttribute(elem, DIFF_ATT, 0));
        setIgnoreMS(XMLUtil.getAttribute(elem, IGNORE_MS_ATT, false));            
    }

    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
        elem.setAttribute(DIFF_ATT, String.valueOf(getDiff()));
        elem.setAttribute(IGNORE_MS_ATT, String.valueOf(isIgnoreMS()));
        return elem;
    }
    
    public int getDateIndex() {
        return dateIndex;
    }
    
    public void setDateIndex(int dateIndex) {
        this.dateIndex = dateIndex;
    }
    
    public long getDiff() {
        return diff;
    }
    
    public void setDiff(long diff) {
        this.diff = diff;
    }

    public boolean isIgnoreMS() {
        return ignoreMS;
    }
    
    public void setIgnoreMS(boolean ignoreMS) {
        this.ignoreMS = ignoreMS;
    }
}
