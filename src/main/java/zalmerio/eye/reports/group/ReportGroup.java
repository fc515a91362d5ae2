/*
 * A report that, instead of holding data of its own, keeps an ordered list of other reports' ids
 * and an optional time rule, and round-trips both through XML. On reading, setBasicConfiguration
 * runs the parent's setup and then appends the non-empty id attribute of each child "Report"
 * element. On writing, getConfiguration builds the parent's element and appends one "Report"
 * element per stored id. The time rule is parsed from a "FilterCollection" element against a
 * single date-column mask; runtimes are ReportGroupRuntime objects and isGroup returns true.
 */
package zalmerio.eye.reports.group;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class ReportGroup extends Report {
	
	/**
	 * Raw list of String report ids in configuration order; addReport does no duplicate check, so
	 * repeated ids are kept.
	 */
	protected List reportIds = new ArrayList();

	public void addReport(String reportId) {
		reportIds.add(reportId);
	}

	/**
	 * Replaces the list by reference; with null, updateReportsConfiguration writes no Report
	 * elements.
	 */
	public void setReportsIds(List reportIds) {
		this.reportIds = reportIds;
	}

	public List getReportIds() {
		return reportIds;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
	}

	@Override
	public void setBasicConfiguration(Element elem) {
		// A null element leaves the current state as is; ids are not cleared before parsing, so a
		// second call appends them again.
		if (elem == null) return;
		super.setBasicConfiguration(elem);
		setReportsConfiguration(elem);
	}

	@Override
	protected void setFilterCollectionConfiguration(Element elem) {
		// Only the first FilterCollection element is used; without one, timeRule keeps whatever
		// value it already had.
		Element fe = XMLUtil.getFirstElementByTagName(elem, "FilterCollection");
		if (fe != null) {
			FilterCollection fc = new FilterCollection();
			RecordMask mask = new RecordMask();
			// The filter collection is configured against a mask whose only column is a date in
			// "MM/dd/yyyy HH:mm:ss" form.
			DateMask dateMask = new DateMask("MM/dd/yyyy HH:mm:ss");
			MaskColumn[] cols = new MaskColumn[] {dateMask};
			mask.setColumns(cols);
			FilterManager fman = new FilterManager();
			fc.setConfiguration(fe, mask, fman);
			setTimeRule(fc);
		}
	}
	
	protected void setReportsConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, "Report");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			String id = XMLUtil.getAttribute(e, "id", null);
			// Example: <Report id="a"/><Report/><Report id=""/> adds only "a".
			if (id != null && id.length() > 0) {
				addReport(id);
			}
		}
	}	
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		updateReportsConfiguration(doc, elem);
		return elem;
	}
	
	@Override
	public void updateFilterCollectionConfiguration(Document doc, Element elem) {
		// Writes just the time rule, and nothing when it is null.
		if (timeRule != null) {
			elem.appendChild(timeRule.getConfiguration(doc));
		}
	}
	
	public void updateReportsConfiguration(Document doc, Element elem) {
		if (reportIds == null) return;
		for (int i = 0; i < reportIds.size(); i++) {
			String id = (String)reportIds.get(i);
			Element e = doc.createElement("Report");
			e.setAttribute("id", id);
			elem.appendChild(e);
		}
	}
	
	@Override
	public ReportRuntime createReportRuntime() {
		return new ReportGroupRuntime();
	}

	@Override
	public boolean isGroup() {
		return true;
	}
}
