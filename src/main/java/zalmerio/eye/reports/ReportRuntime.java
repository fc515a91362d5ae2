/*
 * Reads and writes a report run as an XML tree. setConfiguration fills the basic attributes, then
 * the execution info, then builds each sub-report runtime from its element, and getConfiguration
 * writes the same parts back. saveData and loadData move that tree to and from runtime.xml in the
 * base directory. The base directory must therefore be set before loading, because sub-report
 * directories are derived from it. mergeRuntimes folds several runs into one that spans them all,
 * pairing sub-reports by id and handing each group to its own merge.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

/**
 * One run of a report: its times, status and the runtimes of its sub-reports. It is saved as
 * runtime.xml in its base directory (data/&lt;id&gt; under the report folder).
 * @see Report
 */
public class ReportRuntime implements XmlCofingFile
{
	public static final String REPORT_RUNTIME_TAG = "ReportRuntime";
	public static final String RUNTIME_FILE = "runtime.xml";
	public static final String ATT_ID = "id";
	public static final String ATT_RUNNING_TIME = "runningTime";
	public static final String ATT_START_TIME = "startTime";
	public static final String ATT_END_TIME = "endTime";
	public static final String ATT_STATUS = "status";
	public static final String ATT_TEMPLATE_ID = "templateId";
	public static final String ATT_CLASS_KEY = "classKey";

	protected static Logger log = Logger.getLogger(ReportRuntime.class);

	/**
	 * Null until read from XML or set; while it is null, getConfiguration writes no id attribute.
	 */
	protected String id = null;
	protected long runningTime = 0;
	protected long startTime = 0;
	protected long endTime = 0;
	/* 0 - success, 1 - warning, 2 - error */
	protected int status = 0;
	protected String templateId = "";
	/**
	 * Set this before loading, so that sub-report runtimes can be given directories under it.
	 */
	protected File baseFile;
	protected SubReportRuntime[] subReports = null;
	/**
	 * Kept only in memory: getConfiguration never writes these, so they must be set again after
	 * loading, and mergeRuntimes carries over only the source report.
	 */
	protected transient Report sourceReport;
	protected transient ReportRuntime parentReportRuntime;
	protected ExecutionInfo executionInfo;

	public void setConfiguration(Element elem)
	{
		setConfiguration(elem, null);
	}

	public void setConfiguration(Element elem, ReportRuntimeQuery query)
	{
		// A null element leaves every field as it was.
		if (elem == null)
			return;
		setBasicConfiguration(elem);
		// Only the first execution info child is read, and without one the current info stays. It
		// is set before the sub-reports are built because each sub-report receives it.
		List infos = XMLUtil.getChildsElementsByTagName(elem, ExecutionInfo.EXECUTION_INFO_TAG);
		if (infos.size() > 0)
		{
			ExecutionInfo info = new ExecutionInfo();
			info.setConfiguration((Element)infos.get(0));
			setExecutionInfo(info);
		}
		setSubReportsConfiguration(elem, query);
	}

	public void setBasicConfiguration(Element elem)
	{
		// A missing id attribute keeps the current id, while every other missing attribute resets
		// its field to 0 or the empty string.
		setId(XMLUtil.getAttribute(elem, ATT_ID, getId()));
		setRunningTime(XMLUtil.getAttribute(elem, ATT_RUNNING_TIME, 0L));
		setStartTime(XMLUtil.getAttribute(elem, ATT_START_TIME, 0L));
		setEndTime(XMLUtil.getAttribute(elem, ATT_END_TIME, 0L));
		setStatus(XMLUtil.getAttribute(elem, ATT_STATUS, 0));
		setTemplateId(XMLUtil.getAttribute(elem, ATT_TEMPLATE_ID, ""));
	}

	/**
	 * Each sub-report runtime is created by its class key and reads from its own directory (named by
	 * its id), or from this runtime's directory when it uses the parent's.
	 */
	protected void setSubReportsConfiguration(Element elem, ReportRuntimeQuery query)
	{
		List list = XMLUtil.getChildsElementsByTagName(elem, SubReportRuntime.SUB_REPORT_RUNTIME_TAG);
		List result = new ArrayList();
		for (int i = 0; i < list.size(); i++)
		{
			Element e = (Element)list.get(i);
			// An empty or missing class key, or a null result from the resource manager, falls
			// back to a plain SubReportRuntime.
			String cls = e.getAttribute(SubReportRuntime.CLASS_KEY);
			SubReportRuntime sub = null;
			if (cls != null && cls.length() > 0)
				sub = (SubReportRuntime)ClassResourceManager.createObject(cls);
			if (sub == null)
				sub = new SubReportRuntime();
			String subId = e.getAttribute(SubReportRuntime.ATT_ID);
			// Without a base directory the new sub-report is given none. Example: base data/7 and
			// sub id s1 give data/7/s1, unless the sub-report uses its parent's directory or has
			// no id.
			if (getBaseFile() != null)
			{
				if (sub.useParentBaseFile() || subId == null || subId.length() == 0)
					sub.setBaseFile(getBaseFile());
				else
					sub.setBaseFile(new File(getBaseFile(), subId));
			}
			// The sub-report shares this runtime's execution info object; it is set before the
			// sub-report's own configuration runs, so its element can still replace it.
			sub.setExecutionInfo(getExecutionInfo());
			// Without a query the one-argument form is used, which the runtime classes that read
			// more than the base data override.
			if (query == null)
				sub.setConfiguration(e);
			else
				sub.setConfiguration(e, query);
			result.add(sub);
		}
		// The array is replaced on every load, so sub-reports from an earlier load do not survive.
		subReports = (SubReportRuntime[])result.toArray(new SubReportRuntime[result.size()]);
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(REPORT_RUNTIME_TAG);
		// The runtime class name is stored under classKey; setSubReportsConfiguration reads a
		// class key from each sub-report element to choose which class to create.
		elem.setAttribute(ATT_CLASS_KEY, getClass().getName());
		if (getId() != null)
			elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(ATT_RUNNING_TIME, String.valueOf(getRunningTime()));
		elem.setAttribute(ATT_START_TIME, String.valueOf(getStartTime()));
		elem.setAttribute(ATT_END_TIME, String.valueOf(getEndTime()));
		elem.setAttribute(ATT_STATUS, String.valueOf(getStatus()));
		if (getTemplateId() != null)
			elem.setAttribute(ATT_TEMPLATE_ID, getTemplateId());
		if (subReports != null)
		{
			for (int i = 0; i < subReports.length; i++)
			{
				// Null slots are skipped, so the written element may hold fewer sub-reports than
				// the array.
				if (subReports[i] != null)
					elem.appendChild(subReports[i].getConfiguration(doc));
			}
		}
		if (executionInfo != null)
		{
			Element e = executionInfo.getConfiguration(doc);
			if (e != null)
				elem.appendChild(e);
		}
		return elem;
	}

	/**
	 * Writes runtime.xml into the base directory. Does nothing without a base directory.
	 */
	public void saveData()
	{
		if (getBaseFile() == null)
		{
			log.error("Cannot save report runtime " + getId() + ": no base directory");
			return;
		}
		try
		{
			// Missing parent directories are created too; a failure here or during writing is only
			// logged, and the caller is not told.
			if (!getBaseFile().exists())
				getBaseFile().mkdirs();
			Document doc = XMLUtil.buildXml();
			doc.appendChild(getConfiguration(doc));
			XMLUtil.saveXml(doc, new File(getBaseFile(), RUNTIME_FILE));
		}
		catch (Exception e)
		{
			log.error("Failed to save report runtime " + getId() + " to " + getBaseFile(), e);
		}
	}

	public void loadData()
	{
		// With no base directory, File(null, name) resolves runtime.xml against the working
		// directory.
		loadData(new File(getBaseFile(), RUNTIME_FILE), null);
	}

	/**
	 * Reads the runtime from the given file (runtime.xml). An unreadable file is logged and leaves
	 * the runtime as it is.
	 */
	public void loadData(File f, ReportRuntimeQuery query)
	{
		try
		{
			Document doc = XMLUtil.parseXML(f);
			// An empty document leaves the runtime untouched. With a query, the two-argument
			// setConfiguration is used so that the query reaches the sub-report runtimes.
			if (doc != null && doc.getDocumentElement() != null)
			{
				if (query == null)
					setConfiguration(doc.getDocumentElement());
				else
					setConfiguration(doc.getDocumentElement(), query);
			}
		}
		catch (Exception e)
		{
			log.error("Failed to load report runtime from " + f, e);
		}
	}

	/**
	 * Merges the given runtimes (sorted by start time) into one that spans all of them: the
	 * earliest start, the latest end, the worst status and every sub-report runtime merged with
	 * the ones of the same id.
	 */
	public ReportRuntime mergeRuntimes(ReportRuntime[] runtimes)
	{
		// Empty input returns this runtime. A single runtime is returned itself, not copied, so
		// changes to the result reach the caller's object.
		if (runtimes == null || runtimes.length == 0)
			return this;
		if (runtimes.length == 1)
			return runtimes[0];
		ReportRuntime result = null;
		try
		{
			// A new instance of the same class keeps subclass behaviour; if it cannot be created,
			// a plain ReportRuntime is used.
			result = (ReportRuntime)getClass().newInstance();
		}
		catch (Exception e)
		{
			result = new ReportRuntime();
		}
		// Identity, directory, source report and template come from this runtime, not from the
		// merged ones.
		result.setId(getId());
		result.setBaseFile(getBaseFile());
		result.setSourceReport(getSourceReport());
		result.setTemplateId(getTemplateId());
		long start = 0;
		long end = 0;
		int st = 0;
		ExecutionInfo info = null;
		List ids = new ArrayList();
		for (int i = 0; i < runtimes.length; i++)
		{
			ReportRuntime r = runtimes[i];
			if (r == null)
				continue;
			// Takes the earliest positive start, since any value is accepted while start is still
			// 0. Example: starts 0, 500, 300 move start to 0, then 500, then 300.
			if (start == 0 || (r.getStartTime() > 0 && r.getStartTime() < start))
				start = r.getStartTime();
			if (r.getEndTime() > end)
				end = r.getEndTime();
			// Running time is the largest single value, not a sum, because the fresh result starts
			// at 0.
			if (r.getRunningTime() > result.getRunningTime())
				result.setRunningTime(r.getRunningTime());
			// A higher status is worse (0 success, 1 warning, 2 error), so the maximum wins.
			if (r.getStatus() > st)
				st = r.getStatus();
			if (r.getExecutionInfo() != null)
				info = (info == null) ? r.getExecutionInfo() : info.mergeExecutionInfo(r.getExecutionInfo());
			SubReportRuntime[] subs = r.getSubReports();
			// Collects the distinct sub-report ids in first-seen order, which becomes the order of
			// the merged sub-reports; a null id counts as one id.
			for (int j = 0; subs != null && j < subs.length; j++)
			{
				if (subs[j] != null && !ids.contains(subs[j].getId()))
					ids.add(subs[j].getId());
			}
		}
		List merged = new ArrayList();
		for (int k = 0; k < ids.size(); k++)
		{
			String subId = (String)ids.get(k);
			List same = new ArrayList();
			for (int i = 0; i < runtimes.length; i++)
			{
				SubReportRuntime[] subs = (runtimes[i] != null) ? runtimes[i].getSubReports() : null;
				for (int j = 0; subs != null && j < subs.length; j++)
				{
					// Null ids match only null ids, the same way they were collected.
					if (subs[j] != null && (subId == null ? subs[j].getId() == null : subId.equals(subs[j].getId())))
						same.add(subs[j]);
				}
			}
			SubReportRuntime[] arr = (SubReportRuntime[])same.toArray(new SubReportRuntime[same.size()]);
			// The list is never empty, because every id came from at least one sub-report; the
			// first one's merge builds the combined runtime.
			merged.add(arr[0].mergeRuntimes(arr));
		}
		result.setStartTime(start);
		result.setEndTime(end);
		result.setStatus(st);
		result.setExecutionInfo(info);
		result.setSubReports((SubReportRuntime[])merged.toArray(new SubReportRuntime[merged.size()]));
		return result;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public long getRunningTime()
	{
		return runningTime;
	}

	public void setRunningTime(long runningTime)
	{
		this.runningTime = runningTime;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(String templateId)
	{
		this.templateId = templateId;
	}

	public File getBaseFile()
	{
		return baseFile;
	}

	public void setBaseFile(File baseFile)
	{
		this.baseFile = baseFile;
	}

	public SubReportRuntime[] getSubReports()
	{
		return subReports;
	}

	public void setSubReports(SubReportRuntime[] subReports)
	{
		this.subReports = subReports;
	}

	public Report getSourceReport()
	{
		return sourceReport;
	}

	public void setSourceReport(Report sourceReport)
	{
		this.sourceReport = sourceReport;
	}

	public ReportRuntime getParentReportRuntime()
	{
		return parentReportRuntime;
	}

	public void setParentReportRuntime(ReportRuntime parentReportRuntime)
	{
		this.parentReportRuntime = parentReportRuntime;
	}

	public ExecutionInfo getExecutionInfo()
	{
		return executionInfo;
	}

	public void setExecutionInfo(ExecutionInfo executionInfo)
	{
		this.executionInfo = executionInfo;
	}
}
