/*
 * Runs a folder scan through an admin wizard and can then turn the scanned tree into modules and
 * logs. init and run both copy the runner's settings (paths, host, account, time rule and filters
 * from conf) into the scanner view control at position 1. run then advances that view and either
 * drives the list view at position 2 or merges the scanned data into the caller's consumption
 * info. stop sets the cancel flag that run checks between stages, and stops whichever view control
 * currentViewControl holds. conf, builder and the path fields must be set before init or run,
 * since conf is read without a null check.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.automation.tasks.scan.ScanConfApplications;
import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.common.DefaultJobStatusHandler;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.Account;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class WizardScannerRunner implements ResourceConsumer
{  
	
	protected DefaultWizardBuilder builder = null;
    protected String scanPath;
    protected String host; 
	protected Account account;
    protected ScanConfiguration conf;
    protected String nodeName;
    protected FilterCollection timeRule;
    protected String parentModuleId;
    protected String scanRoot;
    /**
     * Map handed unchanged to the scanner view by run; init does not pass it on.
     */
    protected HashMap availableScannerLogs = null;
    
    /**
     * Wizard step being driven: 1 is the scanner view and 2 is the list view; init and run reset
     * it to 1.
     */
    protected int position = 1;
    
    /**
     * View control that run is currently driving, or null between or after stages; stop and
     * getRunnerStatus read it.
     */
    protected WizardViewControl currentViewControl = null;
    
    protected JobStatus status = null;
    
    protected boolean cancel = false;
    
    /**
     * Chooses what run does after the scan: true builds the module tree through the list view,
     * false only merges the scan data into the consumption info.
     */
    protected boolean runListView = false;
    
    protected static final Logger log = Logger.getLogger(WizardScannerRunner.class);


    public WizardScannerRunner( DefaultWizardBuilder builder )
	{
		this.builder = builder;
	}	


	/**
	 * Prepares the scanner view without running it, and attaches a handler whose status text is
	 * read from the current view control. Unlike run, it sets no top root, available logs or log
	 * entry point, and it does not call doNext.
	 */
	public void init()
    {
		if (status == null)
			status = new JobStatus();
		status.setStatusHandler(new WizardScannerJobStatusHandler());
		
		position = 1;
		WizardScannerViewControl scannerView = (WizardScannerViewControl)builder.getControler().getWizardViewControlByPosition(position, true);
		currentViewControl = scannerView;
		
        String locationType = "";
        scannerView.setLocationType( locationType );
        scannerView.setRootDirectory(scanPath);
        scannerView.setHost( host );
        scannerView.setTimeRule(timeRule);
        scannerView.setAccount( account );
        scannerView.setFilesToInclude( conf.getFilesToInclude() );
        scannerView.setFilesToExclude(conf.getFilesToExclude());
        scannerView.setDirectoriesToInclude(conf.getDirectoriesToInclude());
        scannerView.setDirectoriesToExclude(conf.getDirectoriesToExclude());
        scannerView.setSubdirsScanLevel(conf.getSubdirsScanLevel());
        scannerView.setScanMethod(conf.getScanMethod());
        scannerView.setNamePatternLogic( conf.getNamePatternLogic() );

        {
            // Suffixes are split on commas without trimming, so ".gz,.zip" gives two entries and
            // ".gz, .zip" keeps the leading space on the second.
            String fileSuffixesToIgnore = conf.getFileSuffixesToIgnore();
            if (fileSuffixesToIgnore != null && fileSuffixesToIgnore.length() > 0)
            {
                String[] fileSuffixesToIgnoreArr = fileSuffixesToIgnore.split(",");
                scannerView.setFileSuffixesToIgnore(fileSuffixesToIgnoreArr);
            }
        }

        {
            // Each non-empty comma-separated entry is compiled as a regular expression. An entry
            // that fails to compile is logged and dropped so the rest still apply: "a.*,,[" yields
            // only the pattern a.*. A regex that needs a comma cannot be written here.
            String filePatternsToKeep = conf.getFilePatternsToKeep();
            if (filePatternsToKeep != null && filePatternsToKeep.length() > 0)
            {
                String[] filePatternsToKeepArr = filePatternsToKeep.split(",");
                List patterns = new ArrayList();
                for (int i = 0; i < filePatternsToKeepArr.length; i++)
                {
                   	try
                	{
	                    if (filePatternsToKeepArr[i] != null && filePatternsToKeepArr[i].length() > 0)
	                    {
	                    	Pattern pattern = Pattern.compile(filePatternsToKeepArr[i]);
	                    	patterns.add(pattern);
	                    }
				   	}
                	catch(Exception e)
                	{
                		log.error("Failed to parse pattern to keep " + filePatternsToKeepArr[i], e);
                	}   
                }
                // The array is sized to the patterns that compiled, which may be zero.
                Pattern[] filePatternsToKeepPatternsArr = 
                        (Pattern[])patterns.toArray(new Pattern[patterns.size()]);
		        scannerView.setFilePatternsToKeep( filePatternsToKeepPatternsArr );
            }
        }
    }
	
	
	public void dispose()
	{
		status = null;
	}

	/**
	 * Fills in and advances the scanner view, then runs either the list stage or the merge stage.
	 * The status handler is rebound to each stage's view status, or cleared when that view has
	 * none.
	 */
	public void run( ResourceConsumptionInfo info ) throws Exception
    {
    	SiteManagment mgmt = SiteManagment.getInstance();

    	if (status == null)
    		status = new JobStatus();
		position = 1;
		WizardScannerViewControl scannerView = (WizardScannerViewControl)builder.getControler().getWizardViewControlByPosition(position, true);
		if (scannerView.getStatus() != null)
			status.setStatusHandler(new DefaultJobStatusHandler(scannerView.getStatus()));
		else
			status.setStatusHandler(null);
		currentViewControl = scannerView;
		
        String locationType = "";
        scannerView.setLocationType( locationType );
        scannerView.setRootDirectory(scanPath);
        scannerView.setTopRootDirectory(scanRoot);
        scannerView.setHost( host );
        scannerView.setTimeRule(timeRule);
        scannerView.setAccount( account );
        scannerView.setFilesToInclude( conf.getFilesToInclude() );
        scannerView.setFilesToExclude(conf.getFilesToExclude());
        scannerView.setDirectoriesToInclude(conf.getDirectoriesToInclude());
        scannerView.setDirectoriesToExclude(conf.getDirectoriesToExclude());
        scannerView.setSubdirsScanLevel(conf.getSubdirsScanLevel());
        scannerView.setScanMethod(conf.getScanMethod());
        scannerView.setNamePatternLogic( conf.getNamePatternLogic() );
        // Unlike init, run also sets the top root and turns off the scan message.
        scannerView.setShowScanConMsg( false );
        
        {
            String fileSuffixesToIgnore = conf.getFileSuffixesToIgnore();
            if (fileSuffixesToIgnore != null && fileSuffixesToIgnore.length() > 0)
            {
                String[] fileSuffixesToIgnoreArr = fileSuffixesToIgnore.split(",");
                scannerView.setFileSuffixesToIgnore(fileSuffixesToIgnoreArr);
            }
        }

        {
            String filePatternsToKeep = conf.getFilePatternsToKeep();
            if (filePatternsToKeep != null && filePatternsToKeep.length() > 0)
            {
                String[] filePatternsToKeepArr = filePatternsToKeep.split(",");
                List patterns = new ArrayList();
                for (int i = 0; i < filePatternsToKeepArr.length; i++)
                {
                   	try
                	{
	                    if (filePatternsToKeepArr[i] != null && filePatternsToKeepArr[i].length() > 0)
	                    {
	                    	Pattern pattern = Pattern.compile(filePatternsToKeepArr[i]);
	                    	patterns.add(pattern);
	                    }
				   	}
                	catch(Exception e)
                	{
                		log.error("Failed to parse pattern to keep " + filePatternsToKeepArr[i], e);
                	}   
                }
                Pattern[] filePatternsToKeepPatternsArr = 
                        (Pattern[])patterns.toArray(new Pattern[patterns.size()]);
		        scannerView.setFilePatternsToKeep( filePatternsToKeepPatternsArr );
            }
        }
        scannerView.setAvailableScannerLogs(availableScannerLogs);
        
        scannerView.setLogEntryPoint(conf.getLogEntryPoint());
		// Advances the scanner view; everything after reads its result through the list view's
		// root node or through scannerView.getData().
		scannerView.doNext();
        
		// A cancelled run with runListView set falls through to the else branch, so its scan data
		// is still merged into info.
		if (runListView && !isCancel())
		{
			if (cancel)
			{
				currentViewControl = null;
				return;
			}
	
			// Switching to the list view: position, status text and status handler all follow this
			// view from here on.
			position = 2;
			status.setCurrentStatus("Creating folders and logs");
			WizardListViewControl listView = (WizardListViewControl) builder.getControler().getWizardViewControlByPosition(position, true);
			currentViewControl = listView;
			if (listView.getStatus() != null)
				status.setStatusHandler(new DefaultJobStatusHandler(listView.getStatus()));
			else
				status.setStatusHandler(null);
	
	        WizardNode rootNode = listView.getRootNode();
	        
	        // Each comma-separated entry is a regex that hideDir matches against a whole folder
	        // name. An empty string still splits into one empty entry, so it triggers condensing
	        // but only hides nodes with an empty name.
	        String dirsToHideStr = conf.getDirectoriesToHide();
	        String[] dirsToHide = (String [])null;
	        if (dirsToHideStr != null)
	        {
	        	dirsToHide = dirsToHideStr.split(",");
	        }
	        
	        if (conf.isCondenseTree() || (dirsToHide != null && dirsToHide.length > 0))
	        	condenseNodes(null, rootNode, conf.isCondenseTree(), dirsToHide);
	        
	        // Runs after condensing so that selection, audit and application tagging reach the
	        // nodes that remain in the reshaped tree.
	        updateNode(rootNode, scanPath, conf.getScanConfApplications());
	        
	        Module parent = null;
	    	// If the parent module lookup fails, run returns without advancing the list view and
	    	// leaves currentViewControl set.
	    	try
	    	{
	    		parent = mgmt.getModuleFromId(getParentModuleId());
	    	}
	    	catch (IOException e)
	    	{
	    		log.error("Failed to fetch module " + getParentModuleId(), e);
	    		return;
	    	}
	    	rootNode.setValue(parent);
			
			
			// A non-empty nodeName puts a new selected module between the root and its former
			// children, so the scanned tree sits under one named module.
			if (nodeName != null && nodeName.length() > 0)
			{
				WizardModuleNode nodeRootModule= new WizardModuleNode();
				nodeRootModule.setName(nodeName);
				nodeRootModule.setSelected(true);
				nodeRootModule.setOverrideExistingModule( true );
				
				List rootChildren = rootNode.getChilds();
				if (rootChildren != null)
				{
					WizardNode child;
					for (int i = 0; i < rootChildren.size(); i++)
					{
						child = (WizardNode)rootChildren.get(i);
						nodeRootModule.addChild(child);
						rootNode.removeChild(child);
					}
				}
				rootNode.addChild(nodeRootModule);
			}
			
			if (cancel)
			{
				currentViewControl = null;
				return;
			}
	
			// Reached only when no cancel was seen after the tree was prepared; currentViewControl
			// is cleared afterwards so a later stop has nothing to stop.
			listView.doNext();
			
			currentViewControl = null;
		}
		else
		{
	        // Only a WizardScannerConsumptionInfo receives the scanned data; with any other info
	        // the result is not passed on.
	        if (info instanceof WizardScannerConsumptionInfo)
	        {
	        	WizardScannerConsumptionInfo scannerConsumptionInfo = (WizardScannerConsumptionInfo)info;
	        	scannerConsumptionInfo.mergeNode(scannerView.getData());
	        }
		}
    }
	
	/**
	 * Sets the flag first, so run's next check exits even if stopping the view returns early.
	 */
	public void stop()
	{		
		cancel();
			
		if (currentViewControl != null)
			currentViewControl.stop(true);
	}
	
	
	
	/**
	 * Reshapes the tree of module nodes in place; log nodes are never descended into. With
	 * condenseTree, a module whose only child is a module is replaced in its parent by that child,
	 * and the check repeats on the child. For example, P→a→b→c, where c has two children, becomes
	 * P→c. A node whose name matches a hide pattern is removed and its children are lifted into
	 * its parent. The root, passed with a null parent, is never removed.
	 */
	protected void condenseNodes(WizardNode parent, WizardNode node, boolean condenseTree, String[] dirsToHide)
	{
		List children;
		int i;
		WizardNode child;
		if (node instanceof WizardModuleNode)
		{
			WizardModuleNode moduleNode = (WizardModuleNode)node;
			children = moduleNode.getChilds();
			if (children != null)
			{
				// When condenseTree is set, a single-child node is never tested against the hide
				// patterns. If that single child is not a module, the branch stops there without
				// descending.
				if (condenseTree && children.size() == 1 && parent != null)
				{ 
					child = (WizardNode)children.get(0);
					if (child instanceof WizardModuleNode)
					{ 
						parent.removeChild(node);
						parent.addChild(child);
						
						condenseNodes(parent, child, condenseTree, dirsToHide);
					}
				}
				else
				{
					if (parent != null && dirsToHide != null && hideDir(moduleNode, dirsToHide))
					{
						parent.removeChild(node);
						for (i = 0; i < children.size(); i++)
						{
							child = (WizardNode)children.get(i);
							parent.addChild(child);
							if (child instanceof WizardModuleNode)
							{
								condenseNodes(parent, child, condenseTree, dirsToHide);
							}
						}
					}
					else
					{
						for (i = 0; i < children.size(); i++)
						{
							child = (WizardNode)children.get(i);
							if (child instanceof WizardModuleNode)
							{
								condenseNodes(node, child, condenseTree, dirsToHide);
							}
						}
					}
				}
			}
		}
			
	}
	
	


	//folder name pattern to hide
	protected boolean hideDir(WizardNode node, String[] dirsToHide)
	{
		boolean hide = false;
		if (dirsToHide != null)
		{
			for (int i = 0; i < dirsToHide.length; i++)
				if (Pattern.matches(dirsToHide[i], node.getName()))
					return true;
		}
				
		return hide;
	}
	
	
	/**
	 * Starts the recursive walk with no inherited application.
	 */
	public void updateNode(WizardNode node, String scanPath, ScanConfApplications scanConfApps)
	{
		updateNode(node, scanPath, scanConfApps, null);
	}

	

	/**
	 * Marks each node in the subtree as selected, audited and not saved by update. Module nodes
	 * are also tagged with an application looked up from their path relative to scanPath. With
	 * scanPath "C:\logs" and node ID "C:\logs\web\a1", the lookup uses "/web/a1". An application
	 * is recorded only where it differs from the one inherited from the parent, and descendants
	 * inherit it.
	 */
	public void updateNode(WizardNode node, String scanPath, ScanConfApplications scanConfApps, String parentNodeApplication)
	{
			node.setSelected(true);
			node.setDoAudit(true);
			
			node.setSaveByUpdate(false);
			if (node instanceof WizardModuleNode)
			{
				String appName = null;
				String appGroupName = null;
				if (scanConfApps != null)
				{
					String path = node.getID();
		            if (path != null)
		            {
		                // Backslashes in both paths are turned into slashes before the prefix
		                // test, so Windows and slash paths compare alike.
		                path = ZalmerioUtil.replaceAll( path, "\\", "/" );
		                if (scanPath != null)
		                {
		                    scanPath = ZalmerioUtil.replaceAll( scanPath, "\\", "/" );
		                    if (path.startsWith(scanPath))
		                        path = path.substring(scanPath.length());
		                }
		            }
					appName = scanConfApps.getApplicationFromName(path);
					if (appName != null && (parentNodeApplication == null || !appName.equals(parentNodeApplication)))
					{
						appGroupName = scanConfApps.getApplicationGroupFromName(path);
						// Group and application ids are the lowercased names, so names that differ
						// only in case share one metadata entry. An empty or null group name means
						// no group.
						String appGroupId = appGroupName != null && appGroupName.length() > 0 ? appGroupName.toLowerCase() : null;
						MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
						MetaData group = null;
						if (appGroupId != null)
						{
							// Metadata is created and saved only when no entry with that id
							// exists; an existing entry is reused as it is.
							group = metaDataMgr.getMetaData(appGroupId);
							if (group == null)
							{
								group = new MetaData();
								group.setSystemMetaData(true);
						        group.setId(appGroupId);
						        group.setName( appGroupName );
						        metaDataMgr.saveMetaData( group );
							}
						}
						
						String appId = appName.toLowerCase();
						MetaData metaData = metaDataMgr.getMetaData(appId);
						if (metaData == null)
						{
							metaData = new MetaData();
							metaData.setSystemMetaData(true);
					        metaData.setId(appId);
					        metaData.setName( appName );
					        metaDataMgr.saveMetaData( metaData );
						}
						
						if (group != null)
						{
							// The application is linked to its group only when a group id was
							// derived.
							metaDataMgr.addXplgObjMetaData("MetaData", appId, appGroupId, true);
						}
						
						node.setApplicationId(appId);
						parentNodeApplication = appName;
					}
					else
						appName = parentNodeApplication;
				}
				WizardModuleNode moduleNode = (WizardModuleNode)node;
				moduleNode.setOverrideExistingModule( true );
			}
			else if (node instanceof WizardLogNode)
			{
				((WizardLogNode)node).setOverrideExistingLog( true );
				((WizardLogNode)node).setDeleteExistingLogIfNoDataExists( true );
			}
			// Children receive the slash-normalised scanPath and the application set at this
			// level, if any.
			for (int i = 0; i < node.getChildsCount(); i++)
			{
				updateNode(node.getChildAt(i), scanPath, scanConfApps, parentNodeApplication);	
			}
	}

	
    public DefaultWizardBuilder getBuilder() {
        return builder;
    }


    public void setBuilder(DefaultWizardBuilder builder) {
        this.builder = builder;
    }


    public String getScanPath() {
        return scanPath;
    }


    public void setScanPath(String scanPath) {
        this.scanPath = scanPath;
    }


    public String getHost() {
        return host;
    }


    public void setHost(String host) {
        this.host = host;
    }


	public Account getAccount() {
		return account;
	}


	public void setAccount(Account account) {
		this.account = account;
	}


	public ScanConfiguration getConf() {
		return conf;
	}


	public void setConf(ScanConfiguration conf) {
		this.conf = conf;
	}


	public String getNodeName() {
		return nodeName;
	}


	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}


	public FilterCollection getTimeRule() {
		return timeRule;
	}


	public void setTimeRule(FilterCollection timeRule) {
		this.timeRule = timeRule;
	}


	public String getParentModuleId() {
		return parentModuleId;
	}


	public void setParentModuleId(String parentModuleId) {
		this.parentModuleId = parentModuleId;
	}


	public String getScanRoot() {
		return scanRoot;
	}


	public void setScanRoot(String scanRoot) {
		this.scanRoot = scanRoot;
	}


	public int getPosition() {
		return position;
	}


	public void setPosition(int position) {
		this.position = position;
	}



	public boolean isRunListView() {
		return runListView;
	}


	public void setRunListView(boolean runListView) {
		this.runListView = runListView;
	}


	public HashMap getAvailableScannerLogs() {
		return availableScannerLogs;
	}


	public void setAvailableScannerLogs(HashMap availableScannerLogs) {
		this.availableScannerLogs = availableScannerLogs;
	}


	public boolean isCancel() {
		return cancel;
	}


	public void cancel() {
		this.cancel = true;
	}
	
	public JobStatus getStatus() {
		return status;
	}


	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	/**
	 * Status of the view control run is driving, or null between stages; it feeds the handler that
	 * init installs.
	 */
	protected JobStatus getRunnerStatus()
	{
		if (currentViewControl != null)
			return currentViewControl.getStatus();
		else
			return null;
	}
	
	/**
	 * Forwards only the status text; position and total size are reported as 0, so no progress
	 * fraction comes from it.
	 */
	public class WizardScannerJobStatusHandler implements JobStatusHandler
	{
		public String getCurrentStatus() 
		{
			JobStatus vcStatus = getRunnerStatus();
			
			return vcStatus != null ? vcStatus.getCurrentStatus() : null;
		}

		public long getPosition() 
		{
			return 0;
		}

		public long getTotalSize() 
		{
			return 0;
		}
	}
}
