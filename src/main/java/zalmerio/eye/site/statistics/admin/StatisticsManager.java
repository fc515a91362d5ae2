/*
 * Computes and stores per-log statistics from computation execution directories, and drives
 * dashboard generation through health-report runners. The singleton reads the last statistics run
 * time from a properties file when it is built and writes it back after each batch run. For every
 * log, each computation logic is run over directories not yet processed. The new results are
 * merged with the stored base results and saved, and the directories are then marked so later runs
 * skip them. Work on one log is serialized through the shared locksLogs map. Dashboard runs go to
 * a default runner or to one registered in runners, and are disposed when they finish.
 */
package zalmerio.eye.site.statistics.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.reports.anomaly.admin.AnomalyQuery;
import zalmerio.eye.reports.anomaly.impl.MinAnomalyTimeUnitResultLogic;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.reports.health.result.HealthReportRuntime;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.statistics.result.StatisticsExecutionInfo;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class StatisticsManager  {

	/**
	 * load, save and getStatisticsDataDir prefer ZALMERIO_STATISTICS_ROOT_DIR when that directory
	 * exists on disk, and fall back to this reports/statistics tree otherwise.
	 */
	public static final String STATISTICS_ROOT_DIR = Configuration.ZALMERIO_ROOT_PATH  + "reports/statistics";
	public static final String STATISTICS_ROOT_DATA_DIR = STATISTICS_ROOT_DIR +"/data";
	
	public static final String ZALMERIO_STATISTICS_ROOT_DIR = Configuration.ZALMERIO_ROOT_PATH  + "statistics";
	public static final String ZALMERIO_STATISTICS_ROOT_DATA_DIR = ZALMERIO_STATISTICS_ROOT_DIR +"/data";
	
	/**
	 * The properties file in the chosen root holds a single lastExecution key in epoch
	 * milliseconds.
	 */
	public static final String STATISTICS_EXECUTION_FILE_NAME = "execution.prop";
	public static final String LOG_STATISTICS_FILE_NAME = "statistics.xml";
	

	public static final String STATISTICS_LOG_TYPE = "Log";
	public static final String STATISTICS_COLUMN_TYPE = "Column";
	public static final String LAST_EXECUTION = "lastExecution";
	
	protected static final long HOUR = 60*60*1000;

	protected static final Logger log = Logger.getLogger(StatisticsManager.class);

	/**
	 * Built eagerly when the class initializes, so the constructor's load reads the execution file
	 * at that point.
	 */
	private static StatisticsManager current = new StatisticsManager();
	
	public static StatisticsManager getInstance(){
		return current;
	}
	
	private StatisticsManager(){
		load();
	}
	
	
	/**
	 * Epoch milliseconds of the last completed batch run; it stays 0 when the file is absent,
	 * empty or unreadable.
	 */
	protected long lastExecution;
	/**
	 * Default runner, created lazily by generateData when no runner id is given, and reused across
	 * calls.
	 */
	protected StatisticsRunner runner;
	/**
	 * Maps a log id to the object all threads synchronize on for that log. The first id string
	 * stored becomes the lock, so callers passing equal but distinct String instances still share
	 * one monitor.
	 */
	public static final HashMap locksLogs = new HashMap();
	/**
	 * Runners keyed by the id returned from createRunner; generateData removes an entry once its
	 * run ends.
	 */
	public  HashMap runners = new HashMap();

	/**
	 * A missing file or a parse error leaves lastExecution unchanged; errors are logged and not
	 * rethrown.
	 */
	private void load(){
		Properties prop = new Properties();
		File root = new File(ZALMERIO_STATISTICS_ROOT_DIR);;
		if (!root.exists()){
			root = new File(STATISTICS_ROOT_DIR);
		}
		File f = new File(root, STATISTICS_EXECUTION_FILE_NAME);
		if (f.exists()){
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				prop.load(fis);
				String lastExec = prop.getProperty(LAST_EXECUTION);
				if (lastExec != null && lastExec.length() > 0){
					lastExecution = Long.parseLong(lastExec);
				}
			} catch (Exception e) {
				log.error("Failed to read execution file", e);
			}finally{
				if (fis != null){
					try {
						fis.close();
					} catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Overwrites the execution file with only the current lastExecution. If neither root directory
	 * exists, opening the stream fails and the error is only logged.
	 */
	private void save(){
		File root = new File(ZALMERIO_STATISTICS_ROOT_DIR);;
		if (!root.exists()){
			root = new File(STATISTICS_ROOT_DIR);
		}
		File f = new File(root, STATISTICS_EXECUTION_FILE_NAME);
		FileOutputStream fos = null;
		try {
			Properties prop = new Properties();
			prop.put(LAST_EXECUTION, String.valueOf(lastExecution));
			fos = new FileOutputStream(f);
			prop.store(fos, "Statistics execution information");
		} catch (Exception e) {
			log.error("Failed to read execution file", e);
		}finally{
			if (fos != null){
				try {
					fos.flush();
					fos.close();
				} catch (Exception e) {}
			}
		}
	}
	
	public StatisticsResults getStatisticsResultsById(String id){
		return loadStatisticsResults(id);
	}
	
	public StatisticsResults getStatisticsResults(StatisticsQuery query){
		if (query == null || query.getId() == null){
			return null;
		}else{
			return loadStatisticsResults(query.getId());
		}
	}
	/**
	 * Stored results live in <base dir>/base/statistics.xml under the directory
	 * ComputationExecutionManager gives for this Log query. Null is returned when that file is
	 * absent, so callers treat null as no prior statistics.
	 */
	protected StatisticsResults loadStatisticsResults(String id){
		ComputationExecutionQuery query = new ComputationExecutionQuery(2, STATISTICS_LOG_TYPE, id, null);
		File baseDir = ComputationExecutionManager.getInstance().getBaseDir(query);
		File dir = new File(baseDir, "base");
		File file = new File(dir, LOG_STATISTICS_FILE_NAME);
		if (!file.exists()){
			if (log.isDebugEnabled()){
				log.debug("Failed to load statistics computation results for " +id+ ". File does not exist");
			}
			return null;
		}else{
			return loadStatisticsResults(dir, LOG_STATISTICS_FILE_NAME);
		}
	}
	
	/**
	 * The root XML element picks the results class through Configurator. The element and the
	 * file's directory are then attached to the instance, which lets results.save persist it
	 * later.
	 */
	public StatisticsResults loadStatisticsResults(File baseDir, String fileName) {
		File file = new File(baseDir, fileName);
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		Element elem = doc.getDocumentElement();
		StatisticsResults results = (StatisticsResults) Configurator.createInstance(elem);
		if (results != null){
			results.setConfiguration(elem);
			results.setBaseFile(file.getParentFile());
		}
		return results;
	}
	
	/**
	 * Returns false only for null input; otherwise the result object saves itself.
	 */
	public boolean saveStatisticsBaseResult(StatisticsResults results){
		if (results == null){
			return false;
		}else{
			results.save();
			return true;
		}
		
	}
	
	/**
	 * Removes the whole base directory holding the stored statistics for this log; a delete
	 * failure is logged and swallowed.
	 */
	public void removeStatisticsResults(String id){
		ComputationExecutionQuery query = new ComputationExecutionQuery(2, STATISTICS_LOG_TYPE, id, null);
		File baseDir = ComputationExecutionManager.getInstance().getBaseDir(query);
		File dir = new File(baseDir, "base");
		if (dir.exists()){
			try {
				FileUtil.deleteFile(dir, true);
			} catch (IOException e) {
				log.error("Failed to delete statistics result for "+id, e);
			}
		}
	}

	/**
	 * When the newer root exists, its data path is returned without creating it. Otherwise
	 * reports/statistics/data is created if needed, and that path is returned even if mkdirs
	 * failed.
	 */
	public static String getStatisticsDataDir(){
		File f = new File(ZALMERIO_STATISTICS_ROOT_DIR);
		if (f.exists()){
			return ZALMERIO_STATISTICS_ROOT_DATA_DIR; 
		}
		f = new File(STATISTICS_ROOT_DATA_DIR);
		if (!f.exists()){
			if (!f.mkdirs()){
				if (log.isDebugEnabled()){
					log.debug("Failed to create statistics directory " +f.getPath());
				}
			}
		}
		return STATISTICS_ROOT_DATA_DIR;
	}

	
	/**
	 * For each logic's time-frame key, a filter selects this log's directories whose statistics
	 * have not run for that key, limited by the logic's steps. When no stored result exists yet
	 * for the key, the logic's minimum data for initial statistics is also required. Under the
	 * log's lock, the directories are listed, computed, merged into the stored results, saved and
	 * marked.
	 */
	public void updateLogStatistics(String lbmId, JobStatus jobStatus, long startTime, long endTime){
		StatisticsComputationLogic logics[] = getStatisticsComputationLogics(lbmId);
		if (logics == null || logics.length == 0){
			return;
		}
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		// This first read only decides whether a stored result exists for each key; the data
		// merged later is reread inside the lock.
		StatisticsResults baseResults = getStatisticsResultsById(lbmId);
		for (int i=0; i<logics.length; i++){
			
			// Each time-frame key picks only the directories not yet marked for that key. Its
			// logic is then computed over those directories, and the key is recorded on them
			// afterwards.
			String key = logics[i].getTimeFrameType(); 
			StatisticsResult baseResult  = (baseResults == null? null : baseResults.getResultByKey(key));
			ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
			filter.setCheckStatisticsRan(true);
			filter.setStatisticsCompLogicKeys(key);
			filter.setStatisticsRan(false);
			filter.setStep(logics[i].getSteps());
			
			if (baseResult == null){
				filter.setMinData(logics[i].getMinDataForInitialStatistics());
			}
			// The new Object is always replaced by the lock found or registered in locksLogs for
			// this id.
			Object lock = new Object();
			synchronized (locksLogs){
				lock = locksLogs.get(lbmId);
				if (lock == null){
					lock = lbmId;
					locksLogs.put(lock, lock);
				}
			}
			
			synchronized (lock){
				List lbmStatDirs =compExecMgr.getExecutionDirsList(lbmId, 2, filter); 
				if (lbmStatDirs == null || lbmStatDirs.isEmpty()){
					continue;
				}
				// Reloaded inside the lock so results saved by another thread since the first read
				// are not overwritten.
				baseResults = getStatisticsResultsById(lbmId);
				StatisticsComputationQuery compQuery = new StatisticsComputationQuery();
				compQuery.setId(lbmId);
				compQuery.setType(STATISTICS_LOG_TYPE);
				compQuery.setStatisticsDirs(lbmStatDirs);
				compQuery.setStartTime(startTime);
				compQuery.setEndTime(endTime);
				if (logics != null){
					// The loop body runs once, for logic i only, so each pass of the outer loop
					// computes one time frame.
					for (int j=i; j<i+1; j++){
						StatisticsComputationLogic compLogic = logics[j];
						StatisticsResults statCompResults = compLogic.compute(compQuery);
						// With no stored results, the new computation becomes the base; otherwise
						// it is merged into the stored results.
						if (baseResults == null){
							baseResults = statCompResults;
						}else{
							baseResults = baseResults.mergeResults(statCompResults);
						}
					}
				}
				saveStatisticsBaseResult(baseResults);
				// Recording the key on these directories makes the next filter for this key
				// exclude them.
				updateExecutionResults(lbmId, lbmStatDirs, key);
			}
		}

	}
	
	/**
	 * Each map entry pairs a log id with its unprocessed directories. All configured logics run
	 * over those directories, and their results are merged in order. The stored results are merged
	 * in, and the whole set is saved. The directories are then marked as processed, with no logic
	 * key recorded.
	 */
	public void createResult(HashMap statDirsMap, JobStatus jobStatus){
		if (statDirsMap == null){
			return; 
		}
		StatisticsConfiguration statConf = StatisticsConfiguration.getInstance();
		StatisticsComputationLogic logics[] = statConf.getStatisticsComputationLogics();
		for (Iterator it=statDirsMap.entrySet().iterator();it.hasNext();){
			
			Map.Entry entry = (Map.Entry)it.next();
			StatisticsResults results = null;
			String id = (String)entry.getKey();
			List lbmStatDirs = (List)entry.getValue();
			if (lbmStatDirs == null || lbmStatDirs.size() == 0){
				continue;
			}
			Object lock = new Object();
			// Same lock lookup as updateLogStatistics, so both paths serialize on one object per
			// log id.
			synchronized (locksLogs){
				lock = locksLogs.get(id);
				if (lock == null){
					lock = id;
					locksLogs.put(lock, lock);
				}
			}
			
			synchronized (lock){
				StatisticsComputationQuery compQuery = new StatisticsComputationQuery();
				compQuery.setId(id);
				compQuery.setType(STATISTICS_LOG_TYPE);
				compQuery.setStatisticsDirs(lbmStatDirs);
				if (logics != null){
					for (int j=0; j<logics.length; j++){
						StatisticsComputationLogic compLogic = logics[j];
						StatisticsResults statCompResults =  compLogic.compute(compQuery);
						if (results == null){
							results = statCompResults;
						}else{
							results = results.mergeResults(statCompResults);
						}
					}
				}
				// Unlike updateLogStatistics, the stored results are merged into the new ones
				// rather than the reverse.
				StatisticsResults baseResults = getStatisticsResultsById(id);
				if (baseResults != null){
					results = results.mergeResults(baseResults);
				}
				saveStatisticsBaseResult(results);
				updateExecutionResults(id, lbmStatDirs, null);
			}
		}
	}
	
	/**
	 * Members named "Log_<id>" are processed; for example "Log_web1" yields lbmId "web1", and
	 * members without that prefix are ignored.
	 */
	public void runStatistics(JobStatus jobStatus, HashSet members, long startTime, long endTime){
		if (members == null || members.isEmpty()){
			return;
		}
		long executionTime = System.currentTimeMillis();
		for (Iterator it=members.iterator();it.hasNext();){
			String member = (String) it.next();
			if (member.startsWith(STATISTICS_LOG_TYPE + "_")){
				String lbmId = member.substring((STATISTICS_LOG_TYPE+"_").length());
				
				updateLogStatistics(lbmId, jobStatus, startTime, endTime);
			}
		}
		// Stored after all members are processed, even if none matched the prefix; the time is
		// taken before, so executions that finish meanwhile are still picked up next time.
		setLastExecution(executionTime);
		save();
	}
	/**
	 * Collects, across all logs, directories executed since lastExecution whose statistics have
	 * not run. When none are found, it reports that on the job status and returns without moving
	 * lastExecution forward.
	 */
	public void runStatistics0(JobStatus jobStatus){
		long lastExecution = getLastExecution();
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
		filter.setFromExecutionTime(lastExecution);
		filter.setCheckStatisticsRan(true);
		filter.setStatisticsRan(false);
		// Captured before the directory scan, so executions finishing during this run fall after
		// the next run's starting point.
		long executionTime = System.currentTimeMillis();
		HashMap statDirsMap = compExecMgr.getDirsMap(2, filter);
		if (statDirsMap == null || statDirsMap.size() == 0){
			if (jobStatus != null){
				jobStatus.addStatus("no new data to run statistics on");
			}
			return;
		}
		createResult(statDirsMap, jobStatus);
		setLastExecution(executionTime);
		save();
	}
	
	/**
	 * For each directory, the execution result is found by the directory's name. The given
	 * comma-separated keys are appended to the stored keys when absent, for example stored
	 * "day,week" and given "week,month" give "day,week,month". Presence is checked only against
	 * the keys stored before this call. Each matching result is marked as statistics ran, and the
	 * execution info is saved once if anything changed.
	 */
	public void updateExecutionResults(String lbmId, List lbmStatDirs, String logicKeys){
		if (lbmStatDirs == null || lbmStatDirs.size() == 0){
			return;
		}
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		// The same Log execution info is looked up by its value 2, matching the queries used
		// elsewhere in this class.
		ExecutionInfo execInfo =  compExecMgr.getExecutionInfo(2, lbmId);
		File baseFile = compExecMgr.getBaseDir(2, lbmId);
		if (execInfo == null){
			return;
		}
		boolean infoUpdated = false;
		for (int i=0; i<lbmStatDirs.size(); i++){
			File f = (File)lbmStatDirs.get(i);
			ExecutionResult result =  execInfo.getExecutionResult(f.getName());
			// Directories without a ComputationExecutionResult entry are left unmarked.
			if (result != null && result instanceof ComputationExecutionResult){
				ComputationExecutionResult compExecResult = (ComputationExecutionResult)result;
				if (logicKeys != null && logicKeys.length() > 0){
					String keys = compExecResult.getStatisticsCompLogicKeys();
					if (keys != null && keys.length() > 0){
						String keysArr[] = keys.split(",");
						String logicKeysArr[] = logicKeys.split(",");
						if (logicKeysArr != null && logicKeysArr.length > 0){
							for (int j=0; j<logicKeysArr.length; j++){
								boolean keyExists = false;
								for (int k=0; k<keysArr.length; k++){
									if (logicKeysArr[j].equals(keysArr[k])){
										keyExists = true;
										break;
									}
								}
								if (!keyExists){
									keys += "," + logicKeysArr[j];
								}
							}
						}
					}else{
						keys = logicKeys;
					}
					compExecResult.setStatisticsCompLogicKeys(keys);
				}
				((ComputationExecutionResult)result).setStatisticsRan(true);
				infoUpdated = true;
			}
		}
		if (infoUpdated){
			execInfo.saveData(baseFile);
		}
	}
	
	/**
	 * The first runtime fixes a reference year and week. Every later runtime keeps its day of
	 * week, time of day and duration, but is moved into that week. After sorting, overlapping
	 * frames are joined, and true is returned if any joined frame lasts at least the configured
	 * minimum. For example, 10:00-11:00 and 10:30-12:00 join into 10:00-12:00, and 2 hours passes
	 * a 90-minute minimum.
	 */
	public boolean runtimesTimeFrameOk(List runtimesList){
		if (runtimesList == null || runtimesList.size() == 0){
			return false;
		}else{
			HealthReportRuntime healthReportRuntime = (HealthReportRuntime)runtimesList.get(0);
			long startTime = healthReportRuntime.getStartTime();
			long endTime = healthReportRuntime.getEndTime();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(startTime);
			int year = cal.get(Calendar.YEAR);
			int week = cal.get(Calendar.WEEK_OF_YEAR);
			

			List list = new LinkedList();
			list.add(new StatisticsExecutionInfo(startTime, endTime));
			StatisticsExecutionInfo info;
			int n = (runtimesList == null ? 0 : runtimesList.size());
			if (n > 1){
				for (int i=1; i<n; i++){
					HealthReportRuntime runtime = (HealthReportRuntime)runtimesList.get(i);
					startTime = runtime.getStartTime();
					endTime = runtime.getEndTime();
					long delta = endTime - startTime;
					cal.clear();
					cal.setTimeInMillis(startTime);
					// Setting the year and week after the millisecond time moves the date into the
					// reference week while keeping the weekday and clock time.
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.WEEK_OF_YEAR, week);
					startTime = cal.getTimeInMillis();
					endTime = startTime+delta;
					info = new StatisticsExecutionInfo(startTime, endTime);
					list.add(info);
				}
			}
			Collections.sort(list, StatisticsExecutionInfo.execInfoComp);
			info = null;
			StatisticsExecutionInfo last = null;
			List mergedList = new LinkedList();
			for (int i=0; i<list.size(); i++){
				info = (StatisticsExecutionInfo)list.get(i);
				startTime = info.getStartTime();
				endTime = info.getEndTime();
				if (last == null){
					mergedList.add(info);
					last = info;
				}else{
					// A frame starting exactly at the previous end counts as overlapping and is
					// joined to it.
					if (startTime <= last.getEndTime()){
						// overlapping frames are merged, keeping the later end time
						if (endTime > last.getEndTime()){
							last.setEndTime(endTime);
						}
					}else{
						mergedList.add(info);
						last = info;
					}
				}
				
			}
			// These StatisticsExecutionInfo objects were created here, so extending an end time
			// does not change the runtimes passed in.
			StatisticsConfiguration statConf = StatisticsConfiguration.getInstance();
			
			for (int i=0; i<mergedList.size(); i++){
				info = (StatisticsExecutionInfo)mergedList.get(i);
				startTime = info.getStartTime();
				endTime = info.getEndTime();
				if (endTime - startTime >=  statConf.getMinTimeFrameForExecution()){
					return true;
				}
			}
			return false;
			
		}
	}
	
	/**
	 * Uses the same "Log_<id>" member parsing as runStatistics, updating each matching log in
	 * turn.
	 */
	public void updateStandardDeviations(long startTime, long endTime, HashSet members) {
		if (members == null || members.isEmpty()){
			return;
		}else{
			for (Iterator it=members.iterator();it.hasNext();){
				String member = (String) it.next();
				if (member.startsWith(STATISTICS_LOG_TYPE + "_")){
					String lbmId = member.substring((STATISTICS_LOG_TYPE+"_").length());
					updateLogStandardDeviations(lbmId);
				}
			}
			return;
		}
	}

	/**
	 * For each logic's time-frame key, selects this log's directories matching that anomaly key.
	 * Under the log's lock, it passes them with a MinAnomalyTimeUnitResultLogic to that logic's
	 * updateStandardDeviation. Nothing here marks the directories afterwards.
	 */
	public void updateLogStandardDeviations(String lbmId) {
		
		StatisticsComputationLogic logics[] = getStatisticsComputationLogics(lbmId);
		if (logics == null || logics.length == 0){
			return;
		}
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		AnomalyComputationLogic anomalyLogics[] = {new MinAnomalyTimeUnitResultLogic()};
		for (int i=0; i<logics.length; i++){
			
			String key = logics[i].getTimeFrameType(); 
			ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
			filter.setCheckAnomalyRan(true);
			filter.setAnomaliesCompLogicKeys(key);
			Object lock = new Object();
			synchronized (locksLogs){
				lock = locksLogs.get(lbmId);
				if (lock == null){
					lock = lbmId;
					locksLogs.put(lock, lock);
				}
			}
			
			synchronized (lock){
				List lbmStatDirs =compExecMgr.getExecutionDirsList(lbmId, 2, filter); 
				if (lbmStatDirs == null || lbmStatDirs.size() == 0){
					continue;
				}else{
					AnomalyQuery query = new AnomalyQuery();
					query.setId(lbmId);
					query.setType(STATISTICS_LOG_TYPE);
					query.setLogics(anomalyLogics);
					query.setStatisticsDirs(lbmStatDirs);
					logics[i].updateStandardDeviation(query);
				}
			}
		}
	}
	

	/**
	 * Selects, across all logs, directories in the time range whose anomaly step has not run. It
	 * applies one logic, looked up once before the loop, to every log, without taking the per-log
	 * locks.
	 */
	public void updateStandardDeviations0(long startTime, long endTime) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter(startTime, endTime);
		filter.setCheckAnomalyRan(true);
		filter.setAnomalyRan(false);
		HashMap statDirsMap = compExecMgr.getDirsMap(2, filter);
		if (statDirsMap == null || statDirsMap.keySet() == null){
			return;
		}
		Iterator it=statDirsMap.entrySet().iterator();
		AnomalyComputationLogic anomalyLogics[] = {new MinAnomalyTimeUnitResultLogic()};
		String timeFrameKey = "";
		StatisticsComputationLogic logic = StatisticsConfiguration.getInstance().getStatisticsComputationLogic(timeFrameKey);
		while (it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			String id = (String)entry.getKey();
			List lbmStatDirs = (List)entry.getValue();
			if (lbmStatDirs == null || lbmStatDirs.size() == 0){
				continue;
			}
			AnomalyQuery query = new AnomalyQuery();
			query.setId(id);
			query.setType(STATISTICS_LOG_TYPE);
			query.setLogics(anomalyLogics);
			query.setStatisticsDirs(lbmStatDirs);
			logic.updateStandardDeviation(query);
		}
	}
	
	/**
	 * The id is the creation time in milliseconds, so two runners created in the same millisecond
	 * share an id, and the later one replaces the earlier in runners.
	 */
	public String createRunner(){
		StatisticsRunner r = new StatisticsRunner();
		runners.put(r.id, r);
		return r.id;
	}
	
	public void generateData(FilterCollection col, HashSet members, HashSet hosts){
		generateData(col, members, hosts, new JobStatus());
	}
	public void generateData(FilterCollection col, HashSet members, HashSet hosts, JobStatus jobStatus){
		generateData(null, col, members, hosts, jobStatus);
	}
	/**
	 * A null runner id selects the lazily created default runner; any other id is looked up in
	 * runners.
	 */
	public void generateData(String runnerId, FilterCollection col, HashSet members, HashSet hosts, JobStatus jobStatus){
		StatisticsGenerationQuery query = new StatisticsGenerationQuery();
		StatisticsRunner r = null;
		if (runnerId == null){
			if (runner == null){
				runner = new StatisticsRunner();
			}
			r = runner;
		}else{
			r = (StatisticsRunner)runners.get(runnerId);
		}
		generateData(r, col, members, hosts, jobStatus, query);
	}
	
	/**
	 * Same runner choice as the overload above, but uses the caller's query instead of a fresh
	 * one.
	 */
	public void generateData(String runnerId, FilterCollection col, HashSet members, HashSet hosts, JobStatus jobStatus, StatisticsGenerationQuery query){
		StatisticsRunner r = null;
		if (runnerId == null){
			if (runner == null){
				runner = new StatisticsRunner();
			}
			r = runner;
		}else{
			r = (StatisticsRunner)runners.get(runnerId);
		}
		generateData(r, col, members, hosts, jobStatus, query);
	}
	
	/**
	 * Only the first DateFilter is read, and the method returns without running if it lacks a
	 * minimum or maximum date. The finally block runs even on that early return, so the runner is
	 * always disposed and its id removed from runners. The default runner stays in its field for
	 * reuse.
	 */
	public void generateData(StatisticsRunner r, FilterCollection col, HashSet members, HashSet hosts, JobStatus jobStatus, StatisticsGenerationQuery query){
		try {
		String startTimeStr = "NA";
		String endTimeStr = "NA";
		long startTime = -1;
		long endTime = -1;
		if (col != null){
			List filters = col.getByName("DateFilter");
			if (filters != null){
				DateFilter df = (DateFilter)filters.get(0);
				if (df != null){
					df.updateMinTime();
					if (df.getMinDate() == null || df.getMaxDate() == null){
						return;
					}
					
					// With date-filter update, the range is snapped inward to 5 minutes (300,000
					// ms). For example, a start at 12:03:10 rounds up to 12:05:00, and an end at
					// 12:58:59 rounds down to 12:55:00.
					if (query.isUpdateDateFilter()){
						final long msToRound = 1000*60*5;
						startTime = df.getMinDate().getTime();
						if (startTime % msToRound != 0){
							startTime = startTime - (startTime % msToRound) + msToRound;
						}
						endTime = df.getMaxDate().getTime();
						endTime = endTime - (endTime % msToRound);
					}else{
						startTime = df.getMinDate().getTime();
						endTime = df.getMaxDate().getTime();
					}
					
					// The display format comes from the htmlInputDateFormat property, with a
					// month/day/year 24-hour default.
					String dateFormatStr = zalmerio.config.Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
					if (startTime != -1){
						startTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(startTime));
					}else{
						startTimeStr = "N/A";
					}
					if (endTime != -1){
						endTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(endTime));
					}else{
						endTimeStr = "N/A";
					}
				}
			}
		}
		String exeRange = "Executing dashboard data from " + startTimeStr + " - " + endTimeStr;

		// The runner derives its own time window from the same filter, so the values computed
		// above do not reach it.
		r.run(col, members, hosts, jobStatus, query);
		
		} finally{
			if (r != null){
				try {
					r.dispose();
					runners.remove(r.getId());
				} catch (Throwable e) {
				}
			}
		}
	}
		
	public long getLastExecution() {
		return lastExecution;
	}

	public void setLastExecution(long lastExecution) {
		this.lastExecution = lastExecution;
	}
	
	public JobStatus createJobStatus(){
		return new JobStatus();
	}

	public JobStatus createMultiJobStatus(){
		return new MultiJobStatus();
	}
	
	public void stopGeneration(){
		stopGeneration(null);
	}
	/**
	 * A null id targets the default runner; an id not found in runners is ignored.
	 */
	public void stopGeneration(String id){
		if (id == null){
			if (runner != null){
				runner.stopGeneration();
			}
		}else{
			StatisticsRunner r = (StatisticsRunner)runners.get(id);
			if (r != null){
				r.stopGeneration();
			}
		}
	}
	
	/**
	 * Returns the logics used when generating statistics results for a particular log.
	 * lbmId - id of the log in the computation task
	 */
	public StatisticsComputationLogic[] getStatisticsComputationLogics(String lbmId){
		// The log id is not consulted; every log gets the full set of configured logics.
		return StatisticsConfiguration.getInstance().getStatisticsComputationLogics();
	}
	
	/**
	 * Carries one dashboard generation. The cancel flag and the report in progress let stop
	 * requests from elsewhere end a run that is under way.
	 */
	public class StatisticsRunner implements ZalmeRioSystemProcess{
		protected String id;
		protected boolean cancel = false;
		protected HealthReport currentReport;
		protected ZalmeRioSystemProcessInfo processInfo = null;

		public StatisticsRunner(){
			this.id = String.valueOf(System.currentTimeMillis());
		}
		
		
		public void run(FilterCollection col, HashSet members, HashSet hosts, JobStatus jobStatus){
			StatisticsGenerationQuery query = new StatisticsGenerationQuery();
			run(col, members, hosts, jobStatus, query);
		}

		/**
		 * Clears any earlier cancel, then derives the time window exactly as generateData does. It
		 * configures the HealthSummary report from the query flags, members and hosts, and then
		 * generates it. currentReport is set before generation so stopGeneration can reach its
		 * generator. It is cleared only after a normal finish.
		 */
		public void run(FilterCollection col, HashSet members, HashSet hosts, JobStatus jobStatus, StatisticsGenerationQuery query){
			setCancel(false);
			long startTime = 0;
			long endTime= 0;
			if (col != null){
				List filters = col.getByName("DateFilter");
				if (filters != null){
					DateFilter df = (DateFilter)filters.get(0);
					if (df != null){
						df.updateMinTime();
						if (df.getMinDate() == null || df.getMaxDate() == null){
							return;
						}else{
							
							// A query must be given whenever a DateFilter with both dates is
							// present, because its flag is read here before any null check.
							if (query.isUpdateDateFilter()){
								final long msToRound = 1000*60*5;
								startTime = df.getMinDate().getTime();
								if (startTime % msToRound != 0){
									startTime = startTime - (startTime % msToRound) + msToRound;
								}
								endTime = df.getMaxDate().getTime();
								endTime = endTime - (endTime % msToRound);
							}else{
								startTime = df.getMinDate().getTime();
								endTime = df.getMaxDate().getTime();
							}
							
						}
					}
				}
			}
			jobStatus.setCurrentStatus("Generating system health report");
			HealthReport report = (HealthReport)ReportsManager.getInstance().getReportById("HealthSummary");
			this.currentReport = report;
			boolean runFromTask = query != null && query.isRunFromTask();
			boolean useResourceManager = query != null && query.isUseResourceManager();
			report.setMembersOnly(members);
			report.setHostsOnly(hosts);
			report.setRunFromTask(runFromTask);
			report.setRunComputation(query != null && query.isRunComputation());
			report.setRunStatistics(query != null && query.isRunStatistics());
			report.setRunKnowledge(query != null && query.isRunKnowledge());
			report.setRunAnalytics(query != null && query.isRunAnalytics());
			report.setUseResourceManager(useResourceManager);
			report.setComputationExecutionId(query != null? query.getComputationExecutionId() : null);
			if (query != null){
				report.setCpuLimitation(query.getCpuLimitation());
			}
			if (cancel){
				return;
			}
			// Both times stay 0 when there is no DateFilter, so the report is configured but never
			// generated.
			if (startTime == 0 && endTime == 0){
				return;
			}
			jobStatus.setMaxPercent(100);

			report.generateReport(startTime, endTime, jobStatus);
			// On cancel, currentReport stays set so the later dispose can stop its generator.
			if (cancel){
				return;
			}
			currentReport = null;

		}
		
		public boolean isCancel() {
			return cancel;
		}
		public void setCancel(boolean cancel) {
			this.cancel = cancel;
		}


		/**
		 * Entry point used through ZalmeRioSystemProcess; it behaves the same as stopGeneration.
		 */
		public void stop() {
			stopGeneration();
			
		}
		/**
		 * The flag is set first, so run stops at its next check even when no report has started
		 * yet.
		 */
		public void stopGeneration(){
			cancel = true;
			if (currentReport != null){
				try {
					currentReport.getGenerator().stopGenerating();
				} catch (Throwable t) {
					log.error("Failed to stop report generation", t);
				}
			}
		}
		/**
		 * If stopGenerating throws, the error is logged and currentReport stays set.
		 */
		protected void dispose(){
			if (currentReport != null){
				try {
					currentReport.getGenerator().stopGenerating();
					currentReport = null;
				} catch (Throwable t) {
					log.error("Failed to stop report generation", t);
				}
			}
		}
		
		/**
		 * Registers this runner with the system manager under a new id, type DASHBOARD, so the
		 * manager can stop it. The query must be non-null because its CPU limitation is read.
		 */
		public void addProcessInfo(UserContext context, JobStatus status, String desc, StatisticsGenerationQuery query){
			String id = ZalmeRioSystemMnager.getInstance().getNextId();
			processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("DASHBOARD", id, "ZalmeRio Dashboard", desc, this, context, status, query.getCpuLimitation());
			if (processInfo != null){
				ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
			}
		}
		
		/**
		 * processInfo is not cleared, so a repeated call asks the manager to remove the same entry
		 * again.
		 */
		public void removeProcessInfo(){
			if (processInfo != null){
				ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
			}
			
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
	}

}
