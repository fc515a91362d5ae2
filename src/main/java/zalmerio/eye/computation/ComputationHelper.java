/*
 * Turns time-frame aggregation results into ComputationResults trees. Each tree has a whole-range
 * result built from the first element of allResults, plus one child per time bucket of width
 * steps, attached with addComutationResultsOverTime. The event-total builders, the knowledge path
 * (addKnowledgeTimeFrameResults, then addGlobalKnowledgeTimeFrameResults, then
 * createKnowledgeResults) and the analytics path (addAnalyticsTimeFrameResults, through both
 * addAnalyzersTimeFrameResults overloads, to createAnalyzerComputationResult) all walk the results
 * array with one index that only moves forward. The results are therefore expected in ascending
 * start-time order. Weighted total logic comes from a FilterComputationDefUnit built from the
 * default health configuration or from an analyzer weight.
 */
package zalmerio.eye.computation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

import zalmerio.eye.analytics.AnalyticsResult;
import zalmerio.eye.analytics.analyzer.AnalyzerHelper;
import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.analyzer.AnalyzerResult;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.AnalyticsComputationResults;
import zalmerio.eye.computation.impl.AnomaliesComputationResults;
import zalmerio.eye.computation.impl.AverageComputationResult;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.computation.impl.KnowledgeComputationResults;
import zalmerio.eye.computation.impl.MaxComputationResult;
import zalmerio.eye.computation.impl.MinComputationResult;
import zalmerio.eye.computation.impl.TotalComputationResult;
import zalmerio.eye.computation.impl.logic.TotalFilterComputationLogic;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.AnalyticsAggregationResult;
import zalmerio.eye.data.aggregate.KnowledgeAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;

/**
 * All members are static, and the helper methods pass their state only through their arguments and
 * the maps they fill.
 */
public class ComputationHelper {

	/**
	 * Builds the filter-event total for the whole query range from allResults[0], then one child
	 * per steps-wide bucket summed from results. Returns null when allResults is null, is empty or
	 * starts with null.
	 */
	public static ComputationResults createAllFilterEventsResults(ComputationQuery query,
			TimeFrameAggregatorResult[] allResults, TimeFrameAggregatorResult[] results, AggregationManager mgr) {
		
		if(allResults==null||allResults.length==0||allResults[0]==null)
			return null;
		
		long startTime = allResults[0].getStartTime();
		long endTime = query.getEndTime();
		// A query end time of zero or less means no end was given, so the end of the first
		// whole-range aggregation is used instead.
		if(endTime<=0)endTime=allResults[0].getEndTime();
		
		long total = allResults[0].getTotalFilterEvents();
		
		long steps = query.getSteps();
		
		String id = "allFilterEvents";
		String name = "All Filter Events";
		
		ComputationResults compResults = createAllFilterEventsResults(startTime, endTime, steps, id, name, total);
		
		if(results!=null && results.length>0) {
		
			// Aligns the first bucket down to a multiple of steps; for example, start 1050 with
			// steps 100 gives 1000. steps must be non-zero, because long remainder by zero throws
			// ArithmeticException.
			startTime = results[0].getStartTime()-(results[0].getStartTime()%steps);
	
			long currStart = startTime;
			long currEnd = 0;
			
			
			// i is advanced only by the inner loop, so each result is counted once. The outer loop
			// ends when every result is consumed or the bucket start reaches endTime, and results
			// starting at or after endTime are never counted.
			for (int i = 0; currStart<endTime && i<results.length; ) {
				
				currEnd = currStart + steps;
				
				total = 0;				
				
				// Only the upper bound is checked, so a result that starts before currStart still
				// lands in the current bucket. With steps 100 and starts 1000, 1030 and 1210,
				// bucket [1000,1100) sums the first two, [1100,1200) gets none and [1200,1300)
				// gets the third.
				for (; i<results.length && results[i].getStartTime()<currEnd; i++) {										
					total += results[i].getTotalFilterEvents();					
				}
				
				// A bucket whose sum is zero adds no child, so the over-time list can have gaps
				// and holds only non-empty buckets.
				if(total>0) {
					ComputationResults overTimeResults = 
							createAllFilterEventsResults(currStart, currEnd, 0, id, name, total);
					if(overTimeResults!=null) {
						compResults.addComutationResultsOverTime(overTimeResults);
					}
				}
				
				currStart = currEnd;
			}
		}
		
		// Called again after the children are attached, because the first updateData ran inside
		// the builder before any children existed.
		compResults.updateData();
		
		return compResults;
	}	
	
	/**
	 * Builds one filter-typed result and copies total into the total, filtered and problem counts.
	 */
	protected static ComputationResults createAllFilterEventsResults(long startTime, long endTime, 
			long steps, String id, String name, long total) {
	
		ComputationResults results = new ComputationResults();
		
		results.setStartTime(startTime);
		results.setEndTime(endTime);
		results.setId(id);
		results.setName(name);
		results.setSavedData(true);
		results.setType("Filter");
		results.setSteps(steps);
		
		results.setTotal(total);
		
		results.setTotalFiltered(total);
		results.setTotalProblems(total);
		
		results.updateData();
		
		return results;
	}
	
	/**
	 * Builds the same structure as the filter variant, but reads the knowledge-event counts.
	 */
	public static ComputationResults createAllKnowledgeEventsResults(ComputationQuery query,
			TimeFrameAggregatorResult[] allResults, TimeFrameAggregatorResult[] results, AggregationManager mgr) {
		
		if(allResults==null||allResults.length==0||allResults[0]==null)
			return null;
		
		long startTime = allResults[0].getStartTime();
		long endTime = query.getEndTime();
		if(endTime<=0)endTime=allResults[0].getEndTime();
		
		long total = allResults[0].getTotalKnowledgeEvents();
		
		long steps = query.getSteps();
		
		String id = "allKnowledgeEvents";
		String name = "All Knowledge Events";
		
		ComputationResults compResults = createAllKnowledgeEventsResults(startTime, endTime, steps, id, name, total);
		
		if(results!=null && results.length>0) {
		
			// Same alignment as in the filter variant, and it likewise needs a non-zero steps.
			startTime = results[0].getStartTime()-(results[0].getStartTime()%steps);
			
			long currStart = startTime;			
			long currEnd = 0;		
			
			for (int i = 0; currStart<endTime && i<results.length;) {
				
				currEnd = currStart + steps;
				
				total = 0;				
				
				for (; i<results.length && results[i].getStartTime()<currEnd; i++) {										
					total += results[i].getTotalKnowledgeEvents();					
				}
				
				if(total>0) {
					ComputationResults overTimeResults = 
							createAllKnowledgeEventsResults(currStart, currEnd, 0, id, name, total);
					if(overTimeResults!=null) {
						compResults.addComutationResultsOverTime(overTimeResults);
					}
				}
				
				currStart = currEnd;
			}
		}
		
		compResults.updateData();
		
		return compResults;
	}
	
	/**
	 * Builds one result with the lowercase type "knowledge" and copies total into the total,
	 * knowledge-event and problem counts.
	 */
	protected static ComputationResults createAllKnowledgeEventsResults(long startTime, long endTime, 
			long steps, String id, String name, long total) {
	
		ComputationResults results = new ComputationResults();
		
		results.setStartTime(startTime);
		results.setEndTime(endTime);
		results.setId(id);
		results.setName(name);
		results.setSavedData(true);
		results.setType("knowledge");
		results.setSteps(steps);
		
		results.setTotal(total);
		
		results.setTotalKnowledgeEvents(total);
		results.setTotalProblems(total);
		
		results.updateData();
		
		return results;
	}
	
	/**
	 * Builds the same structure as the filter variant, but reads the analytics-event counts.
	 */
	public static ComputationResults createAllAnalyticsEventsResults(ComputationQuery query,
			TimeFrameAggregatorResult[] allResults, TimeFrameAggregatorResult[] results, AggregationManager mgr) {
		
		if(allResults==null||allResults.length==0||allResults[0]==null)
			return null;
		
		long startTime = allResults[0].getStartTime();
		long endTime = query.getEndTime();
		if(endTime<=0)endTime=allResults[0].getEndTime();
		
		long total = allResults[0].getTotalAnalyticsEvents();
		
		long steps = query.getSteps();
		
		String id = "allAnalyticsEvents";
		String name = "All Analytics Events";
		
		ComputationResults compResults = createAllAnalyticsEventsResults(startTime, endTime, steps, id, name, total);
		
		if(results!=null && results.length>0) {
		
			startTime = results[0].getStartTime()-(results[0].getStartTime()%steps);
			
			long currStart = startTime;			
			long currEnd = 0;
			
			for (int i = 0; currStart<endTime && i<results.length;) {
				
				currEnd = currStart + steps;
				
				total = 0;				
				
				for (; i<results.length && results[i].getStartTime()<currEnd; i++) {										
					total += results[i].getTotalAnalyticsEvents();					
				}
				
				if(total>0 ) {
					ComputationResults overTimeResults = 
							createAllAnalyticsEventsResults(currStart, currEnd, 0, id, name, total);
					if(overTimeResults!=null) {
						compResults.addComutationResultsOverTime(overTimeResults);
					}
				}
				
				currStart = currEnd;
			}
		}
		
		compResults.updateData();
		
		return compResults;
	}
	
	/**
	 * Public single-result builder of type "Analytics"; total feeds the total, analytics-event and
	 * problem counts.
	 */
	public static ComputationResults createAllAnalyticsEventsResults(long startTime, long endTime, 
			long steps, String id, String name, long total) {
	
		ComputationResults results = new ComputationResults();
		
		results.setStartTime(startTime);
		results.setEndTime(endTime);
		results.setId(id);
		results.setName(name);
		results.setSavedData(true);
		results.setType("Analytics");
		results.setSteps(steps);
		
		results.setTotal(total);
		
		results.setTotalAnalyticsEvents(total);
		results.setTotalProblems(total);
		
		results.updateData();
		
		return results;
	}
	
	/**
	 * Groups knowledge aggregation data by result key, one merged entry per key per bucket, and
	 * returns one ComputationResults per key that also appears in the global map from allResults.
	 * Returns null when results is null or empty.
	 */
	public static ComputationResults[] addKnowledgeTimeFrameResults(TimeFrameAggregatorResult[] results, 
			TimeFrameAggregatorResult[] allResults, AggregationManager mgr, long startTime, long endTime, long steps) {
		
		if(results==null || results.length<=0)
			return null;
		
		boolean computeGlobal=false;
		
		// Maps each result key to a LinkedList of AggregationResultDataWrapper, one per bucket
		// where the key occurred, in ascending bucket order.
		HashMap aggResultDatasMap = new HashMap();
		// Built before startTime and endTime are realigned below, so the global wrappers keep the
		// caller's raw range.
		HashMap aggGlobalResultDatasMap = addGlobalKnowledgeTimeFrameResults(allResults, mgr, startTime, endTime);
		
		startTime = results[0].getStartTime()-(results[0].getStartTime()%steps);
		if(endTime<=0) {
			endTime = results[results.length-1].getEndTime();
			// Rounds the last result's end up to the next multiple of steps. 1250 with steps 100
			// becomes 1300, and an end already on a multiple gains a full step, so 1200 becomes
			// 1300.
			endTime += (steps-(endTime%steps));
		}
		
		long currStart = startTime;
		long currEnd = 0;
		int i=0;
		HashMap map=null;
		while (currStart<endTime && i<results.length) {
			
			currEnd = currStart + steps;
			
			// A fresh map per bucket makes merging happen only among the results that fall into
			// the same bucket.
			map = new HashMap();
			
			// process every time frame aggregator result(on steps)
			for (; i<results.length && results[i].getStartTime()<currEnd; i++) {
				
				KnowledgeAggregationResult cresult = 
					mgr.getKnowResult(results[i]);
				
				// A null knowledge result from the manager is treated as having no keys, so that
				// time frame adds nothing.
				String[] keys = cresult==null?new String[0]:cresult.getResultDataKeys();
				for (int k = 0; k < keys.length; k++) {
					
					String resultKey = keys[k];
					AggregationResultData data = cresult.getResultData(resultKey);
					
					Long totalMatch = (Long)data.getResultParameter("TOTAL_MATCH_LONG");
					KnowledgeResult r = (KnowledgeResult)data.getResultParameter("KNOWLEDGE_RESULT");
					int risk = r.getRiskLevel();
					
					AggregationResultData ard = (AggregationResultData)map.get(resultKey);
					if(ard==null) {
						// The first occurrence of a key in a bucket stores a cloned data object
						// carrying a separately cloned KnowledgeResult. Later risk updates in the
						// bucket then work on that stored copy.
						KnowledgeResult kr = (KnowledgeResult)r.clone();
						ard = (AggregationResultData)data.clone();
						ard.addResultParameter("KNOWLEDGE_RESULT", kr);
						
						map.put(resultKey, ard);						
					}
					else
					{
						int rl = ((KnowledgeResult)ard.getResultParameter("KNOWLEDGE_RESULT")).getRiskLevel();
						// Keeps the highest risk level seen for the key in the bucket; risks 3
						// then 5 give 5, and 5 then 3 stay 5.
						if(risk>rl) {								
							KnowledgeResult kr = (KnowledgeResult)ard.getResultParameter("KNOWLEDGE_RESULT");
							kr.setRiskLevel(risk);								
						}
						
						// Match counts add up across the bucket, for example 4 + 6 = 10. The
						// stored entry must already hold TOTAL_MATCH_LONG, or unboxing the null
						// previous value throws NullPointerException.
						if(totalMatch!=null) {							
							Long prevTotalMatch = (Long)ard.getResultParameter("TOTAL_MATCH_LONG");
							Long newLx = new Long(totalMatch + prevTotalMatch);
							ard.addResultParameter("TOTAL_MATCH_LONG", newLx);
						}
					}
				}
			}
			
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry entry=(Entry)it.next();
				String resultKey = (String)entry.getKey();
				AggregationResultData data = (AggregationResultData)entry.getValue();
				
				LinkedList aggResultDatasList = (LinkedList)aggResultDatasMap.get(resultKey);
				if(aggResultDatasList==null) {
					aggResultDatasList = new LinkedList();
					aggResultDatasMap.put(resultKey, aggResultDatasList);
				}
				// Records the bucket's merged data together with the bucket bounds, which become
				// the child's start and end times.
				aggResultDatasList.add(new AggregationResultDataWrapper(data, currStart, currEnd));
				
				// With computeGlobal set, each bucket's match count is added into the global
				// wrapper for the key. The wrapper's span is widened to cover the bucket, and a
				// wrapper cloned from the bucket data is created when the key has none.
				if(computeGlobal) {
					AggregationResultDataWrapper totalWrapper = (AggregationResultDataWrapper)aggGlobalResultDatasMap.get(resultKey);
					AggregationResultData totalData;
					
					if(totalWrapper==null) {
						totalData = (AggregationResultData)data.clone();
						totalWrapper = new AggregationResultDataWrapper(totalData, currStart, currEnd);
						aggGlobalResultDatasMap.put(resultKey, totalWrapper);
					}
					else
					{
						totalData = totalWrapper.getData();
					}
					
					Long totalMatch = (Long)data.getResultParameter("TOTAL_MATCH_LONG");
					Long prevTotalMatch = (Long)totalData.getResultParameter("TOTAL_MATCH_LONG");
					long total = totalMatch+prevTotalMatch;
					
					totalData.addResultParameter("TOTAL_MATCH_LONG", new Long(total));

					if(currStart<totalWrapper.startTime) {
						totalWrapper.startTime=currStart;
					}

					if(currEnd>totalWrapper.endTime) {
						totalWrapper.endTime=currEnd;
					}					
				}
			}
			
			currStart = currEnd;			
		}
		
		return createKnowledgeResults(aggResultDatasMap, aggGlobalResultDatasMap);
	}
	
	/**
	 * Maps each key of the first aggregation result to a wrapper spanning startTime to endTime.
	 * results must be non-null and non-empty, since element 0 is read unchecked. The stored data
	 * is the manager's own object.
	 */
	public static HashMap addGlobalKnowledgeTimeFrameResults(TimeFrameAggregatorResult[] results, 
			AggregationManager mgr,
			long startTime, long endTime) {
		
		HashMap aggGlobalResultDatasMap = new HashMap();		
		
		KnowledgeAggregationResult cresult = 
			mgr.getKnowResult(results[0]);
		
		// for each item from time frame aggregation(distinct knowledge->filters)
		String[] keys = cresult==null?new String[0]:cresult.getResultDataKeys();
		for (int k = 0; k < keys.length; k++) {
			
			String key = keys[k];
			AggregationResultData data = cresult.getResultData(key);
			// The global entry holds the aggregation data itself rather than a clone.
			AggregationResultData totalData = data;
			
			aggGlobalResultDatasMap.put(key, new AggregationResultDataWrapper(totalData, startTime, endTime));
		}
		
		return aggGlobalResultDatasMap;
	}
	
	/**
	 * For each bucketed key, builds the whole-range result from its global wrapper, with extra
	 * data, and adds one child per bucket entry in list order. Keys with no global wrapper are
	 * skipped. Output order follows HashMap iteration, which is unspecified.
	 */
	protected static ComputationResults[] createKnowledgeResults(HashMap aggResultDatasMap, HashMap aggGlobalResultDatasMap) {
		
		Iterator it = aggResultDatasMap.entrySet().iterator();
		LinkedList compResultsList = new LinkedList();
		ComputationResults results=null;
		
		while (it.hasNext()) {
			Entry entry=(Entry)it.next();
			String resultKey = (String)entry.getKey();						
			
			AggregationResultDataWrapper wrapper = (AggregationResultDataWrapper)aggGlobalResultDatasMap.get(resultKey);
			if(wrapper==null)
				continue;
			AggregationResultData data = wrapper.data;
			long startTime = wrapper.startTime, endTime = wrapper.endTime;
			if(data!=null) {						
				results = createKnowledgeResults(startTime, endTime, data, true);
			}
			
			if(results!=null) {							
			
				LinkedList list = (LinkedList)aggResultDatasMap.get(resultKey);
				if(list!=null) {
					
					for (int i = 0; i < list.size(); i++) {
						wrapper = (AggregationResultDataWrapper)list.get(i);
						data = wrapper.data;
						startTime = wrapper.startTime;
						endTime = wrapper.getEndTime();
						ComputationResults overTimeResults = createKnowledgeResults(startTime, endTime, data, false);																		
						results.addComutationResultsOverTime(overTimeResults);						
					}					
				}
			}
			
			compResultsList.add(results);
		}		

		// Produces a ComputationResults[] whose length equals the number of keys that were not
		// skipped.
		return (ComputationResults[])compResultsList.toArray(new ComputationResults[compResultsList.size()]);
	}
	
	/**
	 * Builds one knowledge result; a confidence level of exactly 10 marks a filter-style result.
	 * With ref "K1" that gives type "Filter", a plain ComputationResults and id "K1:knowledge".
	 * Any other level gives a KnowledgeComputationResults with type "knowledge" and id "K1".
	 */
	protected static ComputationResults createKnowledgeResults(long startTime, long endTime, 
			AggregationResultData data, boolean addExtraData) {
		
		ComputationResults result=null;
		
		KnowledgeResult r = (KnowledgeResult)data.getResultParameter("KNOWLEDGE_RESULT");									
		Long totalMatch = (Long)data.getResultParameter("TOTAL_MATCH_LONG");
		// A missing match count is treated as 0.
		long total = totalMatch!=null?totalMatch.longValue():0;
		String t = r.getConfidenceLevel()==10?"Filter":"knowledge";
		
		if(r.getConfidenceLevel()==10) {
			result = new ComputationResults();
		} else {
			result = new KnowledgeComputationResults();
		}
		
		result.setType(t);
		String id = r.getKnowledgeRef();
		if(r.getConfidenceLevel()==10)
		{
			id+=":"+"knowledge";
		}
		result.setId(id);			
		result.setSavedData(true);			
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		result.setName(r.getName());				

		// computation definition unit
		FilterComputationDefUnit defUnit = KnowledgeHelper.createComputationDefUnit(r);
		// logic definition
		if(defUnit!=null)
		{
			// Combines the health-config type with the result type, for example "X_Filter". It
			// serves as the logic-definition key, the child's type and the prefix of the child id.
			String defUnitType = defUnit.getType()+"_"+t.intern();
			ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnit);
			LogicDefData logicDef = new LogicDefData(defUnitType, logic);
			result.setLogicDef(defUnitType, logicDef);;
			// computation result
			TotalComputationResult defResult = new TotalComputationResult();
			// add the two definitions from above
			defResult.setLogic(logic);
			defResult.setType(defUnitType);														
			defResult.setTotal(total);
			defResult.setId(defResult.getType()+"_"+r.getKnowledgeRef());
			defResult.setStartTime(startTime);
			defResult.setEndTime(endTime);
			result.addComputationResult(defResult);
		}
		
		// Only the whole-range result gets the confidence level, filters and subjects; bucket
		// children leave them unset.
		if(addExtraData) {
			result.setConfidenceLevel(r.getConfidenceLevel());
			if(result instanceof KnowledgeComputationResults) {				
				((KnowledgeComputationResults)result).setFilters(r.getFilters());
				((KnowledgeComputationResults)result).setSubjects(r.getSubjects());
			}
		}
		
		result.updateData();

		// The totals are written after updateData, so these raw match counts are the last values
		// set; the filtered or knowledge-event count follows the same confidence-level split.
		result.setTotal(total);
		result.setTotalProblems(total);
		if(r.getConfidenceLevel()==10)
			result.setTotalFiltered(total);
		else
			result.setTotalKnowledgeEvents(total);
		
		return result;
	}
	
	/**
	 * Builds one AnalyticsComputationResults per analyzer entry key from allResults[0], then
	 * attaches per-bucket children merged from results. Returns null when results is null or
	 * empty. allResults must hold at least one element.
	 */
	public static ComputationResults[] addAnalyticsTimeFrameResults(TimeFrameAggregatorResult[] results, TimeFrameAggregatorResult[] allResults, 
			AggregationManager mgr, long startTime, long endTime, long steps, String resultTypeKey) {

		List compResultsList = new ArrayList();
		HashMap compResultsByKey = new HashMap();
		TimeFrameAggregatorResult tfaResult;
		HashMap computationResultsByKey = new HashMap();
		Iterator it = null;
		Entry entry = null;
		String key = null;
		ComputationResults compResult = null, compResultOverTime = null;
		
		if(results!=null && results.length>0) {

			startTime = results[0].getStartTime()-(results[0].getStartTime()%steps);
			if(endTime<=0) {
				endTime = results[results.length-1].getEndTime();
				endTime += (steps-(endTime%steps));
			}

			tfaResult = allResults[0];

			// Unlike the knowledge path, the whole-range results get the aligned startTime and
			// endTime computed just above.
			addAnalyzersTimeFrameResults(mgr, startTime, endTime, tfaResult, computationResultsByKey, resultTypeKey);
			
			it = computationResultsByKey.entrySet().iterator();
			while (it.hasNext()) {
				entry=(Entry)it.next();
				key = (String)entry.getKey(); 
				compResult = (AnalyticsComputationResults)entry.getValue();

				compResultsByKey.put(key, compResult);
				compResultsList.add(compResult);
			}
			
			long currStart = startTime;
			long currEnd = 0;
			int i=0;
			
			while (currStart<endTime && i<results.length) {

				currEnd = currStart + steps;

				// A new map per bucket keeps each bucket's merged results apart from the previous
				// bucket's.
				computationResultsByKey = new HashMap();

				// process every time frame aggregator result(on steps)
				for (; i<results.length && results[i].getStartTime()<currEnd; i++) {

					tfaResult = results[i];
					addAnalyzersTimeFrameResults(mgr, currStart, currEnd, tfaResult, 
							computationResultsByKey, resultTypeKey);

				}

				it = computationResultsByKey.entrySet().iterator();
				while (it.hasNext()) {
					entry=(Entry)it.next();
					key = (String)entry.getKey(); 
					compResultOverTime = (AnalyticsComputationResults)entry.getValue();

					compResult = (AnalyticsComputationResults)compResultsByKey.get(key);
					// A bucket key with no whole-range result is dropped instead of creating a new
					// top-level entry.
					if(compResult != null) {
						compResult.addComutationResultsOverTime(compResultOverTime);						
					}
				}

				currStart = currEnd;			
			}
			
			return (AnalyticsComputationResults[])compResultsList.toArray(
					new AnalyticsComputationResults[compResultsList.size()]);
			
		}
		return null;
	}
	
	/**
	 * Reads the analytics result stored under "analyticsAggregationResult" and passes on only the
	 * analyzers keyed "path" or "columnStatistics" that have result data. Neither the manager's
	 * result nor its data is null-checked here.
	 */
	public static void addAnalyzersTimeFrameResults(AggregationManager mgr, long startTime, long endTime, TimeFrameAggregatorResult tfaResult,
			HashMap computationResultsByKey, String resultTypeKey) {

		AnalyticsAggregationResult cresult = 
			mgr.getAnalyticsResult(tfaResult);
		
		AggregationResultData data = cresult.getResultData("analyticsAggregationResult");
		
		AnalyticsResult analyticsResult = (AnalyticsResult)data.getResultParameter("analyticsAggregationResult");
		HashMap analyzerResults = analyticsResult.getAnalyzerResults();
		AnalyzerResult analyzerResult = null;
		for (Iterator it = analyzerResults.values().iterator(); it.hasNext();) {
			analyzerResult = (AnalyzerResult) it.next();
			
			if(analyzerResult.getResultData()==null)
				continue;
			
			if(!analyzerResult.getAnalyzerKey().equals("path") && 
					!analyzerResult.getAnalyzerKey().equals("columnStatistics"))
				continue;
			
			addAnalyzersTimeFrameResults(startTime, endTime, analyzerResult, 
					computationResultsByKey, resultTypeKey);
		}
	}
	
	/**
	 * Turns each AnalyzerInfo in the analyzer's result data into a result and merges it into
	 * computationResultsByKey under the same key. If two time frames in one bucket both report key
	 * "a", the second is merged into the first through mergeResults.
	 */
	public static void addAnalyzersTimeFrameResults(long startTime, long endTime, AnalyzerResult analyzerResult,
			HashMap computationResultsByKey, String resultTypeKey) {
		
		HashMap resultData = null;
		
		resultData = analyzerResult.getResultData();
		// A non-null resultTypeKey selects a nested map inside the result data; a missing nested
		// map ends the call with nothing added.
		if(resultTypeKey!=null) {
			resultData = (HashMap)resultData.get(resultTypeKey);
		}
		
		if(resultData==null)
			return;
		
		Iterator it = resultData.entrySet().iterator();
		Entry entry = null;
		String key = null;
		AnalyzerInfo analyzerInfo = null;
		AnalyticsComputationResults r = null, tmp = null;
		
		while (it.hasNext()) {
			entry = (Entry)it.next();
			key = (String)entry.getKey();
			analyzerInfo = (AnalyzerInfo)entry.getValue();
			
			tmp = createAnalyzerComputationResult(startTime, endTime, analyzerInfo);
			r = (AnalyticsComputationResults)computationResultsByKey.get(key);
			if(r==null) {			
				r = tmp;
			} else
			{
				r = (AnalyticsComputationResults)r.mergeResults(new AnalyticsComputationResults[]{tmp});
			}
			// A null merge outcome leaves the previously stored result in the map.
			if(r!=null) {
				computationResultsByKey.put(key, r);
			}
		}
	}
	
	/**
	 * Builds one analytics result from an AnalyzerInfo, using "-" as the id when the info has
	 * none.
	 */
	public static AnalyticsComputationResults createAnalyzerComputationResult(long startTime, long endTime, 
			AnalyzerInfo analyzerInfo) {
		
			AnalyticsComputationResults result=new AnalyticsComputationResults();
			
			result.setType("Analytics");
			String id = analyzerInfo.getId()==null?"-":analyzerInfo.getId();			
			result.setId(id);			
			
			result.setSavedData(true);			
			result.setStartTime(startTime);
			result.setEndTime(endTime);
			result.setName(analyzerInfo.getName());
			
			String[] subjects = getAnalyzerSubjects(analyzerInfo);
			result.setSubjects(subjects);
			if(subjects!=null && subjects.length>0) {
				// The first alert text becomes a name prefix; subject "Spike" with name "Latency"
				// gives "Spike - Latency".
				result.setName(subjects[0] + " - " + analyzerInfo.getName());
			}
			
			updateComputationResultsFromAnalyzerInfo(result, analyzerInfo, startTime, endTime);
			
			result.updateData();
			// The count is written to the totals after updateData, so these values are the last
			// ones set.
			result.setTotal(analyzerInfo.getCount());
			result.setTotalProblems(analyzerInfo.getCount());
			
			result.setTotalAnalyticsEvents(analyzerInfo.getCount());					
			
			return result;
	}
	
	/**
	 * Attaches weighted total logic built from the analyzer weight. The def unit is used without a
	 * null check, so AnalyzerHelper must return one. An info with members yields a
	 * MultiComputationResult of per-member statistics; otherwise a single total weighted like the
	 * info is added.
	 */
	protected static void updateComputationResultsFromAnalyzerInfo(ComputationResults result, AnalyzerInfo analyzerInfo,
			long startTime, long endTime) {
		
		// computation definition unit
		FilterComputationDefUnit defUnit = AnalyzerHelper.createComputationDefUnit(analyzerInfo.getWeight());
		
		if(analyzerInfo.hasMembers()) {
			
			AnalyzerInfo[] members = analyzerInfo.getMembers();
			MultiComputationResult multiCompResult = new MultiComputationResult();
			ComputationResult compResult=null;
			
			for (int i = 0; i < members.length; i++) {
				
				// Every member is registered under the same defUnitType key, and a new logic
				// object is built for each one.
				String defUnitType = defUnit.getType()+"_"+"Anomaly".intern();
				ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnit);
				LogicDefData logicDef = new LogicDefData(defUnitType, logic);
				result.setLogicDef(defUnitType, logicDef);
				
				compResult = getCompResultFromAnalyzerInfo(members[i], startTime, endTime);
				// Members whose id is not one of the four recognised statistics give null and are
				// left out of the multi result.
				if(compResult!=null) {
					// add the two definitions from above
					compResult.setLogic(logic);
					// Overrides the type after the id was built, so the member's id keeps the type
					// of its own result class rather than defUnitType.
					compResult.setType(defUnitType);														
					multiCompResult.addResult(compResult);
				}
			}
			
			result.addComputationResult(multiCompResult);
		}
		else
		{
			String defUnitType = defUnit.getType()+"_"+"Anomaly".intern();
			ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnit);
			LogicDefData logicDef = new LogicDefData(defUnitType, logic);
			result.setLogicDef(defUnitType, logicDef);
			
			// computation result
			TotalComputationResult defResult = new TotalComputationResult();
			// add the two definitions from above
			defResult.setLogic(logic);
			defResult.setType(defUnitType);														
			defResult.setTotal(analyzerInfo.getCount());
			defResult.setId(defResult.getType()+"_"+analyzerInfo.getId());
			defResult.setStartTime(startTime);
			defResult.setEndTime(endTime);
			defResult.setWeight(analyzerInfo.getWeight());
			result.addComputationResult(defResult);
		}
		
	}
	
	/**
	 * Maps an info id of "MIN", "MAX", "AVG" or "COUNT" (case-sensitive) to the matching statistic
	 * result. Any other id, a null id or a null info gives null.
	 */
	protected static ComputationResult getCompResultFromAnalyzerInfo(AnalyzerInfo analyzerInfo,
			long startTime, long endTime) {
		
		if(analyzerInfo==null)
			return null;
		
		String key = analyzerInfo.getId();
		ComputationResult result=null;
		if(key==null)
			return null;
		
		if(key.equals("MIN")) {
			MinComputationResult minCompResult = new MinComputationResult();
			
			minCompResult.setMin(analyzerInfo.getValue());
			
			result=minCompResult;
		} else
		if(key.equals("MAX")) {
			MaxComputationResult maxCompResult = new MaxComputationResult();
			
			maxCompResult.setMax(analyzerInfo.getValue());
			
			result=maxCompResult;
		} else
		if(key.equals("AVG")) {
			AverageComputationResult avgCompResult = new AverageComputationResult();
			
			avgCompResult.setAvg(analyzerInfo.getValue());
			avgCompResult.setCount(analyzerInfo.getCount());
			
			result=avgCompResult;
		} else
		if(key.equals("COUNT")) {
			TotalComputationResult totalCompResult = new TotalComputationResult();
			
			totalCompResult.setTotal(analyzerInfo.getCount());
			
			result=totalCompResult;
		}
		
		if(result!=null) {
			// The id is the result class's type, then "_", then the info id; only the value is
			// copied for min and max, while average also keeps the count.
			result.setId(result.getType()+"_"+analyzerInfo.getId());
			result.setStartTime(startTime);
			result.setEndTime(endTime);
			result.setWeight(analyzerInfo.getWeight());
		}
		
		return result;
	}
	
	/**
	 * Collects the non-empty alert texts of the AnomalyAlert values in the info's data, in HashMap
	 * iteration order. Returns null when the info or its data is null, and an empty array when no
	 * alert qualifies.
	 */
	protected static String[] getAnalyzerSubjects(AnalyzerInfo analyzerInfo) {
		
		if(analyzerInfo==null || analyzerInfo.getData()==null)
			return null;
		
		HashMap data = analyzerInfo.getData();
		Iterator it = data.values().iterator();
		List subjects = new LinkedList();
		while (it.hasNext()) {
			Object o = it.next();
			if(o instanceof AnomalyAlert) {
				AnomalyAlert alert = (AnomalyAlert)o;
				String alertText = alert.getAlertText();
				if(alertText!=null && alertText.length()>0)
					subjects.add(alertText);
			}
		}
		
		return (String[])subjects.toArray(new String[subjects.size()]);
	}
	
	/**
	 * Builds an AnomaliesComputationResults for the anomaly count. When a default health config
	 * exists, it also adds a total child weighted by riskWeight whose id is defUnitType, then "_",
	 * then id. Without that config no logic child is added.
	 */
	public static ComputationResults createAllAnomalyEventsResults(long startTime, long endTime, 
			long steps, String id, String name, long total, double riskWeight) {
	
		ComputationResults results = new AnomaliesComputationResults();
		
		results.setStartTime(startTime);
		results.setEndTime(endTime);
		results.setId(id);
		results.setName(name);
		results.setSavedData(true);
		results.setType("Anomaly");
		results.setSteps(steps);
		
		results.setTotal(total);
		
		results.setTotalAnomalyEvents(total);
		results.setTotalProblems(total);
		
		results.updateData();
		
		// computation definition unit
		FilterComputationDefUnit defUnit = createComputationDefUnit(riskWeight);
		// logic definition
		if(defUnit!=null)
		{
			String defUnitType = defUnit.getType()+"_"+"Anomaly".intern();
			ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnit);
			LogicDefData logicDef = new LogicDefData(defUnitType, logic);
			results.setLogicDef(defUnitType, logicDef);
			// computation result
			TotalComputationResult defResult = new TotalComputationResult();
			// add the two definitions from above
			defResult.setLogic(logic);
			defResult.setType(defUnitType);														
			defResult.setTotal(total);
			defResult.setId(defResult.getType()+"_"+id);
			defResult.setStartTime(startTime);
			defResult.setEndTime(endTime);
			results.addComputationResult(defResult);
		}
		
		return results;
	}
	
	/**
	 * Returns null when no default health config is set. Otherwise the unit takes the config's
	 * type, amount 0, amount type 1 and the given weight.
	 */
	public static FilterComputationDefUnit createComputationDefUnit(double weight) {
		
		HealthConfig defHealthConfig = 
			ComputationConfiguration.getInstance().getDefaultHealthConfig();
		if(defHealthConfig==null)
			return null;
		
		String type = defHealthConfig.getType();
		FilterComputationDefUnit defUnit = new FilterComputationDefUnit();
		defUnit.setType(type);
		defUnit.setAmount(0);
		defUnit.setAmountType(1);
		defUnit.setWeight(weight);		
		return defUnit;
	}
	
	public static KnowledgeResultFilter[] getFiltersFromExtraData(String extraData) {
		
		List list = new LinkedList();
		String[] extraDataArr = extraData.split("#;#");
		// Only exactly two "#;#" parts are accepted. split drops trailing empty strings, so
		// "head#;#" yields one part and an empty filter array.
		if(extraDataArr.length==2 && extraDataArr[1]!=null) {
			String[] filtersArr = extraDataArr[1].split("@;@");
			for (int i = 0; i < filtersArr.length; i++) { 
				KnowledgeResultFilter filter = KnowledgeResultFilter.createFilter(filtersArr[i]);
				if(filter!=null)
					list.add(filter);
			}
		}
		
		return (KnowledgeResultFilter[])list.toArray(new KnowledgeResultFilter[list.size()]);
	}
	
	/**
	 * Pairs aggregation data with the time span it covers. The knowledge methods read and change
	 * the fields both directly and through the accessors.
	 */
	static class AggregationResultDataWrapper {
		
		AggregationResultData data;
		long startTime, endTime;
		
		public AggregationResultDataWrapper() {						
		}
		public AggregationResultDataWrapper(AggregationResultData data, long startTime, long endTime) {
			super();
			this.data = data;
			this.startTime = startTime;
			this.endTime = endTime;
		}
		public AggregationResultData getData() {
			return data;
		}
		public void setData(AggregationResultData data) {
			this.data = data;
		}
		public long getEndTime() {
			return endTime;
		}
		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}
		public long getStartTime() {
			return startTime;
		}
		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}		
	}
	
	/**
	 * Returns the text after subKeyPrefix up to the next "[", or to the end of the key, and null
	 * when the prefix is absent. It always skips three characters past the match, so prefixes are
	 * expected to be three characters long. With "col[sk=abc[2]" and "sk=" the result is "abc".
	 */
	public static String getSubKey(String analyzerKey, String subKeyPrefix) {
		
		int index = analyzerKey.indexOf(subKeyPrefix);
		if(index!=-1) {
			// The search for "[" starts one character after the match, so a "[" inside the prefix
			// past its first character would end the sub-key early.
			int endIndex = analyzerKey.indexOf("[", index+1);
			if(endIndex!=-1)
				return analyzerKey.substring(index+3, endIndex);
			else 
				return analyzerKey.substring(index+3);
		}
		
		return null;			
	}
}
