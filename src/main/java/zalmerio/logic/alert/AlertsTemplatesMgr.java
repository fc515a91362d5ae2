/*
 * Loads alert message templates from the logic alerts directory into a Properties table keyed
 * "[file name without .txt]". It also records which files end in _Data, _Time or _Flow, so
 * LogicAlert can map short tags onto them. initFilesArr must run before loadMsgsProp, because it
 * sizes both the name array and the parallel modification-time array; the constructor keeps that
 * order. A reload skips any file whose timestamp matches its last successful load.
 */
package zalmerio.logic.alert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class AlertsTemplatesMgr {

	public static final String LOGIC_ALERTS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/alerts/logic/";

	public static AlertsTemplatesMgr curr = null;

	/**
	 * Static, so each construction replaces the list for every instance; index i lines up with
	 * lastMessageFileUpdateArr[i].
	 */
	public static String[] msgsTemplatesFilesArr = null;
	
	/**
	 * Starts at zero for every file, so the first load reads each existing file.
	 */
	protected long[] lastMessageFileUpdateArr = null;
	
	/**
	 * Static and shared by all instances: maps a group name ("Data", "Time" or "Flow") to a set of
	 * file names without extension, for example "Disk_Data".
	 */
	protected static HashMap errorTagsFilesNames = new HashMap();

	public Properties prop = new Properties();
	
	protected static Logger log = Logger.getLogger(AlertsTemplatesMgr.class);

	public AlertsTemplatesMgr(){

		initFilesArr();
		
		loadMsgsProp();
		}

	/**
	 * Load properties from the message templates files
	 * */
	public void loadMsgsProp() {

		
		// A missing file, or a file unchanged since the last load, is skipped; the files after it
		// are still tagged and reloaded.
		for (int i = 0; msgsTemplatesFilesArr != null && i < msgsTemplatesFilesArr.length; i++) {


			String fileName = msgsTemplatesFilesArr[i];
			File f = new File(LOGIC_ALERTS_DIR + fileName);

			if (!f.exists()) {
				continue;
			}

			// An unchanged file keeps the template text from its previous load.
			if(lastMessageFileUpdateArr[i] == f.lastModified()){
				continue;
			}
			
			// Add Data File Tags Names
			
				// - Keys Of Hash Map are composed From eventType - Data, Time & Flow
			
			if(fileName.endsWith("_Data.txt")){
				
				HashSet errorDataTags = (HashSet)errorTagsFilesNames.get("Data");
				
				if(errorDataTags == null){
					errorDataTags = new HashSet();
				}
				// "Disk_Data.txt" adds "Disk_Data" to the "Data" set.
				errorDataTags.add(fileName.replaceAll(".txt", ""));
				errorTagsFilesNames.put("Data", errorDataTags);
				
			}else if(fileName.endsWith("_Time.txt")){

				HashSet errorTimeTags = (HashSet)errorTagsFilesNames.get("Time");
				
				if(errorTimeTags == null){
					errorTimeTags = new HashSet();
				}
				errorTimeTags.add(fileName.replaceAll(".txt", ""));
				errorTagsFilesNames.put("Time", errorTimeTags);
				
			}else if(fileName.endsWith("_Flow.txt")){

				HashSet errorFlowTags = (HashSet)errorTagsFilesNames.get("Flow");
				
				if(errorFlowTags == null){
					errorFlowTags = new HashSet();
				}
				errorFlowTags.add(fileName.replaceAll(".txt", ""));
				errorTagsFilesNames.put("Flow", errorFlowTags);
				
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				// Reads the whole file into one buffer sized from its length and decodes it with
				// the platform default charset.
				byte[] fileContent = new byte[(int) f.length()];
				fis.read(fileContent);
				String strFileContent = new String(fileContent);
				
				String propFileName = msgsTemplatesFilesArr[i].replaceAll(".txt","");
				// The template is stored under "[name]", for example "[Disk_Data]", which is the
				// tag form that formatMessage replaces.
				prop.setProperty("[" + propFileName + "]",strFileContent);
				
				// Recorded only after a successful read, so a file whose read throws is tried
				// again on the next call.
				lastMessageFileUpdateArr[i] = f.lastModified();
			} catch (Exception e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}

		}
	}

	/*
	 * 
	 * Init Msgs Templates Files Array
	 */
	public void initFilesArr() {

		File dir = new File(LOGIC_ALERTS_DIR);

		// If the directory is missing or empty, neither array is assigned. On a first construction
		// the names then stay null and loadMsgsProp loads nothing.
		if (dir.exists()) {
			
			File[] files = dir.listFiles();
			
			if (files != null && files.length > 0) {
				
				lastMessageFileUpdateArr = new long[files.length];
				msgsTemplatesFilesArr = new String[files.length];

				for (int i = 0; i < files.length; i++) {
					// Subdirectories are listed too; only the names are kept.
					msgsTemplatesFilesArr[i] = files[i].getName();
				}

			}

		}
		
	}



	public static AlertsTemplatesMgr getInstance() {

		if (curr == null) {
			return new AlertsTemplatesMgr();
		}

		return curr;

	}

	
	public Properties getProp() {
		return prop;
	}
	
	public HashMap getErrorTagsFilesNames(){
		return errorTagsFilesNames;
	}

}
