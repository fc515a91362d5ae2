/*
 * Runs a log monitor check. execute registers the run, calls check, saves the result and the temp
 * configuration, and fires an event when asked. check uses the injected log browsing manager or
 * opens one by logId, applies the filter, counts matching records chunk by chunk and compares the
 * count with recordsAmount. The log position moves only inside check, and the temp configuration
 * save in execute makes it last; update copies positions from another LogVerifier. stop sets a
 * flag that is read between chunks and cancels the injected manager.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.linear.LinearRecordsResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

/**
 * A monitor of one log: it counts the records of the log that match its filter (one filter id, or
 * several separated by ',') and fails by its rule:
 * <ul>
 * <li>RULE_MORE_THAN (0): failure when more than recordsAmount records matched (with 0, any record
 * is an alert),</li>
 * <li>RULE_LESS_THAN (1): failure when fewer than recordsAmount records matched (an expected message
 * is missing).</li>
 * </ul>
 * With runFromLastLocation each check starts at the log position the last check ended at
 * (dataRef), so each record is checked once. The position is kept in the verifier's temp
 * configuration; the previous one (prevDataRef) is restored by tasks that fail to deliver.
 */
public class LogVerifier extends Verifier
{
	private static final long serialVersionUID = -1858361468003440871L;

	public static final String LOG_VERIFIER_TYPE = "LogVerifier";

	public static final int RULE_MORE_THAN = 0;
	public static final int RULE_LESS_THAN = 1;

	public static final String ATT_LOG_ID = "logId";
	public static final String ATT_LOG_FILTER_ID = "logFilterId";
	public static final String ATT_LOG_MONITOR_TYPE = "logMonitorType";
	public static final String ATT_RULE_TYPE = "ruleType";
	public static final String ATT_RECORDS_AMOUNT = "recordsAmount";
	public static final String ATT_RUN_FROM_LAST_LOCATION = "runFromLastLocation";
	public static final String ATT_DATA_REF = "dataRef";
	public static final String ATT_PREV_DATA_REF = "prevDataRef";
	public static final String ATT_FAIL_TASK_EXEC_POLICY = "failTaskExecPolicy";
	public static final String ATT_POSITIVE_ALERT_POLICY = "positiveAlertPolicy";

	/** number of records read in one query while counting */
	public static final int RECORDS_CHUNK = 1000;

	protected String logId = "";
	protected String logFilterId = "";
	/**
	 * Loaded and saved with the configuration, but check never reads it.
	 */
	protected String logMonitorType = "rules";
	protected int ruleType = RULE_MORE_THAN;
	protected int recordsAmount = 0;
	protected boolean runFromLastLocation = true;
	protected String dataRef = "";
	protected String prevDataRef = "";
	/**
	 * Only stored, loaded and saved by this class; nothing here acts on it.
	 */
	protected int failTaskExecPolicy = 3;
	/**
	 * Only stored, loaded and saved by this class; nothing here acts on it.
	 */
	protected int positiveAlertPolicy = 0;

	/**
	 * Set through setLogBrowsingManager. When it is null, check opens its own manager for each run
	 * and disposes of it afterwards; as a transient field it is not serialized.
	 */
	protected transient LogBrowsingManager lbm = null;
	/**
	 * Cleared at the start of each execute and tested before each chunk query, so a stop takes
	 * effect before the next chunk is read.
	 */
	protected transient boolean stopped = false;
	/** the name of the log, known after a check */
	protected transient String logName = null;

	public LogVerifier()
	{
		super();
		// Sets the type so a new monitor counts as a log monitor before any configuration is read.
		setType(LOG_VERIFIER_TYPE);
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// Applied again after super.setConfiguration, so the type stays LOG_VERIFIER_TYPE whatever
		// the element held.
		setType(LOG_VERIFIER_TYPE);
		// Each attribute's default equals the field's initial value, so a missing attribute resets
		// the field to a fresh state instead of keeping the previous value.
		setLogId(XMLUtil.getAttribute(elem, ATT_LOG_ID, ""));
		setLogFilterId(XMLUtil.getAttribute(elem, ATT_LOG_FILTER_ID, ""));
		setLogMonitorType(XMLUtil.getAttribute(elem, ATT_LOG_MONITOR_TYPE, "rules"));
		setRuleType(XMLUtil.getAttribute(elem, ATT_RULE_TYPE, RULE_MORE_THAN));
		setRecordsAmount(XMLUtil.getAttribute(elem, ATT_RECORDS_AMOUNT, 0));
		setRunFromLastLocation(XMLUtil.getAttribute(elem, ATT_RUN_FROM_LAST_LOCATION, true));
		setDataRef(XMLUtil.getAttribute(elem, ATT_DATA_REF, ""));
		setPrevDataRef(XMLUtil.getAttribute(elem, ATT_PREV_DATA_REF, ""));
		setFailTaskExecPolicy(XMLUtil.getAttribute(elem, ATT_FAIL_TASK_EXEC_POLICY, 3));
		setPositiveAlertPolicy(XMLUtil.getAttribute(elem, ATT_POSITIVE_ALERT_POLICY, 0));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Null strings are written as empty, which matches the empty defaults setConfiguration
		// reads back.
		elem.setAttribute(ATT_LOG_ID, logId != null ? logId : "");
		elem.setAttribute(ATT_LOG_FILTER_ID, logFilterId != null ? logFilterId : "");
		elem.setAttribute(ATT_LOG_MONITOR_TYPE, logMonitorType != null ? logMonitorType : "");
		elem.setAttribute(ATT_RULE_TYPE, String.valueOf(ruleType));
		elem.setAttribute(ATT_RECORDS_AMOUNT, String.valueOf(recordsAmount));
		elem.setAttribute(ATT_RUN_FROM_LAST_LOCATION, String.valueOf(runFromLastLocation));
		elem.setAttribute(ATT_DATA_REF, dataRef != null ? dataRef : "");
		elem.setAttribute(ATT_PREV_DATA_REF, prevDataRef != null ? prevDataRef : "");
		elem.setAttribute(ATT_FAIL_TASK_EXEC_POLICY, String.valueOf(failTaskExecPolicy));
		elem.setAttribute(ATT_POSITIVE_ALERT_POLICY, String.valueOf(positiveAlertPolicy));
		return elem;
	}

	public VerifierResult execute(UserContext userContext) throws Exception
	{
		// Both shorter variants pass false for runInSeparateThread; the full variant ignores that
		// flag and always runs in the calling thread.
		return execute(userContext, false, false);
	}

	public VerifierResult execute(UserContext userContext, boolean doFireEvents) throws Exception
	{
		return execute(userContext, false, doFireEvents);
	}

	/**
	 * Runs the check in the calling thread (the job queue gives monitors their own workers). When
	 * the same monitor already runs, it waits for that run and returns its result if
	 * waitForFinishExecting is set, else it returns an empty result.
	 */
	public VerifierResult execute(UserContext userContext, boolean runInSeparateThread, boolean doFireEvents) throws Exception
	{
		// register refuses a second concurrent run of this monitor, and the refused caller either
		// waits or gets an empty result.
		if (!register(isWaitForFinishExecting()))
		{
			if (isWaitForFinishExecting())
			{
				synchronized (this)
				{
					// Checks once a second until getExternalResult is non-null; this wait has no
					// time limit.
					while (getExternalResult() == null)
						wait(1000);
				}
				return getExternalResult();
			}
			return createEmptyResult(userContext);
		}

		LogVerifierResult result = null;
		try
		{
			// Reset so that a stop from an earlier run does not end this run at once.
			stopped = false;
			addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Executing log monitor");
			status.addStatus("Checking log " + logId);
			// check moves dataRef and prevDataRef in memory only. They reach disk through
			// saveVerifierTempConfiguration below, so an exception before that line leaves the
			// stored position unchanged while the in-memory one has moved.
			result = check();
			result.setUpdateTime(System.currentTimeMillis());

			VerifierManager mgr = SiteManagment.getInstance().getVerifierManager();
			// The path is the same on every run of this monitor; mkdirs on the parent creates the
			// per-monitor results folder on the first run.
			String resultFile = VerifierManager.VERIFIERS_TEMP_DIR + getId() + "/" + VerifierManager.VERIFIER_RESULTS_DIR + "/" + getId() + ".xml";
			new File(resultFile).getParentFile().mkdirs();
			mgr.saveVerifierResult(result, getId(), resultFile);

			if (doFireEvents)
				fireEvent(new VerifierEvent(this, result));

			saveVerifierTempConfiguration(userContext);
		}
		finally
		{
			// Runs even when check throws, so the process info is removed and the run is
			// unregistered with a null result.
			removeProcessInfo();
			unRegister(result);
		}
		return result;
	}

	/**
	 * Counts the matching records from the start position and applies the rule. The new position
	 * (the end of what was read) becomes dataRef, the old one prevDataRef.
	 */
	protected LogVerifierResult check() throws Exception
	{
		LogVerifierResult result = (LogVerifierResult)createEmptyResult(null);
		// A null start means no stored position is used. Both runFromLastLocation set to false and
		// an empty dataRef lead to the query without a reference below, and the result records the
		// start key so tasks can export from the same place.
		String startRef = (runFromLastLocation && dataRef != null && dataRef.length() > 0) ? dataRef : null;
		result.setLogDataRef(startRef);

		// A local copy, so an injected manager is used but not disposed; only a manager opened
		// here is disposed in finally.
		LogBrowsingManager lbm = this.lbm;
		boolean ownLbm = false;
		if (lbm == null)
		{
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
			ownLbm = true;
		}
		if (lbm == null)
		{
			// Returns before dataRef and prevDataRef are touched, so the next run starts from the
			// same position.
			result.setStatus(VerifierResult.ERROR, "Log " + logId + " was not found");
			return result;
		}

		try
		{
			logName = lbm.getName();
			// The filter must be active before the first query so that only matching records are
			// counted.
			applyFilter(lbm);

			long count = 0;
			DataReference endRef = null;
			// With a start key the first chunk is read from that position; otherwise the manager's
			// query without a reference is used.
			LinearDataQuery query = startRef != null ? lbm.createQuery(RECORDS_CHUNK, 0, startRef) : lbm.createQuery(RECORDS_CHUNK, 4);
			while (!stopped)
			{
				RecordsResult records = lbm.getRecordsResult(query);
				// A null chunk counts as empty, which also ends the loop.
				int size = records != null ? records.size() : 0;
				count += size;
				// Keeps the last non-null end reference, so after the loop endRef points past the
				// last chunk that reported one.
				if (records instanceof LinearRecordsResult && ((LinearRecordsResult)records).getEndDataRef() != null)
					endRef = ((LinearRecordsResult)records).getEndDataRef();
				// A short chunk means the end was reached: with 2500 matches the chunks hold 1000,
				// 1000 and 500, and the loop stops after the third with count 2500. When the last
				// chunk is exactly full, one more query returning 0 ends the loop.
				if (size < RECORDS_CHUNK)
					break;
				// the next chunk follows the records just read
				query = lbm.createQuery(RECORDS_CHUNK, 0);
			}

			// If no chunk reported an end reference, for example when nothing matched, the
			// position is taken from the end of the log's default data source.
			if (endRef == null)
			{
				LinearDataSource source = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
				source.goEnd();
				endRef = source.getRef();
			}

			result.setNumberOfRecords(count);
			// RULE_LESS_THAN fails when the count is below recordsAmount, and any other ruleType
			// uses the more-than test. With recordsAmount 5, a count of 5 passes both rules, 6
			// fails the more-than rule and 4 fails the less-than rule.
			boolean failure = (ruleType == RULE_LESS_THAN) ? count < recordsAmount : count > recordsAmount;
			result.setStatus(failure ? VerifierResult.FAILURE : VerifierResult.SUCCESS,
					count + " matching records found in log " + lbm.getName());

			// prevDataRef gets the position stored before this run, even when runFromLastLocation
			// was off and that position was not used as the start.
			setPrevDataRef(dataRef);
			if (endRef != null)
				setDataRef(endRef.getKey());
			return result;
		}
		finally
		{
			if (ownLbm)
			{
				try
				{
					// Dispose errors are swallowed so they hide neither the returned result nor an
					// exception from the count.
					lbm.dispose();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Activates the monitor's filter on the log: one filter id, or a filter made of several ids
	 * separated by ','.
	 */
	protected void applyFilter(LogBrowsingManager lbm)
	{
		if (logFilterId == null || logFilterId.length() == 0)
			return;
		// Any comma makes a multi filter. The ids are not trimmed, so "a, b" yields "a" and " b".
		if (logFilterId.indexOf(",") != -1)
		{
			String[] filterIds = logFilterId.split(",");
			LinkedList filtersList = new LinkedList();
			for (int i = 0; i < filterIds.length; i++)
				filtersList.add(filterIds[i]);
			FilterCollection fc = FilterManager.createMultiFilter(lbm.getName(), lbm, filtersList);
			// When createMultiFilter returns null, no filter is added, yet filter activity is
			// still switched on below.
			if (fc != null)
				lbm.getFilterManager().addFilterCollection(fc);
		}
		else
		{
			lbm.getFilterManager().setActiveFilterId(logFilterId);
		}
		lbm.setFilterActivity(true);
	}

	public VerifierResult createEmptyResult(UserContext userContext) throws Exception
	{
		// The empty result ignores the user context and carries only this monitor as its source.
		LogVerifierResult result = new LogVerifierResult();
		result.setSource(this);
		return result;
	}

	/**
	 * The tasks get the log placeholders besides the monitor ones
	 */
	public TaskData createTaskData(VerifierResult res)
	{
		Properties prop = new Properties();
		prop.setProperty(XpoTask.LOG_ID_PROPERTY, logId != null ? logId : "");
		// logName is set only once check has opened the log, so a monitor that has not run yet
		// gives tasks no log name.
		if (logName != null)
			prop.setProperty(XpoTask.LOG_NAME_PROPERTY, logName);
		// The verifier and monitor properties get the same id, name and status, so both sets of
		// placeholders resolve to the same values.
		prop.setProperty(XpoTask.VERIFIER_ID_PROPERTY, getId());
		prop.setProperty(XpoTask.VERIFIER_NAME_PROPERTY, getName());
		prop.setProperty(XpoTask.MONITOR_ID_PROPERTY, getId());
		prop.setProperty(XpoTask.MONITOR_NAME_PROPERTY, getName());
		if (res != null)
		{
			// The status is written as its numeric value; a null message leaves STATUS_PROPERTY
			// unset.
			prop.setProperty(XpoTask.VERIFIER_STATUS_PROPERTY, String.valueOf(res.getStatus()));
			prop.setProperty(XpoTask.MONITOR_STATUS_PROPERTY, String.valueOf(res.getStatus()));
			if (res.getStatusMessage() != null)
				prop.setProperty(XpoTask.STATUS_PROPERTY, res.getStatusMessage());
		}
		return new TaskData(prop);
	}

	/**
	 * Saves the runtime state (log position and the listener's failure mode) to the temp
	 * configuration read back by VerifierManager.updateVerifierExecutionProps.
	 */
	public void saveVerifierTempConfiguration(UserContext userContext) throws Exception
	{
		// Writes the whole configuration, including dataRef and prevDataRef, under the root
		// element, to the same per-monitor path on every save.
		File file = new File(VerifierManager.VERIFIERS_TEMP_DIR + getId() + "/" + VerifierManager.VERIFIER_CONF_DIR + "/" + getId() + ".xml");
		file.getParentFile().mkdirs();
		Document doc = XMLUtil.buildXml();
		Element root = XMLUtil.createZalmerioElement(doc);
		root.appendChild(getConfiguration(doc));
		doc.appendChild(root);
		XMLUtil.saveXml(doc, file);
	}

	/**
	 * Takes the runtime state of the given verifier: its log positions
	 */
	public void update(Verifier verifier)
	{
		if (verifier instanceof LogVerifier)
		{
			// Only the positions are copied and all other settings of the given verifier are
			// ignored; a verifier of any other type changes nothing.
			LogVerifier lv = (LogVerifier)verifier;
			setDataRef(lv.getDataRef());
			setPrevDataRef(lv.getPrevDataRef());
		}
	}

	public void stop()
	{
		stopped = true;
		// Only an injected manager can be cancelled here; a manager that check opened itself stops
		// only through the flag tested between chunks.
		if (lbm != null)
			lbm.cancelOperation();
	}

	public void dispose()
	{
		// Drops the injected manager without disposing of it, so the next check opens its own.
		lbm = null;
	}

	public String getLogId()
	{
		return logId;
	}

	public void setLogId(String logId)
	{
		this.logId = logId;
	}

	public String getLogFilterId()
	{
		return logFilterId;
	}

	public void setLogFilterId(String logFilterId)
	{
		this.logFilterId = logFilterId;
	}

	public String getLogMonitorType()
	{
		return logMonitorType;
	}

	public void setLogMonitorType(String logMonitorType)
	{
		this.logMonitorType = logMonitorType;
	}

	public int getRuleType()
	{
		return ruleType;
	}

	public void setRuleType(int ruleType)
	{
		this.ruleType = ruleType;
	}

	public int getRecordsAmount()
	{
		return recordsAmount;
	}

	public void setRecordsAmount(int recordsAmount)
	{
		this.recordsAmount = recordsAmount;
	}

	public boolean isRunFromLastLocation()
	{
		return runFromLastLocation;
	}

	public void setRunFromLastLocation(boolean runFromLastLocation)
	{
		this.runFromLastLocation = runFromLastLocation;
	}

	public String getDataRef()
	{
		return dataRef;
	}

	public void setDataRef(String dataRef)
	{
		this.dataRef = dataRef;
	}

	public String getPrevDataRef()
	{
		return prevDataRef;
	}

	public void setPrevDataRef(String prevDataRef)
	{
		this.prevDataRef = prevDataRef;
	}

	public int getFailTaskExecPolicy()
	{
		return failTaskExecPolicy;
	}

	public void setFailTaskExecPolicy(int failTaskExecPolicy)
	{
		this.failTaskExecPolicy = failTaskExecPolicy;
	}

	public int getPositiveAlertPolicy()
	{
		return positiveAlertPolicy;
	}

	public void setPositiveAlertPolicy(int positiveAlertPolicy)
	{
		this.positiveAlertPolicy = positiveAlertPolicy;
	}

	public void setLogBrowsingManager(LogBrowsingManager lbm)
	{
		this.lbm = lbm;
	}
}
