/*
 * Runs several transaction aggregation case tasks as one aggregation pass. Tasks are collected
 * through the constructor, appendTask or mergeTasks. run refreshes each task's case result and
 * builds one TransactionAggregationConf for the paradigm, data session and project taken from the
 * first task. It ORs the tasks' data filters into one filter set so that each distinct filter runs
 * once. After aggregating, it hands the shared manager's "all", minute, hour and day frame results
 * back to each task, keyed by the filter collection recorded for that task's case id, and then
 * updates each task's status. The inherited mgr field is set and cleared inside synchronized
 * blocks.
 */
package zalmerio.logic.reports.agg.admin;

import java.util.ArrayList;
import java.util.HashMap;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.filters.DefaultNoneFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.aggregators.TransactionAggregationManager;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

public class MergeTranAggCaseTask extends TranAggCaseTask {
	
	/**
	 * Holds TranAggCaseTask instances in append order; with the copying constructor the first
	 * entry is the task it was built from.
	 */
	protected ArrayList tasksList = new ArrayList();
	
	protected String mergeKey = null;
	protected String dataSessionRuntimeId;
	protected String transactionParaigmId;
	protected String projectId;
	
	public MergeTranAggCaseTask() {
		
	}
	
	/**
	 * Only this first task's conf supplies the paradigm, data session and project ids. Tasks
	 * appended later contribute only their data filters and receive results. The cast throws
	 * ClassCastException if that conf is not a TransactionAggregationConf.
	 */
	public MergeTranAggCaseTask(TranAggCaseTask task) {
		appendTask(task);
		mergeKey = task.getMergeKey();
		TransactionAggregationConf tranConf = (TransactionAggregationConf)task.getConf();

		transactionParaigmId =  tranConf.getTransactionParaigmId();
		dataSessionRuntimeId = tranConf.getDataSessionRuntimeId();
		projectId = tranConf.getProjectId();
	}
	
	public void appendTask(TranAggCaseTask task) {
		tasksList.add(task);
	}
	
	public void run(JobStatus jobStatus) {

		AggReport aggReport = (AggReport)getAggSubReport().getReport();

		TranAggCaseTask[] tasks = (TranAggCaseTask[])
				tasksList.toArray(new TranAggCaseTask[tasksList.size()]);

		/*** update agg case result with calculated data by using inner filters ***/
		for(int i = 0 ; i < tasks.length; i++) {

			// Each task refreshes its own case result before the shared aggregation runs.
			tasks[i].updateAggCaseResult();
		}

		TransactionAggregationConf conf = new TransactionAggregationConf();
		TransactionParadigm tranParadigm = 
				((transactionParaigmId == null) ? null : BrainConfigurationRepository.getRepository().getTransactionParadigmById(transactionParaigmId));

		// With no paradigm id, or an id unknown to the repository, the run logs and stops before
		// aggregating, and no task status is updated.
		if(tranParadigm == null) {

			log.error("No transaction for merge transaction agg case task - " + transactionParaigmId);
			return;
		}

		conf.setTransactionParaigmId(transactionParaigmId);
		conf.setDataSessionRuntimeId(dataSessionRuntimeId);
		conf.setProjectId(projectId);

		// This one manager is set on the conf, and the filter collections built for the tasks
		// below are registered in it.
		SessionFilterManager fman = new SessionFilterManager(transactionParaigmId,true);
		conf.setFman(fman);
		conf.setTotal(true);
		conf.setExpression(false);
		HashMap casesToFilters = new HashMap();

		/*** update aggregation filters to group filters together (by OR) only the same filter will execute twice ***/
		updateAggregationFilter(fman,tasks,conf, casesToFilters);
		// Report settings are applied after the filters are set, and the conf gets a clone of the
		// report time rule rather than the rule itself.
		updateAggregationConf(conf, aggReport);
		if(aggReport.getTimeRule() != null)
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());

		synchronized(this) {
			mgr = new TransactionAggregationManager(conf);
		}
		mgr.init();
		jobStatus.setCurrentStatus("Processing cases for transaction - " + tranParadigm.getName());
		try {
			// A failed aggregation is logged and ends the run before any task receives frame
			// results or a status update.
			mgr.aggregate(false, false);
		} catch (Exception e) {
			log.error("Failed to aggregate " + getCaseId(), e);
			return;
		}

		if(isCanceled)
			return;

		for(int i = 0 ; i < tasks.length; i++) {

			// Tasks whose conf had no data filters have no entry here, so an empty filter id is
			// used for their lookups.
			String filterId = (String)casesToFilters.get(tasks[i].getCaseId());
			if(filterId == null)
				filterId = "";

			AggCaseResult caseResult = tasks[i].getResult();
			TransactionAggregationConf caseConf = (TransactionAggregationConf)tasks[i].getConf();
			
			/*** calculate the result for case ***/
			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
			// Every task receives the same "all" frames from the shared manager and reads out its
			// own count through its filterId.
			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
			if (results != null && results.length > 0)
			    tasks[i].addGlobalTimeFrameResults(caseResult, caseConf, results, filterId, mgr);
			// The minute, hour and day breakdowns follow the merged conf's flags, not each case's
			// own conf.
			if (conf.isMinDis()) {
			    results = timeFramesResults.getTimeFrameResults("minute");
			    tasks[i].addTimeFrameResults(caseResult, caseConf, "minute", results, filterId, mgr);
			}

			if (conf.isHourDis()) {
			    results = timeFramesResults.getTimeFrameResults("hour");
			    tasks[i].addTimeFrameResults(caseResult, caseConf, "hour", results, filterId, mgr);
			}

			if (conf.isDayDis()) {
			    results = timeFramesResults.getTimeFrameResults("day");
			    tasks[i].addTimeFrameResults(caseResult, caseConf, "day", results, filterId, mgr);
			}
		}

		if(!isCanceled)
			updateStatus(tasks);

		synchronized(this) {
			mgr = null;
		}
	}
	
	//this is a unique key when 2 merge tasks run toghther they need to be equals
	//for now plain reference
	public String getMergeKey() {
		return mergeKey;
	}
	
	/**
	 * Appends to this task and returns it, so further merges grow the same merge task instead of
	 * nesting new ones.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task) {
		appendTask((TranAggCaseTask)task);
		return this;
	}
	
	/**
	 * Gathers one filter collection per task that has data filters. With one collection A, the
	 * conf filters become [A]. With collections A and B, a new collection holding an OR
	 * MultiFilter over A and B is registered in fman, while the conf filters are set to [A, B].
	 * With none, the conf filters stay untouched.
	 */
	protected void updateAggregationFilter(FilterManager fman,TranAggCaseTask[] tasks, TransactionAggregationConf conf, HashMap casesToFilters) {

		ArrayList list = new ArrayList();

		/*** create or get existing filter for the all case ***/
		for(int i = 0 ; i < tasks.length ; i++) {

			addMultiFilterForAll(fman,tasks[i], list,casesToFilters);
		}

		FilterCollection result = null;

		/*** assign new filter to the aggregation ***/
		if(list.size() == 1) {

			result = (FilterCollection)list.get(0);

			conf.setFilters(new String[] {result.getId()});
			conf.setFilters(true);
		}
		else if(list.size() > 1) {

			result = new FilterCollection();
			MultiFilter mf = new MultiFilter(fman);
			mf.setBooleanOpAsOR();

			String[] filtersIds = new String[list.size()];

			for(int i = 0 ; i < list.size() ; i++) {
				FilterCollection col = (FilterCollection)list.get(i);
				mf.addFilteCollection(col.getId());
				filtersIds[i] = col.getId();
			}

			result.addFilter(mf);
			fman.addFilterCollection(result);

			conf.setFilters(filtersIds);
			conf.setFilters(true);

			return;
		}
	}

	/**
	 * Tasks without a conf, or without data filter ids, contribute nothing and get no
	 * casesToFilters entry. A collection lacking an id is registered with fman before its id is
	 * recorded for the case.
	 */
	protected void addMultiFilterForAll( FilterManager fman,TranAggCaseTask task, ArrayList list, HashMap casesToFilters) {

		if(task.getConf() == null)
			return;

		String[] filterIds = task.getConf().getDataFilters();
		FilterCollection col = ((filterIds == null || filterIds.length == 0) ?
				null : buildMultiFilterForAll(fman,filterIds));

				if(col != null) {

					if(col.getId() == null) {
						fman.addFilterCollection(col);
					}

					list.add(col);

					casesToFilters.put(task.getCaseId(), col.getId());
				}
	}

	/**
	 * If none of the ids is known to fman, returns a new, unregistered collection holding only a
	 * DefaultNoneFilter. A single known id returns its existing collection. Several ids with at
	 * least one known give a new registered collection that ORs all of them, unknown ones
	 * included; for example [f1, f9] with only f1 known yields OR(f1, f9).
	 */
	protected FilterCollection buildMultiFilterForAll(FilterManager fman,String[] filtersIds) {

		boolean find = false;

		for(int i = 0 ; i < filtersIds.length; i++) {

			if(fman.getFilterCollectionById(filtersIds[i]) != null) {
				find = true;
				break;
			}

		}

		if(find == false) {

			FilterCollection fc = new FilterCollection();
			fc.addFilter(new DefaultNoneFilter());//todo:need to create a real none filter here

			return fc;
		}

		if(filtersIds.length == 1)
			return fman.getFilterCollectionById(filtersIds[0]);

		FilterCollection fc = new FilterCollection();
		MultiFilter mf = new MultiFilter(fman);
		for(int i = 0 ; i < filtersIds.length; i++) {

			mf.addFilteCollection(filtersIds[i]);
		} 

		mf.setBooleanOpAsOR();
		fc.addFilter(mf);
		fman.addFilterCollection(fc);

		return fc;
	}

	/**
	 * Tasks whose result is null are skipped.
	 */
	public void updateStatus(TranAggCaseTask[] tasks) {

		for(int i = 0 ; i < tasks.length ; i++) {
			if (tasks[i].getResult() != null)
				tasks[i].updateStatus(tasks[i].getResult());
		}
	}
}
