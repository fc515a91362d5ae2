/*
 * Keeps the time zone used for log data and its cached raw UTC offset, and reads and writes the
 * choice as an attribute of a BrowsingInfo element. The value "default" records use of the JVM
 * default zone instead of a fixed zone ID. createDataBrowsingInfo obtains the instance from the
 * class resource manager by the element's classKey and then loads its settings.
 */
package zalmerio.eye;

import java.util.Calendar;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Stores the time zone selected for parsing of log data, either the default time zone or an explicitly chosen one.
 */
public class DataBrowsingInfo extends Configurator implements Cloneable {

    public static final String BROWSING_INFO_TAG = "BrowsingInfo";
    public static final String LOG_TIME_ZONE_ATT = "time_zone";
    public static final String DEFAULT = "default";

    protected TimeZone timeZone = TimeZone.getDefault();
    protected boolean isUsedDefaultTimeZone = true;
    /**
     * Raw offset in milliseconds, without daylight saving; for example, a zone two hours east of
     * UTC gives 7200000. It is only recomputed through updateZoneOffset, which setTimeZone calls.
     */
    protected int zoneOffset = Calendar.getInstance(timeZone).get(Calendar.ZONE_OFFSET);

    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.util.Configurator#getTagName()
     */
    @Override
    public String getTagName() {
        return BROWSING_INFO_TAG;
    }

    /**
     * Returns null when no BrowsingInfo element is found or the resource manager creates no
     * object. The created object is cast, so the class key must name a DataBrowsingInfo.
     */
    public final static DataBrowsingInfo createDataBrowsingInfo(Element elem) {
        Element infoElem = XMLUtil.getFirstElementByTagName(elem, BROWSING_INFO_TAG);
        if (infoElem != null) {
            DataBrowsingInfo info = (DataBrowsingInfo) Configuration.getInstance().getClassResourceManager()
                .createObjectByKey("DATA_BROWSER_INFO", infoElem.getAttribute("classKey"));
            if (info != null) {
                info.setConfiguration(infoElem);
            }

            return info;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.util.Configurator#setConfiguration(org.w3c.dom.Element)
     */
    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        String timeZoneId = elem.getAttribute(LOG_TIME_ZONE_ATT);
        // A blank attribute keeps both the current zone and the default flag unchanged.
        if (timeZoneId == null || timeZoneId.trim().equals("")) {
            return;
        }
        if (timeZoneId.equals(DEFAULT)) {
            setTimeZone(TimeZone.getDefault());
            isUsedDefaultTimeZone = true;
        } else {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognize.
            setTimeZone(TimeZone.getTimeZone(timeZoneId));
            isUsedDefaultTimeZone = false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see zalmerio.eye.util.Configurator#getConfiguration(org.w3c.dom.Document)
     */
    @Override
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // Writing "default" instead of the ID means that loading picks up the default zone of the
        // JVM doing the loading.
        if (isUsedDefaultTimeZone) {
            elem.setAttribute(LOG_TIME_ZONE_ATT, DEFAULT);
        } else {
            elem.setAttribute(LOG_TIME_ZONE_ATT, timeZone.getID());
        }
        return elem;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone _timeZone) {
        timeZone = _timeZone;
        updateZoneOffset();
    }

    public boolean isUsingDefaultTimeZone() {
        return isUsedDefaultTimeZone;
    }

    /**
     * Changes only the flag; the zone and its offset stay as they are.
     */
    public void setUsingDefaultTimeZone(boolean state) {
        isUsedDefaultTimeZone = state;
    }

    public void updateZoneOffset() {
        TimeZone logTimeZone = getTimeZone();
        if (logTimeZone == null) {
            logTimeZone = TimeZone.getDefault();
        }
        zoneOffset = Calendar.getInstance(logTimeZone).get(Calendar.ZONE_OFFSET);
    }

    public int getZoneOffset() {
        return zoneOffset;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DataBrowsingInfo info = (DataBrowsingInfo) super.clone();
        // clone the "timeZone" object so the copy does not reference the time zone of the original browsing info
        TimeZone newTimeZone = (TimeZone) this.timeZone.clone();
        // Going through setTimeZone recomputes the clone's cached offset from the copied zone.
        info.setTimeZone(newTimeZone);
        return info;
    }

}
