/*
 * Extends the library source policy with two switches, one to disable indexing of source logs and
 * one to disable dashboard data for them. It carries both through XML configuration and cloning.
 * setConfiguration reads them as attributes of the element after the superclass has read its own
 * settings, passing false as the fallback value. getConfiguration writes them back onto the
 * element the superclass built, as "true" or "false" strings.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.collection.SourcePolicy;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * 
 * zalmerio specific log source policy.
 *
 */
public class LogSourcePolicy extends SourcePolicy implements Cloneable {

    // Policy settings keys
    public static final String DISABLE_INDEXING_OF_SOURCE_LOGS_ATT = "disableIndexingOfSourceLogs";
    /**
     * These strings are the attribute names used for both reading and writing, so renaming one
     * stops existing configurations from being read back.
     */
    public static final String DISABLE_DASHBOARD_DATA_GENERATION_FOR_SOURCE_LOGS = "disableDashboardForSourceLogs";

    protected boolean disableIndexingOfSourceLogs = false;
    protected boolean disableDashboardForSourceLogs = false;

    protected static final Logger log = Logger.getLogger(LogSourcePolicy.class);

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        setDisableIndexingOfSourceLogs(XMLUtil.getAttribute(elem, DISABLE_INDEXING_OF_SOURCE_LOGS_ATT, false));
        setDisableDashboardForSourceLogs(XMLUtil.getAttribute(elem, DISABLE_DASHBOARD_DATA_GENERATION_FOR_SOURCE_LOGS, false));
    }

    @Override
    public Element getConfiguration(Document doc) {

        Element elem = super.getConfiguration(doc);

        elem.setAttribute(DISABLE_INDEXING_OF_SOURCE_LOGS_ATT, String.valueOf(isDisableIndexingOfSourceLogs()));
        elem.setAttribute(DISABLE_DASHBOARD_DATA_GENERATION_FOR_SOURCE_LOGS, String.valueOf(isDisableDashboardForSourceLogs()));
        return elem;
    }

    @Override
    public Object clone() {

        LogSourcePolicy policy = null;
        try {
            policy = (LogSourcePolicy)super.clone();
        } catch (CloneNotSupportedException e) {
            // When cloning is refused, the error is only logged and null is returned, so callers
            // of clone must handle null.
            log.error("Failed to clone LogSourcePolicy", e);
        }

        return policy;
    }

    public boolean isDisableIndexingOfSourceLogs() {
        return disableIndexingOfSourceLogs;
    }

    public void setDisableIndexingOfSourceLogs(boolean disableIndexingOfSourceLogs) {
        this.disableIndexingOfSourceLogs = disableIndexingOfSourceLogs;
    }

    public boolean isDisableDashboardForSourceLogs() {
        return disableDashboardForSourceLogs;
    }

    public void setDisableDashboardForSourceLogs(boolean disableDashboardForSourceLogs) {
        this.disableDashboardForSourceLogs = disableDashboardForSourceLogs;
    }
}
