/*
 * Builds a log from the configuration stored in a template. It takes the data browser
 * configuration element that is a direct child of the template's element and hands it to the site
 * manager. The result is returned only when it is a log.
 */
package zalmerio.eye.template.log;

import org.w3c.dom.Element;

import zalmerio.eye.DataBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.template.Template;
import zalmerio.eye.util.XMLUtil;

/**
 * A template of a log: its Template element holds a log configuration, from which new logs are
 * made.
 */
public class LogTemplate extends Template
{
	public static final String LOG_TYPE = "Log";

	/**
	 * @return a new log configured as the template's log, or null when the template holds none
	 */
	public LogBrowsingManager createLogFromTemplate()
	{
		if (element == null)
			return null;
		Element e = XMLUtil.getFirstElementByTagName(element, DataBrowsingManager.DATA_BROWSER_MANAGER_TAG);
		if (e == null)
			return null;
		DataBrowsingManager dbm = SiteManagment.getInstance().getDataBrowserFromElement(e, true, false);
		// A data browser of any other kind gives null, the same as a missing element, so callers
		// always get either a log or null.
		return dbm instanceof LogBrowsingManager ? (LogBrowsingManager) dbm : null;
	}
}
