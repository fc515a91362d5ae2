/*
 * Turns log records into running per-column statistics, anomaly errors and per-context summaries.
 * init must run first: it loads the configured log fields and the computation logics, and until it
 * has run, updateFromLogRecord does nothing. analyze takes the shared StatisticsResults tree from
 * the first AnalyticsStatisticsMetaData it sees. Each usable record then goes to updateStatistics
 * once per column/dimension pair. That method keeps statistics per dimension, per time frame, per
 * time unit and per context. It also writes "STATISTICS" and "ERROR" entries into every
 * AnalyzerResult held in resultsByTimeUnit.
 */
package zalmerio.eye.analytics.analyzer.impl.columnstatistics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.analyzer.AnalyzerResult;
import zalmerio.eye.analytics.analyzer.error.AnalyzerError;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.ZalmeRioAbstractAnalyzer;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.analytics.conf.AnalyticsConfigurationManager;
import zalmerio.eye.analytics.conf.AnalyzerConfiguration;
import zalmerio.eye.analytics.conf.AnalyzerFieldStatistics;
import zalmerio.eye.analytics.conf.AnalyzerFieldsMapping;
import zalmerio.eye.analytics.conf.AnalyzerLogField;
import zalmerio.eye.analytics.impl.AnalyticsStatisticsMetaData;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.result.StatisticsContextInfo;
import zalmerio.eye.site.statistics.result.StatisticsContextResult;
import zalmerio.eye.site.statistics.result.StatisticsDimResult;
import zalmerio.eye.site.statistics.result.StatisticsDimResults;
import zalmerio.eye.site.statistics.result.StatisticsDimTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

public class ColumnStatisticsAnalyzer extends ZalmeRioAbstractAnalyzer{
	public static final String ANALYZER_KEY = "columnStatistics";
	
	/**
	 * These prefixes build flat keys. For example, column "url" and dimension "size" give
	 * "[C]url[D]size", and a statistics entry for context id "7" gets "[T]7" appended.
	 */
	public static final String COLUMN_PREFIX = "[C]";
	public static final String DIMENSION_PREFIX = "[D]";
	public static final String CONTEXT_PREFIX = "[T]";
	public static final String LOGIC_PREFIX = "[L]";
	public static final String ALERT_PREFIX = "[A]";
	
	protected static final int DEFAULT_ANALYZER_ERROR_RISK = 1;
	
	protected ColumnStatisticsAnalyzerConfiguration columnStatisticsAnalyzerConf;
	
	/**
	 * Filled once in init from the fields mapping; while null, every record is ignored.
	 */
	protected AnalyzerLogField analyzerLogFields[] = null;
	
	/**
	 * While this is null, getDimBaseResults builds new detached objects on each call, so the
	 * statistics for that record are not kept anywhere.
	 */
	protected StatisticsResults baseResults = null;
	
	protected HashMap anomaliesLogicsToResultsByTimeUnit = new HashMap();
	
	protected HashMap statisticsLogicsToResultsByTimeUnit = new HashMap();
	
	@Override
	public void analyze(LogRecord record, AnalyticsMetaData metaData) {
		
		// Only the first matching metadata is taken; a later one never replaces it.
		if (this.baseResults == null && metaData instanceof AnalyticsStatisticsMetaData){
			AnalyticsStatisticsMetaData analyticsStatisticsMetaData = (AnalyticsStatisticsMetaData)metaData;
			this.baseResults = analyticsStatisticsMetaData.getBaseResults();
		}
		
		updateFromLogRecord(record);
	}
	
	/**
	 * Each field whose value is present and is not "/" becomes the context. A field contributes
	 * only if it has dimension fields. Each dimension value is used only if it is a Long, or a
	 * String that parses as a long when numeric extraction is enabled on that dimension field.
	 * Values of any other type are skipped.
	 */
	public void updateFromLogRecord(LogRecord record){
		
		if (analyzerLogFields == null){
			return;
		}
		
		long recordTime = getEventTimestamp(record);
		
		String sep = null;
		
		for (int i=0;i<analyzerLogFields.length;i++){
			AnalyzerLogField field = analyzerLogFields[i];
			Object fieldValue = field.getFieldValue(record);
			String context = fieldValue != null ? fieldValue.toString() : null;
			// "/" is treated the same as a missing value.
			if (context == null || context.equals("/")){
				continue;
			}
			
			
			sep = field.getSep();
			String dimension = null;
			long dimensionLong = -1;
			
			AnalyzerLogField dimensionFields[] = field.getDimensionLogFields();
			
			if (dimensionFields == null || dimensionFields.length <= 0){
				continue;
			}
			
			String colName = field.getKey();
			
			for (int j=0;j<dimensionFields.length;j++){
				String dimensionName = dimensionFields[j].getKey();
				dimension = COLUMN_PREFIX + colName + DIMENSION_PREFIX + dimensionName;
				
				//replace spaces with _
				dimension = dimension.replaceAll("\\s+", "_");
				
				fieldValue = dimensionFields[j].getFieldValue(record);
				
				if (fieldValue instanceof String){
					String dimensionString = (String)fieldValue;
					dimensionLong = -1;
					// Empty strings and "-" are skipped. The first-digit test also rejects signed
					// values: "-5" is skipped, while "120" gives 120.
					if (dimensionString != null && dimensionString.length() > 0 && !dimensionString.equals("-") && dimensionFields[j].isGetNumericalValue()){
						char firstChar = dimensionString.charAt(0);
						if (Character.isDigit(firstChar) == true){
							try{
								dimensionLong = Long.parseLong(dimensionString);
								updateStatistics(colName,dimensionName,context,field,dimensionFields[j],sep,dimensionLong,recordTime);
							}catch(Exception e){
								dimensionLong = -1;
								continue;
							}
						}
					}
				}else if (fieldValue instanceof Long){
					dimensionLong = ((Long)fieldValue).longValue();
					updateStatistics(colName,dimensionName,context,field,dimensionFields[j],sep,dimensionLong,recordTime);
				}
				
			}
		}
		
	}
	
	/**
	 * The method runs once per computation logic listed on the dimension field. It finds or
	 * creates the dimension node and its time-frame node. It then picks a time-unit bucket and
	 * updates the context's first and last times. Finally it either starts the context's
	 * accumulated result or checks it for anomalies and merges the new value into it.
	 */
	protected void updateStatistics(String colName,String dimensionName,String context,AnalyzerLogField field,AnalyzerLogField dimensionField,
			String sep,long value,long recordTime){
		
		
		StatisticsComputationLogic statisticsCompuationLogics[] = getStatisticsComputationLogics(dimensionField);
		if (statisticsCompuationLogics == null){
			return;
		}
		
		for (int k=0;k<statisticsCompuationLogics.length;k++){
			// -1 tells addTimeUnitResult that this logic does not use the last value as the mean.
			long minLastValueWeight = statisticsCompuationLogics[k].useLastValueAsMean() ? 
					statisticsCompuationLogics[k].getMinLastValueWeight() : -1;
			
			String steps = statisticsCompuationLogics[k].getTimeFrameType();
			
			// The statistics tree uses the underscore form, e.g. "url_size", not the bracketed
			// key.
			String dim = colName + "_" + dimensionName;
			
			StatisticsDimResults statisticsDimResults = getDimBaseResults(dim);
			StatisticsDimResult baseStatResults = getDimBaseResult(dim,steps);
			
			String id = context;
			// With a separator, the context is shortened through getContextKey; without one, the
			// raw context is the id.
			if (sep != null && sep.length() > 0){
				id = getContextKey(id,sep,statisticsDimResults);
			}
			
			HashMap contextInfos = baseStatResults.getContextInfos();
			
			
			
			// For "global", all records share one bucket whatever their time. Any other frame type
			// derives its bucket key from the record time and the logic's steps, day-of-week and
			// weekend settings.
			String key = steps.equals("global") ?
					"global" :
					StatisticsComputationLogic.createBaseResultKey(statisticsCompuationLogics[k].getSteps(),recordTime,statisticsCompuationLogics[k].useDow(),statisticsCompuationLogics[k].computeWeekends()); 
			StatisticsTimeUnitResult baseResultByTimeUnit = baseStatResults.getResultByKey(key);
			
			StatisticsDimTimeUnitResult baseStatisticsDimTimeUnitResult = null;
			
			if (baseResultByTimeUnit == null){
				baseStatisticsDimTimeUnitResult = new StatisticsDimTimeUnitResult();
				baseStatisticsDimTimeUnitResult.setId(id);
				baseStatisticsDimTimeUnitResult.setResultKey(key);
				baseStatResults.addStatisticsTimeUnitResult(baseStatisticsDimTimeUnitResult);
			}else if (baseResultByTimeUnit instanceof StatisticsDimTimeUnitResult){
				baseStatisticsDimTimeUnitResult = (StatisticsDimTimeUnitResult)baseResultByTimeUnit;
			}
			
			// If an existing bucket is some other result type, the whole method returns, so the
			// remaining logics are skipped for this value.
			if (baseStatisticsDimTimeUnitResult == null){
				return;
			}
			
			//get context info
			StatisticsContextInfo contextInfo = (StatisticsContextInfo)contextInfos.get(id);
			if (contextInfo == null){
				contextInfo = new StatisticsContextInfo(context,id);
				contextInfos.put(id, contextInfo);
			}
			
			// -1 means "unset", so the first real timestamp always wins, and a record time of -1
			// never becomes the first time.
			if (recordTime != -1 && (contextInfo.getFirstData() == -1 || recordTime < contextInfo.getFirstData())){
				contextInfo.setFirstData(recordTime);
			}
			
			if (recordTime > contextInfo.getLastData()){
				contextInfo.setLastData(recordTime);
			}
			
			// Done only on the first logic, so column info counts each record once however many
			// logics apply.
			if (k == 0){
				addColumnInfo(id,context,field,dimensionField,value);
			}
			
			StatisticsContextResult baseSuperContextResult = baseStatisticsDimTimeUnitResult.getResultByContext(id);
			
			StatisticsContextResult contextResult = new StatisticsContextResult();
			
			contextResult.setWeight(1d);
			contextResult.setMean(value);
			contextResult.setContextKey(id);
			
			// The first sample for a context becomes the accumulated result as it is: weight 1,
			// mean equal to the value.
			if (baseSuperContextResult == null){
				baseSuperContextResult = contextResult;
				
			}else{
				
				// Anomalies are checked before the merge, so the new value is compared with
				// history that does not yet include it.
				computeAnomalies(id,context,value,field,dimensionField,statisticsCompuationLogics[k],baseSuperContextResult,contextResult);
				
				baseSuperContextResult = (StatisticsContextResult)baseSuperContextResult.addTimeUnitResult(contextResult,
						null,minLastValueWeight);
			}
			
			
			// addTimeUnitResult returns the merged result, so that result is stored back into the
			// bucket each time.
			baseStatisticsDimTimeUnitResult.addStatisticsContextResult(baseSuperContextResult);
			
			
			
		}
		
		
	}
	
	/**
	 * The context is split at its last separator, the part before it is replaced by a
	 * per-dimension sequence number, and the tail is kept. With sep "/", "/shop/item/42" splits
	 * into "/shop/item" and "42". If "/shop/item" is mapped to "3", the key is "3/42", and
	 * "/shop/item/43" later reuses "3". With no separator, or one at the very end, the whole
	 * context is mapped and nothing is appended.
	 */
	protected String getContextKey(String context,String sep,StatisticsDimResults statisticsDimResults){
		String prefix = context;
		String suffix = null;
		
		int index = context.lastIndexOf(sep);
		if (index != -1 && index < context.length() - 1){
			prefix = context.substring(0,index);
			suffix = context.substring(index+1);
		}
		
		Properties contextKeys = statisticsDimResults.getContextKeys();
		
		String key = (String)contextKeys.get(prefix);
		if (key == null){
			long seqNum = statisticsDimResults.getNextSeqNumber();
			key = String.valueOf(seqNum);
			
			contextKeys.put(prefix, key);
		}
		
		if (suffix != null){
			key = key + sep + suffix;
		}
		
		return key;
	}
	
	/**
	 * The ids are comma-separated and are not trimmed, so "a, b" looks up " b". Ids with no
	 * configured logic are dropped. The result is null when no id is set, and can be an empty
	 * array.
	 */
	protected StatisticsComputationLogic[] getStatisticsComputationLogics(AnalyzerLogField field){
		
		String id = field.getComputationLogicId();
		if (id == null || id.length() <= 0){
			return null;
		}
		
		String cids[] = id.split(",");
		
		List lst = new LinkedList();
		
		for (int i=0;i<cids.length;i++){
			StatisticsComputationLogic logic = this.columnStatisticsAnalyzerConf.getStatisticsCompuationLogicByid(cids[i]);
			if (logic != null){
				lst.add(logic);
			}
		}
		
		return (StatisticsComputationLogic[])lst.toArray(new StatisticsComputationLogic[lst.size()]);
	}
	
	/**
	 * An anomaly logic fires only once the accumulated weight reaches its minimum sample count.
	 * With a minimum of 10, a context with weight 9 is never flagged, whatever its value.
	 */
	protected void computeAnomalies(String key,String context,long value,AnalyzerLogField field,AnalyzerLogField dimensionField,
			StatisticsComputationLogic statCompLogic,StatisticsContextResult baseSuperContextResult,
			StatisticsContextResult statisticsContextResult){
		
		AnomalyComputationLogic logics[] = statCompLogic.getAnomaliesComputationLogics();
		
		for (int i=0;i<logics.length;i++){
			
			long minSamples = logics[i].getMinStatisticsData();
			if (baseSuperContextResult.getWeight() >= minSamples && logics[i].thresholdExceeded(statisticsContextResult, baseSuperContextResult) == true){
				computeAnomaly(key,context,value,field,dimensionField,logics[i],baseSuperContextResult,statisticsContextResult);
			}
			
		}
		
	}
	
	/**
	 * The error id is the alert key followed by the raw context in brackets. The error goes into
	 * the "ERROR" map of every time-unit result, and those maps are created when missing. The
	 * first hit creates a type "2" error; later hits keep the largest value seen. The count goes
	 * up on every hit.
	 */
	protected void computeAnomaly(String key,String context,long value,AnalyzerLogField field,AnalyzerLogField dimensionField,
			AnomalyComputationLogic logic,StatisticsContextResult baseSuperContextResult,
			StatisticsContextResult statisticsContextResult){
		
		
		String colName = field.getKey();
		String dimensionName = dimensionField.getKey();
		String dim = colName + "_" + dimensionName;
		
		AnomalyAlert alert = logic.getAnomalyAlert(statisticsContextResult, baseSuperContextResult,dim);
		
		
		if (alert == null){
			return;
		}
		
		key = alert.getKey() + "[" + context + "]";
		
		double analyzerWeight = alert.getRiskWeight();
		
		// The loop runs over a copy of the map's entries, but the AnalyzerResult objects
		// themselves are shared, so changes reach them.
		HashMap resultsByTime = new HashMap();
		
		resultsByTime.putAll(this.resultsByTimeUnit);
		
		AnalyzerResult resultByTimeUnit = null;
		
		
		HashMap resultData = null;
		HashMap errorResultData = null;
		
		AnalyzerError analyzerError = null;
		
		for (Iterator it = resultsByTime.values().iterator();it.hasNext();){
			resultByTimeUnit = (AnalyzerResult)it.next();
			resultData = resultByTimeUnit.getResultData();
			
			if (resultData == null){
				resultData = new HashMap();
				errorResultData = new HashMap();
				
				resultData.put("ERROR", errorResultData);
				resultByTimeUnit.setResultData(resultData);
			}else{
				errorResultData = (HashMap)resultData.get("ERROR");
				if (errorResultData == null){
					errorResultData = new HashMap();
					resultData.put("ERROR", errorResultData);
				}
				
			}
			
			analyzerError = (AnalyzerError)errorResultData.get(key);
			if (analyzerError == null){
				analyzerError = new AnalyzerError();
				analyzerError.setType("2");
				analyzerError.setId(key);
				analyzerError.setName(context);
				// The risk weight is truncated, so 2.7 is stored as 2.
				analyzerError.setWeight((int)analyzerWeight);
				analyzerError.setValue(value);
				
				if (alert != null){
					analyzerError.putData(key, alert);
				}
				
				
				errorResultData.put(key, analyzerError);
			}else{
				if (value > analyzerError.getValue()){
					analyzerError.setValue(value);
				}
			}
			
			
			int count = analyzerError.getCount();
			analyzerError.setCount(count+1);
		}
		
	}
	
	/**
	 * Records one entry for each statistic configured on the dimension field.
	 */
	protected void addColumnInfo(String key,String context,AnalyzerLogField field,AnalyzerLogField dimensionField,long value){
		AnalyzerFieldStatistics statistics[] = dimensionField.getFieldStatistics();
		
		for (int i=0;i<statistics.length;i++){
			addColumnInfo(statistics[i],key,context,field,dimensionField,value);
		}
		
	}
	
	/**
	 * For each time-unit result there is one AnalyzerInfo under "[C]col[D]dim[T]id" in its
	 * "STATISTICS" map. That info holds one member per statistic key. A new sample enters as a
	 * member with count 1 and the value, and the field statistic merges it into any existing
	 * member with the same key.
	 */
	protected void addColumnInfo(AnalyzerFieldStatistics analyzerFieldStatistics,String key,String context,AnalyzerLogField field,AnalyzerLogField dimensionField
			,long value){
		
		String colName = field.getKey();
		String dimensionName = dimensionField.getKey();
		
		// Unlike the dimension key in updateFromLogRecord, whitespace in names is not replaced
		// here.
		key = COLUMN_PREFIX + colName + DIMENSION_PREFIX + dimensionName + CONTEXT_PREFIX + key;
		
		String statKey = analyzerFieldStatistics.getKey();
		
		HashMap resultsByTime = new HashMap();
		
		resultsByTime.putAll(this.resultsByTimeUnit);
		
		AnalyzerResult resultByTimeUnit = null;
		
		
		HashMap resultData = null;
		HashMap statisticsResultData = null;
		AnalyzerInfo analyzerInfo = null;
		AnalyzerInfo tmpInfo = null;
		for (Iterator it = resultsByTime.values().iterator();it.hasNext();){
			resultByTimeUnit = (AnalyzerResult)it.next();
			resultData = resultByTimeUnit.getResultData();
			
			if (resultData == null){
				resultData = new HashMap();
				statisticsResultData = new HashMap();
				
				resultData.put("STATISTICS", statisticsResultData);
				resultByTimeUnit.setResultData(resultData);
			}else{
				statisticsResultData = (HashMap)resultData.get("STATISTICS");
				if (statisticsResultData == null){
					statisticsResultData = new HashMap();
					resultData.put("STATISTICS", statisticsResultData);
				}
				
			}
			
			tmpInfo = new AnalyzerInfo();
			tmpInfo.setType(statKey);
			tmpInfo.setId(statKey);
			tmpInfo.setName(context);
			
			tmpInfo.setCount(1);
			tmpInfo.setValue(value);
			
			
			analyzerInfo = (AnalyzerInfo)statisticsResultData.get(key);
			
			if (analyzerInfo == null){
				analyzerInfo = new AnalyzerInfo();
				analyzerInfo.setId(key);
				analyzerInfo.setName(context);
				analyzerInfo.addMember(tmpInfo);
				
				statisticsResultData.put(key, analyzerInfo);
			}else{
				
				AnalyzerInfo statInfo = analyzerInfo.getMember(statKey);
				if (statInfo == null){
					statInfo = tmpInfo;
				}else{
					statInfo = analyzerFieldStatistics.addAnalyzerInfo(statInfo, tmpInfo);
				}
				
				// The merged member is stored again under its statistic key.
				analyzerInfo.addMember(statInfo);
			}
			
			
			
		}
		
		
	}
	
	/**
	 * Finds the dimension node by name, or creates a "Column" node when it is missing. When
	 * baseResults exists, the node is added to it on every call, not only when it is new.
	 */
	protected StatisticsDimResults getDimBaseResults(String dim){
		StatisticsDimResults statisticsDimResults = null;
		
		
		
		if(baseResults != null){
			statisticsDimResults = baseResults.getDimStatResults(dim);
		}
		
		if (statisticsDimResults == null){
			statisticsDimResults = new StatisticsDimResults();
			statisticsDimResults.setId(dim);
			statisticsDimResults.setName(dim);
			statisticsDimResults.setType("Column");
		}
		
		if (baseResults != null){
			baseResults.addDimStatisticsResults(statisticsDimResults);
		}
		
		return statisticsDimResults;
	}
	
	/**
	 * A new time-frame node shares its dimension's context infos and context keys. As a result,
	 * first/last times and sequence numbers are common to all time frames of one dimension.
	 */
	protected StatisticsDimResult getDimBaseResult(String dim,String timeFrameType){
		StatisticsDimResults statisticsDimResults = getDimBaseResults(dim);
		
		StatisticsResult baseResult = statisticsDimResults.getResultByKey(timeFrameType);
		
		StatisticsDimResult baseStatResults = null;
		
		if (baseResult == null){
			baseStatResults = new StatisticsDimResult();
			baseStatResults.setId(dim);
			baseStatResults.setName(dim);
			baseStatResults.setTimeFrameType(timeFrameType);
			
			statisticsDimResults.addStatisticsResult(baseStatResults);
			
			baseStatResults.setContextInfos(statisticsDimResults.getContextInfos());
			baseStatResults.setContextKeys(statisticsDimResults.getContextKeys());
		}else{
			baseStatResults = (StatisticsDimResult)baseResult;
		}
		
		
		return baseStatResults;
	}
	
	
	/**
	 * Fields and configuration load only on the first call, and every field gets its init. The
	 * configuration is kept only if it is a ColumnStatisticsAnalyzerConfiguration; otherwise
	 * columnStatisticsAnalyzerConf stays unset.
	 */
	@Override
	public void init(AnalyticsQuery analyticsQuery) {
		super.init(analyticsQuery);

		if (analyzerLogFields == null){
			AnalyzerFieldsMapping analyzerFieldsMapping = configurationQuery.getAnalyzerFieldsMapping();
			
			analyzerLogFields = analyzerFieldsMapping.getAllFields();
			
			if (analyzerLogFields != null){
				for (int i=0;i<analyzerLogFields.length;i++){
					analyzerLogFields[i].init();
				}
			}
			
			AnalyticsConfigurationManager analyticsConfigurationManager = AnalyticsConfigurationManager.getInstance();
			
			AnalyzerConfiguration conf = analyticsConfigurationManager.getAnalyzerConfiguration(this.getConfigurationQuery());
			
			if (conf != null && conf instanceof ColumnStatisticsAnalyzerConfiguration){
				this.columnStatisticsAnalyzerConf = (ColumnStatisticsAnalyzerConfiguration)conf;
			}
		}	
		
	}
	
	@Override
	protected AnalyzerErrorData getAnalyzerErrorData(HashMap data){
		// This analyzer supplies no error data through this hook.
		return null;
	}
	
	@Override
	public void updateResults() {
		
	}

}
