/*
 * Keeps the shared list of transaction detection processes and the detection id definitions they
 * match against. Construction creates the config and persistence directories, reads every
 * DetectionId element of detectionIds.xml into a map keyed by id, compiles each value into a regex
 * map under the same key, then rebuilds processes from per-process subdirectories and marks them
 * finished. Starting a process first re-reads the ids and patterns when the watched file has
 * changed. Saving, renaming, reloading and deleting each work on one XML file per process, stored
 * under the persistence path in a directory named after the process id. Each listing method sorts
 * the shared list in place, latest start time first.
 */
package zalmerio.logic.detect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class TransactionDetectionManager
{
	public static final String CURRENT_PROCESS = "currentProcess";
	
	protected static final String DETECTION_LOCATION_PATH = Configuration.ZALMERIO_ROOT_PATH +"conf/logic/detection/";

	protected static final String PERSISTANCE_LOCATION_PATH = Configuration.ZALMERIO_TEMP_PATH +"logic/detection/persistance/";

	protected static final String DETECTION_IDS_PATH = DETECTION_LOCATION_PATH + "detectionIds.xml";

	protected FileWatcher fileWatcher;
	
	protected static final double CPU_LIMITATION = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("logic.detection.cpuLimit", -1D);
	
	protected static final long CPU_LIMITATION_MIN_CALLS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("logic.detection.cpuLimitMinCalls", 1L);
	
	protected static final long CPU_LIMITATION_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("logic.detection.cpuLimitMinTime", 10);
	
	protected static final int MAX_OPEN_EVENTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("logic.detection.maxOpenEvents", 100000);
	
	protected static final int OPEN_EVENTS_PERCENTAGE_TO_CLEAR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("logic.detection.openEventsPercentageToClear", 20);
	
	static Logger log = Logger.getLogger(TransactionDetectionManager.class);
   
	/**
	 * Created eagerly when the class initializes. Static fields initialize in textual order, so
	 * init can use the paths and logger declared above, but pattern is still null while this
	 * constructor runs.
	 */
	private static TransactionDetectionManager current = new TransactionDetectionManager();
   
	/**
	 * Detection id to DetectionId. Entries are only added or replaced by
	 * updateTransactionDetectionIds, never removed, so an id deleted from the file stays here.
	 */
	protected HashMap transactionDetectionIds = new HashMap();
	
	/**
	 * Same keys as transactionDetectionIds, each mapped to the Pattern compiled from that
	 * DetectionId's value.
	 */
	protected HashMap transactionDetectionIdsPatterns = new HashMap();

	/**
	 * Holds TransactionDetectionProcess objects. getTransactionDetectionProcesses hands out this
	 * same list, not a copy.
	 */
	protected ArrayList transactionDetectionProcesses = new ArrayList();
	
	protected TransactionDetectionProcessesComparator comp = new TransactionDetectionProcessesComparator();
	
	protected static final String DEFAULT_PROCESS_NAME_PREFIX = "Transaction Detection Process ";
	
	// matches the number of a default process name
	protected static final Pattern pattern = Pattern.compile(DEFAULT_PROCESS_NAME_PREFIX +"(\\d+)");
	
	private TransactionDetectionManager() {
		init();
	}
		
	/**
	 * Only returns the instance built at class load, so the lock guards nothing beyond that read.
	 */
	public static synchronized TransactionDetectionManager getInstance(){	
		return current;
	}
	
	private void init(){
		
		createDirectories();
		updateTransactionDetectionIds();
		updateTransactionDetectionIdsPatterns();
		// Built after the first read of detectionIds.xml; startTransactionDetectionProcess asks it
		// whether that file has changed since.
		fileWatcher = new FileWatcher(DETECTION_IDS_PATH);
		loadProcessesFromPersistancy();
	}
	
	private void loadProcessesFromPersistancy(){
		
		File dir = new File(PERSISTANCE_LOCATION_PATH);
		// createDirectories runs earlier in init, so this directory has been created before it is
		// listed.
		File[] dirs = dir.listFiles();
		File current = null;
		
		for(int i=0; i<dirs.length; i++){
			current = dirs[i];
			// Other files and directories in the persistence path are ignored.
			if(current.isDirectory() && current.getName().startsWith("detectionProcess_")){
				loadProcess(current);
			}
		}
	}
	
	private void loadProcess(File dir){
		
		Element e = getProcessElement(dir);
		
		if(e != null){
			TransactionDetectionProcess process = new TransactionDetectionProcess();
			// Only the basic configuration is applied here; loadProcessById later applies the full
			// configuration through setConfiguration when the process is not running.
			process.setBasicConfiguration(e);
			// Marking restored processes finished puts them in
			// getCompletedTransactionDetectionProcesses.
			process.setFinished(true);
			transactionDetectionProcesses.add(process);			
		}
	}
	
	private Element getProcessElement(File dir){
		
		File[] files = dir.listFiles();
		File file = null;
		FileInputStream fi = null;
		Element e = null;
		
		// The first regular file that parses wins. A file that fails to parse is logged and the
		// loop moves on to the next one; null means no file parsed.
		for (int i=0; i<files.length; i++){
			file = files[i];
			
			if(file.isFile()){
				try {
					fi = new FileInputStream(file.getPath());
					DocumentBuilder builder = XMLUtil.createDocumentBuilder();
					Document doc = builder.parse(fi);
	
					if(doc != null){
						e = (Element)doc.getFirstChild();
						return e;
					}					
				} catch (Exception e1) {
					log.error("Failed toget process element from dir " + file.getPath(), e1);
				}				
			}
		}
		
		return null;		
	}
	
	public void saveTransactionDetectionProcessPersistency(TransactionDetectionProcess process){
		
		// PERSISTANCE_LOCATION_PATH already ends in a slash, so the extra "/" only doubles the
		// separator. The layout is <path>/<processId>/<processId>.xml.
		File dir = new File(PERSISTANCE_LOCATION_PATH + "/" + process.getProcessId());
		dir.mkdirs();		
		File f = new File(dir, process.getProcessId() + ".xml");

		try {
			Document doc = XMLUtil.buildXml();
			Element elem = process.getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, f);
		} catch (Exception e) {
			log.error("Failed to save transaction detection process " + process.getProcessId(), e);
		}
	}
	
	public void editProcessName(String processId, String newProcessName)
	{
		File f = new File(PERSISTANCE_LOCATION_PATH + "/" + processId, processId + ".xml");
      
		if(!f.exists())
		{
			return;
		}
      
		Document doc = XMLUtil.parseXML(f.getPath());
		// Only the first TransactionDetectionProcess element is renamed. The in-memory process is
		// renamed only after saveXml succeeds, so a failed write leaves both copies unchanged.
		NodeList elements = doc.getElementsByTagName("TransactionDetectionProcess");
		if (elements!= null && elements.getLength() > 0)
		{
			Element element = (Element)elements.item(0);
			if (element != null)
			{
				element.setAttribute("processName", newProcessName);
				try
				{
					XMLUtil.saveXml(doc, f);
					TransactionDetectionProcess process = getTransactionDetectionProcessById(processId);
					if (process!= null)
					{
						process.setProcessName(newProcessName);
					}
				}
				catch (Exception e)
				{
					log.error("Failed to edit process name of process " + processId + ", new process name is " + newProcessName + ", path to file is " + f.getPath(), e);
				}
			}
		}
	}
	
	public void startTransactionDetectionProcess(TransactionDetectionProcess process, UserContext userContext){
	   	
		// When the watcher reports that detectionIds.xml changed, ids are re-read and patterns
		// recompiled before the process is added, so the new run sees the current definitions.
		if(fileWatcher.isFileChanged(true)){	
			updateTransactionDetectionIds();
			updateTransactionDetectionIdsPatterns();
		}
		
		transactionDetectionProcesses.add(process);
		process.run(userContext);	
	}
	
	public void stopTransactionDetectionProcess(String processId, UserContext userContext){
	   	
		TransactionDetectionProcess process = getTransactionDetectionProcessById(processId);

		if (process == null){
			return;
		}	

		// The audit entry is written only for a known id, and before stop is called.
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "transaction detection", "TRANSACTION_DETECTION", "stopped transaction detection process " + processId);
		process.stop();			
	}

	public TransactionDetectionProcess getTransactionDetectionProcessById(String processId){
		
		if((processId == null) || (processId.equals(""))){
			return null;
		}
	      
		TransactionDetectionProcess process = null;
	      
		// Linear scan of the shared list; the first process with an equal id is returned.
		for(int i=0; i<transactionDetectionProcesses.size(); i++){
			process = (TransactionDetectionProcess)transactionDetectionProcesses.get(i);
			
			if (process.getProcessId().equals(processId)){
				return process;
			}
		}
		
		return null;
	}
	
	public ArrayList getTransactionDetectionProcesses(){
			
	   // sort by date
	   Collections.sort(transactionDetectionProcesses, comp);
		// The live list comes back sorted in place, so changes a caller makes to it change the
		// manager's state.
		return transactionDetectionProcesses;	   
	}
   
	public ArrayList getRunningTransactionDetectionProcesses(){
		
	   ArrayList runningDetectionProcesses = new ArrayList();
	   ArrayList detectionProcesses = getTransactionDetectionProcesses();
	   TransactionDetectionProcess currentProcess = null;

		for(int i=0; i<detectionProcesses.size(); i++){
			
			currentProcess = (TransactionDetectionProcess) detectionProcesses.get(i);
	
			if (currentProcess.isRunning()){
				runningDetectionProcesses.add(currentProcess);
			}
		}
		
		return runningDetectionProcesses;		
	} 

	public ArrayList getCompletedTransactionDetectionProcesses(){
		
		ArrayList completedDetectionProcesses = new ArrayList();
		ArrayList detectionProcesses = getTransactionDetectionProcesses();
		TransactionDetectionProcess currentProcess = null;
	   
		for(int i=0; i<detectionProcesses.size(); i++){
			
			currentProcess = (TransactionDetectionProcess) detectionProcesses.get(i);
		
			if (currentProcess.isFinished()){
				completedDetectionProcesses.add(currentProcess);
			}
		}
		
		return completedDetectionProcesses;		
	}

	/**
	 * Takes the number from the first default-style name in the sorted list (latest start first)
	 * and adds one. Given newest-first names "My run", "Transaction Detection Process 4",
	 * "Transaction Detection Process 7", it returns "...Process 5", not 8. With no match it
	 * returns "...Process 1".
	 */
	public String getDefaultProcessName(){
		
		String processName = "";
	
		int numOfProcesses = 0;
		
		ArrayList processes = getTransactionDetectionProcesses();
		if (processes.size() > 0){
			
			TransactionDetectionProcess process = null;
			String currentProcessName = null;
			Matcher m = null;
			String processNumber = null;
	         
			for(int i=0; i<processes.size(); i++){
				process = (TransactionDetectionProcess)processes.get(i);
				currentProcessName = process.getProcessName();
				m = pattern.matcher(currentProcessName);
	         
				if (m.matches()){
					processNumber = m.group(1);
					processNumber = new String(processNumber);
					// A digit run too large for an int makes parseInt throw NumberFormatException.
					numOfProcesses = Integer.parseInt(processNumber);
					break;
				}
			}
		}
   
		processName = DEFAULT_PROCESS_NAME_PREFIX + (numOfProcesses + 1);
		return processName;
	}
   
	public TransactionDetectionProcess loadProcessById (String processId){
		
		if ((processId == null) || (processId.equals(""))){
			return null;
		}
	   
		ArrayList detectionProcesses = getTransactionDetectionProcesses();
		      
		TransactionDetectionProcess process = null;
	      
		for(int i=0; i<detectionProcesses.size(); i++){
			process = (TransactionDetectionProcess) detectionProcesses.get(i);
			
			if (process.getProcessId().equals(processId)){
				
				// A running process keeps its in-memory configuration. Otherwise the configuration
				// is reloaded from PERSISTANCE_LOCATION_PATH + processId, the same directory the
				// save path uses, because that constant ends in a slash.
				if (!process.isRunning()){

			         // loading configuration from persistency
			         File dir = new File(PERSISTANCE_LOCATION_PATH + processId);
			         if (dir.exists()) {
			            Element e = getProcessElement(dir);
			            if (e != null) {
			               process.setConfiguration(e);
			            }
			         }
				}
				
				return process;
			}
		}
      
		return null;
	}
   
	public static String getBaseDirectoryForProcess(String processId) {
     	// Returns null for a null or empty id; otherwise the process directory with a trailing
     	// slash.
     	if (processId == null || processId.length() == 0) return null;
     	return PERSISTANCE_LOCATION_PATH + "/" + processId + "/";
	}
   
	public void deleteTransactionDetectionProcess(String processId, UserContext userContext){
	   	
		if((processId == null) || (processId.equals(""))){
			return;
		}
		  
		TransactionDetectionProcess process = getTransactionDetectionProcessById(processId);

		if (process == null){
			return;
		}
	               
		// A running process is stopped first, which writes its own "stopped" audit entry before
		// the "deleted" one.
		if (process.isRunning()){
			stopTransactionDetectionProcess(processId, userContext);  
		}
	   
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "transaction detection", "TRANSACTION_DETECTION", "deleted transaction detection process " + processId);
		deleteTransactionDetectionProcessPersistency(processId);
		// The process leaves the list even if deleting its directory failed, because the boolean
		// result is ignored.
		transactionDetectionProcesses.remove(process);
	}
	
	private boolean deleteTransactionDetectionProcessPersistency(String processId){
		
		// Returns true only when the directory existed and FileUtil.deleteFile did not throw.
		File dir = new File(PERSISTANCE_LOCATION_PATH + "/" + processId);
		
		if (dir.exists()){
		   try {
		      FileUtil.deleteFile(dir);
		      return true;
		   } catch (IOException e) {
		      log.error("Failed to delete directory " + dir, e);
		   }
		}
		
		return false;
	}

	private void createDirectories(){
		
		File detectionDir = new File(DETECTION_LOCATION_PATH);
		if (!detectionDir.exists()) {
			detectionDir.mkdirs();
		}
		
		File persistanceDir = new File(PERSISTANCE_LOCATION_PATH);
		if (!persistanceDir.exists()) {
			persistanceDir.mkdirs();
		}
	}
	
	private void updateTransactionDetectionIds(){
		
		File detectionIdsFile = new File(DETECTION_IDS_PATH);
		FileInputStream fi = null;
		Document doc = null;
		
		try {
		
			// Any failure, including a missing file, is logged and leaves the map as it was, or
			// partly updated if the failure came part way through the elements.
			fi = new FileInputStream(detectionIdsFile);
			DocumentBuilder builder = XMLUtil.createDocumentBuilder();
			doc = builder.parse(fi);
			
			if (doc != null){
				
				NodeList nodes = doc.getElementsByTagName("DetectionId");
				Element e = null;
				DetectionId detectionId = null;
				
				for (int i=0; i<nodes.getLength(); i++){
					
					e = (Element)nodes.item(i);
					detectionId = new DetectionId();
					detectionId.setConfiguration(e);					
					// A later element with the same id replaces the earlier one.
					transactionDetectionIds.put(detectionId.getId(), detectionId);
				}
			}
		}catch (Exception ex) {
			log.error( "Failed to update detection ids", ex);
	    }
	}
	
	public HashMap getTransactionDetectionIds(){
		return transactionDetectionIds;
	}
	
	private void updateTransactionDetectionIdsPatterns(){
		
		Iterator it = transactionDetectionIds.values().iterator();
		DetectionId detectionId = null;
		String value = null;
		Pattern p = null;
		
		while (it.hasNext()){
			detectionId = (DetectionId)it.next();
			value = detectionId.getValue();
			// An invalid regex throws PatternSyntaxException, which is not caught here, so ids
			// after it in iteration order get no pattern and the exception reaches init or
			// startTransactionDetectionProcess.
			p = Pattern.compile(value);
			transactionDetectionIdsPatterns.put(detectionId.getId(), p);
		}
	}
	
	public HashMap getTransactionDetectionIdsPatterns(){
		return transactionDetectionIdsPatterns;
	}
	
	/**
	 * Orders nulls last and the rest by descending start time; for example, start times 100 and
	 * 200 sort with 200 first.
	 */
	class TransactionDetectionProcessesComparator implements Comparator {
	   
	   public int compare(Object o1, Object o2){
		  
		   if (o1 == null && o2 == null) {
			   return 0;
		   }
		   else if (o1 == null) {
			   return 1;
		   }
		   else if (o2 == null) {
			   return -1;
		   }

		   TransactionDetectionProcess p1 = (TransactionDetectionProcess) o1;
		   TransactionDetectionProcess p2 = (TransactionDetectionProcess) o2;

		   if (p2.getProcessStartTime() == p1.getProcessStartTime()) {
			   return 0;
		   }
		   else if (p2.getProcessStartTime() > p1.getProcessStartTime()) {
			   return 1;
		   }
		   else {
			   return -1;
		   }
	   }
	}

}
