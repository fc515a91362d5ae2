/*
 * Keeps the on-disk record of computation runs for logs and hosts under ZALMERIO_COMPUTATION_PATH,
 * and supplies the time-bucket arithmetic those runs use. getBaseDir turns a
 * ComputationExecutionQuery into a directory from the object type, object id, optional group,
 * computation type and aggregation type. The getExecutionInfo, addExecutionResult and
 * removeExecutionResult families all go through that directory to load, change and save an
 * ExecutionInfo. The static helpers align start and end times to hourly, daily, weekly, monthly or
 * yearly buckets, split ranges into those buckets and find the gaps between stored runs. A shared
 * lock map lets callers claim an id before computing, and they must release it when done.
 */
package zalmerio.eye.computation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ExecutionResultFilter;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Manages on-disk computation results under ZALMERIO_COMPUTATION_PATH: it resolves each object's
 * directory, loads and saves its ExecutionInfo, aligns times to aggregation buckets and hands out
 * per-id execution locks.
 */
public class ComputationExecutionManager {

	/**
	 * Computation type codes. They are the keys of computationDirs and pick the per-type
	 * subdirectory under an object's directory.
	 */
	public static final int HEALTH_TYPE = 1;
	public static final int STATISTICS_TYPE = 2;
	public static final int ANOMALIES_TYPE = 3;
	public static final int ANALYTICS_TYPE = 4;
	
	/**
	 * Aggregation type names. getAggDirByAggType maps all but DEFAULT and YEARLY to a
	 * subdirectory, so yearly and default results live in the plain computation directory.
	 */
	public static final String DEFAULT_TYPE = "default";
	public static final String HOURLY_AGG_TYPE = "hourly";
	public static final String DAILY_AGG_TYPE = "daily";
	public static final String WEEKLY_AGG_TYPE = "weekly";
	public static final String MONTHLY_AGG_TYPE = "monthly";
	public static final String YEARLY_AGG_TYPE = "yearly";
	
	
	/**
	 * Both end in a slash because getBaseDir joins them to the root and object id by string
	 * concatenation, not through File.
	 */
	public static final String LOGS_DIR = "logs/";
	public static final String HOSTS_DIR = "hosts/";
	
	/**
	 * Subdirectory names for each computation type, joined under the object directory by
	 * getBaseDir.
	 */
	public static final String HEALTH_DIR = "health";
	public static final String STATISTICS_DIR = "statistics";
	public static final String ANOMALIES_DIR = "anomalies";
	public static final String ANALYTICS_DIR = "analytics";

	/**
	 * Marker file names for lock, in-progress and completion states.
	 */
	public static final String LOCK_FILE_NAME = "compute.lck";
	public static final String IN_PROCESS_FILE_NAME = "computing";
	public static final String COMPUTATION_COMPLETION_FILE_NAME = "complete";
	
	/**
	 * Aggregation subdirectories, relative to a computation directory. For example, a daily health
	 * query for a log resolves to logs/<id>/health/aggs/daily.
	 */
	public static final String AGGS_DIR = "aggs";
	public static final String HOURLY_AGG_DIR = "aggs/hourly";
	public static final String DAILY_AGG_DIR = "aggs/daily";
	public static final String WEEKLY_AGG_DIR = "aggs/weekly";
	public static final String MONTHLY_AGG_DIR = "aggs/monthly";

	
	/**
	 * getLastMonitorExecutionTimestamp reads only this file's modification time, not the property
	 * written into it.
	 */
	public static final String LAST_MONITOR_EXECUTION_FILE_PATH = Configuration.ZALMERIO_COMPUTATION_PATH + "lastMonitorExecution.properties";
	public static final String MANUAL_COMPUTATION_ERROR_FILE_NAME = "manual.err";

	
	/**
	 * Integer type code to directory name, filled once in the static block and only read
	 * afterwards.
	 */
	protected static final HashMap computationDirs = new HashMap();
	/**
	 * Object type name ("Log" or "Host") to path prefix. Any other object type makes getBaseDir
	 * return null.
	 */
	protected static final HashMap objectTypesDirs = new HashMap();
	
	
	
	protected static final Logger log = Logger.getLogger(ComputationExecutionManager.class);
	
	/**
	 * Pattern used by formatTime and by the demo in main.
	 */
	protected static final String dateFormat = "MM/dd/yyyy HH:mm:ss.SSS";

	
	/**
	 * Lazily created by getInstance. Access goes through that synchronized method.
	 */
	private static ComputationExecutionManager current = null;
	
	
	static {
		// Creates the two object-type roots when the class loads. A failure is only logged, so
		// later writes into them may still fail.
		File f = new File(Configuration.ZALMERIO_COMPUTATION_PATH + LOGS_DIR);
		if (!f.exists()){
			if (!f.mkdirs()){
				log.error("Failed to created logs computation directory " + f.getPath());
			}
		}
		
		
		f = new File(Configuration.ZALMERIO_COMPUTATION_PATH + HOSTS_DIR);
		if (!f.exists()){
			if (!f.mkdirs()){
				log.error("Failed to created hosts computation directory " + f.getPath());
			}
		}
		
		
		// Keys are boxed Integers, which matches the new Integer(type) lookup in
		// getComputationDir.
		computationDirs.put(new Integer(HEALTH_TYPE), HEALTH_DIR);
		computationDirs.put(new Integer(STATISTICS_TYPE), STATISTICS_DIR);
		computationDirs.put(new Integer(ANOMALIES_TYPE), ANOMALIES_DIR);
		computationDirs.put(new Integer(ANALYTICS_TYPE), ANALYTICS_DIR);
				
		// Keys are compared case-sensitively, so only these exact strings resolve to a directory.
		objectTypesDirs.put("Log", LOGS_DIR);
		objectTypesDirs.put("Host", HOSTS_DIR);
	}
	
	
	/**
	 * Returns singleton instance of ComputationExecutionManager
	 */
	public static synchronized ComputationExecutionManager getInstance(){
		// The check-and-create runs inside the synchronized method, so concurrent first calls get
		// the same instance.
		if (current == null){
			current = new ComputationExecutionManager();
		}
		return current;
	}

	
	/**
	 * Maps a lock id to the Object handed out by aquireLock. An entry stays present until
	 * releaseLock removes it.
	 */
	protected final HashMap executionLocks = new HashMap(); 
	
	
	
	/**
	 * Adds an execution result to execution info object . Created if does not exists.
	 * 
	 * @param type
	 * @param logId
	 * @param result
	 */
	public void addExecutionResult(int type, String logId, ExecutionResult result){
		addExecutionResult(type, logId, result, null, null);
	}
	
	
	/**
	 * Adds an execution result to execution info object . Created if does not exists.
	 * 
	 * @param type
	 * @param logId
	 * @param result
	 * @param aggType
	 * @param executionInfo
	 */
	public void addExecutionResult(int type, String logId, ExecutionResult result, String aggType, ExecutionInfo executionInfo){
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, aggType);
		addExecutionResult(query, result, executionInfo);
	}

	
	/**
	 * Same as the three-argument form with no preloaded ExecutionInfo, which also saves to disk.
	 */
	public String addExecutionResult(ComputationExecutionQuery query, ExecutionResult result){
		return addExecutionResult(query, result, null);
	}
	
	
	/**
	 * Sets result to execution info object . 
	 * 
	 * @param query
	 * @param result
	 * @param executionInfo
	 */
	public String addExecutionResult(ComputationExecutionQuery query, ExecutionResult result, ExecutionInfo executionInfo){
		return addExecutionResult(query, result, executionInfo, true);
	}
	
	/**
	 * Sets result to execution info object . 
	 * 
	 * @param query
	 * @param result
	 * @param executionInfo
	 * @param save
	 */
	public String addExecutionResult(ComputationExecutionQuery query, ExecutionResult result, ExecutionInfo executionInfo, boolean save){
		
		// A caller holding an ExecutionInfo can pass it in to skip reading from disk. Otherwise it
		// is loaded, and a missing one is started empty.
		if (executionInfo == null){
			executionInfo = getExecutionInfo(query);
		}
		if (executionInfo == null){
			executionInfo = new ExecutionInfo(false);
		}
		
		// The id returned here also names the result's subdirectory, as getExecutionDirsList and
		// removeExecutionResult build it from the execution id.
		String executionId = executionInfo.addToExecutionList(result);
		
		// With save false, the change exists only in memory until the caller saves the
		// ExecutionInfo itself.
		if (save){
			File baseFile = getBaseDir(query);
			executionInfo.saveData(baseFile);
		}
		return executionId;
		
	}
	
	
	/**
	 * Removes execution result by result id
	 * 
	 * @param type
	 * @param logId
	 * @param resultId
	 */
	public void removeExecutionResult(int type, String logId, String resultId){
		removeExecutionResult(type, logId, resultId, null);
	}
	
	
	/**
	 * Removes execution result by result id and aggregation data type
	 * 
	 * @param type
	 * @param logId
	 * @param resultId
	 * @param aggType
	 */
	public void removeExecutionResult(int type, String logId, String resultId, String aggType){
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, aggType);
		removeExecutionResult(query, resultId);
	}
	
	
	/**
	 * Removes execution result by result id and query by object id, type and data type
	 * 
	 * @param query
	 * @param resultId
	 */
	public void removeExecutionResult(ComputationExecutionQuery query, String resultId){
		
		// A missing record is replaced by an empty ExecutionInfo, so removal still proceeds and
		// still deletes the result's directory.
		ExecutionInfo executionInfo = getExecutionInfo(query);
		if (executionInfo == null){
			executionInfo = new ExecutionInfo(false);
		}
		
		removeExecutionResult(query, resultId, executionInfo, true);
		
	}
	
	
	/**
	 * Removes execution result by result id and execution info object and save object if indicated
	 * 
	 * @param resultId
	 * @param executionInfo
	 * @param saveExecutionInfo
	 */
	public void removeExecutionResult(String resultId, ExecutionInfo executionInfo, boolean saveExecutionInfo){
		removeExecutionResult(null, resultId, executionInfo, saveExecutionInfo);
	}


	/**
	 * Removes execution result by result id and execution info object and save object if indicated
	 * 
	 * @param query
	 * @param resultId
	 * @param executionInfo
	 * @param saveExecutionInfo
	 */
	public void removeExecutionResult(ComputationExecutionQuery query, String resultId, ExecutionInfo executionInfo, boolean saveExecutionInfo){
		
		// A null query is only allowed together with a supplied ExecutionInfo; with neither,
		// nothing can be located and the call does nothing.
		if (executionInfo == null){
			
			if (query == null){
				return;
			}
			
			executionInfo = getExecutionInfo(query);
			if (executionInfo == null){
				executionInfo = new ExecutionInfo(false);
			}
		}
		
		// The in-memory entry is removed before any save, so the saved data no longer lists the
		// result.
		executionInfo.removeFromExecutionList(resultId);
		
		// With saving, the record is written, the result directory is deleted and the dashboard
		// cache is cleared. Without saving, the id is queued on the ExecutionInfo for later
		// handling.
		if (saveExecutionInfo){
			// With no query there is no directory to save to, so the removal stays in memory and
			// the id is not queued either.
			if (query == null){
				return;
			}
			
			File baseFile = getBaseDir(query);
			
			executionInfo.saveData(baseFile);
				
			// Each result's files sit in a subdirectory named by its result id under the base
			// directory. It is deleted recursively and a failure is only logged.
			File executionDir = new File(baseFile, resultId);
			try {FileUtil.deleteFile(executionDir, true);} catch(Exception e) {
				log.error("Failed to remove directory " + executionDir.getAbsolutePath(), e);
			}
			// clearing cache in the DashboardDataManager
			new Thread() {
				@Override
				public void run() {
					// Runs on a separate thread so the caller does not wait on the dashboard
					// cache. The query is captured by the anonymous class, so it must not be
					// reassigned in this method.
					DashboardDataManager.getInstance().removeObjectFromCache(query.getObjectId(), query.getObjectType());
				}
			}.start();
			
		} else {
			// Saving is skipped here, so the id is recorded on the ExecutionInfo instead of
			// deleting its directory now.
			executionInfo.addExecutionResultIdToRemove(resultId);
		}
		
	}
	
	
	/**
	 * Returns computation dir by type
	 * 
	 * @param type
	 */
	public String getComputationDir(int type){
		// Returns null for an unknown type code such as -1, which getBaseDir treats as no
		// computation subdirectory.
		return (String)computationDirs.get(new Integer(type));
	}
	
	
	
	/**
	 * Gets execution info object for specified type and log id
	 * @param type
	 * @param logId
	 */
	public ExecutionInfo getExecutionInfo(int type, String logId){
		return getExecutionInfo(type, logId, null);
	}
	

	/**
	 * Gets execution info object for specified type, log id and data type
	 * @param type
	 * @param logId
	 * @param aggType
	 */
	public ExecutionInfo getExecutionInfo(int type, String logId, String aggType){
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, aggType);
		return getExecutionInfo(query);
	}
	
	

	/**
	 * Gets execution info object for specified query
	 * @param query
	 */
	public ExecutionInfo getExecutionInfo(ComputationExecutionQuery query){
		
		// The gzip-serialized form is tried first and the XML form only when that gives nothing.
		File computationBaseDir = getBaseDir(query);
		
		// A serialized file that fails to load is deleted inside loadSerializedExecutionInfo, so
		// later calls go straight to the XML form.
		File f = new File(computationBaseDir, "executionStatusSer.gz");
	
		boolean isExecutionInfoSerFileExists = false;
		ExecutionInfo executionInfo = null;
		
		// The flag records that some stored record existed, so a null result can be told apart
		// from "never computed".
		if (f.exists() ){
			isExecutionInfoSerFileExists = true;

			
			executionInfo = loadSerializedExecutionInfo(query);
		}

		// Also reached when the serialized file exists but could not be read.
		if (executionInfo == null){
			
			// tring to get execution info from xml file
			
			f = new File(computationBaseDir, "executionStatus.xml");
			
			if (f.exists()){
				isExecutionInfoSerFileExists = true;
				
				executionInfo = getExecutionInfoFromXML(query);
				
			} 
		}
	
		// executionInfo is null if ser fils is deleted due to some error
		// or exec status xml file is deleted due to some error
		
		if (isExecutionInfoSerFileExists && executionInfo == null ){
			// A record existed but could not be read from either form. The String overload of
			// getBaseDir always builds a path under logs/ for the object id, so this deletes that
			// whole directory with every computation type in it.
			String baseDirStr = getBaseDir(query.getObjectId());
			if (baseDirStr != null){
				File baseDir = new File (baseDirStr);
				if (baseDir.exists()){
					try {FileUtil.deleteFile(baseDir);} catch(IOException e) {
						log.error("Failed to delete computation directory " + baseDir.getAbsolutePath(), e);
					}			
				}
			}
		}
		return executionInfo;
		
	}

	 
	/**
	 * Builds an ExecutionInfo from the XML root element. Any parse or read error is logged and
	 * gives null, which getExecutionInfo handles.
	 */
	protected ExecutionInfo getExecutionInfoFromXML(ComputationExecutionQuery query){
		File computationBaseDir = getBaseDir(query);
		if (computationBaseDir == null){
			return null;
		}
		File f = new File(computationBaseDir, "executionStatus.xml");
		
		try {
			if (!f.exists()){
				return null;
			}
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			// setSaveInternally(false) marks the object as loaded from XML; what that changes is
			// decided inside ExecutionInfo.
			ExecutionInfo executionInfo = new ExecutionInfo();
			executionInfo.setConfiguration(doc.getDocumentElement());
			executionInfo.setSaveInternally(false);
			
			return executionInfo;
		} catch (Exception e) {
			log.error("Failed to get execution info for " + query.getObjectType() + " " + query.getObjectId(), e);
			return null;
		}
	}
	
	
	
	/**
	 * Reads the gzip-compressed Java serialization of an ExecutionInfo. On any failure it logs,
	 * deletes the file and returns null.
	 */
	protected ExecutionInfo loadSerializedExecutionInfo(ComputationExecutionQuery query){
		File computationBaseDir = getBaseDir(query);
		if (computationBaseDir == null){
			return null;
		}
		
		File f = new File(computationBaseDir, "executionStatusSer.gz");

		if (f.exists()){
			
			ObjectInputStream ois = null;
			ExecutionInfo executionInfo = null;
			FileInputStream in = null; 
			try {
				
				in = new FileInputStream(f);
				// The whole file is read into memory first, so the file handle can be closed
				// before deserialization starts.
				byte bytes[] = new byte[(int)f.length()];
				in.read(bytes);
				
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
				
				// Setting in to null stops the finally block from closing it a second time.
				in.close();
				in = null;
				ois = new ObjectInputStream(new GZIPInputStream(bytesIn));
				executionInfo = (ExecutionInfo) ois.readObject();
			
				// not to store it in a ser
				if (executionInfo != null){
					// Ids queued for removal are cleared so they are not carried over from the
					// stored copy.
					executionInfo.clearExecutionResultsIdsToRemove();
				}
				
				
			} catch (Exception e){
				log.error("Failed to load serialized execution info from file " + f.getAbsolutePath(), e);
				
				// file deletion
				try {
					// Removing the bad file makes the next getExecutionInfo fall back to the XML
					// form, or clear the directory if that also fails.
					FileUtil.deleteFile(f);
				} catch(Exception e1){
					log.error("Failed to delete erroneous serializaed execution info file " + f.getAbsolutePath(), e1);
				}
				
			} finally {
				
				if (in != null){
					try {in.close();} catch(Exception e){}
				}
				
				if(ois != null){
					try {ois.close();} catch(IOException e){
						log.error("Failed to close serialized execution info stream", e);
					}
				}
			}
			return executionInfo;
		}
		return null;
	}

	
	/**
	 * Returns computation base directory for specified log id
	 * @param logId
	 */
	public String getBaseDir(String logId){
		// Null or empty id gives null. Otherwise it returns the log's root directory as a string,
		// covering all computation types.
		if (logId == null || logId.length() == 0){
			return null;
		}

		return Configuration.ZALMERIO_COMPUTATION_PATH + LOGS_DIR + logId;
	}


	
	/**
	 * Returns computation base directory for specified log id and type
	 * @param type
	 * @param logId
	 */
	public File getBaseDir(int type, String logId){
		return getBaseDir(type, logId, null);
	}

	
	/**
	 * Returns computation base directory for specified log id, type and aggregation type
	 * @param type
	 * @param logId
	 * @param aggType
	 */
	public File getBaseDir(int type, String logId, String aggType){
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, aggType);
		return getBaseDir(query);
	}
	
	
	/**
	 * Returns computation base directory for specified object type, log id, type and aggregation type
	 * @param type
	 * @param logId
	 * @param aggType
	 * @param objectType
	 */
	public File getBaseDir(int type, String logId, String aggType, String objectType){
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, objectType, logId, aggType);
		return getBaseDir(query);
	}

	
	
	/**
	 * Returns computation base directory by computation execution query object.
	 * @param query
	 */
	public File getBaseDir(ComputationExecutionQuery query){
		// Path order is root, object-type prefix, object id, optional group, computation dir, then
		// aggregation dir. For example, HEALTH_TYPE, "Log", id "a1", no group and "daily" gives
		// root + logs/a1/health/aggs/daily.
		int type = query.getComputationType();
		String objectType = query.getObjectType();
		String objectId = query.getObjectId();
		
		
		// An empty id or type would resolve to a shared parent directory, so null is returned
		// instead. Callers must handle null.
		if (objectId == null || objectId.length() == 0 || objectType == null || objectType.length() == 0){
			return null;
		}
		String group = query.getGroup();
		String aggType = query.getAggType();
		
		// A non-empty group adds one more level under the object id, e.g. a1/g/ instead of a1/.
		String objectIdDir = (group != null && group.length() > 0) ? objectId + "/" + group + "/" : objectId + "/";
		// Null for an unmapped type code such as -1, in which case the object (or group) directory
		// itself is returned.
		String computationDir = getComputationDir(type);
		
		// Object types other than "Log" and "Host" give null here and so no directory.
		String objectTypeDir = (String)objectTypesDirs.get(objectType);
		if (objectTypeDir == null){
			return null;
		}
		
		File baseDir = new File(Configuration.ZALMERIO_COMPUTATION_PATH + objectTypeDir + objectIdDir);
		if (computationDir != null){
			baseDir  = new File(baseDir, computationDir );
		}
		
		// An aggregation type with no mapped directory, such as yearly or default, leaves the path
		// at the computation directory.
		if (aggType != null && aggType.length() > 0){
			String aggDir = getAggDirByAggType(aggType);
			if (aggDir != null && aggDir.length() > 0){
				baseDir = new File(baseDir, aggDir);
			}
		}
		
		return baseDir;
	}
	
	
	/**
	 * Maps hourly, daily, weekly and monthly to their aggs/ paths. Anything else, including
	 * yearly, gives null.
	 */
	protected String getAggDirByAggType(String aggType){
		if (aggType == null){
			return null;
		}
		if (aggType.equals(HOURLY_AGG_TYPE)){
			return HOURLY_AGG_DIR;
		} else if (aggType.equals(DAILY_AGG_TYPE)){
			return DAILY_AGG_DIR; 
		} else if (aggType.equals(WEEKLY_AGG_TYPE)){
			return WEEKLY_AGG_DIR; 
		} else if (aggType.equals(MONTHLY_AGG_TYPE)){
			return MONTHLY_AGG_DIR; 
		}
		return null;
	}
	
	
	/**
	 * Removes computate directory for specified log id
	 * @param logId
	 */
	public void removeLogComputatationDirectory(String logId){
		// Type -1 makes removeComputatationDirectory delete the log's whole directory across all
		// computation types.
		removeLogComputatationDirectory(-1, logId);
	}
	
	
	/**
	 * Removes computate directory for specified type and log id
	 * @param type
	 * @param logId
	 */
	public void removeLogComputatationDirectory(int type, String logId){
		ComputationExecutionQuery query = new ComputationExecutionQuery(type, "Log", logId, null);
		removeComputatationDirectory(query);
	}
	
	
	/**
	 * Removes computate directory for specified query 
	 * @param query
	 */
	public void removeComputatationDirectory(ComputationExecutionQuery query){
		
		File computationBaseDir = null;
		
		int type = query.getComputationType();
		String objectType = query.getObjectType();
		String objectId = query.getObjectId();
		
		
		// With a real type code, only that computation's directory, plus its aggregation
		// subdirectory if aggType is set, is removed.
		if (type != -1){
			computationBaseDir = getBaseDir(query);
		} else{
			// Type -1 builds the object (or object/group) path directly, since getBaseDir would
			// append an aggregation directory when aggType is set.
			String objectTypeDir = (String)objectTypesDirs.get(objectType);
			if (objectTypeDir == null){
				return;
			}
			
			String group = query.getGroup();
			// Unlike getBaseDir, this branch does not check objectId for null or empty before
			// building the path.
			String objectIdDir = (group != null && group.length() > 0) ? objectId + "/" + group : objectId;
			
			computationBaseDir = new File(Configuration.ZALMERIO_COMPUTATION_PATH + objectTypeDir + objectIdDir);
		}

		if (computationBaseDir != null && computationBaseDir.exists()){
			try {FileUtil.deleteFile(computationBaseDir, true);} catch(Exception e){
				log.error("Failed to remove computation directory for " + objectType + " " + objectId + ((type != -1)? " and type " + type : ""), e);
			}
		}
		
		
	}
	
	
	/**
	 * Returns map filled with key log id and value list of File objects of execution directories
	 * @param type
	 * @param filter
	 */
	public HashMap getDirsMap(int type, final ExecutionResultFilter filter){
		return getDirsMap(type, filter, null);
	}
	
	
	
	/**
	 * Walks every directory under logs/ and collects its execution directories. Returns null when
	 * none exist, otherwise a map of log id to non-empty File lists.
	 */
	public HashMap getDirsMap(int type, final ExecutionResultFilter filter, String aggType){
		
		File logsDir = new File(Configuration.ZALMERIO_COMPUTATION_PATH + LOGS_DIR);
		// filter is dereferenced inside accept, so it must not be null. A non-null filter id
		// limits the scan to the directory with that exact name.
		File dirs[] = logsDir.listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				boolean result = pathname.isDirectory() && 
								 (filter.getId() == null || filter.getId().equals(pathname.getName()));
				return result;
			}
		});
		
		// listFiles returns null when logs/ is missing or unreadable, and that case is folded into
		// the empty result.
		if (dirs == null || dirs.length == 0){
			return null;
		}
		HashMap result = new HashMap();
		
		String logId = null;
		List logDirs = null;
		
		for (int i = 0; i < dirs.length; i++){
			logId = dirs[i].getName();
			logDirs = getExecutionDirsList(logId, type, filter, aggType);
			// Logs with no record or no matching non-empty results are left out of the map.
			if (logDirs != null && !logDirs.isEmpty()){
				result.put(logId, logDirs);
			}			
		}
		
		return result;
	}
	

	/**
	 * Returns list of File objects of execution directories for specified type of computation and log id
	 * @param lbmId
	 * @param type
	 * @param filter
	 */
	public List getExecutionDirsList(String lbmId, int type, final ExecutionResultFilter filter){
		return getExecutionDirsList(lbmId, type, filter, null);
	}
	
	
	
	/**
	 * Returns null when the log has no readable ExecutionInfo, or a possibly empty list of result
	 * directories.
	 */
	public List getExecutionDirsList(String lbmId, int type, final ExecutionResultFilter filter, String aggType){
	
		ExecutionInfo execInfo = null;

		// This base directory is where each result's execution-id subdirectory sits.
		File logComputationBaseFile = getBaseDir(type, lbmId, aggType);
		execInfo = getExecutionInfo(type, lbmId, aggType);
		if (execInfo == null){
			return null;
		}
		
		ExecutionResult execResults[] = execInfo.getExecutionResults(filter);
		
		List logDirs =  new ArrayList();
		File f = null;
		// Results reporting isEmpty() are skipped, so only runs that produced data give a
		// directory.
		for (int j = 0; j < execResults.length; j++){
			if (!execResults[j].isEmpty()){
				f = new File(logComputationBaseFile, execResults[j].getExecutionId());
				logDirs.add(f);
			}
		}
		return logDirs;
	}
	
	
	
	/**
	 * Returns null when no record exists for the query, otherwise whatever ExecutionInfo returns
	 * for the filter.
	 */
	public ExecutionResult[] getExecutionResults(ComputationExecutionQuery compExecQuery, ExecutionResultFilter filter){
		ExecutionInfo execInfo = null;
		
		execInfo = getExecutionInfo(compExecQuery);
		if (execInfo == null){
			return null;
		}
		
		ExecutionResult execResults[] = execInfo.getExecutionResults(filter);
		
		return execResults;
	}
	
	
	
	
	/**
	 * YEARLY_AGG_TYPE is left out, as it has no aggregation directory of its own.
	 */
	public String[] getAllAggTypes(){
		return new String[]{HOURLY_AGG_TYPE, DAILY_AGG_TYPE,  WEEKLY_AGG_TYPE, MONTHLY_AGG_TYPE};
	}
	
	
	// intervals in ms: hour, day, week, 30-day month
	public static long getTimeIntervalByAggType(String aggType){
		// Null or any name other than the four listed gives -1.
		if (aggType == null){
			return -1;
		}
		if (aggType.equals(HOURLY_AGG_TYPE)){
			return DateUtil.HOUR_UNIT;
		} else if (aggType.equals(DAILY_AGG_TYPE)){
			return DateUtil.DAY_UNIT; 
		} else if (aggType.equals(WEEKLY_AGG_TYPE)){
			return DateUtil.WEEK_UNIT; 
		} else if (aggType.equals(MONTHLY_AGG_TYPE)){
			return DateUtil.MONTH_UNIT; 
		} 
		return -1;
	}

	
	/**
	 * Picks the aggregation type whose unit fits the step. For example, a two-day step is at least
	 * a day but under a week, so it gives daily.
	 */
	public static String getAggTypeByTimeInterval(long step){
		
		// Steps under an hour have no aggregation type, and steps of a year or more also fall
		// through to null.
		if (step < DateUtil.HOUR_UNIT){
			return null;
		}
		
		if (step < DateUtil.DAY_UNIT){
			return HOURLY_AGG_TYPE; 
		} else if (step < DateUtil.WEEK_UNIT){
			return DAILY_AGG_TYPE; 
		} else if (step < DateUtil.MONTH_UNIT){
			return WEEKLY_AGG_TYPE; 
		} else if (step < DateUtil.YEAR_UNIT){
			return MONTHLY_AGG_TYPE; 
		}
		
		return null;
	}
	
	
	/**
	 * Returns the largest unit that divides the span exactly. A 14-day span is not a multiple of
	 * the month unit but is a multiple of the week unit, so it gives WEEK_UNIT.
	 */
	public static long getStepByStartAndEndTime(long start, long end){
		long diff = end - start;
		// A zero span divides by every unit, so start == end returns MONTH_UNIT. A 90-minute span
		// matches no unit and gives -1.
		if (diff % DateUtil.MONTH_UNIT == 0){
			return DateUtil.MONTH_UNIT;
			
		} else if (diff % DateUtil.WEEK_UNIT == 0){
			return DateUtil.WEEK_UNIT;
			
		} else if (diff % DateUtil.DAY_UNIT == 0){
			return DateUtil.DAY_UNIT;
			
		} else if (diff % DateUtil.HOUR_UNIT == 0){
			return DateUtil.HOUR_UNIT;
			
		} 
		return -1;
	}
	
	
	/**
	 * Names the next coarser type used above each level: hourly to daily, daily to monthly
	 * (skipping weekly), and weekly and monthly to yearly. Anything else gives null.
	 */
	public static String getParentAggregationType(String aggType){
		if (aggType == null){
			return null;
		}
		if (aggType.equals(HOURLY_AGG_TYPE)){
			return DAILY_AGG_TYPE;
			
		} else if (aggType.equals(DAILY_AGG_TYPE)){
			return MONTHLY_AGG_TYPE; 
			
		} else if (aggType.equals(WEEKLY_AGG_TYPE)){
			return YEARLY_AGG_TYPE; 
			
		} else if (aggType.equals(MONTHLY_AGG_TYPE)){
			return YEARLY_AGG_TYPE; 
		} 
		return null;
	}

	
	/**
	 * Uses the inclusive form, where an extended end stops 1 ms before the next bucket.
	 */
	public static long[] getAggStartEndTimes(long startTime, long endTime, String aggType){
		return getAggStartEndTimes(startTime, endTime, aggType, false);
	}
	
	
	/**
	 * Widens [startTime, endTime] to whole buckets of aggType in the default time zone: the start
	 * is floored to its bucket start and the end is moved to its bucket end.
	 */
	public static long[] getAggStartEndTimes(long startTime, long endTime, String aggType, boolean roundEnd){
		
		// No aggregation type means no alignment, and the times come back unchanged.
		if (aggType == null || aggType.length() ==  0){
			return new long[]{startTime, endTime};
		}
		
		Calendar calStart = Calendar.getInstance();
		calStart.setTimeInMillis(startTime);
		
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeInMillis(endTime);
		
		long start = -1, end = -1;
		// roundEnd false gives an inclusive end at .999 of the bucket's last second; true gives
		// the next bucket's first millisecond.
		long subMs = roundEnd ? 0 : 1;
		
		// start reset of all downer fileds
		calStart.set(Calendar.MILLISECOND, 0);
		calStart.set(Calendar.SECOND, 0);
		calStart.set(Calendar.MINUTE, 0);

		// A non-empty aggType that matches none of the branches below leaves both start and end at
		// -1.
		calStart = (Calendar)calStart.clone();
		
		if (aggType.equals(HOURLY_AGG_TYPE)){
			// no further reset
			start = calStart.getTimeInMillis(); 
		} else if (aggType.equals(DAILY_AGG_TYPE)){
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			start = calStart.getTimeInMillis();
		} else if (aggType.equals(WEEKLY_AGG_TYPE)){
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			// Weeks are taken to start on Sunday, so Calendar resolves DAY_OF_WEEK to the Sunday
			// on or before the start, whatever the default locale.
			calStart.setFirstDayOfWeek(Calendar.SUNDAY);
			calStart.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			start = calStart.getTimeInMillis();
		} else if (aggType.equals(MONTHLY_AGG_TYPE)){
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			calStart.set(Calendar.DAY_OF_MONTH, 1);
			start = calStart.getTimeInMillis();
		} else if (aggType.equals(YEARLY_AGG_TYPE)){
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			calStart.set(Calendar.DAY_OF_YEAR, 1);
			start = calStart.getTimeInMillis();
		}

		// end reset of all downer fileds
		int orgMs =calEnd.get(Calendar.MILLISECOND);
		// The original fields are kept so an end that already sits exactly on a bucket boundary
		// can be returned unchanged.
		int orgSec =calEnd.get(Calendar.SECOND);
		int orgMin =calEnd.get(Calendar.MINUTE);
		int orgHour =calEnd.get(Calendar.HOUR_OF_DAY);
		int orgDow =calEnd.get(Calendar.DAY_OF_WEEK);
		int orgDom =calEnd.get(Calendar.DAY_OF_MONTH);
		int orgDoy =calEnd.get(Calendar.DAY_OF_YEAR);
		
		calEnd.set(Calendar.MILLISECOND, 0);
		calEnd.set(Calendar.SECOND, 0);
		calEnd.set(Calendar.MINUTE, 0);
		
		// The hourly end is always the next hour's first millisecond. It ignores roundEnd and does
		// not keep an end already on the hour, so 13:00:00.000 becomes 14:00:00.000.
		if (aggType.equals(HOURLY_AGG_TYPE)){
			// no further reset
			end = calEnd.getTimeInMillis() + DateUtil.HOUR_UNIT;
		} else if (aggType.equals(DAILY_AGG_TYPE)){
			calEnd.set(Calendar.HOUR_OF_DAY, 0);
			// An end at exactly midnight is already a day boundary and is kept.
			if (orgMs == 0 && orgSec == 0 && orgMin == 0 && orgHour == 0){
				end = endTime;
			} else{
				// Example: end 01/15 12:23:00.222 floors to 01/15 00:00, adds a day and subtracts
				// 1 ms, giving 01/15 23:59:59.999.
				end = calEnd.getTimeInMillis() + DateUtil.DAY_UNIT - subMs;
			}
		} else if (aggType.equals(WEEKLY_AGG_TYPE)){
			calEnd.set(Calendar.HOUR_OF_DAY, 0);
			calEnd.setFirstDayOfWeek(Calendar.SUNDAY);
			calEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			if (orgMs == 0 && orgSec == 0 && orgMin == 0 && orgHour == 0 && orgDow ==Calendar.SUNDAY){
				end = endTime;
			} else{
				end = calEnd.getTimeInMillis() + DateUtil.WEEK_UNIT - subMs;
			}
		} else if (aggType.equals(MONTHLY_AGG_TYPE)){
			calEnd.set(Calendar.HOUR_OF_DAY, 0);
			calEnd.set(Calendar.DAY_OF_MONTH, 1);
			calEnd.add(Calendar.MONTH, 1);
			// Monthly and yearly use Calendar.add, so the bucket end follows the real month or
			// year length and not a fixed unit.
			if (orgMs == 0 && orgSec == 0 && orgMin == 0 && orgHour == 0 && orgDom == 1){
				end = endTime;
			} else{
				end = calEnd.getTimeInMillis() - subMs;
			}
		} else if (aggType.equals(YEARLY_AGG_TYPE)){
			calEnd.set(Calendar.HOUR_OF_DAY, 0);
			calEnd.set(Calendar.DAY_OF_YEAR, 1);
			calEnd.add(Calendar.YEAR, 1);
			if (orgMs == 0 && orgSec == 0 && orgMin == 0 && orgHour == 0 && orgDoy == 1){
				end = endTime;
			} else{
				end = calEnd.getTimeInMillis() - subMs;
			}
		}

		// The start is always on or before startTime and the end on or after endTime, for the
		// known aggregation types.
		return new long[]{start, end};
	}
	
	
	/**
	 * A new SimpleDateFormat is made on each call because instances of that class cannot be shared
	 * between threads.
	 */
	protected String formatTime(long time){
		return (new SimpleDateFormat(dateFormat)).format(new Date(time));
	}
	
	
	/**
	 * Lists consecutive whole buckets from the floored start until a bucket starts at or after
	 * end. Each is [bucketStart, nextBucketStart - 1], so the last one may extend past end.
	 */
	public static List getTimeIntervalsListByAggType(long start, long end, String aggType){
		if (aggType == null){
			return null;
		}
		
		// Flooring uses the default time zone, so bucket edges are local midnights and local
		// hours.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		
		int addUnit = 0;
		
		if (aggType.equals(HOURLY_AGG_TYPE)){
			// no further reset
			addUnit = Calendar.HOUR_OF_DAY; 
		} else if (aggType.equals(DAILY_AGG_TYPE)){
			cal.set(Calendar.HOUR_OF_DAY, 0);
			addUnit = Calendar.DAY_OF_YEAR;
		} else if (aggType.equals(WEEKLY_AGG_TYPE)){
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			addUnit = Calendar.WEEK_OF_YEAR;
		} else if (aggType.equals(MONTHLY_AGG_TYPE)){
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			addUnit = Calendar.MONTH;
		} else if (aggType.equals(YEARLY_AGG_TYPE)){
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_YEAR, 1);
			addUnit = Calendar.YEAR;
		}
		
		if (addUnit == 0){
			return null;
		}
		
		List list = new ArrayList();
		
		// If end is at or before the floored start, no bucket is listed and the list is empty.
		while (cal.getTimeInMillis() < end){
			long s = cal.getTimeInMillis();
			cal.add(addUnit, 1);
			// Subtracting 1 ms makes each bucket inclusive and keeps it from sharing its last
			// millisecond with the next bucket's first.
			long e = cal.getTimeInMillis() - 1;
			
			list.add(new long[]{s, e});
		}
		
		return list;
	}
	
	
	
	
	/**
	 * Like getTimeIntervalsListByAggType, but the first piece starts at the exact start and the
	 * last piece is clipped to end. Yearly and unknown types give null.
	 */
	public List splitTimeIntervals(long start, long end, String aggType){
		if (aggType == null){
			return null;
		}
		
		// Only the four types with aggregation directories are accepted.
		if (!aggType.equals(HOURLY_AGG_TYPE) && 
			!aggType.equals(DAILY_AGG_TYPE) &&
			!aggType.equals(WEEKLY_AGG_TYPE) &&
			!aggType.equals(MONTHLY_AGG_TYPE)){
			return null;
		}
		
		List list = new LinkedList();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		
		// The first piece keeps the unaligned start, while cal is floored to find where that first
		// bucket ends.
		long s = start;
		
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		
		int addUnit = 0;
		
		if (aggType.equals(HOURLY_AGG_TYPE)){
			// no further reset
			addUnit = Calendar.HOUR_OF_DAY; 
		} else if (aggType.equals(DAILY_AGG_TYPE)){
			cal.set(Calendar.HOUR_OF_DAY, 0);
			addUnit = Calendar.DAY_OF_YEAR;
		} else if (aggType.equals(WEEKLY_AGG_TYPE)){
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			addUnit = Calendar.WEEK_OF_YEAR;
		} else if (aggType.equals(MONTHLY_AGG_TYPE)){
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			addUnit = Calendar.MONTH;
		} else if (aggType.equals(YEARLY_AGG_TYPE)){
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.DAY_OF_YEAR, 1);
			addUnit = Calendar.YEAR;
		}
		
		if (addUnit == 0){
			return null;
		}

		// Example, hourly from 10:15 to 12:30: the first piece is [10:15, 10:59:59.999], then
		// [11:00, 11:59:59.999], then [12:00, 12:30].
		cal.add(addUnit, 1);
		long e = cal.getTimeInMillis() - 1;
		
		// When the whole range fits in the first bucket, a single [start, end] piece is returned.
		if (end <= e){
			list.add(new long[]{s, end});
			return list;
		} else{
			list.add(new long[]{s, e});
		}
		
		
		boolean endReached = false;
		// The loop stops at the first bucket that starts at or after end. So an end exactly on a
		// boundary, such as 12:00:00.000, gets no piece of its own and the list ends at
		// 11:59:59.999.
		while ( !endReached && cal.getTimeInMillis() < end){
			
			s = cal.getTimeInMillis();
			if (s < start){ 
				s = start;
			}
			cal.add(addUnit, 1);
			e = cal.getTimeInMillis() - 1;
			
			// Clipping the last bucket to end also ends the loop.
			if (e > end){
				e = end;
				endReached = true;
			}
			
			list.add(new long[]{s, e});
		}
				
		
		return list;
	}
	
	
	
	
	/**
	 * Returns -1 when the file is missing. Otherwise it returns the file's modification time,
	 * which is when setLastMonitorExecutionTimestamp last wrote it.
	 */
	public long getLastMonitorExecutionTimestamp(){
		File lastMonitorExecutionFile = new File(LAST_MONITOR_EXECUTION_FILE_PATH);
		if (!lastMonitorExecutionFile.exists()){
			return -1;
		}
		return lastMonitorExecutionFile.lastModified();
	}
	
	
	/**
	 * Overwrites the properties file. Its modification time is what the getter reports; the stored
	 * text is not read back in this class.
	 */
	public void setLastMonitorExecutionTimestamp(long timestamp){
		File lastMonitorExecutionFile = new File(LAST_MONITOR_EXECUTION_FILE_PATH);
		Date lastMonitorExecutionTime = new Date(timestamp);
		
		Properties properties = new Properties();
		// Date.toString formats in the default time zone, so the stored value is only readable
		// text.
		properties.put("lastMonitorExecutionTime", lastMonitorExecutionTime.toString());
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(lastMonitorExecutionFile);
			properties.store(fos, null);
		} catch(Exception e){
			log.error("Failed to set last monitor execution time to " + lastMonitorExecutionTime, e);
		} finally {
			if (fos != null){
				try {fos.close();} catch(IOException e){}
			}
		}
	}
	
	

	/**
	 * Checks the log's health record, not an aggregated one, passing data type 1 to the filter.
	 */
	public static List getMissingRuntimes(long startTime, long endTime, LogBrowsingManager lbm){
		ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(ComputationExecutionManager.HEALTH_TYPE, 
							"Log", lbm.getId(), null);
		
		// The data type passed on ends up on the ExecutionResultFilter in the last overload.
		return getMissingRuntimes(startTime, endTime, compExecQuery, 1);
	}


	
	/**
	 * Uses the singleton to load the record, so a missing or unreadable record reaches the next
	 * overload as null.
	 */
	public static List getMissingRuntimes(long startTime, long endTime, ComputationExecutionQuery compExecQuery, int dataType){
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

		ExecutionInfo execInfo = compExecMgr.getExecutionInfo(compExecQuery);
		
		return getMissingRuntimes(startTime, endTime, execInfo, dataType);
		
	}
	
	
	/**
	 * Returns the [from, to] ranges inside [startTime, endTime] that no stored result covers. Gaps
	 * are found by comparing each result with the one before it in array order.
	 */
	public static List getMissingRuntimes(long startTime, long endTime, ExecutionInfo execInfo, int dataType){
		
		ExecutionResultFilter filter = new ExecutionResultFilter(startTime, endTime);
		filter.setDataType(dataType);
		
		ExecutionResult execResults[] =  (execInfo != null) ? execInfo.getExecutionResults(filter) : null;
		
		List result = new ArrayList();
		
		// No record or no matching results means the whole requested range is missing.
		if (execResults == null || execResults.length == 0){
			result.add(new long[]{startTime, endTime});
			return result;
		}
		
		ExecutionResult er = null, prevEr = null;
		
		long start, end;
		
		long prevEnd = -1;
		
		// Example, range [0, 100] with results [10, 30], [30, 50] and [60, 80]: it gives [0, 10],
		// then nothing for the 0 ms step, [50, 60], and finally [80, 100].
		for (int i = 0; i < execResults.length; i++){
			er = execResults[i];
			start = er.getStartTime();
			end = er.getEndTime();
			
			// For the first result, only the stretch from startTime up to its start can be
			// missing.
			if (prevEr == null){
				if (start > startTime){
					long[] times = new long[]{startTime, start};
					result.add(times);
				}
			} else{
				// A difference of 1 ms is not a gap, since an end at .999 followed by a start at
				// the next .000 is contiguous under the inclusive-end convention. Each reported
				// gap shares its endpoints with the results around it.
				if (start - prevEnd > 1){
					long[] times = new long[]{prevEnd, start};
					result.add(times);
				}
			}
			
			// Only after the last result is the tail up to endTime checked. An end within 1 ms of
			// endTime counts as covering it.
			if (i == execResults.length-1){
				if (end < endTime - 1){
					// round an end ending at .999 up to the next second
					if (end % 1000 == 999){
						end = end + 1; 
					}
					long[] times = new long[]{end, endTime};
					result.add(times);
				}
			}
			
			prevEr = er;
			prevEnd = end;
		}
		
		
		return result;
	}
	
	
	/**
	 * Returns a set of "type-id" strings for members flagged for dashboard use. It is null when
	 * the member list cannot be fetched or is empty, and empty when none are flagged.
	 */
	public HashSet getMonitoredMembers(ComputationConfiguration conf){
		HashSet result = null;
		
		ModuleMember[] logsIds =  null;
		// A failure to fetch members is logged and treated like an empty member list.
		try {
			logsIds = SiteManagment.getInstance().getAllLogBrowsersIds(null, false);
		} catch(Exception e){
			log.error("failed to get all log browser ids", e);
		}
		
		if (logsIds == null || logsIds.length <= 0){
			return result;
		}
		
		result = new HashSet();
		ModuleMember mm = null;
		for (int i = 0; i < logsIds.length; i++){
			mm = logsIds[i];
			// Members not flagged for the dashboard are skipped.
			if (!mm.isUseInDashboard()){
				continue;
			}
			// The key joins type and id with a hyphen, so callers must match that exact form.
			result.add(mm.getType() + "-" + mm.getId());
		}
		
		return result;
	}
	
	
	/**
	 * Returns the host names flagged for dashboard use by HostsManager. It is null when there are
	 * no hosts at all, and empty when none are flagged.
	 */
	public HashSet getMonitoredHosts(ComputationConfiguration conf){
		HashSet result = null;
		
		HostsManager mgr = HostsManager.getInstance();
		HostInfo[] hosts = mgr.getAllHostInfos();
		
		if (hosts == null || hosts.length <= 0){
			return result;
		}
		
		result = new HashSet();
		
		for (int i = 0; i < hosts.length; i++){
			// The flag is read from HostsManager for each host, not from the HostInfo directly.
			if (!mgr.isUseInDashboard(hosts[i])){
				continue;
			}
			result.add(hosts[i].getHost());
		}
	
		return result;
		
	}
	
	
	/**
	 * Non-blocking try-lock: returns a new token when the id is free and null when it is already
	 * held. A second call with the same id before releaseLock gets null even from the same thread.
	 */
	public Object aquireLock(String lockId){
		synchronized (executionLocks) {
			Object lock = executionLocks.get(lockId);
			// Checking and inserting inside one synchronized block means only one caller can see
			// the id as free.
			if (lock == null){
				lock = new Object();
				executionLocks.put(lockId, lock);
			} else{
				// Null tells the caller another computation holds this id and it should not
				// proceed.
				lock = null;
			}
			
			return lock;
		}
	}
	
	
	/**
	 * Frees the id and returns its token, or null if it was not held. Callers must call it after a
	 * successful aquireLock, or the id stays claimed for good.
	 */
	public Object releaseLock(String lockId){
		synchronized (executionLocks) {
		
			return executionLocks.remove(lockId);
			
		}
	}
	
	
	/**
	 * Prints the daily buckets that cover the week before a fixed time, as a demonstration of the
	 * alignment helpers.
	 */
	public static void main(String args[]) throws ParseException{
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		// Parsing uses the default time zone, as the alignment methods do.
		long curr = sdf.parse("01/15/2009 12:23:00.222").getTime();
		long start = curr - DateUtil.WEEK_UNIT;
		long[] interval = getAggStartEndTimes(start, curr, DAILY_AGG_TYPE);
		
		// The range is first widened to whole days, so the list runs from the first day's midnight
		// to the last day's 23:59:59.999.
		List list = getTimeIntervalsListByAggType(interval[0], interval[1], DAILY_AGG_TYPE);
		
		if (list != null){
			for (int i = 0; i < list.size(); i++){
				long[] se = (long[]) list.get(i);
				String startStr = compExecMgr.formatTime(se[0]);
				String endStr = compExecMgr.formatTime(se[1]);
				System.out.println("start inteval = " + startStr + ", end interval = " + endStr);
			}
		}
		
		System.exit(0);
		
	}
	
	
}
