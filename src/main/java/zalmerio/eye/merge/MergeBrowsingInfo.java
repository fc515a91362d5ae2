/*
 * Keeps the ids of the merged logs as the persistent part, written as Log children after the
 * inherited configuration. The matching browsing managers are opened lazily from SiteManagment,
 * cached on first use and released by dispose, which also lets the next call reopen them.
 */
package zalmerio.eye.merge;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.DataBrowsingInfo;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.XMLUtil;

/**
 * The browsing information of a merged log: besides the time zone, the ids of the logs merged
 * (&lt;Log id=".."/&gt; children) and, once opened, their browsing managers.
 */
public class MergeBrowsingInfo extends DataBrowsingInfo {

	public static final String LOG_TAG = "Log";
	public static final String ID_ATT = "id";

	/**
	 * Never null: the setter turns null into an empty array, so length can always be read.
	 */
	protected String[] logBrowsingIds = new String[0];

	protected transient LogBrowsingManager[] logBrowsingManagers;

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		List list = XMLUtil.getChildsElementsByTagName(elem, LOG_TAG);
		// With no Log children the ids already held are kept; a Log without an id attribute gives
		// an empty string.
		if (list != null && list.size() > 0) {
			String[] ids = new String[list.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = ((Element) list.get(i)).getAttribute(ID_ATT);
			setLogBrowsingIds(ids);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		for (int i = 0; i < logBrowsingIds.length; i++) {
			Element e = doc.createElement(LOG_TAG);
			e.setAttribute(ID_ATT, logBrowsingIds[i]);
			elem.appendChild(e);
		}
		return elem;
	}

	public String[] getLogBrowsingIds() {
		return logBrowsingIds;
	}

	public void setLogBrowsingIds(String[] logBrowsingIds) {
		this.logBrowsingIds = logBrowsingIds == null ? new String[0] : logBrowsingIds;
	}

	/**
	 * The managers of the merged logs; opened from the site by their ids on first use.
	 */
	public LogBrowsingManager[] getLogBrowsingManagers() {
		// With no ids this stays null rather than an empty array. The cache is not rebuilt when
		// setLogBrowsingIds changes the ids; it is rebuilt only after dispose or
		// setLogBrowsingManagers(null).
		if (logBrowsingManagers == null && logBrowsingIds.length > 0) {
			LogBrowsingManager[] lbms = new LogBrowsingManager[logBrowsingIds.length];
			for (int i = 0; i < lbms.length; i++)
				lbms[i] = SiteManagment.getInstance().getLogBrowserManager(logBrowsingIds[i]);
			logBrowsingManagers = lbms;
		}
		return logBrowsingManagers;
	}

	public void setLogBrowsingManagers(LogBrowsingManager[] logBrowsingManagers) {
		this.logBrowsingManagers = logBrowsingManagers;
	}

	/**
	 * Disposes the opened managers.
	 */
	public void dispose() {
		if (logBrowsingManagers != null) {
			for (int i = 0; i < logBrowsingManagers.length; i++) {
				if (logBrowsingManagers[i] != null)
					logBrowsingManagers[i].dispose();
			}
			logBrowsingManagers = null;
		}
	}
}
