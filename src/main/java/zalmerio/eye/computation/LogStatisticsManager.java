/*
 * Computes statistics for one log id and then counts anomaly alerts against them. init() loads the
 * log's computation logics and stored StatisticsResults from the StatisticsManager singleton,
 * run() feeds each logic the execution directories it has not processed yet and merges the output
 * into baseResults, and save() persists that state. createAnomalyComputationResults() then walks
 * each logic's time-unit wrappers over a requested range, counting alerts per alert key and per
 * time step. Concurrent run() calls for one log id serialize on a lock shared through
 * StatisticsManager.locksLogs.
 */
package zalmerio.eye.computation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlertDefinition;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsComputationQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResultWrapper;

public class LogStatisticsManager {
	
	/**
	 * Key and name of the entry that sums every alert, whatever its own key, next to the per-key
	 * entries.
	 */
	public static final String ALL_ANOMALIES_EVENTS_ID="allAnomalyEvents";
	public static final String ALL_ANOMALIES_EVENTS_NAME="All Anomaly Events";
	
	protected String lbmId;
	protected String lbmName;
	protected JobStatus jobStatus;
	protected StatisticsComputationLogic[] logics;
	protected StatisticsResults baseResults=null;
	/**
	 * -1 means no wrapper seen yet; run() widens both to the wrappers its logics produce.
	 */
	protected long startTime=-1;
	protected long endTime=-1;
	// number of run() calls in progress per log id, guarded by StatisticsManager.locksLogs
	private static final HashMap lockUsers=new HashMap();
	
	public LogStatisticsManager(String lbmId, JobStatus jobStatus) {
		this.lbmId=lbmId;
		this.jobStatus=jobStatus;
	}
	
	
	public LogStatisticsManager(String lbmId, String lbmName, JobStatus jobStatus) {
		this.lbmId=lbmId;
		this.lbmName=lbmName;
		this.jobStatus=jobStatus;
	}
	
	/**
	 * Needed before run() and createAnomalyComputationResults(), which read logics. A baseResults
	 * already set through setBaseResults is kept; otherwise stored results are loaded, and if none
	 * exist an empty Log-typed set is created to merge into.
	 */
	public void init() {
		StatisticsManager statMgr=StatisticsManager.getInstance();
		this.logics=statMgr.getStatisticsComputationLogics(lbmId);
		if (baseResults==null) {
			baseResults=statMgr.getStatisticsResultsById(lbmId);
			if (baseResults==null) {
				baseResults=new StatisticsResults();
				baseResults.setId(lbmId);
				baseResults.setName(lbmName);
				baseResults.setType("Log");			
			}
		}
	}
	
	/**
	 * For each logic, picks the log's execution directories not yet processed for the logic's
	 * time-frame key, computes from them, merges into baseResults and marks the directories
	 * processed for that key so later calls skip them.
	 */
	public void run() {
		if (logics==null || logics.length==0) return;
		StatisticsManager statMgr=StatisticsManager.getInstance();
		
		
		if (baseResults==null) baseResults=statMgr.getStatisticsResultsById(lbmId);
	
		// Counts this call as a user of the log's shared lock before any logic runs, so the lock
		// entry outlives every concurrent run() for this log id.
		synchronized (StatisticsManager.locksLogs) {
			int[] users=(int[]) lockUsers.get(lbmId);
			if (users==null) {
				users=new int[1];
				lockUsers.put(lbmId, users);
			}
			users[0]++;
		}
		try {
		for (int i=0;i<logics.length;i++)  {
			String key=logics[i].getTimeFrameType();
			StatisticsResult baseResult=baseResults!=null?baseResults.getResultByKey(key):null;
			ComputationExecutionResultFilter filter=new ComputationExecutionResultFilter();
			filter.setCheckStatisticsRan(true);
			filter.setStatisticsCompLogicKeys(key);
			filter.setStatisticsRan(false);
			filter.setStep(logics[i].getSteps());
			if (baseResult==null) {		
				filter.setMinData(logics[i].getMinDataForInitialStatistics());
			}
			
			// one shared lock per log, registered under the log id
			Object lock=new Object();
			// Reuses a lock already registered for this log so concurrent run() calls don't fetch
			// and compute the same unprocessed directories in parallel; the new Object is kept
			// only when none exists.
			synchronized (StatisticsManager.locksLogs) {
				if (!	StatisticsManager.locksLogs.containsKey(lbmId)) StatisticsManager.locksLogs.put(lbmId, lock);
				else lock=StatisticsManager.locksLogs.get(lbmId);
			}
			synchronized (lock) {
				ComputationExecutionManager compExecMgr=ComputationExecutionManager.getInstance();		
				List lbmStatDirs=compExecMgr.getExecutionDirsList(lbmId, 2,filter);
				if (lbmStatDirs!=null && !lbmStatDirs.isEmpty()) {
					
					StatisticsComputationQuery compQuery=new StatisticsComputationQuery();
					compQuery.setId(lbmId);
					compQuery.setType("Log");
					compQuery.setStatisticsDirs(lbmStatDirs);
										
					StatisticsResults statCompResults=logics[i].compute(compQuery);
					
					
					StatisticsTimeUnitResultWrapper[] wrappers=logics[i].getWrappersList();
					if (wrappers!=null && wrappers.length>0) {
						// Takes the first and last wrapper as bounds, relying on the list being
						// time-ordered; e.g. current 100..500 and wrappers 50..400 give 50..500.
						if (this.getStartTime()==-1 || wrappers[0].getStartTime()<this.getStartTime()) this.setStartTime(wrappers[0].getStartTime());
						if (wrappers[wrappers.length-1].getEndTime()>this.getEndTime()) this.setEndTime(wrappers[wrappers.length-1].getEndTime());
					}
					
					// If baseResults was null the computed results are adopted as they are; only a
					// merge into existing results is pushed back through updateResults.
					boolean baseResultsExists=false;				
					if (statCompResults!=null) {
						if (baseResults==null) {
							baseResults=statCompResults;
						} else {
							baseResultsExists=true;
							baseResults=baseResults.mergeResults(statCompResults);
						}
					}				
					if (baseResultsExists)  {				
						logics[i].updateResults(baseResults);
					}			
					// Marking the directories processed under this key is what drops them from the
					// next call's filter.
					statMgr.updateExecutionResults(lbmId, lbmStatDirs, key);
				}			
			}
			
		}
		} finally {
			// The shared lock entry is dropped once the last run() in progress for this log is
			// done, including when one of the logics throws.
			synchronized (StatisticsManager.locksLogs) {
				int[] users=(int[]) lockUsers.get(lbmId);
				// At zero the entry goes and the next run() registers a fresh lock; removing it
				// while another run() still held the old lock would let a newcomer create a second
				// lock and run alongside it.
				if (users==null || --users[0]<=0) {
					lockUsers.remove(lbmId);
					StatisticsManager.locksLogs.remove(lbmId);
				}
			}
		}
		
	}
	
	
	public void save() {
		if (this.baseResults!=null) baseResults.save();
		
	}
	
	
	public AnomalyComputationResponse createAnomalyComputationResults(long startTime, long endTime, long computationStep) {
		return createAnomalyComputationResults(startTime, endTime, computationStep, null);
	}
	
	
	
	/**
	 * Returns null when the log has no statistics or no logic could be evaluated for the range.
	 * Logics whose id is in computedLogics are skipped, and the returned set holds the ids
	 * evaluated here, so feeding it back skips them next time. Reads logics without a null check,
	 * so init() must have run.
	 */
	public AnomalyComputationResponse createAnomalyComputationResults(long startTime, long endTime, long computationStep, HashSet computedLogics) {
		StatisticsManager statMgr=StatisticsManager.getInstance();	
		if (baseResults==null) baseResults=statMgr.getStatisticsResultsById(lbmId);		
		if (baseResults==null) return null;
		
		HashMap compResultsMap=new HashMap();
		HashSet statCompLogics=new HashSet();
		
		// Accumulator shared by the per-logic calls: totals maps alert key to one range-wide
		// ComputationResults, and overTime maps alert key to a list of per-step
		// ComputationResults.
		HashMap alertsMap=new HashMap();
		HashMap totals=new HashMap();
		alertsMap.put("totals", totals);
		HashMap overTime=new HashMap();
		alertsMap.put("overTime", overTime);
		

		boolean anomaliesComputed=false;
		
		for (int i=0;i<logics.length;i++)  {
			if (computedLogics==null || !computedLogics.contains(logics[i].getId())) {
				StatisticsComputationQuery query=new StatisticsComputationQuery();
				query.setId(lbmId);
				query.setType("Log");
				query.setStartTime(startTime);
				query.setEndTime(endTime);
				query.setSteps(computationStep);
				boolean computed=computeAnomaliesComputationResults(logics[i], query, alertsMap, baseResults);
				if (computed) {
					anomaliesComputed=true;
					statCompLogics.add(logics[i].getId());
				}
			}
		}
		
		// A logic counts as computed once its preconditions pass, even with no alert, so a
		// non-null response can hold an empty map.
		if (!anomaliesComputed) return null;
		
		Iterator it=totals.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry=(Map.Entry) it.next();
			String key=(String)entry.getKey();
			ComputationResults compResults=(ComputationResults)entry.getValue();
			compResultsMap.put(key, compResults);
			// Each range total receives its per-step list; keys in overTime always have a total,
			// as both are filled together.
			List overTimeList=(List) overTime.get(key);
			if (overTimeList!=null && overTimeList.size()>0) {
				for (int j=0;j<overTimeList.size();j++) {
					ComputationResults overTimeResults=(ComputationResults) overTimeList.get(j);
					compResults.addComutationResultsOverTime(overTimeResults);
				}
			}
		}
		
		return new AnomalyComputationResponse(compResultsMap,statCompLogics);
	}
	

	/**
	 * Runs the evaluation once per default alert definition of each anomaly logic and returns true
	 * if any run passed its preconditions.
	 */
	protected  boolean computeAnomaliesComputationResults(StatisticsComputationLogic compLogic, StatisticsComputationQuery query, HashMap alertsMap, StatisticsResults baseResults) {
		AnomalyComputationLogic[] anomaliesLogics=compLogic.getAnomaliesComputationLogics();
		boolean anomaliesComputed=false;
		for (int i=0;i<anomaliesLogics.length;i++) {
			AnomalyAlertDefinition []anomalyAlertDefs=anomaliesLogics[i].getDefaultAnomalyAlertDefinitionsList();
			for (int j=0;j<anomalyAlertDefs.length;j++) {
				boolean computed=computeAnomaliesComputationResults(compLogic, anomaliesLogics[i], anomalyAlertDefs[j],alertsMap, baseResults, query);			
				if (computed) anomaliesComputed=true;
			}
		}
		return anomaliesComputed;	
	}
	
	
	/**
	 * Returns false, leaving alertsMap untouched, when the logic has no wrappers, its own step is
	 * larger than the requested one, it has no stored result for its time frame, or the range
	 * spans one unit or less. Otherwise it splits the range into buckets of query steps and
	 * returns true whether or not an alert fired.
	 */
	protected boolean computeAnomaliesComputationResults(StatisticsComputationLogic compLogic, AnomalyComputationLogic anomaliesLogic, AnomalyAlertDefinition anomalyAlertDef, HashMap alertsMap, StatisticsResults baseResults, StatisticsComputationQuery query) {
		
		long steps=query.getSteps();
		String type=compLogic.getTimeFrameType();
		StatisticsResult statisticsBaseResult=baseResults.getResultByKey(type);
		StatisticsTimeUnitResultWrapper[] wrappers=compLogic.getWrappersList();
		long wrappersSteps=compLogic.getSteps();
		if (wrappers==null || wrappers.length==0  || wrappersSteps>steps) return false;

		
		
		
		StatisticsTimeUnitResultWrapper wrapper=null;
		StatisticsTimeUnitResult result=null;
		StatisticsTimeUnitResult baseResult=null;
		
		if (statisticsBaseResult==null) return false;
		long total=0;		
		HashMap baseTimeUnitResults=statisticsBaseResult.getTimeUnitResults();
		
		long startTime=query.getStartTime();
		long endTime=query.getEndTime();
		if (endTime-startTime<=1) return false;
		long currStart=startTime;
		long currEnd=0;
		int i=0;
		
		HashMap totals=(HashMap)alertsMap.get("totals");
		HashMap overTime=(HashMap)alertsMap.get("overTime");
		
		// The index i is not reset between buckets, so each wrapper is looked at in one bucket
		// only; e.g. start 0, end 100, steps 30 gives buckets 0-30, 30-60, 60-90, 90-120, and a
		// wrapper spanning 25..35 counts only in the first.
		while (currStart<endTime && i<wrappers.length) {
			long stepTotal=0;
			currEnd=currStart+steps;
			HashMap tmp=new HashMap();
			for (; i<wrappers.length && wrappers[i].getStartTime()<currEnd ; i++ ) {
				wrapper=wrappers[i];
				// Wrappers ending before the bucket start, in practice those before the query
				// start, are consumed without counting.
				if (currStart-wrapper.getEndTime()<1) {
				// A wrapper starting after endTime ends this bucket unconsumed; each later bucket
				// stops on it again until currStart reaches endTime.
				if (wrapper.getStartTime()-endTime>=1) break;
				result=wrapper.getResult();
				// Without a matching stored baseline the wrapper can't be compared and is ignored.
				baseResult=compLogic.getBaseResult(baseTimeUnitResults, result);
				if (baseResult!=null)  {
					if (anomaliesLogic.thresholdExceeded(result, baseResult)) {
							AnomalyAlert alert=anomaliesLogic.getAnomalyAlert(result, baseResult);
							if (alert!=null) {
							
						total++;
						stepTotal++;
						String id=alert.getKey();
						String name=alert.getAlertText();
						double riskWeight=alert.getRiskWeight();
						// Range-wide total per key: created with count 1 on the first hit, then
						// total, anomaly events and problems each rise by one; its bounds and risk
						// weight come from that first hit.
						ComputationResults totalResults=(ComputationResults) totals.get(id);
						if (totalResults==null) {
							totalResults=ComputationHelper.createAllAnomalyEventsResults(currStart, currEnd, steps, id, name, 1, riskWeight);
							totals.put(id, totalResults);
						} else {
							totalResults.setTotal(totalResults.getTotal()+1);
							totalResults.setTotalAnomalyEvents(totalResults.getTotalAnomalyEvents()+1);
							totalResults.setTotalProblems(totalResults.getTotalProblems()+1);
						}
						ComputationResults overTimeResults=(ComputationResults) tmp.get(id);
						if (overTimeResults==null) {
							overTimeResults=ComputationHelper.createAllAnomalyEventsResults(currStart, currEnd, 0, id, name, 1, riskWeight);
							tmp.put(id,overTimeResults);
						} else {
							overTimeResults.setTotal(overTimeResults.getTotal()+1);
							overTimeResults.setTotalAnomalyEvents(overTimeResults.getTotalAnomalyEvents()+1);
							overTimeResults.setTotalProblems(overTimeResults.getTotalProblems()+1);
						}
						// Each hit is counted again under ALL_ANOMALIES_EVENTS_ID; e.g. two hits
						// of key A and one of B give A=2, B=1, all=3.
						totalResults=(ComputationResults) totals.get(ALL_ANOMALIES_EVENTS_ID);
						if (totalResults==null) {
							totalResults=ComputationHelper.createAllAnomalyEventsResults(currStart, currEnd, steps, ALL_ANOMALIES_EVENTS_ID, ALL_ANOMALIES_EVENTS_NAME, 1, riskWeight);
							totals.put(ALL_ANOMALIES_EVENTS_ID, totalResults);
						} else {
							totalResults.setTotal(totalResults.getTotal()+1);
							totalResults.setTotalAnomalyEvents(totalResults.getTotalAnomalyEvents()+1);
							totalResults.setTotalProblems(totalResults.getTotalProblems()+1);
						}
						overTimeResults=(ComputationResults) tmp.get(ALL_ANOMALIES_EVENTS_ID);
						if (overTimeResults==null) {
							overTimeResults=ComputationHelper.createAllAnomalyEventsResults(currStart, currEnd, 0, ALL_ANOMALIES_EVENTS_ID, ALL_ANOMALIES_EVENTS_NAME, 1, riskWeight);
							tmp.put(ALL_ANOMALIES_EVENTS_ID, overTimeResults);
						} else {
							overTimeResults.setTotal(overTimeResults.getTotal()+1);
							overTimeResults.setTotalAnomalyEvents(overTimeResults.getTotalAnomalyEvents()+1);
							overTimeResults.setTotalProblems(overTimeResults.getTotalProblems()+1);
						}
					}
					}
				}
				}
			}
			currStart=currEnd;
			// Buckets without alerts add nothing, so a key's overTime list holds only the buckets
			// where it fired, in time order.
			updateOverTimeMap(overTime, tmp);
		}
		return true;
		 
	}
	protected void updateOverTimeMap(HashMap overTime, HashMap tmp) {
		Iterator it=tmp.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry=(Map.Entry) it.next();
			String key=(String)entry.getKey();
			ComputationResults overTimeResults=(ComputationResults)entry.getValue();
			List list=(List)overTime.get(key);
			if (list==null) {
				list=new LinkedList();
				overTime.put(key, list);
			}
			list.add(overTimeResults);
		}
	}

	
	public static class AnomalyComputationResponse {
		HashMap anomalyComputationResults;
		HashSet statisticsComputationLogics;
		public AnomalyComputationResponse(HashMap anomalyComputationResults, HashSet statisticsComputationLogics) {
			this.anomalyComputationResults = anomalyComputationResults;
			this.statisticsComputationLogics = statisticsComputationLogics;
		}
		
		public HashMap getAnomalyComputationResults() {
			return anomalyComputationResults;
		}
		public void setAnomalyComputationResults(HashMap anomalyComputationResults) {
			this.anomalyComputationResults = anomalyComputationResults;
		}
		
		public HashSet getStatisticsComputationLogics() {
			return statisticsComputationLogics;
		}
		public void setStatisticsComputationLogics(HashSet statisticsComputationLogics) {
			this.statisticsComputationLogics = statisticsComputationLogics;
		}
	}
	
	
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Setting this before init() stops init() from loading the stored results.
	 */
	public StatisticsResults getBaseResults() {
		return baseResults;
	}
	public void setBaseResults(StatisticsResults baseResults) {
		this.baseResults = baseResults;
	}
}
