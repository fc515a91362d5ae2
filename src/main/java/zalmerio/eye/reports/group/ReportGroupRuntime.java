/*
 * Runtime of a report group that stores, in place of child data, a list of (report id, runtime id)
 * pairs pointing to the child reports' runtimes. Pairs are added during generation and written by
 * getConfiguration as "ReportRuntime" elements with "id" and "reportId" attributes.
 * setConfiguration reads the same elements back after the parent's parsing. getRuntimesObjects
 * resolves each pair through ReportsManager to the child's runtime and tags it with its source
 * report.
 */
package zalmerio.eye.reports.group;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;

public class ReportGroupRuntime extends ReportRuntime {

	public static final String REPORT_ID_ATT = "reportId";
	
	/**
	 * Raw list of ReportRuntimeUnit entries in insertion order; only addReportRuntime is
	 * synchronized, while readers and setReportRuntimes are not.
	 */
	protected List reportRuntimes = new ArrayList();

	public synchronized void addReportRuntime(String reportId, String runtimeId) {
		reportRuntimes.add(new ReportRuntimeUnit(reportId, runtimeId));
	}
	
	public List getReportRuntimes() {
		return reportRuntimes;
	}

	public void setReportRuntimes(List reportRuntimes) {
		this.reportRuntimes = reportRuntimes;
	}

	@Override
	public void setConfiguration(Element elem, ReportRuntimeQuery query) {
		super.setConfiguration(elem, query);
		// Parsed pairs are appended rather than replacing the list, so parsing into an already
		// filled runtime repeats them.
		updateReportsRuntimesConfiguration(elem, query);
	}
	
	protected void updateReportsRuntimesConfiguration(Element elem, ReportRuntimeQuery query) {
		List list = XMLUtil.getChildsElementsByTagName(elem, "ReportRuntime");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			String runtimeId = XMLUtil.getAttribute(e, "id", null);
			String reportId = XMLUtil.getAttribute(e, REPORT_ID_ATT, null);
			// Both attributes must be present and non-empty, otherwise the element is skipped;
			// e.g. id="r1" without reportId is dropped.
			if (runtimeId != null && runtimeId.length() > 0 && reportId != null && reportId.length() > 0) {
				addReportRuntime(reportId, runtimeId);
			}
		}
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		updateReportsConfiguration(doc, elem);
		return elem;
	}
	
	public void updateReportsConfiguration(Document doc, Element elem) 
	{
		if (reportRuntimes == null) return;
		for (int i = 0; i < reportRuntimes.size(); i++) {
			ReportRuntimeUnit unit = (ReportRuntimeUnit)reportRuntimes.get(i);
			Element e = doc.createElement("ReportRuntime");
			e.setAttribute("id", unit.getRuntimeId());
			e.setAttribute(REPORT_ID_ATT, unit.getReportId());
			elem.appendChild(e);
		}
	}
	
	public ReportRuntime[] getRuntimesObjects() {

		List list = new ArrayList();
		if (reportRuntimes != null) {
			ReportsManager mgr = ReportsManager.getInstance();
			for (int i = 0; i < reportRuntimes.size(); i++) {
				ReportRuntimeUnit unit = (ReportRuntimeUnit)reportRuntimes.get(i);
				// Pairs whose report or runtime cannot be found are left out, so the array can be
				// shorter than the list; a null or empty list gives an empty array.
				ReportRuntime runtime = getChildReportRuntime(mgr, unit);
				if (runtime != null) {
					list.add(runtime);
				}
			}
		}
		return (ReportRuntime[])list.toArray(new ReportRuntime[list.size()]);
	}

	public ReportRuntime getChildReportRuntime(ReportsManager mgr, ReportRuntimeUnit unit) {
		Report rep = getChildReport(mgr, unit);
		if (rep != null) {
			ReportRuntime runtime = rep.getReportRuntimeById(unit.getRuntimeId());
			if (runtime != null) {
				// Records which child report produced the runtime, so callers of
				// getRuntimesObjects can tell them apart.
				runtime.setSourceReport(rep);
			}
			return runtime;
		}
		return null;
	}
	
	public Report getChildReport(ReportsManager mgr, ReportRuntimeUnit unit) {
		return mgr.getReportById(unit.getReportId());
	}

}
