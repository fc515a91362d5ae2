/*
 * Reads and writes a WizardReport element: the id of a report the wizard creates, and whether that
 * report keeps its own logs. The flag is always written and defaults to false when it is read, so
 * a saved element reads back the same.
 */
package zalmerio.eye.admin.wizards.common.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.Report;
import zalmerio.eye.util.XMLUtil;

/**
 * A report a wizard creates (a WizardReport element of wizard.xml): the id of the report (kept in the
 * wizard's reports folder) and whether the report keeps its own logs instead of the logs the
 * wizard creates.
 */
public class WizardReport {

	public static final String REPORT_ELE = "WizardReport";
	public static final String REPORT_ID_ATT = "reportId";
	public static final String USE_REPORT_LOGS_ATT = "useReportLogs";

	protected String reportId;
	protected boolean useReportLogs = false;

	public WizardReport() {
	}

	public WizardReport(Report report) {
		// A null report leaves the id null, so getConfiguration then writes no reportId attribute.
		this.reportId = report != null ? report.getId() : null;
	}

	public void setConfiguration(Element elem) {
		reportId = XMLUtil.getAttribute(elem, REPORT_ID_ATT, null);
		// If the attribute is missing, the value is false, which matches the field's default.
		useReportLogs = XMLUtil.getAttribute(elem, USE_REPORT_LOGS_ATT, false);
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPORT_ELE);
		if (reportId != null)
			elem.setAttribute(REPORT_ID_ATT, reportId);
		// The flag is written even when it is false, unlike reportId, which is written only when
		// it is set.
		elem.setAttribute(USE_REPORT_LOGS_ATT, String.valueOf(useReportLogs));
		return elem;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public boolean isUseReportLogs() {
		return useReportLogs;
	}

	public void setUseReportLogs(boolean useReportLogs) {
		this.useReportLogs = useReportLogs;
	}
}
