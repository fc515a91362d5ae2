package zalmerio.eye.data.log.winevent;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.XMLUtil;

public class WinEventRecordBuilder extends LinearRecordBuilder {

    static Logger log = Logger.getLogger(WinEventRecordBuilder.class);

    /**
     * Comma-separated "code=name" pairs that map event type codes to display names. A configured
     * property replaces this default.
     */
    protected static final String typesMapStr = Configuration.getInstance().
            getPropertiesManager().getProperty("WinEvent.typesToName",
                    "0=Success,1=Error,2=Warning,4=Information,8=Audit Success,16=Audit Failure");

    protected static HashMap typesMap = new HashMap();

    static {
        // Example: "1=Error,2=Warning" gives {1→"Error", 2→"Warning"}. The name is everything
        // after the first '=', and an entry with no '=', or nothing before it, is skipped.
        if (typesMapStr != null && typesMapStr.length() > 0) {
            HashMap map = new HashMap();
            try {
                String[] types = typesMapStr.split(",");
                if (types != null) {
                    for (int i = 0; i < types.length; i++) {
                        String typeStr = types[i];
                        int index = typeStr.indexOf("=");
                        if (index > 0) {
                            Integer type = new Integer(typeStr.substring(0, index));
                            String value = typeStr.substring(index + 1);
                            map.put(type, value);
                        }
                    }
                }
                // This is assigned only after every entry parses. One bad code, such as " 2" with
                // a leading space, which Integer rejects, leaves typesMap empty, and getType then
                // uses its switch.
                typesMap = map;
            } catch (Exception e) {
                log.error("record builder failed to load typesMapStr" + typesMapStr);
            }
        }
    }

    public static final int EVENTLOG_SUCCESS = 0;
    public static final int EVENTLOG_ERROR_TYPE = 1;
    public static final int EVENTLOG_WARNING_TYPE = 2;
    public static final int EVENTLOG_INFORMATION_TYPE = 4;
    public static final int EVENTLOG_AUDIT_SUCCESS = 8;
    public static final int EVENTLOG_AUDIT_FAILURE = 16;

    /**
     * Separator between the parameter values of an event description.
     * A description starting with it holds only the parameters, and the
     * formatted message is built here from them.
     */
    public static final String DESC_SEP_ATT = "[ZALMERIO_SEP]";
    /**
     * This is the regex-escaped form of DESC_SEP_ATT for String.split, so the two must change
     * together.
     */
    public static final String DESC_SEP_REGEXP = "\\[XPOLOG_SEP\\]";

    /**
     * The attribute holding the zalmerio pattern
     */
    public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern"; //$NON-NLS-1$

    /**
     * Hold the data source to use to build the column
     */
    protected WinEventDataSource ds;

    /**
     * The zalmerioPattern to use with a MessageFormat
     */
    protected String zalmerioPattern;

    /**
     * Cache the Properties files so it is not always loading it in
     * Properties[] key==dll source name
     */
    protected HashMap propMap = new HashMap();

    /**
     * Set the configuration of this
     *
     * @param elem
     */
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        setZalmerioPattern(elem.getAttribute(ZALMERIO_PATTERN_ATT));

        Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
        if (dataElem != null) {
            WinEventDataSource lds = (WinEventDataSource) Configuration.getInstance().
                    getClassResourceManager().createObjectByKey("DATA_SOURCE",
                            dataElem.getAttribute("classKey"));
            if (lds != null) {
                lds.setConfiguration(dataElem);
                setDataSource(lds);
            } else {
                log.error("Can't find log data source for element " + dataElem);
            }
        }
    }

    /**
     * Get the configuration that will build this object up
     *
     * @param doc
     * @return
     */
    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute(ZALMERIO_PATTERN_ATT, getZalmerioPattern());
        if (ds != null) {
            Element dsElem = ds.getConfiguration(doc);
            if (dsElem != null) {
                elem.appendChild(dsElem);
            }
        }
        return elem;
    }

    public void setDataSource(WinEventDataSource ds) {
        this.ds = ds;
    }

    /**
     * Get the datasource
     *
     * @return LinearDataSource
     */
    public LinearDataSource getLinearDataSource() {
        return ds;
    }

    /**
     * get the next record from the datasource
     * use the date to fill in a row
     *
     * @return Record
     */
    public Record buildNextRecord() {
        LogDataSourceResult result;
        // Any failure, including a bad column value, is logged and returns null, the same result
        // the caller gets when no record is left.
        try {
            result = ds.nextLogResult();
            if (result != null)
                return createRecord(result);
            else
                return null;
        } catch (Exception e) {
            log.error("Error on build Next record", e);
            return null;
        }
    }

    /**
     * get the previous record from the datasource
     *
     * @return Record
     */
    public Record buildPrevRecord() {
        try {
            LogDataSourceResult result;
            result = ds.prevLogResult();
            if (result != null)
                return createRecord(result);
            else
                return null;
        } catch (Exception e) {
            log.error("Error on build Next record", e); //$NON-NLS-1$
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Create a record of the input.  Fill in the original data column if the
     * addOrigDataToResult is true
     *
     * @param result
     * @return
     */
    protected LogRecord createRecord(LogDataSourceResult result) {
        Object[] data = (Object[]) result.getValue();

        //special processing of data
        transformData(data);

        //update the orig data for the reference
        LogRecord rec = new LogRecord(data);
        rec.setDataReference(result.getDataReference());
        rec.setLineNumber(result.getLineNumber());

        rec.setPercent(result.getPercent());

        rec.setTotalLength(result.getTotalLength());
        rec.setTotalPosition(result.getTotalPosition());
        rec.setTotalPercent(result.getTotalPrecent());
        rec.setSourceID(result.getID());

        //if original data then set it on the record
        if (isAddOrigDataToResult()) {
            //yes use the default pattern, change the first col
            Object date = null;
            // After transformData, column 1 is a Date, but "{1,number,#}" needs a Number. It is
            // swapped for epoch milliseconds while formatting and put back afterwards, so data
            // again holds the Date.
            if (data != null && data.length > 1 && (data[1] instanceof Date)) {
                date = data[1];
                data[1] = new Long(((Date) data[1]).getTime());
            }

            String origData = MessageFormat.format(getDefaultPattern(), data);

            if (origData != null) {
                rec.setOriginalData(origData);
            }

            if (date != null)
                data[1] = date;
        }

        return rec;
    }

    /**
     * Use the data string to parse out a row of tokens.
     * this does not effect the stream
     * gets a record based on the .xpg
     *
     * @param dataStr
     * @return
     */
    public Record buildRecordFromStringData(String dataStr) {
        //not supported
        throw new UnsupportedOperationException();
    }

    /**
     * Convert the raw values of the record to their column types
     *
     * @param data
     */
    public void transformData(Object[] data) {
        // Column layout: 0 type code, 1 time in seconds, 2 source, 4 event id, 7 description.
        // Index 4 must be a String before updateDesc runs, because getDesc casts data[4] and
        // data[2] to String.
        updateType(data, 0);
        updateDate(data, 1);
        updateToString(data, 4);
        updateDesc(data, 7);

    }

    public void updateDate(Object[] data, int index) {
        if (data[index] != null) {
            // The input is in seconds, and 1000L keeps the multiply in long, e.g. "60" becomes
            // 60000 ms.
            data[index] = new Date(1000L * Long.parseLong(data[index].toString()));
        }
    }

    public void updateType(Object[] data, int index) {
        if (data[index] != null) {
            // A non-numeric code throws NumberFormatException, which buildNextRecord and
            // buildPrevRecord catch and turn into null.
            int val = Integer.parseInt(data[index].toString());
            data[index] = getType(val);
        }
    }

    public void updateToString(Object[] data, int index) {
        if (data[index] != null) {
            data[index] = data[index].toString();
        }
    }

    /**
     * Have to create the floved out message from the value array that was passed in at index 7.
     *
     * @param data
     * @param index
     */
    public void updateDesc(Object[] data, int index) {
        if (data[index] != null) {
            String desc = (String) data[index];
            // A description without the leading separator is kept as it is. Example:
            // "[ZALMERIO_SEP]a[ZALMERIO_SEP]b" gives params {"a","b"}, and the bare separator gives no
            // params. split drops trailing empty values.
            if (desc.startsWith(DESC_SEP_ATT)) {
                String[] params = desc.length() <= DESC_SEP_ATT.length() ? new String[0] :
                        desc.substring(DESC_SEP_ATT.length()).split(DESC_SEP_REGEXP);

                data[index] = getDesc((String) data[2], (String) data[4], params);
            }
        }
    }

    protected String getDesc(String source, String eventId, String[] params) {
        // An empty source or event id yields an empty description, not the fallback text.
        if (source == null || source.length() == 0 || eventId == null || eventId.length() == 0) {
            return ""; //$NON-NLS-1$
        }

        //check cache first
        Properties prop = (Properties) propMap.get(source);
        // A properties file named after the source holds one message pattern per event id. Only
        // successful loads are cached, so a missing file is checked again on every call.
        if (prop == null) {
            //open it
            File f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/dlls/" + source + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            if (f.exists()) {
                FileInputStream fis = null;
                try {
                    prop = new Properties();
                    fis = new FileInputStream(f);
                    prop.load(fis);
                    //cache it
                    propMap.put(source, prop);
                } catch (Exception e) {
                    log.error("Failed to load properties for file " + f, e); //$NON-NLS-1$
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                        //quiet
                    }
                }
            }
        }

        //always something else to return on error or a message
        String result = null;
        if (prop != null) {
            String msg = prop.getProperty(eventId);
            if (msg != null) {
                try {
                    // MessageFormat leaves placeholders beyond params.length as "{n}" in the text.
                    result = MessageFormat.format(msg, (Object[]) params);
                } catch (Exception e) {
                    log.error("Failed to format message for source " + source + " with event id " + eventId, e); //$NON-NLS-1$ //$NON-NLS-2$
                }

            }
        }

        if (result == null) {
            // The fallback lists the params numbered from 1, e.g. "...for event id 7\nParameter 1
            // = a".
            result = "No message was found " + " for event id " + eventId; //$NON-NLS-1$ //$NON-NLS-2$
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    result += "\nParameter " + (i + 1) + " = " + params[i]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }
        return result;
    }

    /**
     * The default pattern used to build the original data of a record
     *
     * @return String
     */
    public String getDefaultPattern() {
        // The eight columns are joined by "*;*". "#" prints column 1 as a plain integer with no
        // grouping separators.
        return "{0}*;*{1,number,#}*;*{2}*;*{3}*;*{4}*;*{5}*;*{6}*;*{7}";
    }

    /**
     * Get the string representation of an event type
     *
     * @param type
     * @return
     */
    public static String getType(int type) {
        // Configured names win. The switch only answers codes the map lacks, or every code when
        // the map is empty.
        if (typesMap != null && typesMap.size() > 0) {
            String result = (String) typesMap.get(new Integer(type));
            if (result != null) {
                return result;
            }
        }

        switch (type) {
            case EVENTLOG_SUCCESS:
                return "Success";

            case EVENTLOG_ERROR_TYPE:
                return "Error";

            case EVENTLOG_WARNING_TYPE:
                return "Warning";

            case EVENTLOG_INFORMATION_TYPE:
                return "Information";

            case EVENTLOG_AUDIT_SUCCESS:
                return "Success Audit";

            case EVENTLOG_AUDIT_FAILURE:
                return "Failure Audit";

            default:
                return "Unknown";
        }
    }

    /**
     * @return
     */
    public WinEventDataSource getDs() {
        return ds;
    }

    /**
     * @param winEventDataSource
     */
    public void setDs(WinEventDataSource winEventDataSource) {
        ds = winEventDataSource;
    }

    /**
     * @return
     */
    public String getZalmerioPattern() {
        return zalmerioPattern;
    }

    /**
     * @param string
     */
    public void setZalmerioPattern(String string) {
        zalmerioPattern = string;
    }

}
