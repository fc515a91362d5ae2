/*
 * Merges several aggregation case tasks over one log into a single pass. Tasks are sorted by kind
 * into five lists. run builds one LogAggregationConf that combines their filters, content columns,
 * knowledge, expression and similarity settings, runs one AggregationManager over the log, and
 * hands the shared time-frame results back to each task's own result object. The filter helpers
 * build or reuse FilterCollections in the log's FilterManager and join them with OR MultiFilters,
 * recording which collection belongs to which LogAggCaseTask case. Content columns and expression
 * result keys are offset or prefixed by task index so merged tasks stay apart, and run decodes the
 * same offsets.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AbstractLogAggregator;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.SimilarityAggregationResult;
import zalmerio.eye.data.aggregate.SimilarityAggregator;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.KnowledgeAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.aggregate.admin.SimilarityAggConf;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.DefaultNoneFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.similarity.records.LogRecordSimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggFunctionResult;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;

public class MergeLogAggCaseTask extends LogAggCaseTask {

	/**
	 * Subtasks grouped by kind. run turns each list into an array in a fixed order, and a
	 * non-empty list switches the matching part of the merged configuration on.
	 */
	protected ArrayList logAggCaseTasksList = new ArrayList();
	protected ArrayList logDimsAggCaseTasksList = new ArrayList();
	protected ArrayList logKnowledgeAggCaseTasksList = new ArrayList();
	protected ArrayList logFunctionAggCaseTasksList = new ArrayList();
	protected ArrayList logSimilarityAggCaseTasksList = new ArrayList();
	/**
	 * Copied from the task given to a constructor; it stays null with the no-argument constructor.
	 */
	protected String mergeKey = null;
	/**
	 * Log read by the merged pass. run logs an error and stops when it is null, which is the state
	 * after the no-argument constructor unless it is set elsewhere.
	 */
	protected String logId;
	
	public MergeLogAggCaseTask() {
		super();
	}

	/**
	 * Routes the task to its list by type, then takes the merge key and log id from it; the task's
	 * conf must be a LogAggregationConf or the cast fails.
	 */
	public MergeLogAggCaseTask(AggCaseTask task) {
		super();
		appendAggCaseTask(task);
		mergeKey = task.getMergeKey();
		logId = ((LogAggregationConf)task.getConf()).
				getLogId();

	}

	/**
	 * The typed constructors do the same as the AggCaseTask one, but append straight to the
	 * matching list without the type dispatch.
	 */
	public MergeLogAggCaseTask(LogAggCaseTask task) {
		super();
		appendLogAggCaseTask(task);
		mergeKey = task.getMergeKey();
		logId = ((LogAggregationConf)task.getConf()).
				getLogId();		
	}

	public MergeLogAggCaseTask(LogDimsAggCaseTask task) {
		super();
		appendLogDimsAggCaseTask(task);
		mergeKey = task.getMergeKey();
		logId = ((LogAggregationConf)task.getConf()).
				getLogId();
	}
	
	public MergeLogAggCaseTask(LogKnowledgeAggCaseTask task) {
		super();
		appendLogKnowledgeAggCaseTask(task);
		mergeKey = task.getMergeKey();
		logId = ((LogAggregationConf)task.getConf()).
				getLogId();
	}
	
	public MergeLogAggCaseTask(LogSimilarityAggCaseTask task) {
		super();
		appendLogSimilarityAggCaseTask(task);
		mergeKey = task.getMergeKey();
		logId = ((LogAggregationConf)task.getConf()).
				getLogId();
	}
		
	/**
	 * The type tests run in order, so a task matching several of them lands only in the first
	 * matching list; a task matching none is not stored anywhere.
	 */
	public void appendAggCaseTask(AggCaseTask task) {
		if (task instanceof LogAggCaseTask) appendLogAggCaseTask((LogAggCaseTask)task);
		else if (task instanceof LogDimsAggCaseTask) appendLogDimsAggCaseTask((LogDimsAggCaseTask)task);
		else if (task instanceof LogKnowledgeAggCaseTask) appendLogKnowledgeAggCaseTask((LogKnowledgeAggCaseTask)task);
		else if (task instanceof LogFunctionAggCaseTask) appendLogFunctionAggCaseTask((LogFunctionAggCaseTask)task);
		else if (task instanceof LogSimilarityAggCaseTask) appendLogSimilarityAggCaseTask((LogSimilarityAggCaseTask)task);
	}

	public void appendLogAggCaseTask(LogAggCaseTask task) {
		logAggCaseTasksList.add(task);
	}

	public void appendLogDimsAggCaseTask(LogDimsAggCaseTask task) {
		logDimsAggCaseTasksList.add(task);
	}

	public void appendLogKnowledgeAggCaseTask(LogKnowledgeAggCaseTask task) {
		logKnowledgeAggCaseTasksList.add(task);
	}
	
	public void appendLogFunctionAggCaseTask(LogFunctionAggCaseTask task) {
		logFunctionAggCaseTasksList.add(task);
	}
	
	public void appendLogSimilarityAggCaseTask(LogSimilarityAggCaseTask task) {
		logSimilarityAggCaseTasksList.add(task);
	}
	
	/**
	 * Validates the log id and log, refreshes every subtask's result, builds the merged conf,
	 * aggregates once, distributes the results per kind and finally updates the statuses of the
	 * LogAggCaseTask entries.
	 */
	public void run(JobStatus jobStatus) {
			AggReport aggReport = (AggReport) getAggSubReport()
					.getReport();
			
			LogAggregationConf conf = new LogAggregationConf();
			if (logId == null){
				log.error("No log id for merge log agg case task");
				return;
			}
			
			conf.setLogId(logId);

			// Any exception while opening the log is swallowed and handled like a missing log, so
			// the task ends with only an info message.
			LogBrowsingManager lbm = null;
			try{
				lbm = LogAggCaseHelper.getLogBrowsingManager(logId,
						this);
			}catch(Exception e){
				//nothing to do
			}
			
			if (lbm ==null){
				log.info("No log was found for id "+logId);
				return;
			}
			
			LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
			if ((lds!=null)&&(lds instanceof MultiFilesDataSource)){
				((MultiFilesDataSource)lds).setDynamicFile(false);
				((MultiFilesDataSource)lds).setForceMetaDataCheck(true);
			}

			boolean hasDataFilters = false;	
			
			LogAggCaseTask[] logAggCaseTasks = (LogAggCaseTask[])logAggCaseTasksList
			.toArray(new LogAggCaseTask[logAggCaseTasksList.size()]);

			// Each subtask refreshes its own result before the merged conf is built; only the dims
			// tasks are given the opened log browsing manager for this.
			for(int i=0;i<logAggCaseTasks.length;i++){
				logAggCaseTasks[i].updateAggCaseResult();
			}
			
			LogDimsAggCaseTask[] logDimsAggCaseTasks = (LogDimsAggCaseTask[])logDimsAggCaseTasksList
			.toArray(new LogDimsAggCaseTask[logDimsAggCaseTasksList.size()]);

			for(int i=0;i<logDimsAggCaseTasks.length;i++){
				logDimsAggCaseTasks[i].updateAggCaseResult(lbm);
			}
			
			LogKnowledgeAggCaseTask[] logKnowledgeAggCaseTasks = (LogKnowledgeAggCaseTask[])logKnowledgeAggCaseTasksList
			.toArray(new LogKnowledgeAggCaseTask[logKnowledgeAggCaseTasksList.size()]);

			for(int i=0;i<logKnowledgeAggCaseTasks.length;i++){
				logKnowledgeAggCaseTasks[i].updateAggCaseResult();
			}
			
			LogFunctionAggCaseTask[] logFunctionAggCaseTasks = (LogFunctionAggCaseTask[])logFunctionAggCaseTasksList
			.toArray(new LogFunctionAggCaseTask[logFunctionAggCaseTasksList.size()]);

			for(int i=0;i<logFunctionAggCaseTasks.length;i++){
				logFunctionAggCaseTasks[i].updateAggCaseResult();
			}
			
			LogSimilarityAggCaseTask[] logSimilarityAggCaseTasks = (LogSimilarityAggCaseTask[])logSimilarityAggCaseTasksList
			.toArray(new LogSimilarityAggCaseTask[logSimilarityAggCaseTasksList.size()]);	
			
			for(int i=0;i<logSimilarityAggCaseTasks.length;i++){
				logSimilarityAggCaseTasks[i].updateAggCaseResult();
			}
			
			// Remembered so the finally block can put the caller's handler back after the
			// temporary one installed for this run.
			JobStatusHandler currHandler = jobStatus==null?null:jobStatus.getStatuseHandler();

			try {

				// A date column index of -1 means the log has no date column, which further down
				// turns off the minute, hour and day breakdowns.
				boolean noDate = lbm.getRecordMask().getDateColumnIndex()==-1;

				conf.setExternalLbm(lbm);
				conf.setTotal(true);
				conf.setNumeric(false);
				
				// Each feature flag follows whether its list holds any task; the update helpers
				// below set several of them again when they have work.
				boolean useContent = (logDimsAggCaseTasksList!=null)&&(logDimsAggCaseTasksList.size()>0);
				conf.setContent(useContent);
				
				boolean useFilters = (logAggCaseTasksList!=null)&&(logAggCaseTasksList.size()>0);
				conf.setFilters(useFilters);
				
				boolean useKnowledge = (logKnowledgeAggCaseTasksList!=null)&&(logKnowledgeAggCaseTasksList.size()>0);
				conf.setKnowledge(useKnowledge);
				
				boolean useFunction = (logFunctionAggCaseTasksList!=null)&&(logFunctionAggCaseTasksList.size()>0);
				conf.setExpression(useFunction);
				
				boolean useSimilarity = (logSimilarityAggCaseTasksList!=null)&&(logSimilarityAggCaseTasksList.size()>0);
				conf.setSimilarity(useSimilarity);
					
				HashMap casesToFilters = new HashMap();
				HashMap dimsToColIds = new HashMap();
				// Order matters. The first call builds the filter from the LogAggCaseTask entries
				// and fills casesToFilters. If that leaves conf with exactly one data filter, the
				// second call, for dims tasks, finds it and ORs the dims filters into it without
				// changing conf's own filter list.
				updateAggregationFilter(lbm.getFilterManager(),
						(AggCaseTask[]) logAggCaseTasks, conf, casesToFilters, true);
				updateAggregationFilter(lbm.getFilterManager(),
						(AggCaseTask[]) logDimsAggCaseTasks, conf, null, false);
				updateAggregationConfWithCols(logDimsAggCaseTasks, conf,
						dimsToColIds);
				updateKnowledgeAggregationConf(logKnowledgeAggCaseTasks, conf);
				updateFunctionAggregationConf(logFunctionAggCaseTasks, conf);
				updateSimilarityAggregationConf(logSimilarityAggCaseTasks, conf);
				updateAggregationConf(conf, aggReport);

				// Runs after every conf helper, so these settings win over whatever the helpers
				// set for the time breakdowns.
				if (noDate) {
					conf.setMinDis(false);
					conf.setHourDis(false);
					conf.setDayDis(false);
					conf.setTotal(true);
				}

				// The manager is given a clone of the report's time rule rather than the report's
				// own object.
				if (aggReport.getTimeRule() != null)
					conf.setTimeRule((FilterCollection) aggReport
							.getTimeRule().clone());

				// mgr is written under the instance lock here and cleared under it at the end, so
				// code synchronized on this task sees the assignment.
				synchronized (this) {
					mgr = new AggregationManager(conf);
				}
				mgr.init();

				JobStatusHandler handler = createJobStatusHandler(
						"Processing case " + lbm.getName(), mgr.getTag()
								.getStatus());
				if (jobStatus != null)
					jobStatus.setStatusHandler(handler);

				// A failed aggregation returns early. The finally block still disposes the log and
				// restores the handler, but the reset of mgr after it is skipped.
				try {
					mgr.aggregate(false, false);
				} catch (Exception e) {
					log.error("Failed to aggregate " + getCaseId(), e);
					return;
				}

				// A cancelled run stops before any result is copied into the subtasks.
				if (isCanceled)
					return;
				
				// Each LogAggCaseTask reads the shared results through the collection id recorded
				// for its case; a case without an entry uses the empty string as its id.
				for (int i = 0; i < logAggCaseTasks.length; i++) {
					String filterId = (String) casesToFilters
							.get(logAggCaseTasks[i].getCaseId());
					if (filterId == null)
						filterId = "";
					AggCaseResult caseResult = logAggCaseTasks[i].getResult();
					LogAggregationConf caseConf = (LogAggregationConf)logAggCaseTasks[i].getConf();
					
					TimeFramesAggregatorResults timeFramesResults = mgr
							.getTaresult();
					TimeFrameAggregatorResult[] results = timeFramesResults
							.getTimeFrameResults("all");

					if ((results != null) && (results.length > 0))
						logAggCaseTasks[i].addGlobalTimeFrameResults(
								caseResult, caseConf, results, filterId, mgr);

					// Per-period results are added only for the distributions the merged conf
					// still has enabled.
					if (conf.isMinDis()) {
						results = timeFramesResults
								.getTimeFrameResults("minute");
						logAggCaseTasks[i].addTimeFrameResults(caseResult,
								caseConf, "minute", results, filterId, mgr);
					}
					if (conf.isHourDis()) {
						results = timeFramesResults.getTimeFrameResults("hour");
						logAggCaseTasks[i].addTimeFrameResults(caseResult,
								caseConf, "hour", results, filterId, mgr);
					}
					if (conf.isDayDis()) {
						results = timeFramesResults.getTimeFrameResults("day");
						logAggCaseTasks[i].addTimeFrameResults(caseResult,
								caseConf, "day", results, filterId, mgr);
					}
				}
				
				for (int i = 0; i < logDimsAggCaseTasks.length; i++) {

					// dimsToColIds holds each task's unshifted columns, so this rebuilds the
					// offset used in addCols: task 2 whose first column is 5 gives 2*1000+5, i.e.
					// "2005".
					int[] nindexs = (int[])dimsToColIds.get(
							logDimsAggCaseTasks[i].getCaseId());
					String indexId = String.valueOf(i*1000+nindexs[0]);
					 
					AggDimsResult dimResult = (AggDimsResult) logDimsAggCaseTasks[i]
							.getResult();
					LogAggregationConf  dimConf = (LogAggregationConf)logDimsAggCaseTasks[i].getConf();
					
					TimeFramesAggregatorResults timeFramesResults = mgr
							.getTaresult();
					TimeFrameAggregatorResult[] results = timeFramesResults
							.getTimeFrameResults("all");

					// One set is shared by every addition for this task, across the global call
					// and all per-period calls.
					HashSet set = new HashSet();
					
					if ((results != null) && (results.length > 0))
						LogDimsAggCaseTask.addGlobalTimeFrameResults(
								dimResult, dimConf, results, indexId, mgr, set);

					// Without dates, or when onlyTotal holds, the "all" frames are also passed
					// through addTimeFrameResults, besides the global addition above.
					if (noDate
							|| onlyTotal(conf)){
						results = timeFramesResults.getTimeFrameResults("all");
						LogDimsAggCaseTask.addTimeFrameResults(dimResult, dimConf,
								"all", results, indexId, mgr,set);
					}

					if (conf.isMinDis()) {
						results = timeFramesResults
								.getTimeFrameResults("minute");
						LogDimsAggCaseTask.addTimeFrameResults(dimResult, dimConf,
								"minute", results, indexId, mgr,set);
					}
					if (conf.isHourDis()) {
						results = timeFramesResults.getTimeFrameResults("hour");
						LogDimsAggCaseTask.addTimeFrameResults(dimResult, dimConf,
								"hour", results, indexId, mgr,set);
					}
					if (conf.isDayDis()) {
						results = timeFramesResults.getTimeFrameResults("day");
						LogDimsAggCaseTask.addTimeFrameResults(dimResult, dimConf,
								"day", results, indexId, mgr,set);
					}

				}
				
				for (int i = 0; i < logKnowledgeAggCaseTasks.length; i++) {

					AggKnowledgeResult knwoledgeResult = (AggKnowledgeResult) logKnowledgeAggCaseTasks[i]
							.getResult();
					LogAggregationConf  knowledgeConf = (LogAggregationConf)logKnowledgeAggCaseTasks[i].getConf();
					
					TimeFramesAggregatorResults timeFramesResults = mgr
							.getTaresult();
					TimeFrameAggregatorResult[] results = timeFramesResults
							.getTimeFrameResults("all");

					if ((results != null) && (results.length > 0))
						LogKnowledgeAggCaseTask.addGlobalTimeFrameResults(
								knwoledgeResult, knowledgeConf, results, mgr);

					if (noDate
							|| onlyTotal(conf)){
						results = timeFramesResults.getTimeFrameResults("all");
						LogKnowledgeAggCaseTask.addTimeFrameResults(knwoledgeResult, knowledgeConf,
								"all", results, mgr);
					}

					if (conf.isMinDis()) {
						results = timeFramesResults
								.getTimeFrameResults("minute");
						LogKnowledgeAggCaseTask.addTimeFrameResults(knwoledgeResult, knowledgeConf,
								"minute", results, mgr);
					}
					if (conf.isHourDis()) {
						results = timeFramesResults.getTimeFrameResults("hour");
						LogKnowledgeAggCaseTask.addTimeFrameResults(knwoledgeResult, knowledgeConf,
								"hour", results, mgr);
					}
					if (conf.isDayDis()) {
						results = timeFramesResults.getTimeFrameResults("day");
						LogKnowledgeAggCaseTask.addTimeFrameResults(knwoledgeResult, knowledgeConf,
								"day", results, mgr);
					}

				}
				
				// The expression confs read here are the entries whose result keys
				// updateFunctionAggregationConf prefixed with "case<i>_", the same entries the
				// merged conf received, so each task's keys match what updateResult looks up.
				for (int i = 0; i < logFunctionAggCaseTasks.length; i++) {
					
					LogFunctionAggCaseTask task = logFunctionAggCaseTasks[i];
					
					AggFunctionResult functionResult =  (AggFunctionResult) task.getResult();
					LogAggregationConf  functionConf = (LogAggregationConf)task.getConf();
					
					DataExpressionAggConf[] confs = functionConf.getExpressionConf().getExpressionsConf();
					
					task.updateResult(confs,functionResult,mgr,conf);
				}
				
				for (int i = 0; i < logSimilarityAggCaseTasks.length; i++) {

					AggSimilarityResult similarityResult = (AggSimilarityResult) logSimilarityAggCaseTasks[i]
							.getResult();
					LogAggregationConf  similarityConf = (LogAggregationConf)logSimilarityAggCaseTasks[i].getConf();
					
					TimeFramesAggregatorResults timeFramesResults = mgr
							.getTaresult();
					TimeFrameAggregatorResult[] results = timeFramesResults
							.getTimeFrameResults("all");

					// Takes the info from the first SimilarityAggregator in the manager's list and
					// stops there whether or not it had usable info; the info is stored only when
					// it is a LogRecordSimilarityResultInfo.
					if ((results != null) && (results.length > 0)){
						ArrayList aggs = mgr.getTag().getAggregators();
						if (aggs!=null){
							for(int j=0;j<aggs.size();j++){
								AbstractLogAggregator agg =  (AbstractLogAggregator)aggs.get(j);
								if (agg instanceof SimilarityAggregator){
									SimilarityAggregator simAgg = (SimilarityAggregator)agg;
									SimilarityAggregationResult simAggResult = simAgg.getFilterResult();
									if (simAggResult!=null){
										SimilarityResultInfo info = simAggResult.getSimilarityResultInfo();
										if ((info!=null)&&(info instanceof LogRecordSimilarityResultInfo)){
											LogRecordSimilarityResultInfo logRecSimResultInfo = (LogRecordSimilarityResultInfo)info;
											similarityResult.setInfo(logRecSimResultInfo);                                      
										}
									}
									break;
								}
							}
						}
					}
					
					// Buckets are built from the global results; when none come back, nothing
					// further is added to this task's result.
					HashMap bucketsMap = LogSimilarityAggCaseTask.updateResultsMapFromGlobal(mgr,results);
                                        if (bucketsMap!=null){
					LogSimilarityAggCaseTask.updateBucketsShortKeys(bucketsMap);

					if ((results != null) && (results.length > 0))
						LogSimilarityAggCaseTask.addGlobalTimeFrameResults(
								similarityResult, similarityConf, results, mgr, bucketsMap);

					if (noDate
							|| onlyTotal(conf)){
						results = timeFramesResults.getTimeFrameResults("all");
						LogSimilarityAggCaseTask.addTimeFrameResults(similarityResult, similarityConf,
								"all", results, mgr, bucketsMap);
					}

					if (conf.isMinDis()) {
						results = timeFramesResults
								.getTimeFrameResults("minute");
						LogSimilarityAggCaseTask.addTimeFrameResults(similarityResult, similarityConf,
								"minute", results, mgr, bucketsMap);
					}
					if (conf.isHourDis()) {
						results = timeFramesResults.getTimeFrameResults("hour");
						LogSimilarityAggCaseTask.addTimeFrameResults(similarityResult, similarityConf,
								"hour", results, mgr, bucketsMap);
					}
					if (conf.isDayDis()) {
						results = timeFramesResults.getTimeFrameResults("day");
						LogSimilarityAggCaseTask.addTimeFrameResults(similarityResult, similarityConf,
								"day", results, mgr, bucketsMap);
					}
                                        }
				}
				
				// Statuses are updated only for the LogAggCaseTask entries, and only when the run
				// was not cancelled.
				if (!this.isCanceled) {
					updateStatus(logAggCaseTasks);
				}

			} finally {
				// The log browsing manager is disposed on every exit from the try block, including
				// the early returns.
				if (lbm != null)
					lbm.dispose();
				if (jobStatus != null)
					jobStatus.setStatusHandler(currHandler);
			}

			synchronized(this) {
				mgr = null;
			}
	}

	/**
	 * Returns the key taken from the task that created this merge; appended tasks do not change
	 * it.
	 */
	public String getMergeKey() {
		return mergeKey;
	}

	/**
	 * Unlike appendAggCaseTask, LogAggCaseTask is the fallback here. A task that is none of the
	 * four other kinds is cast to LogAggCaseTask, which throws ClassCastException if it is not
	 * one. Returns this, so the caller keeps using the merged task.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task) {
		if (task instanceof LogDimsAggCaseTask) appendLogDimsAggCaseTask((LogDimsAggCaseTask)task);
		else if (task instanceof LogKnowledgeAggCaseTask) appendLogKnowledgeAggCaseTask((LogKnowledgeAggCaseTask)task);
		else if (task instanceof LogFunctionAggCaseTask) appendLogFunctionAggCaseTask((LogFunctionAggCaseTask)task);
		else if (task instanceof LogSimilarityAggCaseTask) appendLogSimilarityAggCaseTask((LogSimilarityAggCaseTask)task);
		else appendLogAggCaseTask((LogAggCaseTask)task);
		return this;
	}

	/**
	 * Combines the tasks' data filters into one collection set as conf's single data filter. When
	 * conf already has exactly one data filter, that collection is reused if its only MultiFilter
	 * can take the task collections; otherwise it is wrapped in a new OR MultiFilter. With
	 * setFilters, conf's filter list is also set: to the combined id for one task collection, or
	 * to the individual ids for several.
	 */
	protected void updateAggregationFilter(FilterManager fman,
			AggCaseTask[] tasks, LogAggregationConf conf, HashMap casesToFilters,boolean setFilters) {
		// An empty task array leaves conf untouched.
		if (tasks.length == 0)
			return;

		ArrayList list = new ArrayList();

		for (int i = 0; i < tasks.length; i++) {
			addMultiFilterForAll(fman, tasks[i], list, casesToFilters, setFilters);
		}
		
		FilterCollection result = null;
		MultiFilter mf = null;
		
		String[] ids = conf
		.getDataFilters();
		
		if ((ids!=null)&&(ids.length==1)){
			 FilterCollection fc = fman.getFilterCollectionById(
					ids[0]);
			 List l = fc.getByName("MultiFilter");
			 if ((l!=null)&&(l.size()==1)){
				 mf = (MultiFilter)l.get(0);
				 result = fc;
			 }
			 else {
				mf = new MultiFilter(fman);
				mf.setBooleanOpAsOR();
				mf.addFilteCollection(fc.getId());
				
				result = new FilterCollection();
				result.addFilter(mf);	
				fman.addFilterCollection(result);
			 }
		}
		
		// A single task collection becomes the result itself, unless an existing MultiFilter has
		// to take it in.
		if (list.size() == 1) {
			FilterCollection fc = (FilterCollection) list.get(0);
			
			if (mf!=null){
				mf.addFilteCollection(fc.getId());
			}else{
				result = fc;
			}
			
			if (setFilters){
			 conf.setFilters(new String[]{result.getId()});
			 conf.setFilters(true);
			}
		} else if (list.size() > 1) {
			
			// Several collections always go through an OR MultiFilter; a newly created one is
			// registered with the manager only when setFilters is true.
			if (mf==null){
				mf = new MultiFilter(fman);
				mf.setBooleanOpAsOR();

				result = new FilterCollection();
				result.addFilter(mf);
			}
			
			String[] filtersIds = new String[list.size()];
			
			for (int i = 0; i < list.size(); i++) {
				FilterCollection col = (FilterCollection) list.get(i);
				mf.addFilteCollection(col.getId());
				filtersIds[i] = col.getId();
			}
			
			if (setFilters){
				fman.addFilterCollection(result);
				conf.setFilters(filtersIds);
				conf.setFilters(true);
			}	
		}
			
		// result stays null when no task contributed a collection and conf had no single data
		// filter, which leaves conf's data filters as they were.
		if (result!=null){	
			conf.setDataFilters(new String[]{result.getId()});
		}

	}
	

	/**
	 * Turns one task's data filters into a collection and appends it to list. With no filter ids
	 * the collection holds a DefaultAllFilter; otherwise buildMultiFilterForAll decides. A task
	 * without a conf contributes nothing.
	 */
	protected void addMultiFilterForAll(FilterManager fman,
			AggCaseTask task, ArrayList list,
			HashMap casesToFilters, boolean setFilters) {

		if (task.getConf() == null)
			return;

		String[] filterIds = task.getConf().getDataFilters();
		FilterCollection col = null;
		

		if ((filterIds == null) || (filterIds.length == 0)) {
			col = new FilterCollection();
			col.addFilter(new DefaultAllFilter());
			
		} else {

			col = buildMultiFilterForAll(fman, filterIds);
		}

		if (col != null) {
			// Collections without an id are registered with the manager before their id is read
			// below.
			if ((col.getId()==null)){
				fman.addFilterCollection(col);
			}
				
			// list.contains uses equals, so a collection shared by two tasks is listed once, while
			// both cases still map to its id.
			if (!list.contains(col))
				list.add(col);

			// Only the call made with setFilters records the case-to-collection mapping; run
			// passes null here for dims tasks.
			if ((casesToFilters != null)&&(setFilters)){
				casesToFilters.put(task.getCaseId(), col.getId());
			}

		}
	}

	/**
	 * If none of the ids is known to the manager, the result is an unregistered collection holding
	 * a DefaultNoneFilter. A single id returns its existing collection. Several ids are ORed in a
	 * new registered MultiFilter listing every id, even unknown ones: for ids a and b with only b
	 * known, the MultiFilter still covers both.
	 */
	protected FilterCollection buildMultiFilterForAll(FilterManager fman,
			String[] filtersIds) {

		boolean find = false;
		for (int i = 0; i < filtersIds.length; i++) {
			if (fman.getFilterCollectionById(filtersIds[i]) != null) {
				find = true;
				break;
			}

		}

		if (!find) {
			FilterCollection fc = new FilterCollection();
			fc.addFilter(new DefaultNoneFilter());

			return fc;

		} else {
			if (filtersIds.length == 1)
				return fman.getFilterCollectionById(filtersIds[0]);
			else {
				FilterCollection fc = new FilterCollection();
				MultiFilter mf = new MultiFilter(fman);
				for (int i = 0; i < filtersIds.length; i++) {
					mf.addFilteCollection(filtersIds[i]);
				}
				mf.setBooleanOpAsOR();
				fc.addFilter(mf);
				fman.addFilterCollection(fc);
				return fc;
			}
		}
	}

	/**
	 * Passes each task its own result; tasks whose result is null are skipped.
	 */
	public void updateStatus(LogAggCaseTask[] tasks) {

		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].getResult() != null)
				tasks[i].updateStatus(tasks[i].getResult());
		}

	}
	
	
	/**
	 * Merges the content columns of all dims tasks into conf, shifted by 1000 per task index: task
	 * 0 with columns 3 and 7 and task 1 with column 3 give 3, 7 and 1003. It also switches content
	 * aggregation over all content columns on.
	 */
	protected void updateAggregationConfWithCols(LogDimsAggCaseTask[] tasks,
			LogAggregationConf conf, HashMap dimsToColIds) {

		if (tasks==null||tasks.length==0)
			return;

		List list = new ArrayList();

		for (int i = 0; i < tasks.length; i++) {
			addCols(tasks[i], list, dimsToColIds, i);
			// A task's data filters are used only when conf has none yet; the knowledge, function
			// and similarity steps overwrite them again.
			if (conf.getDataFilters() == null)
				conf.setDataFilters(tasks[i].getConf().getDataFilters());

		}

		int[] cols = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			cols[i] = ((Integer) list.get(i)).intValue();
		}

		conf.setContent(true);
		conf.setContentIndexToAgg(cols);
		conf.setByAllContentColumns(true);
	}
	
	/**
	 * Only the last task's knowledge conf and data filters survive the loop; the fresh
	 * KnowledgeAggConf is always replaced, because tasks is non-empty past the guard.
	 */
	protected void updateKnowledgeAggregationConf(LogKnowledgeAggCaseTask[] tasks,
			LogAggregationConf conf) {
		if (tasks==null||tasks.length==0)
			return;
		
		KnowledgeAggConf knowAggConf = new KnowledgeAggConf(); 
		
		for (int i = 0; i < tasks.length; i++) {
			knowAggConf= ((LogAggregationConf)tasks[i].getConf()).getKnowledgeConf();
			conf.setDataFilters(tasks[i].getConf().getDataFilters());
		}

		conf.setKnowledge(true);
		conf.setKnowledgeConf(knowAggConf);
	}
	
	/**
	 * Unlike the knowledge and similarity steps, this keeps the expressions of every task. Each
	 * entry's result key is rewritten in place with the task index, so key "avg" of task 1 becomes
	 * "case1_avg" in both the merged conf and the task's own conf. Data filters again end up as
	 * the last task's.
	 */
	protected void updateFunctionAggregationConf(LogFunctionAggCaseTask[] tasks,
			LogAggregationConf conf) {
		if (tasks==null||tasks.length==0)
			return;
		
		ExpressionAggConf eaConf = new ExpressionAggConf();
				
		ArrayList list = new ArrayList();
		
		for (int i = 0; i < tasks.length; i++) { 
			List l = ((LogAggregationConf)tasks[i].getConf()).getExpressionConf().getExpressionsConfList();
			
			for(int j=0;j<l.size();j++){
				DataExpressionAggConf dataConf =  (DataExpressionAggConf)l.get(j);
				dataConf.setResultKey("case"+i+"_"+dataConf.getResultKey());
			}
			
			list.addAll(l);
			conf.setDataFilters(tasks[i].getConf().getDataFilters());
		}
		
		eaConf.setExpressionsConf(list);
		
		conf.setExpression(true);
		conf.setExpressionConf(eaConf);
	}
	
	/**
	 * Same pattern as the knowledge step: only the last task's similarity conf and data filters
	 * are kept.
	 */
	protected void updateSimilarityAggregationConf(LogSimilarityAggCaseTask[] tasks,
			LogAggregationConf conf) {
		if (tasks==null||tasks.length==0)
			return;
		
		SimilarityAggConf similarityAggConf = new SimilarityAggConf(); 
		
		for (int i = 0; i < tasks.length; i++) {
			similarityAggConf= ((LogAggregationConf)tasks[i].getConf()).getSimilarityConf();
			conf.setDataFilters(tasks[i].getConf().getDataFilters());
		}

		conf.setSimilarity(true);
		conf.setSimilarityConf(similarityAggConf);
	}

	/**
	 * Adds the task's columns, shifted, to the shared list and stores the unshifted array under
	 * the case id, so run can rebuild the same index. A task without a conf or columns gets no
	 * entry in dimsToColIds.
	 */
	protected void addCols(LogDimsAggCaseTask task, List list, HashMap dimsToColIds,int taskIndex) {
		if (task.getConf() == null)
			return;

		LogAggregationConf conf = (LogAggregationConf) task.getConf();

		int[] cols = conf.getContentIndexToAgg();
		
		if (cols != null) {
			for (int i = 0; i < cols.length; i++) {
				// offset by task index so columns of merged tasks stay distinct
				list.add(new Integer(cols[i]+1000*taskIndex));
			}
			dimsToColIds.put(task.getCaseId(), cols);
		}
	}
}
