/*
 * Feeds each record into an analytics unit obtained from AnalyticsManager for this log and time
 * range. The unit's output is wrapped in AnalyticsAggregationResult objects, kept per time unit
 * (minute, hour, day, all). init builds the request and the unit, aggregateResult forwards records
 * to it, and createResult and resetResult produce fresh results from it. doFinal updates the
 * unit's results, writes analyzer error data to a log file and registers an ExecutionResult with
 * ComputationExecutionManager. mergeResults with a unit hands out the current result for that unit
 * and replaces it with a fresh one.
 */
package zalmerio.eye.data.aggregate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.analytics.AnalyticsManager;
import zalmerio.eye.analytics.AnalyticsResult;
import zalmerio.eye.analytics.AnalyticsUnit;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.common.AnalyticsManagerRequest;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsRequest;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.AnalyticsAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ExecutionResult;

public class AnalyticsAggregator extends AbstractLogAggregator {
	/**
	 * Key that AggregationManager uses to look up this aggregator's data.
	 */
	public static final String ANALYTICS_AGGREGATOR_TYPE = "ANALYTICS_AGGREGATOR";

	protected AnalyticsAggConf analyticsAggregationConf = null;
	protected AnalyticsUnit analyticsUnit = null;
	protected AnalyticsMetaData analyticsMetaData = null;
	protected AnalyticsAggregationResult analyticsAggregationResult = null;
	/**
	 * Maps each unit name to the latest result created for it; every reset replaces the entry.
	 */
	protected HashMap resultsMap = new HashMap();
	/**
	 * The finest enabled unit, set by createResult() and used by resetResult() to renew the main
	 * result.
	 */
	protected String minimalUnit = null;

	/**
	 * Records are skipped when no analytics unit was obtained; the info flags are not read.
	 */
	public void aggregateResult(Record rec, AggregationInfo info) {
		if (analyticsUnit == null) {
			return;
		}
		analyticsUnit.analyze(rec, analyticsMetaData);
	}

	/**
	 * Units are tried finest first, and only the first enabled one becomes the main result and
	 * minimalUnit. For example, with hour and day enabled, hour goes into result, resultsMap and
	 * minimalUnit, while day goes only into resultsMap. With nothing enabled, minimalUnit stays
	 * null.
	 */
	public void createResult() {
		boolean setResult = true;
		if (conf.isMinDis()) {
			createResult("minute", setResult);
			minimalUnit = "minute";
			setResult = false;
		}
		if (conf.isHourDis()) {
			createResult("hour", setResult);
			if (setResult) {
				minimalUnit = "hour";
			}
			setResult = false;
		}
		if (conf.isDayDis()) {
			createResult("day", setResult);
			if (setResult) {
				minimalUnit = "day";
			}
			setResult = false;
		}
		if (conf.isTotal()) {
			createResult("all", setResult);
			if (setResult) {
				minimalUnit = "all";
			}
			setResult = false;
		}
	}

	/**
	 * With setResult true, the new object also becomes the main result, in both
	 * analyticsAggregationResult and the inherited result field.
	 */
	public void createResult(String unit, boolean setResult) {
		AnalyticsAggregationResult r = createEmptyResult(unit);
		if (r != null) {
			resultsMap.put(unit, r);
		}
		if (setResult) {
			analyticsAggregationResult = r;
			this.result = analyticsAggregationResult;
		}
	}

	public AnalyticsAggregationResult createEmptyResult() {
		AnalyticsAggregationResult result = new AnalyticsAggregationResult(
				getKey());
		return result;
	}

	/**
	 * Asks the analytics unit to reset that time unit and wraps what the call returns as the
	 * single "analyticsAggregationResult" parameter. Without a unit the parameter is null, but a
	 * result object is still built.
	 */
	public AnalyticsAggregationResult createEmptyResult(String unit) {
		AnalyticsResult analyticsResult = analyticsUnit == null ? null
				: analyticsUnit.resetResult(unit);
		AnalyticsAggregationResult result = new AnalyticsAggregationResult(
				getKey());
		AggregationResultData resultData = new AggregationResultData();
		resultData.addResultParameter(
				"analyticsAggregationResult",
				analyticsResult);
		result.put("analyticsAggregationResult",
				resultData);
		return result;
	}

	/**
	 * Relies on createResult() having set minimalUnit; otherwise the result is stored under a null
	 * key.
	 */
	public void resetResult() {
		createResult(minimalUnit, true);
	}

	public void resetResult(String unit) {
		createResult(unit, false);
	}

	public AggregationResult mergeResults(AggregationResult[] results) {
		return null;
	}

	/**
	 * Ignores the results passed in. It returns the result currently held for the unit and, when
	 * one exists, replaces it with a fresh one, so the accumulated result is handed off once per
	 * call.
	 */
	public AggregationResult mergeResults(AggregationResult[] results,
			String unit) {
		AnalyticsAggregationResult result = getResult(unit);
		if (result != null) {
			resetResult(unit);
		}
		return result;
	}

	public AnalyticsAggregationResult getResult(String unit) {
		return (AnalyticsAggregationResult) resultsMap.get(unit);
	}

	/**
	 * The superclass's final step runs first; results are then updated and saved only when an
	 * analytics unit exists.
	 */
	protected void doFinal() {
		super.doFinal();
		if (analyticsUnit != null) {
			analyticsUnit.updateResults();
			saveResults();
		}
	}

	/**
	 * Gathers every analyzer's list into one list and sorts it when there are at least two
	 * entries, so the elements must be Comparable. The current time in milliseconds serves as both
	 * execution id and execution time. If either directory cannot be created, the method returns
	 * early and the execution result is not registered; a write failure is only logged and
	 * registration still happens.
	 */
	protected void saveResults() {
		HashMap analyzersResults = analyticsUnit.getAnalyzersResults();
		Iterator it = null;
		List analyzerResults = null;
		List errorDatas = new ArrayList();

		it = analyzersResults.values().iterator();
		while (it.hasNext()) {
			analyzerResults = (List) it.next();
			errorDatas.addAll(analyzerResults);
		}

		if (errorDatas.size() > 1) {
			Collections.sort(errorDatas);
		}

		long executionId = System.currentTimeMillis();
		ExecutionResult executionResult = ExecutionResult
				.generateFromAnalyticsUnit(analyticsUnit);

		executionResult.setExecutionId(String.valueOf(executionId));
		executionResult.setExecutionTime(executionId);
		ComputationExecutionManager compExecMgr = ComputationExecutionManager
				.getInstance();
		File baseDir = compExecMgr.getBaseDir(
				4,
				executionResult.getId());
		if (!baseDir.exists() && !baseDir.mkdirs()) {
			log.error("Failed to create directory " + baseDir);
			return;
		}

		// The execution subdirectory and the error log file are created only when there is error
		// data.
		if (errorDatas.size() > 0) {
			File executionDir = new File(baseDir, Long.toString(executionId));
			if (!executionDir.exists() && !executionDir.mkdirs()) {
				log.error("Failed to create execution directory "
						+ executionDir);
				return;
			}

			File resultFile = new File(executionDir,
					"analyzerErrorDataResults.log");
			FileOutputStream fos = null;
			AnalyzerErrorData errorData = null;
			try {
				fos = new FileOutputStream(resultFile);

				for (int i = 0; i < errorDatas.size(); i++) {
					errorData = (AnalyzerErrorData) errorDatas.get(i);
					errorData.write(fos);
				}
			} catch (Exception e) {
				log.error("Failed to save results to " + resultFile, e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						log.error("Failed to save results to " + resultFile, e);
					}
				}
			}

		}
		compExecMgr.addExecutionResult(
				4,
				executionResult.getId(), executionResult);
	}

	/**
	 * super.init runs first because initAnalyticsUnit reads conf and logId.
	 */
	public void init(LogAggregationConf conf) {
		super.init(conf);
		analyticsAggregationConf = conf.getAnalyticsConf();
		initAnalyticsUnit();
	}

	/**
	 * Requests a unit for one log, named after conf.externalLbm and limited by the first
	 * DateFilter of the time rule when that filter is non-null. Metadata is set only when an
	 * analytics configuration exists; otherwise aggregateResult passes null metadata to the unit.
	 */
	protected void initAnalyticsUnit() {
		List logIds = new ArrayList();
		logIds.add(logId);

		List logNames = new ArrayList();
		logNames.add(conf.externalLbm.getName());

		AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
		AnalyticsManagerRequest managerRequest = new AnalyticsManagerRequest();
		managerRequest.setLogIds(logIds);
		managerRequest.setLogNames(logNames);

		FilterCollection fc = conf.getTimeRule();
		DateFilter df = (DateFilter) fc.getByName("DateFilter")
				.get(0);
		if (df != null) {
			managerRequest.setTimeFilter(df);
		}
		AnalyticsRequest analyticsRequest = analyticsManager
				.createAnalyticsRequest(managerRequest);
		analyticsUnit = analyticsManager.getAnalyticsUnit(analyticsRequest);

		if (analyticsAggregationConf != null) {
			setAnalyticsMetaData(analyticsAggregationConf
					.getAnalyticsMetaData());
		}
	}

	public String getKey() {
		return ANALYTICS_AGGREGATOR_TYPE;
	}

	public AnalyticsMetaData getAnalyticsMetaData() {
		return analyticsMetaData;
	}

	public void setAnalyticsMetaData(AnalyticsMetaData analyticsMetaData) {
		this.analyticsMetaData = analyticsMetaData;
	}
}
