/*
 * A background thread that takes periodic snapshots of system activity and writes each one to a
 * text file: system properties, processes, threads, SSH connection pools, current jobs and HTTP
 * sessions. In cluster mode it also writes a serialized copy of each snapshot except the
 * properties one. run repeats doDump at a configurable interval. On its first pass doDump removes
 * expired dump folders and records the properties. Every dump method fills a text buffer and a
 * ZalmeRioSystemActivityDumpWrapper side by side, then writes them through a temp-file-and-rename
 * step. Static state (currentDumpId, the dump directories and isFirst) is shared by all instances
 * and by the static path helpers, which other code can use to locate and read dumps.
 */
package zalmerio.eye.system;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.telsh.TelShMediaPool;
import zalmerio.eye.media.telsh.TelShMediaPoolManager;
import zalmerio.eye.site.SessionInfo;
import zalmerio.eye.site.ZalmerioSessionsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.support.jobs.SupportJobInfo;
import zalmerio.support.processes.ProcessInfo;
import zalmerio.support.processes.ThreadInfo;
import zalmerio.support.sessions.HTTPSessionInfo;
import zalmerio.support.ssh.SSHConnectionInfo;

public class ZalmeRioSystemActivityDumper extends Thread {
	
	//Interface
	public static final Logger log = Logger.getLogger(ZalmeRioSystemActivityDumper.class);
	
	public static final String ENVIRONMENT_DUMP = "environmentDump";
	public static final String PROCESSES_DUMP = "processesDump";
	public static final String THREADS_DUMP = "threadsDump";
	public static final String SSH_CONNECTIONS_DUMP = "sshConnectionsDump";
	/**
	 * The key string differs from the file base name that dumpFileNames maps it to ("jobsDump").
	 * Lookups must use this constant, not the file name.
	 */
	public static final String JOBS_DUMP = "jpbsDump";
	public static final String HTTP_SESSIONS_DUMP = "httpSessionsDump";
	
	/**
	 * Maps each dump type key to its file base name. The path helpers return null for any type
	 * that has no entry here.
	 */
	public static HashMap dumpFileNames = new HashMap();
	
	static {
		dumpFileNames.put(ENVIRONMENT_DUMP, ENVIRONMENT_DUMP);
		dumpFileNames.put(PROCESSES_DUMP, PROCESSES_DUMP);
		dumpFileNames.put(THREADS_DUMP, THREADS_DUMP);
		dumpFileNames.put(SSH_CONNECTIONS_DUMP, SSH_CONNECTIONS_DUMP);
		dumpFileNames.put(JOBS_DUMP, "jobsDump");
		dumpFileNames.put(HTTP_SESSIONS_DUMP, HTTP_SESSIONS_DUMP);
	}
	
	public static final String DUMP_FILE_EXTENSION = ".log";
	public static final String DUMP_SERIALIZED_FILE_EXTENSION = ".ser";
	
	/**
	 * Taken from the configuration's started time, so each process start gets its own subfolder
	 * and file suffix. For example, an id of 12345 gives dump/12345/threadsDump_12345.log.
	 */
	protected static String currentDumpId;
	
	protected static String dumpFilesPath;
	protected static File dumpFilesDir;
	/**
	 * Serialized files sit directly in the dump root rather than in the per-run folder, so each
	 * run overwrites the same .ser files.
	 */
	protected static File dumpSerializedFilesDir;
	
	/**
	 * Static, so it is shared by every instance; doDump clears it after its first complete pass.
	 */
	protected static boolean isFirst = true;
	
	//Members
	protected boolean active = true;
	
	protected boolean cancel = false;
	
	/**
	 * Thread name to the time, in ms, when the thread was first seen by a threads dump. The map is
	 * rebuilt on every threads dump.
	 */
	protected HashMap threadsStartTime = new HashMap();
	
	protected boolean isJava1_5AndHigher = false;
	
	static {
		
		currentDumpId = String.valueOf(Configuration.getInstance().getStartedTime()); 
		
		String machineNameUIDPath = System.getProperty("zalmerio.machine.name.path");
		// The machine path property is inserted as-is with no separator before "dump/", so its
		// value has to supply any trailing separator.
		dumpFilesPath = Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUIDPath + "dump/"; 
		dumpFilesDir = new File(dumpFilesPath, currentDumpId);
		dumpSerializedFilesDir = new File(dumpFilesPath);
		
		boolean exists = dumpFilesDir.exists();
		// A failed mkdirs is only logged; later writes into the folder then fail and are logged by
		// writeDumpToFile.
		if(!exists) {
			exists = dumpFilesDir.mkdirs();
			if(!exists) {
				log.error("Failed to create dump files dir " + dumpFilesDir.getPath());
			}
		}
	}
	
	public ZalmeRioSystemActivityDumper() {
		
		String version = System.getProperty("java.version");
		
		try {
			// Worked cases: "1.8.0_292" gives major 1 and middle 8, so the flag is set; "1.4.2"
			// leaves it false; "17.0.1" gives major 17, so it is set. "17-ea" splits to one part
			// that parseInt rejects, so the error is logged and the flag stays false.
			String[] vers = version.split("\\.");
			int major = Integer.parseInt(vers[0]);
			// Versions such as "17" have no minor part
			int middle = vers.length > 1 ? Integer.parseInt(vers[1]) : 0;
			
			if(major > 1 || (major == 1 && middle > 4)) {
				isJava1_5AndHigher = true;
			}
		} catch(Exception e) {
			log.error("Failed to parse java version " + version, e);
		}
	}
	
	public void run() {
		
		long interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.activityDumper.interval", 300000);
		// The interval is re-read on each cycle, so a property change applies after the current
		// sleep. A value of zero or less ends the thread, and cancel is checked only here, between
		// sleeps.
		for(;interval > 0 && !cancel; interval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.activityDumper.interval", 300000)) {
			
			if(active) {
				doDump();
			}
			
			try {
				// An interrupt only cuts the sleep short; it is swallowed, and the loop goes
				// straight to its exit check.
				sleep(interval);
			} catch (Exception e) {
			}
		}
	}
	
	protected void doDump() {
		
		if(isFirst) {
			// Old folders are deleted before this run writes anything, and only once per JVM,
			// because isFirst is static.
			deleteOldDumps();
			doEnvironmentDump();
		}
		doProcessesDump();
		doThreadsDump();
		doSSHConnectionsDump();
		doJobsDump();
		doHttpConnectionsDump();
		// Cleared only after every dump has run, so the unknown-type errors in the path helpers
		// are logged during the first pass only.
		if(isFirst) {
			isFirst = false;
		}
	}
	
	protected void doEnvironmentDump() {
		
		String path = getDumpFilePath(ENVIRONMENT_DUMP);
		if(path == null) {
			return;
		}
		
		StringBuffer dumpData = new StringBuffer();
		
		HashMap systemProperties = new HashMap();
		// Copies the properties into a HashMap so that the loop iterates a copy, not the live
		// Properties; the output order is unspecified.
		systemProperties.putAll(System.getProperties());
		
		Map.Entry entry = null;
		Iterator it = systemProperties.entrySet().iterator();
		while(it.hasNext()) {
			entry = (Map.Entry)it.next();
			
			dumpData.append(entry.getKey());
			dumpData.append("=");
			dumpData.append(entry.getValue());
			dumpData.append("\n");
		}
		
		// The environment dump has no serialized counterpart, even in cluster mode.
		writeDumpToFile(path, dumpData.toString(), System.currentTimeMillis());
	}
	
	protected void doProcessesDump() {
		
		String path = getDumpFilePath(PROCESSES_DUMP);
		if(path == null) {
			return;
		}
		
		long timestamp = System.currentTimeMillis();
		
		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(PROCESSES_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		ZalmeRioSystemProcessInfo[] processes = ZalmeRioSystemMnager.getInstance().getProcesses();
		ProcessInfo processInfo = null;
		
		// One shared timestamp is passed to every ProcessInfo, so all entries are computed against
		// the same instant.
		long now = System.currentTimeMillis();
		for(int i=0; i<processes.length; i++) {
			
			processInfo = new ProcessInfo();
			processInfo.init(processes[i], now);
			
			dumpData.append(processInfo.toString());
			dumpData.append("\n");
			
			dumpWrapper.addDumpedObject(processInfo);
		}
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if(Configuration.getInstance().isCluster()) {
			String serializedFilePath = getDumpSerializedFilePath(PROCESSES_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}
	
	protected void doThreadsDump() {
		
		String path = getDumpFilePath(THREADS_DUMP);
		if(path == null) {
			return;
		}
		
		long timestamp = System.currentTimeMillis();
		
		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(THREADS_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		// Collects only the threads present now. Names that no longer exist drop out when this
		// replaces threadsStartTime below.
		HashMap threadsStartTimeTmp = new HashMap(); 
		
		try {
			
			ArrayList list = new ArrayList();
			HashSet set = new HashSet();
			int i;
			
			ThreadGroup group = Thread.currentThread().getThreadGroup();
			try {
				// Walks from the current thread group up to the root. Each group's enumerate also
				// covers its subgroups, so the name set removes the repeats; distinct threads that
				// share a name are also listed only once.
				while (group != null) {
					
					group.checkAccess();
					int n = group.activeCount();
					Thread groupThreads[] = new Thread[n];
					// activeCount is an estimate, so the actual count that enumerate stores is
					// used as the loop bound.
					n = group.enumerate(groupThreads);
					
					for(i = 0; i<n ; i++) {
						if(!set.contains(groupThreads[i].getName())) {
							list.add(groupThreads[i]);
							set.add(groupThreads[i].getName());
						}
					}
					
					group = group.getParent();
				}
			} catch(Exception e) {
			}
			
			Thread [] threads = (Thread[]) list.toArray(new Thread[list.size()]);
            
            ThreadInfo threadInfo = null;
            Long threadRunningTimeLong;
            String threadName;
            
            for(i=0; i<threads.length; i++) {
            	
            	threadInfo = new ThreadInfo();
            	threadInfo.setJava1_5AndHigher(isJava1_5AndHigher);
            	threadInfo.init(threads[i]);
            	
            	dumpData.append(threadInfo.toString());
            	dumpData.append("\n");
            	
            	dumpWrapper.addDumpedObject(threadInfo);
            	
            	threadName = threads[i].getName();
            	
            	//Update threads running time
            	threadRunningTimeLong = (Long)threadsStartTime.get(threadName);
            	// A name not seen before gets the current time. Threads that already existed
            	// before the first dump are therefore timed from that dump, not from their real
            	// start.
            	if(threadRunningTimeLong == null) {
            		//New thread
            		threadsStartTimeTmp.put(threadName, new Long(System.currentTimeMillis()));
            	} else {
            		threadsStartTimeTmp.put(threadName, threadRunningTimeLong);
            	}
            }
		} catch(Throwable e) {
			log.error("Failed to init threads", e);
		}
		
		// A fresh map is assigned instead of mutating the old one; getThreadRunningTime reads
		// whichever map is current.
		threadsStartTime = new HashMap();
		threadsStartTime.putAll(threadsStartTimeTmp);
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if(Configuration.getInstance().isCluster()) {
			String serializedFilePath = getDumpSerializedFilePath(THREADS_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}
	
	protected void doSSHConnectionsDump() {
		
		String path = getDumpFilePath(SSH_CONNECTIONS_DUMP);
		if(path == null) {
			return;
		}
		
		long timestamp = System.currentTimeMillis();
		
		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(SSH_CONNECTIONS_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		TelShMediaPoolManager telShMediaPoolManager = TelShMediaPoolManager.getInstance();
		
		HashMap mediaPools = telShMediaPoolManager.getMediaPools();
		List mediaPoolsList = new ArrayList();
		mediaPoolsList.addAll(mediaPools.values());
		
		// Sorts pools by account name, ignoring case, so "Alpha" comes before "beta". A null
		// element compares equal to everything.
		Collections.sort(mediaPoolsList, new Comparator() {
			public int compare(Object o1, Object o2) {
				if(o1 != null && o2 != null) {
					TelShMediaPool p1 = (TelShMediaPool)o1;
					TelShMediaPool p2 = (TelShMediaPool)o2;
					return p1.getAccount().getAccountName().toLowerCase().compareTo(p2.getAccount().getAccountName().toLowerCase());
				}
				return 0;
			}
		});
		
		SSHConnectionInfo sshConnectionInfo = null;
		TelShMediaPool mediaPool = null;
		for(int i=0; i<mediaPoolsList.size(); i++) {
			
			mediaPool = (TelShMediaPool)mediaPoolsList.get(i);
			sshConnectionInfo = new SSHConnectionInfo();
			sshConnectionInfo.init(mediaPool);
			
			dumpData.append(sshConnectionInfo.toString());
			dumpData.append("\n");
			
			dumpWrapper.addDumpedObject(sshConnectionInfo);
		}
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if(Configuration.getInstance().isCluster()) {
			String serializedFilePath = getDumpSerializedFilePath(SSH_CONNECTIONS_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}
	
	protected void doJobsDump() {
		
		String path = getDumpFilePath(JOBS_DUMP);
		if(path == null) {
			return;
		}
		
		long timestamp = System.currentTimeMillis();
		
		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(JOBS_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		List list = ZalmeRioJobsManager.getInstance().getCurrentJobs();
		SupportJobInfo jobInfo = null;
		// A null job list is treated as empty, so an empty dump is still written.
		for(int i=0; list != null && i<list.size(); i++) {
			
			jobInfo = new SupportJobInfo();
			jobInfo.init((ZalmeRioQueueJob)list.get(i));
			
			dumpData.append(jobInfo.toString());
			dumpData.append("\n");
			
			dumpWrapper.addDumpedObject(jobInfo);
		}
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if(Configuration.getInstance().isCluster()) {
			String serializedFilePath = getDumpSerializedFilePath(JOBS_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}
	
	protected void doHttpConnectionsDump() {
		
		String path = getDumpFilePath(HTTP_SESSIONS_DUMP);
		if(path == null) {
			return;
		}
		
		long timestamp = System.currentTimeMillis();
		
		StringBuffer dumpData = new StringBuffer();
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = new ZalmeRioSystemActivityDumpWrapper();
		dumpWrapper.setType(HTTP_SESSIONS_DUMP);
		dumpWrapper.setTimestamp(timestamp);
		
		SessionInfo[] sessionInfos = ZalmerioSessionsManager.getInstance().getAllSessionInfos();
		HTTPSessionInfo httpSessionInfo = null;
		// A null session array also yields an empty dump rather than an error.
		for(int i=0; sessionInfos != null && i<sessionInfos.length; i++) {
			
			httpSessionInfo = new HTTPSessionInfo();
			httpSessionInfo.init(sessionInfos[i]);
			
			dumpData.append(httpSessionInfo.toString());
			dumpData.append("\n");
			
			dumpWrapper.addDumpedObject(httpSessionInfo);
		}
		
		writeDumpToFile(path, dumpData.toString(), timestamp);
		
		if(Configuration.getInstance().isCluster()) {
			String serializedFilePath = getDumpSerializedFilePath(HTTP_SESSIONS_DUMP);
			writeDumpToSerializedFile(serializedFilePath, dumpWrapper);
		}
	}
	
	/**
	 * Builds the text dump path for this run, e.g. processes with id 12345 becomes
	 * <dumpFilesDir>/processesDump_12345.log. Returns null for an unmapped type, which makes each
	 * do*Dump method skip its dump.
	 */
	public static String getDumpFilePath(String type) {
		
		String path = null;
		String fileName = (String)dumpFileNames.get(type);
		if(fileName != null) {
			path = dumpFilesDir.getPath()+"/"+ fileName +"_"+ currentDumpId + DUMP_FILE_EXTENSION;
		} else {
			if(isFirst) {
				log.error("Failed to get dump file name for type " + type);
			}
		}
		
		return path;
	}
	
	/**
	 * Same layout, but under another machine's folder and still using this process's
	 * currentDumpId. Unknown types are logged on every call, not only on the first pass.
	 */
	public static String getDumpFilePath(String type, String machineNameUid) {
		
		String path = null;
		String fileName = (String)dumpFileNames.get(type);
		if(fileName != null) {
			path = Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUid + "dump/" + currentDumpId + "/" + fileName +"_"+ currentDumpId + DUMP_FILE_EXTENSION;
		} else {
			log.error("Failed to get dump file name for type " + type + " and machineNameUid" + machineNameUid);
		}
		
		return path;
	}
	
	/**
	 * Serialized path for this machine, e.g. <dump root>/threadsDump.ser. It has no run id, so
	 * each run overwrites the same file.
	 */
	public static String getDumpSerializedFilePath(String type) {
		
		String path = null;
		String fileName = (String)dumpFileNames.get(type);
		if(fileName != null) {
			path = dumpSerializedFilesDir.getPath()+"/"+ fileName + DUMP_SERIALIZED_FILE_EXTENSION;
		} else {
			if(isFirst) {
				log.error("Failed to get dump serialized file name for type " + type);
			}
		}
		
		return path;
	}
	
	/**
	 * Serialized path under another machine's folder. Here a "/" is inserted after machineNameUid,
	 * unlike the text-path variant.
	 */
	public static String getDumpSerializedFilePath(String type, String machineNameUid) {
		
		String path = null;
		String fileName = (String)dumpFileNames.get(type);
		if(fileName != null) {
			path = Configuration.ZALMERIO_ROOT_PATH + "log/" + machineNameUid + "/dump/" + fileName + DUMP_SERIALIZED_FILE_EXTENSION;
		} else {
			log.error("Failed to get dump serialized file name for type " + type + " and machineNameUid" + machineNameUid);
		}
		
		return path;
	}
	
	/**
	 * The first line of the file is the timestamp, formatted with the htmlInputDateFormat
	 * property. The data is written to a .tmp file and only replaces the old file once it is
	 * complete; if writing fails, the method returns and the previous dump stays in place.
	 */
	protected void writeDumpToFile(String path, String dumpData, long timestamp) {
		
		String htmlInputDateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat(htmlInputDateFormat);
		String currentTime = sdf.format(new Date(timestamp));
		
		File dumpFile = new File(path);
		File tmpDumpFile = new File(path+".tmp");
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileOutputStream(tmpDumpFile));
			pw.println(currentTime);
			pw.println(dumpData);
			pw.flush();
			
		} catch(Exception e) {
			log.error("Failed to write dump file " + tmpDumpFile.getPath(), e);
			return;
		} finally {
			if(pw != null) {
				pw.close();
			}
		}	
		
		try {
			// Delete-then-rename leaves a short window with no dump file, during which readers
			// would find nothing.
			FileUtil.deleteFile(dumpFile);
			FileUtil.rename(tmpDumpFile, dumpFile);
			
		} catch(IOException e) {
			log.error("Failed to delete previous dump file " + dumpFile.getPath(), e);
		}
	}
	
	/**
	 * Same temp-file-then-rename scheme as writeDumpToFile, using Java serialization, so
	 * everything the wrapper holds must be Serializable.
	 */
	protected void writeDumpToSerializedFile(String path, ZalmeRioSystemActivityDumpWrapper dumpWrapper) {
		
		File dumpSerializedFile = new File(path);
		File tmpDumpSerializedFile = new File(path+".tmp");
		ObjectOutputStream oos = null;
		
		try {
			
			oos= new ObjectOutputStream(new FileOutputStream(tmpDumpSerializedFile));
			oos.writeObject(dumpWrapper);
			
		} catch(Exception e) {
			log.error("Failed to write dump serialized file " + tmpDumpSerializedFile.getPath(), e);
			return;
		} finally {
			if(oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					log.error("Failed to close dump serialized stream", e);
				}
			}
		}		
			
		try {
			FileUtil.deleteFile(dumpSerializedFile);
			FileUtil.rename(tmpDumpSerializedFile, dumpSerializedFile);
			
		} catch(IOException e) {
			log.error("Failed to delete previous dump serialized file " + dumpSerializedFile.getPath(), e);
		}
	}
	
	/**
	 * Returns null when the file is missing or cannot be read or cast; any read error is logged
	 * and never thrown to the caller.
	 */
	public static ZalmeRioSystemActivityDumpWrapper readDumpFromSerializedFile(String path) {
		
		ZalmeRioSystemActivityDumpWrapper dumpWrapper = null;
		
		File dumpSerializedFile = new File(path);
		if(!dumpSerializedFile.exists()) {
			return null;
		}
		
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(dumpSerializedFile));
			dumpWrapper = (ZalmeRioSystemActivityDumpWrapper)ois.readObject();
			
		} catch(Exception e) {
			log.error("Failed to read dump serialized file " + dumpSerializedFile.getPath(), e);
			return dumpWrapper;
		} finally {
			if(ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					log.error("Failed to close dump serialized stream", e);
				}
			}
		}
		
		return dumpWrapper;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
	
	/**
	 * Milliseconds since the named thread was first seen, or -1 if the last threads dump did not
	 * see it. For example, first seen at 1000 with now at 61000 gives 60000.
	 */
	public long getThreadRunningTime(String threadName) {
		
		Long runningTimeLong = (Long)threadsStartTime.get(threadName);
		if(runningTimeLong == null) {
			return -1;
		}
		
		return (System.currentTimeMillis() - runningTimeLong.longValue());
	}
	
	protected void deleteOldDumps() {
		
		// The default is 43200000 ms (12 hours); -1 or less turns cleanup off.
		final long timeToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.activityDumper.timeToKeep", 43200000);
		if(timeToKeep <= -1) {
			return;
		}
		File dumpFileFolder = new File(dumpFilesPath);
		if(!dumpFileFolder.exists()) {
			return;
		}
		
		final long now = System.currentTimeMillis();
		// Only directories (the per-run folders) whose last-modified time is older than now minus
		// timeToKeep are chosen. The .ser files in the root are never removed here.
		File[] dumpFolders = dumpFileFolder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				
				long lastModified = pathname.lastModified();
				if(pathname.isDirectory() && lastModified < now - timeToKeep) {
					return true;
				}
				return false;
			}
		});
		
		for(int i=0; i<dumpFolders.length; i++) {
			try {
				// Each folder is deleted separately, so one failure is logged and the rest are
				// still tried.
				FileUtil.deleteFile(dumpFolders[i], true, null, true);
			} catch (IOException e) {
				log.error("Failed to delete old dump folder " + dumpFolders[i].getPath() + ", timeToKeep="+timeToKeep + ", lastModified="+dumpFolders[i].lastModified(), e);
			}
		}
	}
}
