/*
 * Loads and saves the scheduler configuration from three XML files: the main scheduler file, a
 * system file and a user system file. The scheduler model itself is left to subclasses through the
 * abstract methods. Loading parses a file, takes its first Scheduler element and passes it to
 * setConfiguration or setSystemConfiguration. Saving builds a fresh document from getConfiguration
 * or getSystemConfiguration. One FileWatcher per file lets checkForFileChanged reload a file that
 * changed, and each save calls updateLastChanged on the matching watcher.
 */
package zalmerio.eye.scheduler;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public abstract class SchedulingMgr implements XmlCofingFile {
	
	/**
	 * The path fields are instance initializers, which run before this body, so the watchers are
	 * built with the full paths.
	 */
	public SchedulingMgr() {
		this.fileWatcher = new FileWatcher(SCHEDULER_FILE);
		this.fileSystemWatcher = new FileWatcher(SYSTEM_SCHEDULER_FILE);
		this.fileUserSystemWatcher = new FileWatcher(USER_SYSTEM_SCHEDULER_FILE);
	}
	
	public synchronized void loadScheduler(File source, boolean forceSched)  {
	    try{
	    	Document doc = XMLUtil.parseXML(source.getAbsolutePath());
	    	NodeList nl = doc.getElementsByTagName(SCHEDULER_TAG);
	    	// If the file has no Scheduler element, item(0) is null and null is passed on to the
	    	// subclass. Parse errors are only printed.
	    	setConfiguration((Element)nl.item(0), forceSched);
	    } catch(Exception e){
	    	e.printStackTrace();
	    }
	}

	public synchronized void checkForFileChanged(boolean doUpdate){
		// The watcher is queried before doUpdate is tested, so its check runs even when doUpdate
		// is false.
		if (fileWatcher.isFileChanged(true) && doUpdate) {
			loadScheduler(new File(SCHEDULER_FILE), false);
		}
		// When either system file changed, both are reloaded in the same order as
		// loadScheduler(boolean): the user file first, then the system file with useOldTable true.
		// Because of ||, the system watcher is not queried in a call where the user watcher
		// reports a change.
		if ((fileUserSystemWatcher.isFileChanged(true) || fileSystemWatcher.isFileChanged(true)) && doUpdate) {
			loadSystemScheduler(new File(USER_SYSTEM_SCHEDULER_FILE), false, false);
			loadSystemScheduler(new File(SYSTEM_SCHEDULER_FILE), false, true);
		}
	}
	
	public void loadSystemScheduler(File source, boolean forceSched, boolean useOldTable)  {
		// System files are optional and a missing one is skipped. A missing main file only shows
		// up as a printed parse error.
		if (!source.exists()){
			return;
		}
	    try{
	    	Document doc = XMLUtil.parseXML(source.getAbsolutePath());
	    	NodeList nl = doc.getElementsByTagName(SCHEDULER_TAG);
	    	setSystemConfiguration((Element)nl.item(0), forceSched, useOldTable);
	    } catch(Exception e){
	    	e.printStackTrace();
	    }
	}

	public void saveSchduleder(File source){
		
		try{
			Document doc = XMLUtil.buildXml();
			Element elem = this.getConfiguration(doc);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, source);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public void saveSystemSchduleder(File source, boolean isUserSystem){
		try{
			Document doc = XMLUtil.buildXml();
			Element elem = this.getSystemConfiguration(doc, isUserSystem);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, source);
		} catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	public void loadScheduler() {
		loadScheduler(false);
	}
	
	public void loadScheduler(boolean forceSched)  {
		loadScheduler(new File(SCHEDULER_FILE), forceSched);
		loadSystemScheduler(new File(USER_SYSTEM_SCHEDULER_FILE), forceSched, false);
		loadSystemScheduler(new File(SYSTEM_SCHEDULER_FILE), forceSched, true);
	}
	
	public void saveSchduleder(){
		saveSchduleder(false);
	}
	
	/**
	 * The main file is always written, then only one of the two system files, chosen by
	 * isUserSystem.
	 */
	public void saveSchduleder(boolean isUserSystem){
		saveSchduleder(new File(SCHEDULER_FILE));
		fileWatcher.updateLastChanged();
		if (isUserSystem) {
			saveSystemSchduleder(new File(USER_SYSTEM_SCHEDULER_FILE), true);
			fileUserSystemWatcher.updateLastChanged();
		}
		else {
			saveSystemSchduleder(new File(SYSTEM_SCHEDULER_FILE), false);
			fileSystemWatcher.updateLastChanged();
		}
	}
	
	public abstract List getXpoOpslByFilter(JobFilter filter, UserContext cntx);
	public abstract void setConfiguration(Element elem, boolean forceSched);
	public abstract void setSystemConfiguration(Element elem, boolean forceSched, boolean useOldTable);
	public abstract Element getSystemConfiguration(Document doc, boolean isUserSystem);
	
	/**
	 * Returns an empty Scheduler element; subclasses fill it. Of the abstract methods, this class
	 * itself calls only setConfiguration, setSystemConfiguration and getSystemConfiguration.
	 */
	public Element getConfiguration(Document doc) {
		return doc.createElement(SCHEDULER_TAG);
	}
	
	public abstract void putXpoScheduledOp(XpoScheduledOperation op);

	public abstract void putXpoScheduledOp(XpoScheduledOperation op, UserContext cntx);
	
	public abstract void putXpoScheduledOp(XpoScheduledOperation op, UserContext cntx, boolean dryRun);

	public abstract void scheduleXpoOp(XpoScheduledOperation op);	
	public abstract void unScheduleXpoOp(XpoScheduledOperation op);
	
	public abstract void removeScheduleOp(String jobName);
	public abstract void removeScheduleOp(String jobName, UserContext cntx);
	public abstract XpoScheduledOperation getScheduedOp(String jobName);
	public abstract XpoScheduledOperation getScheduedOpByName(String name);
	
	public abstract void setScheduledOps(String groupName, List scheds);
	
	protected FileWatcher fileWatcher;
	protected FileWatcher fileSystemWatcher;
	protected FileWatcher fileUserSystemWatcher;
	public final String SCHEDULER_TAG = "Scheduler";
	public final String SCHEDULER_FILE =  Configuration.ZALMERIO_ROOT_PATH + "./conf/automation/scheduler.xml";
	public final String SYSTEM_SCHEDULER_FILE =  Configuration.ZALMERIO_ROOT_PATH + "./conf/automation/systemScheduler.xml";
	public final String USER_SYSTEM_SCHEDULER_FILE =  Configuration.ZALMERIO_ROOT_PATH + "./conf/automation/systemScheduler.user.xml";
}
