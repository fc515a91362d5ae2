/*
 * Static helpers for the analytics analyzers. They save per-log path timing statistics to a
 * "$;$"-delimited file and read them back, fold two sets of timing sums into a running standard
 * deviation, and add analyzer error counts into an aggregation's event total. They also load
 * analyzer error data from stored computation executions through a log browsing manager filtered
 * by string and date. Load and save use the same layout (statistics root directory, then a per-log
 * subdirectory, then data.log) and the same four-field line, so a map saved by one is read back by
 * the other keyed by path sequence string.
 */
package zalmerio.eye.analytics.analyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.analytics.AnalyticsResult;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorDataBuilder;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorDataFilter;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorDatas;
import zalmerio.eye.analytics.analyzer.impl.path.PathAnalyzer;
import zalmerio.eye.analytics.analyzer.impl.path.stats.PathAverageTimeStats;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.AnalyticsAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.util.ZalmerioUtil;

public class AnalyzerHelper
{

	public static final Logger log = Logger.getLogger(AnalyzerHelper.class);

	/**
	 * Rebuilds the map from path sequence string to stats out of the log's data.log, returning an
	 * empty map when the directory is missing or cannot be created. Any exception while reading or
	 * parsing is logged and ends the loop, so the map keeps only the lines read before it. The
	 * file holds no standard deviation, so it is not set on loaded entries.
	 */
	public static HashMap loadPathAnalyzerStatistics(String logId)
	{
		// Field positions in a line split on "$;$", in the order savePathAnalyzerStatistics writes
		// them: path, count, total time, total of squared times.
		final int PATH_SEQUENCE_STRING_INDX = 0;
		final int COUNT_INDEX = 1;
		final int TOTAL_TIME_INDEX = 2;
		final int TOTAL_TIME_SQUARE_INDEX = 3;
		
		HashMap pathAverageTimeStats = new HashMap();
		File pathAnalyzerStatisticsRootDir = new File(PathAnalyzer.PATH_ANALYZER_STATISTICS_ROOT_DIR);
		if (pathAnalyzerStatisticsRootDir.exists() == false)
		{
			if (pathAnalyzerStatisticsRootDir.mkdirs() == false)
			{
				return pathAverageTimeStats;
			}
		}
		// A log with no subdirectory has never been saved, so there is nothing to read.
		File logPathAnalyzerStatisticsDir = new File(pathAnalyzerStatisticsRootDir, logId);
		if(logPathAnalyzerStatisticsDir.exists() == false)
		{
			return pathAverageTimeStats;
		}
		File f = new File(logPathAnalyzerStatisticsDir, "data.log");
		BufferedReader br = null;
		String line = null;
		String[] tokens = (String[]) null;
		String pathSequenceString = null;
		PathAverageTimeStats averageTimeStats = null;
		try
		{
			br = new BufferedReader(new FileReader(f));
			while((line = br.readLine()) != null)
			{
				// For example "a>b$;$3$;$120$;$5400" gives path "a>b", count 3, total time 120 and
				// squared total 5400.
				tokens = ZalmerioUtil.split(line, "$;$");
				pathSequenceString = tokens[PATH_SEQUENCE_STRING_INDX];
				averageTimeStats = new PathAverageTimeStats();
				averageTimeStats.setPathSequenceString(pathSequenceString);
				averageTimeStats.setCount(Integer.parseInt(tokens[COUNT_INDEX]));
				averageTimeStats.setTotalTime(Long.parseLong(tokens[TOTAL_TIME_INDEX]));
				averageTimeStats.setTotalTimeSquare(Long.parseLong(tokens[TOTAL_TIME_SQUARE_INDEX]));
				// If two lines share a path, the later one replaces the earlier entry.
				pathAverageTimeStats.put(pathSequenceString, averageTimeStats);
			}
		}
		catch(Exception e)
		{
			log.error("Faild to load path analyzer statistics of log " + logId, e);
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch(IOException ie)
				{
				}
			}
		}
		return pathAverageTimeStats;
	}

	/**
	 * Writes every entry of the map into the log's data.log, creating directories as needed. A
	 * null or empty map, or a directory that cannot be created, returns without touching any
	 * existing file.
	 */
	public static void savePathAnalyzerStatistics(String logId, HashMap pathAverageTimeStats)
	{
		if (pathAverageTimeStats == null)
		{
			return;
		}
		if (pathAverageTimeStats.size() == 0)
		{
			return;
		}
		File pathAnalyzerStatisticsRootDir = new File(PathAnalyzer.PATH_ANALYZER_STATISTICS_ROOT_DIR);
		if (pathAnalyzerStatisticsRootDir.exists() == false)
		{
			if (pathAnalyzerStatisticsRootDir.mkdirs() == false)
			{
				return;
			}
		}
		File logPathAnalyzerStatisticsDir = new File(pathAnalyzerStatisticsRootDir, logId);
		if (logPathAnalyzerStatisticsDir.exists() == false)
		{
			if (logPathAnalyzerStatisticsDir.mkdirs() == false)
			{
				return;
			}
		}
		
		File f = new File(logPathAnalyzerStatisticsDir, "data.log");
		PrintWriter pw = null;
		Iterator it = pathAverageTimeStats.entrySet().iterator();
		Map.Entry entry = null;
		String pathSequenceString = null;
		PathAverageTimeStats averageTimeStats = null;
		try
		{
			// FileOutputStream without the append flag truncates the file, so afterwards it holds
			// only this map's entries.
			pw = new PrintWriter(new FileOutputStream(f), true);
			while(it.hasNext())
			{
				entry = (Map.Entry) it.next();
				pathSequenceString = (String) entry.getKey();
				averageTimeStats = (PathAverageTimeStats) entry.getValue();
				pw.print(pathSequenceString);
				pw.print("$;$");
				pw.print(averageTimeStats.getCount());
				pw.print("$;$");
				pw.print(averageTimeStats.getTotalTime());
				pw.print("$;$");
				pw.print(averageTimeStats.getTotalTimeSquare());
				// A plain "\n" ends each record, which readLine in loadPathAnalyzerStatistics
				// splits on.
				pw.print("\n");
			}
		}
		catch(Exception e)
		{
			log.error("Faild to save path analyzer statistics of log " + logId, e);
		}
		finally
		{
			if (pw != null)
				pw.close();
		}
	}

	/**
	 * Adds the new counts and sums into the old stats and sets its standard deviation over the
	 * combined sample as sqrt(mean of squares minus square of mean); the new stats are only read.
	 * Example: old times 4 and 6 (count 2, total 10, squares 52) plus new time 8 (count 1, total
	 * 8, squares 64) give part1 116/3 ≈ 38.67, part2 6, variance ≈ 2.67, deviation ≈ 1.63. If both
	 * counts are zero, 0.0/0.0 gives NaN.
	 */
	public static void updatePathStandardDeviation(PathAverageTimeStats oldAverageTimeStats, PathAverageTimeStats newAverageTimeStats)
	{
		int oldCount = oldAverageTimeStats.getCount();
		int newCount = newAverageTimeStats.getCount();
		long oldTotalTime = oldAverageTimeStats.getTotalTime();
		long newTotalTime = newAverageTimeStats.getTotalTime();
		long oldTotalTimeSquare = oldAverageTimeStats.getTotalTimeSquare();
		long newTotalTimeSquare = newAverageTimeStats.getTotalTimeSquare();
		// Casting a count to double makes the whole division floating point rather than integer.
		double part1 = (oldTotalTimeSquare + newTotalTimeSquare) / ((double) oldCount + newCount);
		double part2 = (oldTotalTime + newTotalTime) / ((double) oldCount + newCount);
		// variance = mean of squares - square of mean
		double part3 = part1 - part2 * part2;
		double standardDeviation = Math.sqrt(part3);
		oldAverageTimeStats.setCount(oldCount + newCount);
		oldAverageTimeStats.setTotalTime(oldTotalTime + newTotalTime);
		oldAverageTimeStats.setTotalTimeSquare(oldTotalTimeSquare + newTotalTimeSquare);
		oldAverageTimeStats.setStandardDeviation(standardDeviation);
	}

	/**
	 * Builds a filter computation unit from the default health config's type, with amount 0,
	 * amount type 1 and the given weight; returns null when no default health config exists.
	 */
	public static FilterComputationDefUnit createComputationDefUnit(int weight)
	{
		HealthConfig defHealthConfig = ComputationConfiguration.getInstance().getDefaultHealthConfig();
		if (defHealthConfig == null)
		{
			return null;
		}
		String type = defHealthConfig.getType();
		FilterComputationDefUnit defUnit = new FilterComputationDefUnit();
		defUnit.setType(type);
		defUnit.setAmount(0);
		defUnit.setAmountType(1);
		defUnit.setWeight(weight);
		return defUnit;
	}
	
	/**
	 * Adds the count of every error entry of every analyzer result into the result's total
	 * analytics events. The four nested lookups return early without change at the first missing
	 * level, and analyzers without result data or an "ERROR" map are skipped. Example: total 100
	 * with error counts 3 and 5 becomes 108.
	 */
	public static void updateTotalAnalyticsEvents(TimeFrameAggregatorResult result)
	{
		AggregationResultData rdata = result.getResultData("ANALYTICS_AGGREGATOR");
		if (rdata == null)
		{
			return;
		}
		AnalyticsAggregationResult aggregationResult = (AnalyticsAggregationResult) rdata.getResultParameter("AGGREGATION_RESULT");
		if (aggregationResult == null)
		{
			return;
		}
		rdata = aggregationResult.getResultData("analyticsAggregationResult");
		if (rdata == null)
		{
			return;
		}
		AnalyticsResult analyticsResult = (AnalyticsResult) rdata.getResultParameter("analyticsAggregationResult");
		if (analyticsResult == null)
		{
			return;
		}
		
		HashMap analyzerResults = analyticsResult.getAnalyzerResults();
		Iterator it1 = analyzerResults.values().iterator();
		AnalyzerResult analyzerResult = null;
		while(it1.hasNext())
		{
			analyzerResult = (AnalyzerResult) it1.next();
			HashMap analyzerResultData = analyzerResult.getResultData();
			if (analyzerResultData == null)
			{
				continue;
			}
			HashMap analyzerErrorResultData = (HashMap) analyzerResultData.get("ERROR");
			if (analyzerErrorResultData == null)
			{
				continue;
			}
			Iterator it2 = analyzerErrorResultData.values().iterator();
			AnalyzerInfo analyzerInfo = null;
			while(it2.hasNext())
			{
				analyzerInfo = (AnalyzerInfo) it2.next();
				// The total is read again on each pass so the counts add up.
				long totalAnalyticsEvents = result.getTotalAnalyticsEvents();
				long analyzerErrorCount = analyzerInfo.getCount();
				result.setTotalAnalyticsEvents(totalAnalyticsEvents + analyzerErrorCount);
			}
		}
	}

	/**
	 * Gets the execution results of computation type 4 for the log within the filter's date range,
	 * loads error data from each one's directory, and merges them into a single result. Returns
	 * null when there is no execution info, no results in range, or nothing loaded. The date
	 * filter and both its dates must be non-null here.
	 */
	public static AnalyzerErrorDatas loadAalyzerErrorDataResults(String logId, AnalyzerErrorDataFilter errorDataFilter)
	{
		ComputationExecutionManager computationExecutionManager = ComputationExecutionManager.getInstance();
		ExecutionInfo executionInfo = computationExecutionManager.getExecutionInfo(4, logId);
		if (executionInfo == null)
		{
			return null;
		}
		DateFilter df = errorDataFilter.getDateFilter();
		long startTime = df.getMinDate().getTime();
		long endTime = df.getMaxDate().getTime();
		ExecutionResult[] execResults = executionInfo.getExecutionResultsByTime(startTime, endTime);
		if (execResults == null)
		{
			return null;
		}
		File logComputationBaseDir = computationExecutionManager.getBaseDir(4, logId);
		ExecutionResult execResult = null;
		String executionId = null;
		AnalyzerErrorDatas analyzerErrorDatas = null;
		AnalyzerErrorDatas tmp = null;
		for(int i=0; i< execResults.length; i++)
		{
			execResult = execResults[i];
			executionId = execResult.getExecutionId();
			// Each execution is stored in a subdirectory named after its execution id under the
			// log's computation base directory; executions without one are skipped.
			File logBaseFile = new File(logComputationBaseDir, executionId);
			if (logBaseFile.exists() == false)
			{
				continue;
			}
			tmp = loadAalyzerErrorDataResults(logId, errorDataFilter, logBaseFile);
			if (tmp != null)
			{
				if (analyzerErrorDatas == null)
				{
					analyzerErrorDatas = tmp;
				}
				else
				{
					// The value returned by merge is kept as the running result.
					analyzerErrorDatas = analyzerErrorDatas.merge(tmp);
				}
			}
		}
		return analyzerErrorDatas;
	}

	/**
	 * Points the shared "analyzerErrorDataResults" log browsing manager at one execution
	 * directory, adds the filters, builds the error data from it and disposes of the manager. Any
	 * exception is logged and null is returned.
	 */
	public static AnalyzerErrorDatas loadAalyzerErrorDataResults(String logId, AnalyzerErrorDataFilter errorDataFilter, File logBaseFile)
	{
		AnalyzerErrorDatas analyzerErrorDatas = null;
		try
		{
			SiteManagment mgmt = SiteManagment.getInstance();
			LogBrowsingManager errorDatasLbm = mgmt.getLogBrowserManager("analyzerErrorDataResults");
			LogAdminHelper.updateLogDirectory(errorDatasLbm, logBaseFile.getAbsolutePath());
			errorDatasLbm.setUsingProxy(false);
			
			FilterCollection fc = getFilterCollection(errorDataFilter, errorDatasLbm);
			if (fc != null)
			{
				FilterManager fMgr = errorDatasLbm.getFilterManager();
				fMgr.addFilterCollection(fc);
			}
			AnalyzerErrorDataBuilder builder = new AnalyzerErrorDataBuilder();
			builder.setLbm(errorDatasLbm);
			analyzerErrorDatas = builder.getAnalyzerErrorDatasFromLbm();
			errorDatasLbm.dispose();
		}
		catch(Exception e)
		{
			log.error("Failed to load analyzer error datas log browsing manager from " + logBaseFile.getAbsolutePath(), e);
		}
		
		return analyzerErrorDatas;
	}

	/**
	 * Puts the error filter's string filter and a clone of its date filter into one collection, or
	 * returns null when neither is set.
	 */
	protected static FilterCollection getFilterCollection(AnalyzerErrorDataFilter errorDataFilter, LogBrowsingManager lbm)
	{
		FilterCollection fc = null;
		StringFilter sf = errorDataFilter.getStringFilter();
		if (sf != null)
		{
			fc = new FilterCollection();
			fc.addFilter(sf);
		}
		
		DateFilter df1 = errorDataFilter.getDateFilter();
		DateFilter df2 = null;
		if (df1 != null)
		{
			// The clone is given the date column index and indexing from this manager's record
			// mask, so date filtering applies to that manager's records.
			df2 = (DateFilter) df1.clone();
			RecordMask mask = lbm.getRecordMask();
			df2.setColInd(mask.getDateColumnIndex());
			df2.setIndexing(mask);
			if (fc == null)
			{
				fc = new FilterCollection();
			}
			fc.addFilter(df2);
		}
		return fc;
	}

}
