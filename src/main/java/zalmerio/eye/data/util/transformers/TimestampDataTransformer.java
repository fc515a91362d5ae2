/*
 * Converts time values held as strings in selected columns into java.util.Date objects.
 * dateIndexes lists the 0-based columns, written as a whitespace-separated string in
 * configuration. product scales whole-number values into milliseconds. transformDataPattern calls
 * updateDate for each listed column and stores the Date, or null when the value cannot be parsed
 * or is not positive.
 */
package zalmerio.eye.data.util.transformers;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;

/**
 * Transforms the given column index storing the time of the event in ms to an
 * {@link Date} using the product specified
 * 
 * @see {@link zalmerio.eye.data.util.DataPatternTransformer}
 */
public class TimestampDataTransformer extends DataPatternTransformer
{
    private static final Logger log =
        Logger.getLogger (TimestampDataTransformer.class);

    public static final String DATE_INDEX_ATT = "dateIndex"; //$NON-NLS-1$
    public static final String PRODUCT_ATT = "product"; //$NON-NLS-1$
    /**
     * Null until set, and while null transformDataPattern returns the row unchanged.
     */
    protected int[] dateIndexes;
    /**
     * Multiplier applied only to values without a dot. 1 means the value is already in
     * milliseconds, while 1000 treats it as seconds.
     */
    protected double product = 1;

    /**
     * Default Constructor constructor
     */
    public TimestampDataTransformer () {
        super ();
    }

    /**
     * Constructor
     * 
     * @param dateIndexes
     *            The column index of time of the event
     */
    public TimestampDataTransformer(final int[] dateIndexes) {
        super ();
        this.dateIndexes = dateIndexes;

    }

    /**
     * Constructor
     * 
     * @param dateIndexes
     *            The column index of time of the event
     * @param product
     *            The multiplicand to convert to system time
     */
    public TimestampDataTransformer(
            final int[] dateIndexes,
            final double product)
    {
        setDateIndexes (dateIndexes);
        setProduct (product);
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#setConfiguration(org.w3c.dom.Element)
     */
    public void setConfiguration(final Element elem)
    {
        super.setConfiguration (elem);
        // DOM getAttribute returns "" for a missing attribute, so an absent dateIndex keeps the
        // current indexes.
        String str = elem.getAttribute (DATE_INDEX_ATT);
        if (str != null && str.length () > 0) {
            setDateIndexes (getIndexesAsIntArray (str));
        }
        str = elem.getAttribute (PRODUCT_ATT);
        if (str != null && str.length () > 0) {
            // A malformed number throws NumberFormatException out of setConfiguration.
            setProduct (Double.parseDouble (str));
        }
        else {
            // Resets to the default when the attribute is absent, matching getConfiguration, which
            // writes the product only when it differs from 1.
            setProduct (1);
        }

    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#getConfiguration(org.w3c.dom.Document)
     */
    public Element getConfiguration(Document doc) {
        final Element elem = super.getConfiguration (doc);
        elem.setAttribute (DATE_INDEX_ATT, getIndexesAsString ());

        if (product != 1) {
            elem.setAttribute (PRODUCT_ATT, String.valueOf (getProduct ()));
        }

        return elem;
    }

    /**
     * @param dateIndexes the dateIndexes to set
     */
    public void setDateIndexes(int[] dateIndexes) {
        this.dateIndexes = dateIndexes;
    }

    /**
     * @return the dateIndexes
     */
    public int[] getDateIndexes() {
        return dateIndexes;
    }

    /**
     * @return the product
     */
    public double getProduct() {
        return product;
    }

    /**
     * @param product the product to set
     */
    public void setProduct(double product) {
        // Zero or negative values are ignored and the previous product is kept.
        if (product > 0) {
            this.product = product;
        }
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#transformDataPattern(java.lang.Object[])
     */
    public Object[] transformDataPattern(Object[] data) {
        if (dateIndexes == null) {
            return data;
        }
        for (int i = 0; i < dateIndexes.length; i++) {
            // Out-of-range indexes and null cells are skipped.
            if ((dateIndexes[i] >= 0) && (dateIndexes[i] < data.length)
                && (data[dateIndexes[i]] != null))
                {
                    try {
                        // The cast expects String cells. Any other type throws, is logged by the
                        // general catch, and nulls the cell.
                        data[dateIndexes[i]] =
                            updateDate ((String)data[dateIndexes[i]]);
                    }
                    catch (NumberFormatException ne) {
                        // Unparseable numbers null the cell without logging.
                        data[dateIndexes[i]] = null;
                    }
                    catch (Exception e) {
                        log.error ("Failed tp update date", e);
                        data[dateIndexes[i]] = null;
                    }
                }
        }
        return data;
    }

    /**
     * Updates the date given as string using the specified product
     * 
     * @param timeVal
     * @return date
     */
    public Date updateDate(String timeVal) {
        // Null or blank input returns null.
        if ((timeVal != null) && (timeVal.trim ().length () != 0)) {
            final int index = timeVal.indexOf (".");
            long time = 0;
            // A dotted value is read as seconds with a fraction, and product is ignored. "12.5"
            // gives 12000 + 500 = 12500 ms, ".25" gives 250 and "12." gives 12000.
            if (index >= 0) {
                if (index > 0) {
                    time =
                        Long.parseLong (timeVal.substring (0, index)) * 1000;
                }
                if (index < timeVal.length () - 1) {
                    time += Math.round (Double.parseDouble ("0." //$NON-NLS-1$
                        + timeVal.substring (index + 1)) * 1000);
                }
            }
            else {
                // Without a dot the value is scaled by product and truncated; "1500" with product
                // 1000 gives 1500000 ms.
                time = (long) (Long.parseLong (timeVal) * product);
            }

            // A zero or negative result returns null instead of a Date, for example "0", or
            // "-3.5", which gives -3000 + 500 = -2500.
            if (time > 0) {
                return new Date (time);
            }
            return null;
        }

        return null;
    }

    /**
     * @return The whitespace separated de-limited indexes of date columns
     */
    public String getIndexesAsString() {
        // Joins the indexes with single spaces, so {1, 4} becomes "1 4", and null gives "".
        String str = ""; //$NON-NLS-1$
        if (dateIndexes == null) {
            return str;
        }
        for (int i = 0; i < dateIndexes.length; i++) {
            str += "" + dateIndexes[i]; //$NON-NLS-1$
            if (i != dateIndexes.length - 1) {
                str += " "; //$NON-NLS-1$
            }
        }
        return str;
    }

    /**
     * @param str
     *            The tokenized index String
     * @return The array of indices of date columns
     */
    public int[] getIndexesAsIntArray(String str) {
        // Splits on whitespace and parses each token as-is, with no 1-based shift. A non-numeric
        // token throws NumberFormatException.
        Vector vector = new Vector ();
        StringTokenizer token = new StringTokenizer (str);
        while (token.hasMoreElements ()) {
            vector.add (token.nextToken ());
        }
        int[] arr = new int[vector.size ()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = Integer.parseInt ((String)vector.elementAt (i));
        }
        return arr;
    }
}
