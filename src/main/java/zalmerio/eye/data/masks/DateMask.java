package zalmerio.eye.data.masks;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.comparators.DateComparatorGreatFirst;
import zalmerio.eye.data.comparators.DateComparatorGreatLast;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Represents a date column
 */
public
class DateMask extends MaskColumn
{

    /**
     * Used for the serialization
     */

    private static final long serialVersionUID = -332058475253432717L;

    /**
     * Represents the date format string
     */
    public static final String DATE_FORMAT_ATT = "dateFormat";

    /**
     * Represents the type of this mask
     */
    public static final String DATE_MASK_TYPE = "date";

    /**
     * The default date column name
     */
    public static final String DEF_DATE_COL_NAME = "Date";

    /**
     * The tag holding the timezone id
     */
    public static final String TIMEZONE_ID_ATT = "timezoneID";

    /**
     * The tag hoding the source timezone id
     * Represents the name of the timezone where the log was located on the host w/ the logs
     */
    public static final String SOURCE_TIMEZONE_ID_ATT = "sourceTimezoneID";

    /**
     * The tag representing the locale attribute
     */
    public static final String LOCALE_ATT = "locale";

    /**
     * Holds a class that can give date strings
     */
    protected SimpleDateFormat sdf;

    /**
     * Holds the date format of sdf zalmerio format string
     */
    protected String dateFormattStr;

    /**
     * Used to give the timezone
     */
    protected TimeZone tz;
    /**
     * Whether the timezone is the default
     */
    protected boolean isDefaultTz;
    /**
     * used to give as input
     */
    protected TimeZone sourceTz;
    /**
     * whether the timezone is the default
     */
    protected boolean isSourceDefaultTz;
    /**
     * holds the difference of the source tz and real tz
     * in milliseconds
     */
    protected long timeDiff = 0;

    /**
     * The locale of the column
     */
    protected String locale;

    /**
     * default constructor
     */
    public DateMask()
    {
        super();
    }

    /**
     * Create the column with the given date format
     */
    public DateMask(String format)
    {
        this(format, null);
    }
    /**
     * Create the column with the given date format and locale
     */
    public DateMask(String format, String locale)
    {
        super(DATE_MASK_TYPE);
        setName(DEF_DATE_COL_NAME);
        // Locale comes first because setDateFormat builds sdf with it. The setLocale call itself
        // does nothing here, since no format is set yet.
        setLocale(locale);
        setDateFormat(format);
    }

    /**
     * Update the format using the locale
     */
    protected void updateDateFormat()
    {
        setDateFormat(dateFormattStr);
    }

    /**
     * Set the date format for this
     * @param format
     */
    public void setDateFormat(String format)
    {
        // A null or empty format keeps the previous format and sdf. Each call builds a new sdf, so
        // the timezone has to be applied again here.
        if(format != null && format.length()>0)
		{
            dateFormattStr = format;
            Locale loc = ZalmerioUtil.createLocale(locale);
            sdf = new SimpleDateFormat(format, loc);
            // With a source zone set, sdf stays in the JVM default zone, and the shift between
            // zones is added through timeDiff in format.
            if (tz != null && sourceTz == null)
			{
                sdf.setTimeZone(tz);
            }
        }
    }

    /**
     * Get the date format for this
     * @return
     */
    public String getDateFormat()
    {
        return dateFormattStr;
    }

    /**
     * @param locale The locale to set.
     */
    public void setLocale(String locale)
    {
        this.locale = locale;
        updateDateFormat();
    }

    /**
     * @return Returns the locale.
     */
    public String getLocale()
    {
        return locale;
    }

    /**
     * If obj is of type date then this will return a string representation of
     * that date

     * @param obj
     * @return
     */
    public Object format(Object obj)
    {
        if(sdf != null && obj instanceof Date)
		{
            Date d = (Date)obj;
            if (timeDiff != 0)
			{
                long time = d.getTime();
                // The Date is cloned so the caller's object is not changed by the shift.
                d = (Date)d.clone();
                d.setTime(time + timeDiff);
            }
            // SimpleDateFormat is not thread-safe, so calls on the shared sdf are serialized.
            synchronized(this)
			{
                return sdf.format(d);
            }
        }
        return super.format(obj);
    }

    /**
     * Clone this Column
     */
    public MaskColumn cloneMaskCol()
    {
        MaskColumn col = super.cloneMaskCol();
        ((DateMask)col).setDateFormat(new String(getDateFormat()));
        return col;
    }

    /**
     * Set up what this mask blueprint from the config file
     * @param elem
     */
    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        // Order matters: locale before format, and timezone before source timezone, because
        // setSourceTimeZoneID ignores the call while tz is null.
        setLocale(XMLUtil.getAttribute(elem, LOCALE_ATT, null));
        setDateFormat(elem.getAttribute(DATE_FORMAT_ATT));
        String str = elem.getAttribute(TIMEZONE_ID_ATT);
        if (str != null && str.length() > 0)
		{
            setTimeZoneID(str);
        }
        str = elem.getAttribute(SOURCE_TIMEZONE_ID_ATT);
        if (str != null && str.length() > 0)
		{
            setSourceTimeZoneID(str);
        }
    }

    /**
     * Get the comparator for a date col
     * @param ascend
     * @return
     */
    public Comparator getComparator(boolean ascend)
    {
        if(ascend)
            return new DateComparatorGreatLast();
        else
            return new DateComparatorGreatFirst();
    }

    /**
     * Get the XML configuration that will will be used to store this
     * @param doc
     * @return Element
     */
    public Element getConfiguration(Document doc)
    {
        Element e = super.getConfiguration(doc);
        e.setAttribute(DATE_FORMAT_ATT, getDateFormat());
        if (tz != null)
		{
            // "default" is stored instead of the ID, so a reload picks up the JVM default zone in
            // effect at that time.
            String id = isDefaultTz ? "default" : tz.getID();
            e.setAttribute(TIMEZONE_ID_ATT, id);
        }
        if (sourceTz != null)
		{
            String id = isSourceDefaultTz ? "default" : sourceTz.getID();
            e.setAttribute(SOURCE_TIMEZONE_ID_ATT, id);
        }
        if (locale != null)
            e.setAttribute(LOCALE_ATT, locale);
        return e;
    }

    /**
     * Set the timezone ID
     * @param id
     */
    public void setTimeZoneID(String id)
    {
        if (id == null)
		{
            tz = null;
        } else if (id.equals("default"))
		{
            tz = TimeZone.getDefault();
            isDefaultTz = true;
        } else
		{
            tz = TimeZone.getTimeZone(id);
            isDefaultTz = false;
        }
        updateDateFormat();
        updatetimeDiff();
    }

    /**
     * Return the timezone
     * @return
     */
    public TimeZone getTimeZone()
    {
        return tz;
    }

    /**
     * Return the source timezeone
     * @return
     */
    public TimeZone getSourceTimeZone()
    {
        return sourceTz;
    }

    /**
     * Set the source timezone id
     * @param id
     */
    public void setSourceTimeZoneID(String id)
    {
        // The source zone is only used relative to tz, so without tz the call is ignored.
        if (tz == null)
            return;

        if (id == null)
		{
            sourceTz = null;
        } else if (id.equals("default"))
		{
            sourceTz = TimeZone.getDefault();
            isSourceDefaultTz = true;
        } else
		{
            sourceTz = TimeZone.getTimeZone(id);
            isSourceDefaultTz = false;
        }
        updateDateFormat();
        updatetimeDiff();
    }

    /**
     * Update the time difference between the timezone and the source timezone
     */
    protected void updatetimeDiff()
    {
        if (sourceTz != null && tz!=null)
		{
            // ZONE_OFFSET is the raw offset without daylight saving. Example: tz at +2h and source
            // at 0 give timeDiff 7200000 ms.
            timeDiff = Calendar.getInstance(tz).get(Calendar.ZONE_OFFSET) -
                       Calendar.getInstance(sourceTz).get(Calendar.ZONE_OFFSET);
        } else
		{
            timeDiff = 0;
        }
    }

    /**
     * Get the difference between the times
     * @return
     */
    public long getTimeDiff()
    {
        return timeDiff;
    }

    /**
     * For dates just display the formatted values one per line.
     */
    public Object formatSimilar(Object [] objects)
    {
        if (objects != null && objects.length!=0)
		{
            StringBuffer buffer = new StringBuffer();
            for(int i=0; i<objects.length; i++)
			{
                // A newline separates every entry, even when a value formats to null.
                if (i>0)
                    buffer.append("\n");

                Object obj = format(objects[i]);
              if (obj != null)
                buffer.append(obj.toString());
            }
            return buffer.toString();
        }
        // Null or empty input is formatted as null through the superclass path.
        return format(null);
    }

    /**
     * Dates are not used in similarity by default
     * @return
     */
    public boolean getDefaultUseInSimilarity()
    {
        return false;
    }
}
