/*
 * Runs a scheduled directory scan that finds files under a path and turns them into folders and
 * logs by driving the scanner wizard from code. execute registers the task and a system process
 * entry, then scans either one configured path or the directories listed in a scan configuration
 * file, and unregisters in a finally block. Each scan first goes through updateWizardInfo, which
 * loads the scanner wizard and collects the existing logs bound to the same root. It then runs
 * either executeScan, which steps the wizard's scan and list views in order, or a thread pool
 * built by createThreadsUtilization, whose merged result runMergedWizardListViewControl hands to
 * the list view. updateNode and condenseNodes shape the resulting tree, and stop cancels work
 * through the shared cancel flag, thread pool and current view control.
 */
package zalmerio.eye.automation.tasks.scan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.scanner.NamePatternWrapper;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerConsumptionInfo;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerHelper;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerRunner;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerViewControl;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.DefaultJobStatusHandler;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Holds its persisted settings next to per-run state that the scan methods share through fields
 * rather than parameters: wizardInfo, threadsUtilization, viewControl, status and cancel.
 */
public class ScanTask extends XpoTask implements ZalmeRioSystemProcess{

	Logger log = Logger.getLogger(XpoTask.class);
	static Logger evtlog = Logger.getLogger("events");
	
	public static final String ATT_ACCOUNT_ID = "accountId";
	public static final String ATT_SCAN_PATH = "scanPath";
	public static final String ATT_SCAN_CONFIGURATION_FILE_PATH = "scanConfigurationFilePath";
	
	public static final String ATT_PARENT_MODULE_ID = "parentModuleId";
	
	/**
	 * Both values are read once when the class loads, and fall back to 5000 and 10 when the
	 * properties are not set.
	 */
	public static final int CONSUMER_THREADS_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("exeTask.consumerThreadsTimeout", 5000);
	public static final int CONSUMER_THREADS_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("exeTask.consumerThreadsCheckInterval", 10);
	
	/**
	 * Wizard path passed to getWizardByPath to load the scanner wizard, whose builder provides the
	 * scan view at position 1 and the list view at position 2.
	 */
	public static final String SCANNER_TYPE = "scanner";
	public static final String TYPE_SCAN = "scan";
	
	protected String accountId=null;
	protected String scanPath="";
	/**
	 * The defaults are empty strings, but setConfiguration stores null for a missing attribute.
	 * execute treats any non-null configuration file path, including the empty default, as
	 * choosing configuration-file mode.
	 */
	protected String scanConfigurationFilePath="";
	protected String parentModuleId;
	protected String host=null;
	protected String appName="";
	
	
	/**
	 * Task-level configuration, also used for any directory in a configuration file that has no
	 * configuration of its own.
	 */
	protected ScanConfiguration scanConf;
	
	/**
	 * The wizard step that is running now, kept here so stop can interrupt it. executeScan and
	 * runMergedWizardListViewControl set it back to null after their last step or on cancel.
	 */
	protected WizardViewControl viewControl=null;

	protected ThreadsUtilization threadsUtilization=null;
	
	protected WizardInfo wizardInfo;
	protected WizardNode root;

	/**
	 * Maps a log's source directory (a File) to the NamePatternWrapper entries of logs already
	 * bound to the scan root. The two sets hold those logs' ids and their parent module ids.
	 * Nothing in this class clears them, so entries build up across the directories of one
	 * configuration file.
	 */
	protected HashMap availableScannerLogs = new HashMap();
	protected HashSet availableScannerLogsSet = new HashSet();
	protected HashSet availableScannerModulesSet = new HashSet();


	protected String output;
	protected String error;
	protected String errorMessage;
	
	/**
	 * Set by stop. The directory loops and the points between wizard steps check it and return
	 * early.
	 */
	protected boolean cancel=false;
	
	/**
	 * Entry registered with the system manager while execute runs.
	 */
	protected ZalmeRioSystemProcessInfo processInfo=null;
	
	@Override
	public void execute() {
		try{
			// A disabled or unlicensed task returns before register, but the finally block still
			// calls unRegister and removeProcessInfo.
			if(isDisabled() || !shouldBeExecutedByLicense()){
				return;
			}
			// When register refuses, the task only logs and leaves through the finally block.
			boolean canRun = register();
			if(!canRun){
				log.error("Cannot execute task "+getName()+"("+getId()+")");
				return;
			}
			// A new MultiJobStatus for each run lets the thread-pool runners attach their own
			// JobStatus entries to it in createThreadsUtilization.
			status = new MultiJobStatus();
			addProcessInfo(SystemUserConext.getSystemUserContext(),status,"Execute scan task "+getName()+" ("+getId()+")");
			status.addStatus("Start executing scanner " + getName());
			if(getScanConfigurationFilePath()!=null) {
				
				executeScanFromConfigurationFile();
				
			}else {
				
				String accId = getAccountId();
				Account acc = null;
				if(accId!=null){
					acc = AddressBook.getInstance().getAccountById(accId);					
				}
				// Single-path mode: updateWizardInfo must run first, because executeScan reads the
				// wizardInfo it loads without a null check.
				updateWizardInfo(getScanPath(),getScanConf());
				executeScan(getScanPath(),getHost(),getScanConf(),null,acc);
				
			}
			status.addStatus("Finished executing scanner " + getName());

		}catch(Throwable e){
			log.error("Failed to execute task " + getName(), e);
		}finally{
			// unRegister failures are caught on their own so the process entry is still removed
			// from the system manager.
			try {
				unRegister();
			}catch(Throwable t) {
				log.error("Failed to unregister task " + getName() + " (" +getId()+")", t);
			}
			removeProcessInfo();
		}
	}
	
	public void addProcessInfo(UserContext context,JobStatus status,String desc){
		// A new id from the system manager keys the entry. The created info is kept in processInfo
		// so removeProcessInfo removes the same object later.
		String id = ZalmeRioSystemMnager.getInstance().getNextId();	
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("TASKS",id,getName(),desc
				,this,context,status,null,"Task",getId(),getName(),host);
		// When createProcessInfo returns null, nothing is registered and removeProcessInfo does
		// nothing.
		if(processInfo!=null){
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}
	
	public void removeProcessInfo(){
		if(processInfo!=null){			
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}
	
	protected void executeScanFromConfigurationFile() {
		String file = getScanConfigurationFilePath();
		if(file==null) {
			return;
		}
		
		// The configuration file lists scanner nodes, each with its own account and scan
		// directories. A directory without its own ScanConfiguration falls back to the task's
		// configuration.
		DirectoryScanner scanner = new DirectoryScanner();
		scanner.load(file);
		List scannerNodes = scanner.getScannerNodes();
		String host=null;
		if(scannerNodes!=null) {
			for(int i=0;i<scannerNodes.size() && !cancel;i++) {
				
				ScannerNode scannerNode = (ScannerNode)scannerNodes.get(i);	
				List scanDirs = scannerNode.getScanDirectories();
				if(scanDirs!=null) {
					for(int j=0;j<scanDirs.size() && !cancel;j++) {										
						ScanDirectory scanDir = (ScanDirectory)scanDirs.get(j);
						ScanConfiguration conf = scanDir.getScanConf();
						if(conf==null) {
							conf = getScanConf();
						}
						
						
						// Runs before createThreadsUtilization so availableScannerLogsSet is
						// already filled when it is handed to the runners.
						updateWizardInfo(scanDir.getScanPath(),conf);
						
						// A null result means fewer than one thread is configured, the path gave
						// no sub-paths or a wizard lookup failed. In that case the directory is
						// scanned on this thread with executeScan.
						threadsUtilization = createThreadsUtilization(scanDir.getScanPath(),conf,scannerNode.getName(),scannerNode.getAccount());
						
						// Clears the status text left by the previous directory.
						status.setCurrentStatus("");
						
						if(threadsUtilization!=null) {
											
							threadsUtilization.run();
							// Reads the merged root node from the pool's
							// WizardScannerConsumptionInfo once run has returned.
							runMergedWizardListViewControl(scanDir.getScanPath(),host,conf,scannerNode.getName());
							
						}else {							
							
							executeScan(scanDir.getScanPath(),host,conf,scannerNode.getName(),scannerNode.getAccount());
						
						}
						
					}
				}
			
			}
		}		
		
	}
	
	protected void updateWizardInfo(String scanPath, ScanConfiguration conf) {
		
		SiteManagment mgmt = SiteManagment.getInstance();	
		// A failed lookup logs and returns, leaving wizardInfo as any earlier call set it.
		WizardManager wmg = mgmt.getWizardManager(null);
		try {
			wizardInfo = wmg.getWizardByPath(SCANNER_TYPE);
		}catch(Exception e) {
			log.error("Failed to get scanner wizard",e);
			return;
		}
		
		// With a null path or configuration, only the wizard is reloaded; the filter, known logs
		// and root directory are not set.
		if((conf!=null && scanPath!=null)) {
			
			FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();
			if(fileFilterConfiguration!=null){
				wizardInfo.setFileFilterConfiguration(fileFilterConfiguration);
			}
			
			// Collects the logs already bound to this scan root so their ids and parent module ids
			// can be handed to the wizard.
			updateAvailableScannerLogs(scanPath,availableScannerLogs,availableScannerLogsSet,availableScannerModulesSet);
	
			wizardInfo.setCurrentWizardLogs(availableScannerLogsSet);  
			wizardInfo.setCurrentWizardModules(availableScannerModulesSet);
			wizardInfo.setParentRootDirString(scanPath);
			
		}
		
	
		
	}
	
	/**
	 * Drives the scanner wizard in two steps on the calling thread. Step 1 scans scanPath into a
	 * tree, and step 2 processes that tree under the parent module. It needs wizardInfo loaded by
	 * updateWizardInfo and does nothing when conf or scanPath is null.
	 */
	protected void executeScan(String scanPath, String host, ScanConfiguration conf, String nodeName, Account account) {
		
		SiteManagment mgmt = SiteManagment.getInstance();
		
		if((conf!=null && scanPath!=null)) {

			
			FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();
						
			DefaultWizardBuilder builder =  (DefaultWizardBuilder)wizardInfo.getWizardBuilder();
			int position = 1;
						
			WizardScannerViewControl scannerView = (WizardScannerViewControl)builder.getControler().getWizardViewControlByPosition(position,true);
			
			// Status updates go to the current step's own status when it has one. Otherwise the
			// handler is cleared so the previous step's handler does not keep receiving them.
			if(scannerView.getStatus()!=null){
				status.setStatusHandler(new DefaultJobStatusHandler(scannerView.getStatus()));
			}else{
				status.setStatusHandler(null);
			}
			
			// Kept here so stop can call stop(true) on the step that is running.
			this.viewControl = scannerView; 
			String locationType="";
			scannerView.setLocationType(locationType);		
			scannerView.setRootDirectory(scanPath);
			scannerView.setHost(host);			
			
			// Only the date filter of the file filter configuration becomes the scanner's time
			// rule, wrapped in a FilterCollection with one entry.
			if(fileFilterConfiguration!=null) {
				DateFilter df = fileFilterConfiguration.getDateFilter();				
				if(df!=null) {	
					FilterCollection timeRule = new FilterCollection();
					timeRule.setName("Scanner date filter");
					timeRule.addFilter(df);
					
					scannerView.setTimeRule(timeRule);

				}
			}	
			
			// An address-book account that matches by properties is reused. Otherwise the given
			// account is added to the address book, named after its host when it has no name, with
			// encryption turned on for FTP and authentication accounts.
			if(account!=null){
				

				
				Account acc = AddressBook.getInstance().getAccountByProperties(account);
				if(acc==null){
					
					if(account.getAccountName()==null || account.getAccountName().length()==0){
						account.setAccountName(account.getHost());
					}

					if(account instanceof FTPAccount){
						((FTPAccount)account).setUseEncrypt(true);
					}else if(account instanceof AuthenticationAccount){
						((AuthenticationAccount)account).setUseEncrypt(true);
					}
					
					AddressBook.getInstance().addAccount(account);
	
				}else{
					account = acc;
				}								
			}
			
	
			scannerView.setAccount(account);			
			scannerView.setFilesToInclude(conf.getFilesToInclude());
			scannerView.setFilesToExclude(conf.getFilesToExclude());
			scannerView.setSubdirsScanLevel(conf.getSubdirsScanLevel());
			scannerView.setScanMethod(conf.getScanMethod());
			scannerView.setNamePatternLogic(conf.getNamePatternLogic());
			
			String fileSuffixesToIgnore = conf.getFileSuffixesToIgnore();
			if(fileSuffixesToIgnore!=null && fileSuffixesToIgnore.length()>0) {
				// Suffixes are split on commas without trimming, so "log, txt" yields "log" and "
				// txt" with its leading space.
				String[] fileSuffixesToIgnoreArr = fileSuffixesToIgnore.split(",");				
				scannerView.setFileSuffixesToIgnore(fileSuffixesToIgnoreArr);
			}
			
			String filePatternsToKeep = conf.getFilePatternsToKeep();
			// Each comma-separated entry is compiled as a regular expression. Empty entries, such
			// as the middle one in "a,,b", are skipped, and an entry that fails to compile is
			// logged and left out while the rest are kept.
			if(filePatternsToKeep!=null && filePatternsToKeep.length()>0) {
				String[] filePatternsToKeepArr = filePatternsToKeep.split(","); 
				List patterns = new ArrayList();
				for(int i=0;i<filePatternsToKeepArr.length;i++) {
					try {						
	
						 if(filePatternsToKeepArr[i]!=null && filePatternsToKeepArr[i].length()>0) {
							Pattern pattern =Pattern.compile(filePatternsToKeepArr[i]);
							patterns.add(pattern);
						 }
						
					} catch (Exception e) {
						log.error("Failed to parse pattern to keep " + filePatternsToKeepArr[i],e);
					} 
				}
				 Pattern[] filePatternsToKeepPatternsArr = (Pattern[])patterns.toArray(new Pattern[patterns.size()]); 
				scannerView.setFilePatternsToKeep(filePatternsToKeepPatternsArr);
			}			
			
			// Checked before the scan starts; clearing viewControl keeps stop away from a step
			// that will not run.
			if(cancel) {
				viewControl = null;
				return;
			}
			
			status.setCurrentStatus("Scanning folder " + scanPath);

			// Step 1 completes before the list view at position 2 is fetched and its root node
			// read.
			scannerView.doNext();
			position = 2;
			status.setCurrentStatus("Creating folders and logs");

			WizardListViewControl listView = (WizardListViewControl)builder.getControler().getWizardViewControlByPosition(position,true);
			viewControl = listView; 
			if(listView.getStatus()!=null){
				status.setStatusHandler(new DefaultJobStatusHandler(listView.getStatus()));
			}else{
				status.setStatusHandler(null);
			}
			
			WizardNode rootNode = listView.getRootNode();
				
			// The directories to hide are comma-separated regular expressions, and hideDir matches
			// each one against a whole node name.
			String dirsToHideStr = conf.getDirectoriesToHide();
			String[] dirsToHide = (String[])null;
			if(dirsToHideStr!=null) {
				dirsToHide = dirsToHideStr.split(",");
			}
			
			// condenseNodes starts with a null parent, so the root itself is never removed or
			// lifted.
			if(conf.isCondenseTree() || (dirsToHide!=null && dirsToHide.length>0)) {
				condenseNodes(null,rootNode,conf.isCondenseTree(),dirsToHide);
			}
				
			Module parent = null;
				
			try{
				// The module named by parentModuleId becomes the root node's value. If loading it
				// throws IOException, the scan stops before step 2 finishes.
				parent = mgmt.getModuleFromId(getParentModuleId());
			}catch(IOException e){
				log.error("Failed to fetch module " + getParentModuleId(),e);
				return;
			}
			rootNode.setValue(parent);
				
			// With a scanner node name, the children read from the root are added to a new
			// selected module node of that name and removed from the root. That node then becomes
			// the root's child, so children A and B give root → name → {A, B}.
			if(nodeName!=null && nodeName.length()>0) {
					
				WizardModuleNode nodeRootModule = new WizardModuleNode();
				nodeRootModule.setName(nodeName);
				nodeRootModule.setSelected(true);
				nodeRootModule.setOverrideExistingModule(true);
					
				List rootChildren = rootNode.getChilds();
				if(rootChildren!=null) {
					for(int i=0;i<rootChildren.size();i++) {
						WizardNode child = (WizardNode)rootChildren.get(i); 
						nodeRootModule.addChild(child);
						rootNode.removeChild(child);
					}
				}

				rootNode.addChild(nodeRootModule);
				
			}
					
			// Runs after condensing and wrapping so the node-name module also gets the flags and
			// application ids.
			updateNode(rootNode,scanPath,conf.getScanConfApplications());
			
			if(cancel) {
				viewControl = null;
				return;
			}
			
			listView.doNext();	
			// Cleared after the final step so a later stop does not reach a finished step.
			viewControl = null;
				
		}else {
			return;
		}
	}
	
	
	/**
	 * Finishes a multi-threaded scan by taking the root node merged into the pool's
	 * WizardScannerConsumptionInfo and running only wizard step 2 on it. It uses the same
	 * condensing, parent module, node-name wrapping and updateNode steps as executeScan. It
	 * returns quietly when there is no pool, no such info or no root node.
	 */
	protected void runMergedWizardListViewControl(String scanPath, String host, ScanConfiguration conf, String nodeName) {
	
		WizardScannerConsumptionInfo wizardScannerConsumptionInfo = null;
		
		if(threadsUtilization!=null) {
			ResourceConsumptionInfo resourceConsumptionInfo = threadsUtilization.getInfo(); 
			if(resourceConsumptionInfo instanceof WizardScannerConsumptionInfo) {
				wizardScannerConsumptionInfo = (WizardScannerConsumptionInfo)resourceConsumptionInfo;
			}			
		}
		
		if(wizardScannerConsumptionInfo==null) {
			return;
		}
		
		WizardNode rootNode = wizardScannerConsumptionInfo.getRootNode();
		if(rootNode==null) {
			return;
		}
			
		SiteManagment mgmt = SiteManagment.getInstance();	
		
		DefaultWizardBuilder builder =  (DefaultWizardBuilder)wizardInfo.getWizardBuilder();
		int position = 2;
		
		status.setCurrentStatus("Creating folders and logs");

		WizardListViewControl listView = (WizardListViewControl)builder.getControler().getWizardViewControlByPosition(position,true);
		viewControl = listView;
		
		if(listView.getStatus()!=null){
			status.setStatusHandler(new DefaultJobStatusHandler(listView.getStatus()));
		}else{
			status.setStatusHandler(null);
		}
		
		// Unlike executeScan, the tree is supplied with setData instead of coming from a scanner
		// step.
		listView.setData(rootNode);
		
		String dirsToHideStr = conf.getDirectoriesToHide();
		String[] dirsToHide = (String[])null;
		if(dirsToHideStr!=null) {
			dirsToHide = dirsToHideStr.split(",");
		}
		
		
		if(conf.isCondenseTree() || (dirsToHide!=null && dirsToHide.length>0)) {
			condenseNodes(null,rootNode,conf.isCondenseTree(),dirsToHide);
		}
			
		Module parent = null;
			
		try{
			parent = mgmt.getModuleFromId(getParentModuleId());
		}catch(IOException e){
			log.error("Failed to fetch module " + getParentModuleId(),e);
			return;
		}
		
		WizardModuleNode nodeRootModule = null;
		
		rootNode.setValue(parent);
			
		if(nodeName!=null && nodeName.length()>0) {
			
			nodeRootModule = new WizardModuleNode();
			nodeRootModule.setName(nodeName);
			nodeRootModule.setSelected(true);
			nodeRootModule.setOverrideExistingModule(true);
			
			List rootChildren = rootNode.getChilds();
			if(rootChildren!=null) {
				for(int i=0;i<rootChildren.size();i++) {
					WizardNode child = (WizardNode)rootChildren.get(i); 
					nodeRootModule.addChild(child);
					rootNode.removeChild(child);
				}
			}

			rootNode.addChild(nodeRootModule);
			
		}
				
		updateNode(rootNode,scanPath,conf.getScanConfApplications());
		// Only a root that is a module node is also set as the list view's root scan module node.
		if(rootNode instanceof WizardModuleNode) {	
			listView.setRootScanModuleNode((WizardModuleNode)rootNode);
		}
		
		if(cancel) {
			viewControl = null;
			return;
		}
		
		// Empty-node removal follows the configuration, and step 2 finishes through doNext(false).
		listView.setRemoveEmptyNodes(conf.isRemoveEmptyNodes());
		listView.doNext(false);	
		viewControl = null;			
				
	}
		
	// Collapses single-child module chains and lifts the children of hidden directories into their parent
	protected void condenseNodes(WizardNode parent, WizardNode node, boolean condenseTree,String[] dirsToHide) {
		
		// Example with condenseTree: root → A → B → {C, D}. At the root the parent is null, so the
		// recursion reaches A with the root as parent. A has the single module child B, so the
		// root drops A and adds B. B is then visited with the root as parent and, having two
		// children, keeps them: root → B → {C, D}. A single child that is not a module node stops
		// the chain and keeps the node.
		if(node instanceof WizardModuleNode) {
			WizardModuleNode moduleNode = (WizardModuleNode)node;
			List children = moduleNode.getChilds();
			if(children!=null) {
				if(condenseTree && children.size()==1 && parent!=null) {	
					WizardNode child = (WizardNode)children.get(0);
					if(child instanceof WizardModuleNode) {
						parent.removeChild(node);
						parent.addChild(child);
					}else {
						return;
					}
					condenseNodes(parent,child,condenseTree,dirsToHide);
				}else {
					
					// A hidden directory is removed from its parent and its children are added to
					// that parent. With "tmp" hidden, root → tmp → {x, M} becomes root → {x, M},
					// and M is then visited with the root as its parent.
					if(parent!=null && dirsToHide!=null && hideDir(moduleNode,dirsToHide)) {
						parent.removeChild(node);
						for(int i=0;i<children.size();i++) {
							WizardNode child = (WizardNode)children.get(i);
							parent.addChild(child);
							if(child instanceof WizardModuleNode) {
								condenseNodes(parent,child,condenseTree,dirsToHide);
							}
						}						
					}else {					
						for(int i=0;i<children.size();i++) {
							WizardNode child = (WizardNode)children.get(i);
							if(child instanceof WizardModuleNode) {
								condenseNodes(node,child,condenseTree,dirsToHide);
							}
						}
					}
					
				}
			}
		}
	}
		
	
	/**
	 * Splits scanDir into sub-paths with WizardScannerHelper.getPathsByThreads and queues one
	 * WizardScannerRunner for each. Each runner gets the WizardInfo from its own lookup and its
	 * own JobStatus, and the queue is wrapped in a ThreadsUtilization. Returns null when fewer
	 * than one thread is configured, when no sub-paths come back or when a wizard lookup fails.
	 */
	protected ThreadsUtilization createThreadsUtilization(String scanDir, ScanConfiguration conf, String nodeName, Account account){
		
		int numberOfThreads = conf.getNumberOfThreadsToUse();
		
		if(numberOfThreads<1){
			return null;
		}	
		
		KnowledgeLogAdminProcessing process = new KnowledgeLogAdminProcessing();
		process.checkForChanged(new String[]{"logAdmin"});
		
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		
		SiteManagment mgmt = SiteManagment.getInstance();	
		WizardManager wmg = mgmt.getWizardManager(null);
		
		WizardInfo wizardInfo = null;
		
		String[] scanPaths = WizardScannerHelper.getPathsByThreads(scanDir, numberOfThreads);
		
		if(scanPaths==null || scanPaths.length<1) {
			return null;
		}

		FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();
		FilterCollection timeRule = null;
		
		if(fileFilterConfiguration!=null) {
			DateFilter df = fileFilterConfiguration.getDateFilter();				
			if(df!=null) {	
				timeRule = new FilterCollection();
				timeRule.setName("Scanner date filter");
				timeRule.addFilter(df);
			}
		}	
		
		// Same account handling as in executeScan, done once before the loop so every runner gets
		// the same resolved account.
		if(account!=null){
			
			Account acc = AddressBook.getInstance().getAccountByProperties(account);
			if(acc==null){
				
				if(account.getAccountName()==null || account.getAccountName().length()==0){
					account.setAccountName(account.getHost());
				}

				if(account instanceof FTPAccount){
					((FTPAccount)account).setUseEncrypt(true);
				}else if(account instanceof AuthenticationAccount){
					((AuthenticationAccount)account).setUseEncrypt(true);
				}
				
				AddressBook.getInstance().addAccount(account);

			}else{
				account = acc;
			}								
		}

		for(int i=0;i<scanPaths.length;i++){			

			try {
				// The wizard is looked up again for each sub-path, and the runner uses the builder
				// of that lookup's WizardInfo.
				wizardInfo = wmg.getWizardByPath(SCANNER_TYPE);
			}catch(Exception e) {
				log.error("Failed to get scanner wizard",e);
				return null;
			}
			

			if(fileFilterConfiguration!=null){
				wizardInfo.setFileFilterConfiguration(fileFilterConfiguration);
			}	
			wizardInfo.setParentRootDirString(scanPaths[i]);
			// All runners receive the same availableScannerLogsSet and availableScannerLogs
			// objects, filled earlier by updateWizardInfo.
			wizardInfo.setCurrentWizardLogs(availableScannerLogsSet);
			
			DefaultWizardBuilder builder =  (DefaultWizardBuilder)wizardInfo.getWizardBuilder();	
			
			WizardScannerRunner runner = new WizardScannerRunner(builder);
			runner.setParentModuleId(getParentModuleId());
			runner.setScanPath(scanPaths[i]);
			runner.setHost(host);
			runner.setAccount(account);
			runner.setConf(conf);
			runner.setNodeName(nodeName);
			runner.setTimeRule(timeRule);
			runner.setScanRoot(scanDir);
			runner.setAvailableScannerLogs(availableScannerLogs);
			
			JobStatus runnerStatus = new JobStatus();			
			runner.setStatus(runnerStatus);
			// Each runner's JobStatus is attached to the task's status when it is a
			// MultiJobStatus, which execute sets up.
			if(status instanceof MultiJobStatus){
				((MultiJobStatus)status).addJobStat(runnerStatus); 
			}
			
			q.push(runner);
			
		}
		
		// The pool never gets more threads than sub-paths: 8 configured threads over 3 sub-paths
		// give a pool size of 3.
		numberOfThreads = Math.min(numberOfThreads,scanPaths.length);
		
		threadsUtilization = new ThreadsUtilization("indexer",numberOfThreads,q);		

		threadsUtilization.setJobStatus(status);
		
		// The consumption info shares the task's log id set. runMergedWizardListViewControl later
		// looks here for the merged root node.
		WizardScannerConsumptionInfo scannerConsumptionInfo = new WizardScannerConsumptionInfo();
		scannerConsumptionInfo.setCurrentWizardLogs(availableScannerLogsSet);
		
		threadsUtilization.setInfo(scannerConsumptionInfo);
		return threadsUtilization;
	}
	
	
	/**
	 * Goes through every registered log browser and keeps those whose scannerRoot equals scanRoot
	 * and whose DataSource/NameExpression has a non-empty dir and Pattern. A kept log adds a
	 * NamePatternWrapper under its directory in the map, its id to the log set and its parent
	 * module id to the module set. An exception ends the loop and is logged, and the map comes
	 * back with what was gathered so far.
	 */
	protected HashMap updateAvailableScannerLogs(String scanRoot, HashMap availableScannerLogs, HashSet availableScannerLogsSet, HashSet availableScannerModulesSet){
			
		try {

			// A null or empty root matches nothing, so the collections come back unchanged.
			if(scanRoot==null || scanRoot.length() == 0){
				return availableScannerLogs;
			}

			SiteManagment mgmt = SiteManagment.getInstance();	

			ModuleMember[] logs = mgmt.getAllLogBrowsersIds();
			Module parentModule = null;


			for(int i = 0;i<logs.length;i++){

				String lbmId = logs[i].getId();

				Element elem = LogAdminHelper.getBrowserElem(lbmId);
				if(elem==null){
					continue;
				}


				String lbmScannerRoot = elem.getAttribute("scannerRoot");
				// This is plain string equality, so C:\logs and C:/logs, or a path with a trailing
				// separator, count as different roots.
				if(lbmScannerRoot==null || !lbmScannerRoot.equals(scanRoot)){
					continue;
				}

				Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
				if(dsElem==null){
					continue;
				}

				Element neElem = XMLUtil.getElementByTagName(dsElem, "NameExpression");
				if(neElem==null){
					continue;
				}

				String directoryPath = XMLUtil.getAttribute(neElem, "dir",null);
				if(directoryPath==null || directoryPath.length()<=0){
					continue;
				}

				File directory = new File(directoryPath);

				Element patternElem = XMLUtil.getElementByTagName(neElem, "Pattern");

				if(patternElem==null){
					continue;
				}

				String namePattern = XMLUtil.getElementData(patternElem);
				if(namePattern==null || namePattern.length()<=0){
					continue;
				}

				// Logs that share a directory are grouped in one list under the same File key.
				List namePatternsList = (List)availableScannerLogs.get(directory);
				if(namePatternsList==null){
					namePatternsList = new ArrayList();
					availableScannerLogs.put(directory, namePatternsList);
				}

				namePatternsList.add(new NamePatternWrapper(directory,neElem,elem,lbmId));

				availableScannerLogsSet.add(logs[i].getId());

				parentModule = mgmt.getParentModule(logs[i].getId());
				if(parentModule!=null){
					availableScannerModulesSet.add(parentModule.getId());
				}

			}

		}catch (Exception e) {
			log.error("Failed to update available scanner logs",e);
		}

		return availableScannerLogs;
	}
	
	
	/**
	 * Each entry is used with Pattern.matches, which must match the whole node name: "tmp" hides
	 * tmp but not tmp1, and "bak.*" hides bak_old. An entry that is not a valid expression throws
	 * PatternSyntaxException out of this method.
	 */
	protected boolean hideDir(WizardNode node,String[] dirsToHide) {
		boolean hide = false;
		
		if(dirsToHide!=null) {
			
			for(int i=0;i<dirsToHide.length;i++) {
				if(Pattern.matches(dirsToHide[i], node.getName())) {
					return true;
				}
			}
			
		}
		
		return hide;
	}
	
	
	/**
	 * Starts with no inherited application; the recursion carries the nearest assigned application
	 * down to the children.
	 */
	public void updateNode(WizardNode node, String scanPath, ScanConfApplications scanConfApps){
		updateNode(node, scanPath, scanConfApps,null);
	}
	
	
	/**
	 * Recursively marks every node selected, audited and not saved by update, and attaches the
	 * current wizardInfo. Module nodes are set to override existing modules, and log nodes to
	 * override existing logs and to delete them when no data exists.
	 */
	public void updateNode(WizardNode node, String scanPath, ScanConfApplications scanConfApps,String parentNodeApplication){
		node.setSelected(true);
		node.setDoAudit(true);
		node.setSaveByUpdate(false);
		node.setWizardInfo(wizardInfo);
		if(node instanceof WizardModuleNode){
			
			String appName = null;
			String appGroupName = null;
			
			if(scanConfApps!=null){
				
				// The application is looked up by the node's ID with forward slashes, made
				// relative to scanPath. For example, scanPath C:\logs and ID C:\logs\app1\web give
				// /app1/web, while an ID outside scanPath is used whole.
				String path = node.getID();
				
				if(path!=null){
					
					path = ZalmerioUtil.replaceAll(path, "\\", "/");					
					
					if(scanPath!=null){
						
						scanPath = ZalmerioUtil.replaceAll(scanPath, "\\", "/");					
						if(path.startsWith(scanPath)){
							path = path.substring(scanPath.length());
						}
												
					}
				
				}
				
				appName = scanConfApps.getApplicationFromName(path);
				
				// A node gets its own application only when its path resolves to an application
				// other than the one inherited from its ancestors. Otherwise it gets no
				// application id of its own and passes the inherited one on.
				if(appName!=null && (parentNodeApplication==null || !appName.equals(parentNodeApplication))){
							
					appGroupName = scanConfApps.getApplicationGroupFromName(path);
					// Ids are the lower-cased names, so group "Payments" and application "Billing"
					// become the metadata ids payments and billing. Missing metadata is created as
					// system metadata before use.
					String appGroupId = (appGroupName!=null && appGroupName.length()>0) ? appGroupName.toLowerCase():null;
					
					MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
					
					MetaData group=null;
					if(appGroupId!=null){
						
						group = metaDataMgr.getMetaData(appGroupId);	
						if(group==null){
						group = new MetaData();
						
						group.setSystemMetaData(true);
						group.setId(appGroupId);
						group.setName(appGroupName);	
						metaDataMgr.saveMetaData(group);
						}

					}
					
					String appId= appName.toLowerCase();					
					MetaData metaData = metaDataMgr.getMetaData(appId);
					
					if(metaData==null){
						metaData = new MetaData();
						
						metaData.setSystemMetaData(true);
						metaData.setId(appId);
						metaData.setName(appName);						
						metaDataMgr.saveMetaData(metaData);
						
					}
					
					// The application metadata is linked to its group only when a group name was
					// resolved.
					if(group!=null){
						metaDataMgr.addXplgObjMetaData("MetaData",appId,appGroupId,true);						
					}
					
					node.setApplicationId(appId);
					// From here on, this node's children compare against and inherit this
					// application.
					parentNodeApplication = appName;
			
				}else{
					appName = parentNodeApplication;
				}
				
			}
			
			
			WizardModuleNode moduleNode = (WizardModuleNode)node;
			
			moduleNode.setOverrideExistingModule(true);
			
		}else if(node instanceof WizardLogNode){
			
			((WizardLogNode)node).setOverrideExistingLog(true);	
			((WizardLogNode)node).setDeleteExistingLogIfNoDataExists(true);	
			
		}
					
		// The child count is read on each pass, and each child gets this node's application as its
		// inherited one.
		for(int i=0;i<node.getChildsCount();i++){
			updateNode( node.getChildAt(i),scanPath,scanConfApps,parentNodeApplication);
		}

	}
	
	
	@Override
	public void setConfiguration(Element elem) {
		// Missing attributes are stored as null. scanConf is replaced only when a
		// ScanConfiguration child element exists; otherwise the earlier one is kept.
		super.setConfiguration(elem);

		setAccountId(XMLUtil.getAttribute(elem, ATT_ACCOUNT_ID, null));
		setScanPath(XMLUtil.getAttribute(elem, ATT_SCAN_PATH, null));
		setScanConfigurationFilePath(XMLUtil.getAttribute(elem, ATT_SCAN_CONFIGURATION_FILE_PATH, null));
		setParentModuleId(XMLUtil.getAttribute(elem, ATT_PARENT_MODULE_ID, null));
		
		Element scanConfElem = XMLUtil.getElementByTagName(elem, "ScanConfiguration");
		if(scanConfElem!=null){
			ScanConfiguration conf = new ScanConfiguration();
			conf.setConfiguration(scanConfElem);
			this.scanConf = conf;
		}		

	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// classKey records this class's name. Attributes with null values are left out, so
		// setConfiguration reads them back as null.
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.scan.ScanTask");
		
		if(getAccountId()!=null){
			elem.setAttribute(ATT_ACCOUNT_ID,getAccountId());
		}
		if(getScanPath()!=null){
			elem.setAttribute(ATT_SCAN_PATH,getScanPath());
		}
		if(getScanConfigurationFilePath()!=null){
			elem.setAttribute(ATT_SCAN_CONFIGURATION_FILE_PATH,getScanConfigurationFilePath());
		}		
		if(getParentModuleId()!=null){
			elem.setAttribute(ATT_PARENT_MODULE_ID,getParentModuleId());
		}
		
		ScanConfiguration conf = getScanConf();
		if(conf!=null){
			Element scanConfElem = conf.getConfiguration(doc);
			if(scanConfElem!=null){
				elem.appendChild(scanConfElem);
			}
		}

		return elem;
	}
	
	@Override
	public String getType() {

		return TYPE_SCAN;
	}
	

	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getScanPath() {
		return scanPath;
	}
	public void setScanPath(String scanPath) {
		this.scanPath = scanPath;
	}
	public String getScanConfigurationFilePath() {
		return scanConfigurationFilePath;
	}
	public void setScanConfigurationFilePath(String scanConfigurationFilePath) {
		this.scanConfigurationFilePath = scanConfigurationFilePath;
	}

	@Override
	public void updateTasks(PackingUnitIdsMaps idsMap) {

	}
		
	@Override
	public String getLongSummary() {
		return getScanPath();
	}

	@Override
	public String getDisplayType() {
		
		return "Directory Scan";
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String getParentModuleId() {
		return parentModuleId;
	}

	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public ScanConfiguration getScanConf() {
		return scanConf;
	}
	public void setScanConf(ScanConfiguration scanConf) {
		this.scanConf = scanConf;
	}
	
	/**
	 * Setting cancel first makes the loops and wizard steps stop at their next check. viewControl
	 * is copied to a local because the scanning methods set it to null, which could happen between
	 * the null check and the call if stop runs on another thread.
	 */
	public void stop(){
		cancel = true;
		if(threadsUtilization!=null){
			threadsUtilization.stop();
		}		
		WizardViewControl control = viewControl;
		if(control!=null){
			control.stop(true);
		}
	}
	
}
