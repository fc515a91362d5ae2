/*
 * Carries one case of an aggregation report: its id, aggregation conf, display and status rules,
 * and the result it builds. It also saves these to XML and loads them back. The generator first
 * sets the runtime and itself on each task, may then fold tasks with the same merge key into one,
 * and then runs each task. Subclasses implement run and can use updateAggregationConf,
 * updateAggCaseResult and updateStatus to shape the conf and the result. The result is kept per
 * runtime and cleared when the runtime changes, and stop reaches the running aggregation through
 * mgr.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggJobStatusHandler;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.AggregationConfBuilder;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.eye.util.XMLUtil;

/**
 * A report task that computes one case of an aggregation report: it aggregates a source (a log, a
 * transaction paradigm) with its aggregation conf and registers an AggCaseResult in the
 * AggSubReportRuntime. Tasks over the same source with the same merge key can be merged into one
 * pass (see AggSubReportGenerator).
 */
public abstract class AggCaseTask extends ReportTask
{
	public static final String CASE_ID_ATT = "caseId";
	public static final String USE_IN_MERGE_ATT = "useInMerge";

	/* the time span up to which an automatic distribution is by minutes (6 hours) */
	protected static final long AUTO_MINUTES_SPAN = 1000L * 60 * 60 * 6;
	/* the time span up to which an automatic distribution is by hours (7 days) */
	protected static final long AUTO_HOURS_SPAN = 1000L * 60 * 60 * 24 * 7;

	protected String caseId = "";
	protected AggregationConf conf;
	protected AggCaseDisplayRule displayRule;
	protected AggCaseStatusRule statusRule;
	/**
	 * This flag is saved as useInMerge and is true unless the XML says otherwise.
	 */
	protected boolean useInMerge = true;
	/* the result of the current runtime; built once per runtime */
	protected transient AggCaseResult result;
	/* the aggregation that is running now, stopped by stop() */
	protected transient AggregationManager mgr;

	public abstract void run(JobStatus jobStatus);

	public String getCaseId()
	{
		return caseId;
	}

	public void setCaseId(String caseId)
	{
		this.caseId = caseId;
	}

	public AggregationConf getConf()
	{
		return conf;
	}

	public void setConf(AggregationConf conf)
	{
		this.conf = conf;
	}

	public AggCaseResult getResult()
	{
		return result;
	}

	public void setResult(AggCaseResult result)
	{
		this.result = result;
	}

	public AggCaseDisplayRule getDisplayRule()
	{
		return displayRule;
	}

	public void setDisplayRule(AggCaseDisplayRule displayRule)
	{
		this.displayRule = displayRule;
	}

	public AggCaseStatusRule getStatusRule()
	{
		return statusRule;
	}

	public void setStatusRule(AggCaseStatusRule statusRule)
	{
		this.statusRule = statusRule;
	}

	public boolean isUseInMerge()
	{
		return useInMerge;
	}

	public void setUseInMerge(boolean useInMerge)
	{
		this.useInMerge = useInMerge;
	}

	/**
	 * A new runtime drops the result built for the previous one.
	 */
	public void setSubReportRuntime(SubReportRuntime subReportRuntime)
	{
		// The check must run before super stores the new runtime. Passing the same runtime again
		// keeps the result already built.
		if (subReportRuntime != this.subReportRuntime)
			result = null;
		super.setSubReportRuntime(subReportRuntime);
	}

	public AggSubReport getAggSubReport()
	{
		// This is null until a generator is set, which the sub-report generator does before it
		// runs its tasks.
		return (getGenerator() != null) ? (AggSubReport)getGenerator().getSubReport() : null;
	}

	public AggSubReportRuntime getAggSubReportRuntime()
	{
		return (AggSubReportRuntime)getSubReportRuntime();
	}

	/**
	 * Tasks with the same non-null key run as one merged task. Null keeps this task out of merging.
	 */
	public String getMergeKey()
	{
		return null;
	}

	/**
	 * Returns the task that runs this task and the given one together.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task)
	{
		// The base returns this task unchanged. The generator adds a merged task only when the
		// fold gives back some other object, so a subclass must return a new task to take part in
		// merging.
		return this;
	}

	/**
	 * The definition of this case in the sub-report.
	 */
	public AggCaseDefinition getCaseDefinition()
	{
		AggSubReport subReport = getAggSubReport();
		if (subReport == null)
			return null;
		// Cases are searched before all report types. An id found in both lists resolves to the
		// entry in cases, even if another definition with that id comes earlier in the full list.
		AggCaseDefinition def = subReport.getCaseById(getCaseId());
		return (def != null) ? def : subReport.getReportTypeById(getCaseId());
	}

	protected AggCaseResult createDefaultAggCaseResult()
	{
		AggCaseResult aggCaseResult = new AggCaseResult();
		// Without a display rule, the limit is left as the new AggCaseResult sets it.
		if (displayRule != null)
			aggCaseResult.setResultsToDisplay(displayRule.getResultsToDisplay());
		return aggCaseResult;
	}

	/**
	 * A new result named by the case definition, with the source info of this task.
	 */
	protected AggCaseResult createAggCaseResult()
	{
		AggCaseResult aggCaseResult = createDefaultAggCaseResult();
		// The definition is null when no generator is set, and the result then gets only the id.
		updateCaseResult(aggCaseResult, getCaseDefinition());
		AggSourceInfo sourceInfo = createSourceInfo();
		updateSourceInfo(sourceInfo);
		aggCaseResult.setSourceInfo(sourceInfo);
		return aggCaseResult;
	}

	/**
	 * Builds the result of this task when it has none yet.
	 */
	public void updateAggCaseResult()
	{
		// Repeated calls within one runtime return without rebuilding. Only setSubReportRuntime
		// with a different runtime, or setResult(null), makes the next call build the result anew.
		if (result == null)
			result = createAggCaseResult();
	}

	protected void updateCaseResult(AggCaseResult result, AggCaseDefinition def)
	{
		if (result == null)
			return;
		result.setId(getCaseId());
		if (def != null)
		{
			result.setName(def.getName());
			result.setDesc(def.getDesc());
		}
	}

	protected AggSourceInfo createSourceInfo()
	{
		return new AggSourceInfo();
	}

	/**
	 * This is an empty hook; subclasses fill in the source info before it is attached to the
	 * result.
	 */
	protected void updateSourceInfo(AggSourceInfo sourceInfo)
	{
	}

	/**
	 * Sets the result's status from the status rule (0 without a rule).
	 */
	public void updateStatus(AggCaseResult result)
	{
		// A rule with both thresholds below 0 also yields 0.
		if (result != null)
			result.setStatus((statusRule != null) ? statusRule.getStatus(result.getTotal()) : 0);
	}

	/**
	 * Applies the report's time distribution (days, hours, minutes or automatic by the length of
	 * its time rule) and CPU limit to the aggregation conf.
	 */
	protected void updateAggregationConf(AggregationConf conf, AggReport report)
	{
		if (conf == null || report == null)
			return;
		int dis = report.getDataDis();
		// Worked cases: a span of exactly 6 hours gives minutes, 2 days gives hours, and 8 days
		// gives days. A rule without two bounds gives -1, which falls through to hours.
		if (dis == Report.AUTOMATIC_DIS)
		{
			long span = getTimeRuleSpan(report.getTimeRule());
			if (span > 0 && span <= AUTO_MINUTES_SPAN)
				dis = Report.MINUTES_DIS;
			else if (span > AUTO_HOURS_SPAN)
				dis = Report.DAYS_DIS;
			else
				dis = Report.HOURS_DIS;
		}
		// Any other value leaves the conf's distribution flags as they are. These three values set
		// exactly one flag and clear the other two.
		if (dis == Report.DAYS_DIS || dis == Report.HOURS_DIS || dis == Report.MINUTES_DIS)
		{
			conf.setDayDis(dis == Report.DAYS_DIS);
			conf.setHourDis(dis == Report.HOURS_DIS);
			conf.setMinDis(dis == Report.MINUTES_DIS);
		}
		if (report.getCpuLimitation() != null)
			conf.setCpuLimit(report.getCpuLimitation().getCpuLimit());
	}

	/**
	 * The length of the first date filter of the rule in ms, or -1 when it has no two bounds.
	 */
	protected static long getTimeRuleSpan(FilterCollection timeRule)
	{
		if (timeRule == null)
			return -1;
		// Only the first date filter counts. A reversed range gives a negative span, which the
		// automatic distribution treats like a missing span and maps to hours.
		List list = timeRule.getByName(DateFilter.DATE_FILTER_NAME);
		if (list == null || list.size() == 0)
			return -1;
		DateFilter df = (DateFilter)list.get(0);
		if (df.getMinDate() == null || df.getMaxDate() == null)
			return -1;
		return df.getMaxDate().getTime() - df.getMinDate().getTime();
	}

	/**
	 * True when the task's conf computes only the totals, without time frames.
	 */
	protected boolean onlyTotal()
	{
		return onlyTotal(conf);
	}

	protected boolean onlyTotal(AggregationConf conf)
	{
		// A null conf counts as totals only.
		return conf == null || (!conf.isMinDis() && !conf.isHourDis() && !conf.isDayDis());
	}

	protected JobStatusHandler createJobStatusHandler(String message, JobStatus status)
	{
		return new AggJobStatusHandler(message, status);
	}

	public void stop()
	{
		super.stop();
		// mgr is read and stopped under the task's own lock, after the base stop has run.
		synchronized (this)
		{
			if (mgr != null)
				mgr.stop();
		}
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		if (elem == null)
			return;
		// A missing caseId keeps the current id, but a missing useInMerge resets the flag to true.
		setCaseId(XMLUtil.getAttribute(elem, CASE_ID_ATT, getCaseId()));
		setUseInMerge(XMLUtil.getAttribute(elem, USE_IN_MERGE_ATT, true));
		Element confElem = XMLUtil.getFirstElementByTagName(elem, AggregationConfBuilder.AGGREGATION_CONF);
		// A missing conf element, display rule or status rule leaves the current one in place.
		// Only the first DisplayRule child and the first StatusRule child are read.
		if (confElem != null)
			setConf(AggregationConfBuilder.createAggregationConf(confElem));
		List list = XMLUtil.getChildsElementsByTagName(elem, AggCaseDisplayRule.DISPLAY_RULE_TAG);
		if (list.size() > 0)
		{
			displayRule = new AggCaseDisplayRule();
			displayRule.setConfiguration((Element)list.get(0));
		}
		list = XMLUtil.getChildsElementsByTagName(elem, AggCaseStatusRule.STATUS_RULE_TAG);
		if (list.size() > 0)
		{
			statusRule = new AggCaseStatusRule();
			statusRule.setConfiguration((Element)list.get(0));
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(CASE_ID_ATT, getCaseId());
		elem.setAttribute(USE_IN_MERGE_ATT, String.valueOf(useInMerge));
		if (conf != null)
		{
			Element confElem = AggregationConfBuilder.createAggregationConfElement(conf, doc);
			// A conf that the builder turns into no element is left out of the saved XML.
			if (confElem != null)
				elem.appendChild(confElem);
		}
		if (displayRule != null)
			elem.appendChild(displayRule.getConfiguration(doc));
		if (statusRule != null)
			elem.appendChild(statusRule.getConfiguration(doc));
		return elem;
	}
}
