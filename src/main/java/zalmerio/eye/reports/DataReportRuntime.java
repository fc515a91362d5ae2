/*
 * Records one branch's run result and saves it as a DataReportRuntime XML element. It is filled
 * either from a branch with setDataReport, which copies the branch's id, log id and filter id, or
 * from saved XML with setConfiguration. Status, relative path and record count are always written,
 * and the log and filter ids only when not null. The branch, its sub-report runtime and its log
 * manager are transient links that never go into the XML, so they stay null after reading until
 * they are set again.
 */
package zalmerio.eye.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.util.XMLUtil;

/**
 * The result of one DataReport branch: the copy of its log saved under the sub-report runtime
 * (relativePath), the number of records it holds and its status (0 - success, 1 - warning, 2 -
 * error).
 */
public class DataReportRuntime implements XmlCofingFile
{
	public static final String DATA_REPORT_RUNTIME_TAG = "DataReportRuntime";
	public static final String ATT_ID = "id";
	public static final String ATT_LOG_ID = "logId";
	public static final String ATT_FILTER_ID = "filterId";
	public static final String ATT_STATUS = "status";
	public static final String ATT_RELATIVE_PATH = "relativePath";
	public static final String ATT_NUMBER_OF_RECORDS = "numberOfRecords";

	protected String id = "";
	protected String logId = null;
	protected String filterId = null;
	protected int status = 0;
	protected String relativePath = "";
	protected int numberOfRecords = 0;
	protected transient DataReport dataReport;
	protected transient SubReportRuntime subReportRuntime;
	protected transient LogBrowsingManager lbm;

	public void setConfiguration(Element elem)
	{
		if (elem == null)
			return;
		setId(XMLUtil.getAttribute(elem, ATT_ID, ""));
		// logId and filterId have no public setters; only this method and setDataReport change
		// them.
		logId = XMLUtil.getAttribute(elem, ATT_LOG_ID, null);
		filterId = XMLUtil.getAttribute(elem, ATT_FILTER_ID, null);
		// A missing status or record count reads as 0, and a missing relative path as empty.
		setStatus(XMLUtil.getAttribute(elem, ATT_STATUS, 0));
		setRelativePath(XMLUtil.getAttribute(elem, ATT_RELATIVE_PATH, ""));
		setNumberOfRecords(XMLUtil.getAttribute(elem, ATT_NUMBER_OF_RECORDS, 0));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(DATA_REPORT_RUNTIME_TAG);
		elem.setAttribute(ATT_ID, getId());
		if (getLogId() != null)
			elem.setAttribute(ATT_LOG_ID, getLogId());
		if (getFilterId() != null)
			elem.setAttribute(ATT_FILTER_ID, getFilterId());
		// Ints are stored as decimal text, so status 2 becomes 2 in the attribute and
		// setConfiguration reads it back as an int.
		elem.setAttribute(ATT_STATUS, String.valueOf(getStatus()));
		elem.setAttribute(ATT_RELATIVE_PATH, getRelativePath());
		elem.setAttribute(ATT_NUMBER_OF_RECORDS, String.valueOf(getNumberOfRecords()));
		return elem;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getLogId()
	{
		return logId;
	}

	public String getFilterId()
	{
		return filterId;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getRelativePath()
	{
		return relativePath;
	}

	public void setRelativePath(String relativePath)
	{
		this.relativePath = relativePath;
	}

	public int getNumberOfRecords()
	{
		return numberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords)
	{
		this.numberOfRecords = numberOfRecords;
	}

	public DataReport getDataReport()
	{
		return dataReport;
	}

	/**
	 * Takes the id, log and filter of the branch.
	 */
	public void setDataReport(DataReport dataReport)
	{
		this.dataReport = dataReport;
		// A null branch is stored, but id, log id and filter id stay as they were.
		if (dataReport != null)
		{
			// These values overwrite any loaded from XML, so calling setDataReport after
			// setConfiguration leaves the branch's ids in place.
			id = dataReport.getId();
			logId = dataReport.getLogId();
			filterId = dataReport.getFilterId();
		}
	}

	public SubReportRuntime getSubReportRuntime()
	{
		return subReportRuntime;
	}

	public void setSubReportRuntime(SubReportRuntime subReportRuntime)
	{
		this.subReportRuntime = subReportRuntime;
	}

	public LogBrowsingManager getLbm()
	{
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm)
	{
		// Held only in memory; getConfiguration never writes it.
		this.lbm = lbm;
	}
}
