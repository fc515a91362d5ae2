/*
 * Holds one search hit for display. It keeps the underlying record, its source reference and
 * parsed date, four prepared HTML renderings (full and short, each with and without analytics),
 * and view state such as the collapsed and long-record flags. Callers set the renderings one by
 * one and can drop all four together with clearRecordDisplayHtml. The manager reference is
 * transient, so it is null after deserialization and must be set again. clone is shallow, so a
 * copy shares the record, date and reference objects with the source.
 */
package zalmerio.eye.search.ui;

import java.io.Serializable;
import java.util.Date;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

/**
 * Holds a search result record together with its display data.
 */
public class SearchResultRecord implements Cloneable, Serializable {

	private static final long serialVersionUID = 1397583328181186196L;

	protected String logId;

	protected Record record;

	protected String recordDisplayHtml;

	protected String recordDisplayHtmlWithoutAnalytics;
	
	protected String recordDisplayHtmlShort;
	
	protected String recordDisplayHtmlShortWithoutAnalytics;

	/**
	 * Excluded from serialization, so a deserialized copy has no manager until setLbm is called.
	 */
	protected transient LogBrowsingManager lbm;

	protected Date recordDate;

	/**
	 * Defaults to 0 until a caller sets it.
	 */
	protected int dateColumnIndex;

	protected String recordsDateStr;

	protected DataReference dataReference;

	// Risk level of the record
	protected int riskLevel;

	protected boolean longRecord = false;

	/**
	 * Records start collapsed.
	 */
	protected boolean collapsed = true;

	protected GridValueWrapper linkWrapper;

	// True if containing a dashboard analysis
	protected boolean containsDashboardAnalysis = false;

	public SearchResultRecord() {
		
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}

	public String getRecordDisplayHtml() {
		return recordDisplayHtml;
	}

	public void setRecordDisplayHtml(String recordDisplayHtml) {
		this.recordDisplayHtml = recordDisplayHtml;
	}

	public String getRecordDisplayHtmlWithoutAnalytics() {
		return recordDisplayHtmlWithoutAnalytics;
	}

	public void setRecordDisplayHtmlWithoutAnalytics(
			String recordDisplayHtmlWithoutAnalytics) {
		this.recordDisplayHtmlWithoutAnalytics = recordDisplayHtmlWithoutAnalytics;
	}

	public String getRecordDisplayHtmlShort() {
		return recordDisplayHtmlShort;
	}

	public void setRecordDisplayHtmlShort(String recordDisplayHtmlShort) {
		this.recordDisplayHtmlShort = recordDisplayHtmlShort;
	}	
	
	public String getRecordDisplayHtmlShortWithoutAnalytics() {
		return recordDisplayHtmlShortWithoutAnalytics;
	}

	public void setRecordDisplayHtmlShortWithoutAnalytics(
			String recordDisplayHtmlShortWithoutAnalytics) {
		this.recordDisplayHtmlShortWithoutAnalytics = recordDisplayHtmlShortWithoutAnalytics;
	}

	/**
	 * Clears every rendering together so no stale short or full form outlives the others.
	 */
	public void clearRecordDisplayHtml() {
		this.recordDisplayHtml = null;
		this.recordDisplayHtmlWithoutAnalytics = null;
		this.recordDisplayHtmlShort = null;
		this.recordDisplayHtmlShortWithoutAnalytics = null;
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	public Date getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(Date recordDate) {
		this.recordDate = recordDate;
	}

	public int getDateColumnIndex() {
		return dateColumnIndex;
	}

	public void setDateColumnIndex(int dateColumnIndex) {
		this.dateColumnIndex = dateColumnIndex;
	}

	public String getRecordsDateStr() {
		return recordsDateStr;
	}

	public void setRecordsDateStr(String recordsDateStr) {
		this.recordsDateStr = recordsDateStr;
	}

	public DataReference getDataReference() {
		return dataReference;
	}

	public void setDataReference(DataReference dataReference) {
		this.dataReference = dataReference;
	}

	public int getRiskLevel() {
		return riskLevel;
	}

	public void setRiskLevel(int riskLevel) {
		this.riskLevel = riskLevel;
	}

	public boolean isLongRecord() {
		return longRecord;
	}

	public void setLongRecord(boolean longRecord) {
		this.longRecord = longRecord;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}

	public GridValueWrapper getLinkWrapper() {
		return linkWrapper;
	}

	public void setLinkWrapper(GridValueWrapper linkWrapper) {
		this.linkWrapper = linkWrapper;
	}

	public boolean isContainsDashboardAnalysis() {
		return containsDashboardAnalysis;
	}

	public void setContainsDashboardAnalysis(boolean containsDashboardAnalysis) {
		this.containsDashboardAnalysis = containsDashboardAnalysis;
	}

	/**
	 * Copies fields one to one through Object.clone, so both records point to the same Record,
	 * Date, reference and wrapper objects. Any exception is swallowed and null is returned.
	 */
	public Object clone() {
		SearchResultRecord result = null;
		try {
			result = (SearchResultRecord) super.clone();
		} catch (Exception e) {
		}
		return result;
	}

}
