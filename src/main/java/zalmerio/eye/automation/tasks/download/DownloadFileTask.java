/*
 * For each configured log id, this task looks up the log's browsing manager and, when that
 * manager's default linear data source is interval-based, starts pumping its data with background
 * use turned off. setConfiguration reads the ids from the Log children of a FileToDownload element
 * into logsToDownload, and getConfiguration writes them back in the same shape. execute walks that
 * map and reports progress through status. Each manager is disposed after its attempt, and a
 * failure on one id is logged and recorded without stopping the remaining ids.
 */
package zalmerio.eye.automation.tasks.download;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.XMLUtil;

/**
 * Starts pumping the data of the configured logs
 */
public class DownloadFileTask extends XpoTask {
	public static final String TYPE_DOWNLOAD_FILE = "downloadFile";

	public static final String FILE_TO_DOWNLOAD_ELE = "FileToDownload";

	public static final String LOG_ELE = "Log";

	public static final String ID_ATT = "id";

	/**
	 * Keyed by log id, with the id also stored as the value, so it behaves as a set: a duplicate
	 * id in the configuration is kept once. Because it is a HashMap, downloads and saved Log
	 * elements follow no fixed order.
	 */
	protected HashMap logsToDownload = new HashMap();

	public DownloadFileTask() {
		this.setType(TYPE_DOWNLOAD_FILE);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// Starts from a fresh map so ids from an earlier configuration do not carry over.
		logsToDownload = new HashMap();
		Element logsElem = XMLUtil.getFirstElementByTagName(elem,
				FILE_TO_DOWNLOAD_ELE);
		// With no FileToDownload element the map stays empty, and execute then returns without
		// doing anything.
		if (logsElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(logsElem, LOG_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					logsToDownload.put(id, id);
				}
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// The runtime class name is recorded, so a subclass saves its own name rather than this
		// one.
		elem.setAttribute("classKey", this.getClass().getName());
		Element filesElem = doc.createElement(FILE_TO_DOWNLOAD_ELE);
		Element logElem = null;
		Iterator it = logsToDownload.keySet().iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			logElem = doc.createElement(LOG_ELE);
			logElem.setAttribute(ID_ATT, id);
			filesElem.appendChild(logElem);
		}
		elem.appendChild(filesElem);
		return elem;
	}

	public void execute() {
		if (isDisabled() || !shouldBeExecutedByLicense()) {
			return;
		}
		// An empty or null map ends the run before any status line is written.
		if (this.logsToDownload == null || this.logsToDownload.isEmpty()) {
			return;
		}
		Iterator it = this.logsToDownload.keySet().iterator();
		LogBrowsingManager lbm = null;
		status.addStatus("Start Downloading files...");
		while (it.hasNext()) {
			String id = (String) it.next();
			if (id != null) {
				try {
					// The manager is resolved by id on every run, so an id that no longer resolves
					// is skipped without any status message.
					lbm = SiteManagment.getInstance().getLogBrowserManager(id);
					if (lbm != null) {
						status.addStatus("Downloading " + lbm.getName());
						LinearDataSource linearDataS = lbm
								.getDefaultLinearDataBuilder()
								.getLinearDataSource();
						// Data sources that are not interval-based are left untouched, although
						// their manager is still disposed.
						if (linearDataS instanceof IntervalDataSource) {
							IntervalDataSource intervalDataSource = (IntervalDataSource) linearDataS;
							// Background use is switched off first, and the pumper is then
							// initialised before pumping starts.
							intervalDataSource.setAllowUseInBackground(false);
							intervalDataSource.initPumper();
							intervalDataSource.startPumpingData();

						}
					}
				} catch (Throwable t) {
					// Throwable is caught so that one failing log does not end the loop; the
					// failure is logged and noted in the status.
					log.error("Failed to execute download file ", t);
					status.addStatus("Downloading Failure.");
				} finally {
					// Disposal runs whether or not pumping succeeded.
					if (lbm != null) {
						lbm.dispose();
					}

				}
			}
		}
		status.addStatus("Finished Downloading.");
	}

	public HashMap getLogsToDownload() {
		return logsToDownload;
	}

	public void setLogsToDownload(HashMap logsToDownload) {
		this.logsToDownload = logsToDownload;
	}

}
