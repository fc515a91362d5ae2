/*
 * Adds three settings keyed by log id to the inherited customization: they are read in
 * setConfiguration and written back after the inherited element in getConfiguration. Each read
 * builds fresh maps, so entries dropped from the xml are dropped here too. clone copies both maps,
 * so a copy can change colours or names without touching the original.
 */
package zalmerio.eye.merge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.util.XMLUtil;

/**
 * The customization of a merged log: besides the columns and colours of a log, the row colour of
 * each merged log (&lt;LogColor logId color/&gt;), the names the merged view shows for the logs
 * (&lt;LogVirtualName logId name/&gt;), and whether zooming into a record opens the log the record
 * came from.
 */
public class MergeCustomizationManager extends CustomizationManager {

	public static final String LOG_COLOR_TAG = "LogColor";

	public static final String LOG_VIRTUAL_NAME_TAG = "LogVirtualName";

	public static final String LOG_ID_ATT = "logId";

	public static final String NAME_ATT = "name";

	public static final String ZOOM_IN_TO_SINGLE_LOG_ATT = "zoomInToSingleLog";

	/**
	 * Log id to its row colour.
	 */
	protected HashMap logsColorMap = new HashMap();

	/**
	 * Log id to the name shown for it in the merged view.
	 */
	protected HashMap logsIdToVirtualNames = new HashMap();

	protected boolean zoomInToSingleLog = false;

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		HashMap colors = new HashMap();
		// A log id listed twice keeps its last colour; an element without logId maps under an
		// empty-string key.
		List list = XMLUtil.getElementsByTagName(elem, LOG_COLOR_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			colors.put(e.getAttribute(LOG_ID_ATT), e.getAttribute(COLOR_ATT));
		}
		setLogsColorMap(colors);
		HashMap names = new HashMap();
		list = XMLUtil.getElementsByTagName(elem, LOG_VIRTUAL_NAME_TAG);
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			names.put(e.getAttribute(LOG_ID_ATT), e.getAttribute(NAME_ATT));
		}
		logsIdToVirtualNames = names;
		// Any value but the exact string true, including a missing attribute, reads as false.
		zoomInToSingleLog = "true".equals(elem.getAttribute(ZOOM_IN_TO_SINGLE_LOG_ATT));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// The maps are HashMaps, so the LogColor elements come out in no fixed order; values are
		// cast to String, so only strings may be stored.
		for (Iterator it = logsColorMap.keySet().iterator(); it.hasNext();) {
			String logId = (String) it.next();
			Element e = doc.createElement(LOG_COLOR_TAG);
			e.setAttribute(LOG_ID_ATT, logId);
			e.setAttribute(COLOR_ATT, (String) logsColorMap.get(logId));
			elem.appendChild(e);
		}
		for (Iterator it = logsIdToVirtualNames.keySet().iterator(); it.hasNext();) {
			String logId = (String) it.next();
			Element e = doc.createElement(LOG_VIRTUAL_NAME_TAG);
			e.setAttribute(LOG_ID_ATT, logId);
			e.setAttribute(NAME_ATT, (String) logsIdToVirtualNames.get(logId));
			elem.appendChild(e);
		}
		// Always written, false included, so a reread gives the same value.
		elem.setAttribute(ZOOM_IN_TO_SINGLE_LOG_ATT, String.valueOf(zoomInToSingleLog));
		return elem;
	}

	/**
	 * @return the row colour of the log, null when it has none
	 */
	public String getLogColor(String logId) {
		// A null id gives null without a lookup.
		return logId == null ? null : (String) logsColorMap.get(logId);
	}

	public void setLogColor(String logId, String color) {
		// Unlike getLogColor, a null id is stored here as a key.
		logsColorMap.put(logId, color);
	}

	public HashMap getLogsColorMap() {
		return logsColorMap;
	}

	public void setLogsColorMap(HashMap logsColorMap) {
		this.logsColorMap = logsColorMap == null ? new HashMap() : logsColorMap;
	}

	public HashMap getLogsIdToVirtualNames() {
		return logsIdToVirtualNames;
	}

	public boolean isZoomInToSingleLog() {
		return zoomInToSingleLog;
	}

	public Object clone() throws CloneNotSupportedException {
		MergeCustomizationManager mgr = (MergeCustomizationManager) super.clone();
		// HashMap clone is shallow, which is enough here since the values are read back as
		// immutable Strings.
		mgr.logsColorMap = (HashMap) logsColorMap.clone();
		mgr.logsIdToVirtualNames = (HashMap) logsIdToVirtualNames.clone();
		return mgr;
	}
}
