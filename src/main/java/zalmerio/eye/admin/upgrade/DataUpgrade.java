/*
 * Migrates stored configuration to newer formats along two separate paths. For per-log files,
 * runUpdate parses a file and asks checkForUpdate whether its version is 2.1 or older. If so,
 * doUpdate rebuilds the old log or merge-log element through the builders, and saveXML writes it
 * back under a fresh root. For the main configuration element, upgradeBasicConfiguration calls
 * updateConfiguration. In cluster mode that method holds a file lock, may first refresh the
 * external configuration from the install location when the packaged build number is newer, and
 * then runs the version steps from 2.6 upward. The static version constants are the shared
 * comparison points for both paths.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.DataUpgradeModel;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.admin.builders.MergedLogBrowserBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.managment.ZalmerioVersion;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;

/**
 * Upgrades stored configuration. It turns 2.1 log files into the 2.2 format, steps the main Zalmerio
 * element up to 4.3, and copies shipped files into the configuration directory when the build
 * changes.
 */
public class DataUpgrade implements DataUpgradeModel
{	
	/**
	 * Shared class logger; most copy, backup and extraction failures below are logged here and not
	 * rethrown.
	 */
	private static Logger log = Logger.getLogger(DataUpgrade.class);
	
    /**
     * Fixed version points that this class uses only through compareTo: ver2_1 bounds the per-log
     * migration, and the rest select the steps of the main-element chain.
     */
    public static final ZalmerioVersion ver2_1 = 
        ZalmerioVersion.createZalmerioVersion("2.1");
    
    public static final ZalmerioVersion ver2_6 = 
            ZalmerioVersion.createZalmerioVersion("2.6");
    
    public static final ZalmerioVersion ver2_8 = 
        ZalmerioVersion.createZalmerioVersion("2.8");
    
    public static final ZalmerioVersion ver3_0 = 
        ZalmerioVersion.createZalmerioVersion("3.0");
    
    public static final ZalmerioVersion ver3_5 = 
        ZalmerioVersion.createZalmerioVersion("3.5");
    
    public static final ZalmerioVersion ver3_7 = 
        ZalmerioVersion.createZalmerioVersion("3.7");
    
    public static final ZalmerioVersion ver4_0 = 
        ZalmerioVersion.createZalmerioVersion("4.0");
    
    public static final ZalmerioVersion ver4_2 = 
        ZalmerioVersion.createZalmerioVersion("4.2");
    
    public static final ZalmerioVersion ver4_3 = 
        ZalmerioVersion.createZalmerioVersion("4.3");

    /* (non-Javadoc)
     * @see zalmerio.config.DataUpgradeModel#checkForUpdate(org.w3c.dom.Element)
     */
    public boolean checkForUpdate(Element XplElem)
    {
      // Under DOM rules a missing attribute reads as an empty string, and that is what reaches
      // createZalmerioVersion.
      String version = XplElem.getAttribute("version");
      ZalmerioVersion currVer = ZalmerioVersion.createZalmerioVersion(version);       
      // update needed if the data version is 2.1 or older
      if (ver2_1.compareTo(currVer) >= 0)
        return true;
      else
        return false;
    }
    
    /* (non-Javadoc)
     * @see zalmerio.config.DataUpgradeModel#doUpdate(org.w3c.dom.Element, java.lang.String)
     */
    public void doUpdate(Element XplElem , String fileName) throws Exception
    {
      Element elem =  null;
      String version = XplElem.getAttribute("version");
      ZalmerioVersion currVer = ZalmerioVersion.createZalmerioVersion(version);
      log.info("Doing Update for log" + " - version =  " + version + " , path = " + fileName);
      // Same bound as checkForUpdate, so calling this on a newer file leaves elem null and saves
      // nothing.
      if (ver2_1.compareTo(currVer) >= 0 )
      {	
    	NodeList list = XplElem.getChildNodes() ;
    	// Takes the child node at index 1, not 0, and casts it to Element; if that node is not an
    	// element the cast throws ClassCastException.
    	Element oldElem = (Element)list.item(1) ;
        // Means that even the update for 2_1->2_2 was already installed 
    	if(oldElem.getTagName().equals("DataBrowsingManager"))
    	  elem = oldElem ;
    	else
    	  elem = update2_1To2_2(oldElem) ;
      }
      // Only a rebuilt or already-migrated element is saved, and it replaces the content at
      // fileName; a null from update2_1To2_2 leaves the file untouched.
      if (elem != null) 
      {
	      File f = new File(fileName) ;
	      f.exists();
	      saveXML(elem, fileName) ;
      }
    }	
  
    public Element update2_1To2_2(Element elem) throws Exception
    {
      // Dispatches on the old element's tag; any tag other than the two handled ones yields null,
      // which doUpdate treats as nothing to save.
      String tagName = elem.getTagName();
      if (tagName.equals("LogBrowsingManager"))
        return update2_1To2_2Log(elem);
      else if (tagName.equals("MergeLogBrowser"))
        return update2_1To2_2MergeLog(elem);
      else
        return null;
    }
    
    // rebuild a 2.1 log element as a 2.2 log configuration
    private Element update2_1To2_2Log(Element elem) throws Exception
    {
    	log.info("update log from 2.1 to 2.2") ;
    	// Copies the flat 2.1 attributes into the builder; an absent attribute arrives as an empty
    	// string, not null.
    	SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder() ;
      	builder.setName(elem.getAttribute("name"));
		builder.setID(elem.getAttribute("id"));
		builder.setLogDescription(elem.getAttribute("description"));    	  
      	builder.setRecordPattern(elem.getAttribute("zalmerio_pattern"));
      	builder.setDefaultLeap(elem.getAttribute("default_leap"));
    	builder.setTimeZoneId(elem.getAttribute("time_zone"));
    	
    	// The log directory and the file-name pattern sit in the first NameExpression and its
    	// first Pattern child. If either is missing, item(0) returns null and the next call throws
    	// NullPointerException, which aborts the migration.
    	Element dirElem = (Element)elem.getElementsByTagName("NameExpression").item(0) ;
    	builder.setLogsDirectory(dirElem.getAttribute("dir")) ;
    	Element dirPatElem = (Element)dirElem.getElementsByTagName("Pattern").item(0) ;
    	builder.setLogsFileNamePattern(dirPatElem.getAttribute("ZalmerioPattern")) ;
    	// All setters run before updateBuilder, and the manager is fetched only after it.
    	builder.updateBuilder(); 
    	LogBrowsingManager lbm= builder.getLogBrowserManager();
        Element maskElem =  (Element)elem.getElementsByTagName("RecordMask").item(0);
        lbm.getRecordMask().setConfiguration(maskElem);
        
        Element custElem = (Element)elem.getElementsByTagName("CustomizationManager").item(0) ;
        
        lbm.getCustomizationManager().setConfiguration(custElem);
        Element filterElem = (Element)elem.getElementsByTagName("FilterManager").item(0) ;
        
        // The filter configuration is handed the record mask, so the mask must already be
        // configured, as it is two steps above.
        lbm.getFilterManager().setConfiguration(filterElem,lbm.getRecordMask());
        // The new configuration is built in the old element's own document; saveXML later imports
        // it into a new one.
        return lbm.getConfiguration(elem.getOwnerDocument()) ;
        
    }
    
    // rebuild a 2.1 merge log element as a 2.2 merge log configuration
    private Element update2_1To2_2MergeLog(Element elem ) throws Exception
    {
    	log.info("update merge log from 2.1 to 2.2") ;
    	MergedLogBrowserBuilder builder = new MergedLogBrowserBuilder();
    	builder.setName(elem.getAttribute("name"));
		builder.setID(elem.getAttribute("id"));
		builder.setLogDescription(elem.getAttribute("description"));      	
    	builder.setTimeZoneId(elem.getAttribute("time_zone"));
    	// Each MergeLogData element contributes its logId, in document order; with none, an empty
    	// array is passed to the builder.
    	NodeList list = elem.getElementsByTagName("MergeLogData") ;
    	int count = list.getLength() ;
    	String[] ids = new String[count] ;
    	for (int i = 0 ; i < count ; i++)
    		ids[i] = ((Element)list.item(i)).getAttribute("logId") ;
    	builder.setLogsToMergeIds(ids);
    	// set the descriptors manually
    	list = elem.getElementsByTagName("RecordDescriptor");
    	count = list.getLength() ;
    	// One descriptor per RecordDescriptor. For example, a RecordDescriptor with children
    	// logId="a" indexAtlog="0" and logId="b" indexAtlog="3" becomes a descriptor mapping a to
    	// 0 and b to 3.
    	MergeDescriptor[] descriptors =  new MergeDescriptor[count] ;
	    for (int i = 0 ; i < count ; i++)
	    {
	    	descriptors[i] = new MergeDescriptor() ;
	    	NodeList singleList = ((Element)list.item(i)).getElementsByTagName("SingleRecordDescriptor") ;
	    	int singleCount = singleList.getLength() ;
	    	for (int j = 0 ; j < singleCount ; j++)
	    	{
	    		Element singleElem = (Element)singleList.item(j) ;
	    		// indexAtlog must be a decimal integer; otherwise parseInt throws
	    		// NumberFormatException and the whole migration fails.
	    		descriptors[i].setLogMappingToRecord(singleElem.getAttribute("logId"),Integer.parseInt(singleElem.getAttribute("indexAtlog"))) ;
	    	}
	    }
	    builder.updateBuilder();
	    MergedLogBrowserManager lbm = builder.getMergeLogBrowser();
	    // The descriptors are attached after updateBuilder, directly on the built manager's
	    // indexing, so the builder never sees them.
	    MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(lbm);
	    indexing.setDescriptors(descriptors);
	        	
    	// Mask, customization and filter are restored in the same order as for a simple log, for
    	// the same reason: the filter needs the configured mask.
    	Element maskElem =  (Element)elem.getElementsByTagName("RecordMask").item(0) ;
        lbm.getRecordMask().setConfiguration(maskElem) ;

        Element custElem = (Element)elem.getElementsByTagName("CustomizationManager").item(0) ;      	
        lbm.getCustomizationManager().setConfiguration(custElem) ;
        
        Element filterElem = (Element)elem.getElementsByTagName("FilterManager").item(0) ;
        lbm.getFilterManager().setConfiguration(filterElem,lbm.getRecordMask()) ;
        return lbm.getConfiguration(elem.getOwnerDocument()) ;
    }
    
    /**
     * Save XML the creates Zalmerio Element and saves it on the given File.
     * @param elem 	NEW ZALMERIO ELEMENT
     */    
    public void saveXML(Element elem , String file ) throws Exception
    {
 	  // A new administrator supplies a fresh root element in its own document, which becomes the
 	  // saved file's root.
 	  SiteAdministrator admin = new SiteAdministrator() ;
 	  Element rootElem = admin.createZalmerioElement() ;
      // importNode makes a deep copy owned by the root's document; appending a node that belongs
      // to another document would throw a DOM WRONG_DOCUMENT_ERR.
      rootElem.appendChild(rootElem.getOwnerDocument().importNode(elem,true)) ;
      // The root is made the document element only after its child is in place, and then the whole
      // document is passed to saveXml with the target path.
      rootElem.getOwnerDocument().appendChild(rootElem) ;
      admin.saveXml(rootElem.getOwnerDocument() , file) ;
    }
    
      
    public boolean runUpdate(File f) throws Exception
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // These features keep external general and parameter entities out of the parsed tree, and
      // the next call leaves entity references unexpanded.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(f);
      // Assumes the first child of the document is an element; a leading comment or processing
      // instruction makes this cast throw.
      Element e = (Element)doc.getFirstChild();
      
      boolean chk = checkForUpdate(e);
      if (chk)
        doUpdate(e, f.getAbsolutePath() );
        
      // The returned flag says whether an update was attempted, not whether doUpdate actually
      // saved anything.
      return chk;
    }

    /**
	 * Upgrade the configuration, logging any failure.
	 */	
	public void upgradeBasicConfiguration(Element zalmerioElem)
	{
		// Catching Throwable means no failure in the upgrade chain reaches the caller, including
		// NumberFormatException from build parsing and Errors; each one is logged here.
		try {
			updateConfiguration(zalmerioElem);
		}
		catch (Throwable t)
		{
			log.error("failed to update configuraion", t);
		}		
	}
	
	public void updateConfiguration(Element zalmerioElem)
	{
		String clusterUrl = zalmerioElem.getAttribute("cluster");
		// Only the literal value "true" turns on cluster mode; a missing attribute reads as "" and
		// means no locking.
		boolean isCluster = (clusterUrl != null && clusterUrl.equals("true"));
		ZalmerioFileLock zalmerioFileLock = null;
		try {			
			// if cluster, get a lock
			if (isCluster)
			{
				// All nodes share one lock file under the root path, so only one node at a time
				// runs the upgrade.
				String lockFile = Configuration.ZALMERIO_ROOT_PATH + "conf/dataUpgrade.lock";
				zalmerioFileLock = new ZalmerioFileLock( lockFile);				
				boolean lockFileCreated = zalmerioFileLock.createFileLock();
				if (!lockFileCreated)
				{
					// After the first failed attempt, releaseFileLock is called before polling
					// starts.
					zalmerioFileLock.releaseFileLock();
					// retry for up to 5 minutes
					long start = System.currentTimeMillis();
					// Polls once a second until the lock is created or 300000 ms (5 minutes) pass,
					// which is about 300 attempts.
					while (!lockFileCreated && (System.currentTimeMillis() - start) < 300000)
					{
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {}
						lockFileCreated = zalmerioFileLock.createFileLock();
					}
					if (!lockFileCreated)
					{
						log.error("Failed to lock data upgrade");
						zalmerioFileLock.releaseFileLock();
						// Nulling the lock makes the finally block skip its release and its
						// lock-file delete, so a node that never got the lock does not remove the
						// file another node holds.
						zalmerioFileLock = null;
						return;
					}
				}					
			}
			
			boolean needToUpdate = true;
			// With external configuration, a false result (packaged build not newer than the
			// stored one) skips the whole version chain.
			if (Configuration.isExternalConf())
				needToUpdate = updateExternalConfiguration(zalmerioElem); 			
			
			if (needToUpdate)
			{
				String version = zalmerioElem.getAttribute("version");
				// A null or empty version attribute yields null, and then no version step runs.
				ZalmerioVersion currVer = version != null && version.length() != 0 ?
						ZalmerioVersion.createZalmerioVersion(version) : null;
				
				if (currVer != null)
				{
					// The 2.6 and 2.8 steps do not advance currVer, so each runs only when the
					// stored version equals it exactly. From 3.0 on, each step advances currVer,
					// so a 3.0 configuration goes through every later step in one call.
					if (ver2_6.compareTo(currVer) == 0)
					{
						upgrade2_6To2_8(zalmerioElem);
					}
					
					if (ver2_8.compareTo(currVer) == 0)
					{
						upgrade2_8To3_0(zalmerioElem);
					}
					
					if (ver3_0.compareTo(currVer) == 0)
					{
						upgrade3_0To3_5(zalmerioElem);
						// currVer moves forward even when the step skipped its backup and version
						// rewrite, so the following steps still run.
						currVer = ver3_5;
					}
					
					if (ver3_5.compareTo(currVer) == 0)
					{
						upgrade3_5To3_7(zalmerioElem);
						currVer = ver3_7;
					}
					
					if (ver3_7.compareTo(currVer) == 0)
					{
						upgrade3_7To4_0(zalmerioElem);
						currVer = ver4_0;
					}
					
					if (ver4_0.compareTo(currVer) == 0)
					{
						upgrade4_0To4_2(zalmerioElem);
						currVer = ver4_2;
					}
					
					if (ver4_2.compareTo(currVer) == 0)
					{
						upgrade4_2To4_3(zalmerioElem);
						currVer = ver4_3;
					}				
				}
			}	
		}
		finally {
			// if cluster, release the lock
			if (isCluster && zalmerioFileLock != null)
			{				
				zalmerioFileLock.releaseFileLock();
				// The lock file is deleted after release so the next node can create it again; a
				// failed delete is only logged.
				File f = new File(zalmerioFileLock.getFileName());
				if (!f.delete())
				{
					log.error("failed to delete lock file " + f.getAbsolutePath());
				}
			}	
		}
	}
	
	protected void upgrade2_6To2_8(Element zalmerioElem)
	{
		if (log.isInfoEnabled())
			log.info("do upgrade from 2.6 to 2.8");
		
		// > add to permission for All group a reference 
		// to conf/general/perms/TransactionExpoPerms.xml
		// and conf/general/perms/SearchEnginePerms.xml
		
		Document doc = zalmerioElem.getOwnerDocument();
		// Each lookup is guarded, so a configuration without SecurityConfig or its Permissions
		// element is left as it is.
		Element secElem = XMLUtil.getElementByTagName(zalmerioElem, "SecurityConfig");
		if (secElem != null)
		{
			Element permElem = XMLUtil.getElementByTagName(secElem,"Permissions");
			if (permElem != null)
			{
				// The first nested Permissions element found by the helper is taken as the current
				// "All" group and is replaced whole.
				Element allPermElem = XMLUtil.getElementByTagName(permElem, "Permissions");
											
				// The new "All" group holds three references, in this order: the general, search
				// engine and transaction perms files.
				Element e =  doc.createElement("Permissions");
				e.setAttribute("name", "All");
				e.setAttribute("displayName", "All");
				
				Element e1 = doc.createElement("Permissions");
	            e1.setAttribute("ref","conf/general/perms/ZalmerioPerms.xml");
	            e.appendChild(e1) ;                    
	            e1 = doc.createElement("Permissions");
	            e1.setAttribute("ref","conf/general/perms/SearchEnginePerms.xml");
	            e.appendChild(e1) ;
	            e1 = doc.createElement("Permissions");
	            e1.setAttribute("ref","conf/general/perms/TransactionExpoPerms.xml");
	            e.appendChild(e1) ;
	            
	            // Replacing instead of editing drops any other children of the old group. Nothing
	            // here saves the document; only the in-memory DOM changes.
	            if (allPermElem != null)
	            	permElem.replaceChild(e, allPermElem);
	            else
	            	permElem.appendChild(e);
			}			
		}		

		// delete the servlet container work directory
		File f = new File(Configuration.ZALMERIO_ROOT_PATH + "ServletContainer/work/Catalina/localhost/logeye");
		// Removing the servlet container's work directory makes it rebuild that content; a delete
		// failure is logged and the step goes on.
		if (f.exists())
		{
			try {
				FileUtil.deleteFile(f);
			}
			catch (Exception e)
			{		
				log.error("Failed to delete work directory", e);
			}
		}
	}
    
	/**
	 * Upgrade configuration from 2.8 to 3.0<br>
	 * The logic include copy all the conf files to a new external configuration directory
	 * 
	 * @param zalmerioElem
	 */
	protected void upgrade2_8To3_0(Element zalmerioElem)
	{
		// Without external configuration there is nothing to copy, so the step returns at once.
		if (!Configuration.isExternalConf())
			return;
		
		if (log.isInfoEnabled())
			log.info("do upgrade from 2.8 to 3.0");
		
		// The license resource on the class path is used only to find where the installed files
		// live.
		URL url = Configuration.class.getClassLoader().getResource("license.lic");
		String path = null;
		File dir = null;
		File target = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
		if (url != null)
		{
			try
			{
				// Decoding turns escapes such as %20 back into characters; if decoding fails, the
				// raw URL path is used.
				path = URLDecoder.decode(url.getPath(),"UTF-8");				
			}
			catch (Exception e) {
				path = url.getPath();
			}			
		}
		File tmpDir = null;
		if (url != null)
		{
			if (Configuration.isWar())
			{			
				// read root to WEB-INF
				int index = path.indexOf("classes");
				if (index > -1)
				{
					path = path.substring(0 , index);
					File f = new File(path) ;
					// An unpacked WEB-INF directory on disk is used directly; otherwise the path
					// is treated as pointing inside a war archive.
					if (f.exists() && f.isDirectory())
					{
						if (!f.exists() || !f.isDirectory())
							return;
						dir = f.getAbsoluteFile();
					}
					else
					{
						// this is war , extract files to temp location
						int index1 = path.indexOf(".war");
						if (index1 >= 0)
						{
							// Adding 4 keeps the ".war" suffix. For example, /srv/app.war/WEB-INF/
							// becomes /srv/app.war.
							File warFile = new File(path.substring(0 , index1 + 4));
							if (!warFile.exists())
								return;
							try {
								tmpDir = new File(warFile.getParentFile() , "xplgConfTemp");
								// A leftover temp directory next to the war is removed first, and
								// a missing one is created.
								if (tmpDir.exists())
								{
									FileUtil.deleteFile(tmpDir);
								}
								else
									tmpDir.mkdirs();
								
								// extract conf from WEB-INF
								Configuration.extractWarToLocation(tmpDir, warFile, new String[]{"web-inf/conf"}, null);
								// The extracted folder is looked for as WEB-INF first, then as
								// lower-case web-inf.
								dir = new File(tmpDir,"WEB-INF").getAbsoluteFile();
								if (!dir.exists())
									dir = new File(tmpDir,"web-inf").getAbsoluteFile();								
							}
							catch (Exception e)
							{
								log.error("failed to extract war", e); 
							}
						}
					}
				}
			}
			else
			{
				// Outside a war, the directory holding the license resource is the source root.
				// For example, /opt/inst/license.lic gives /opt/inst/.
				int index = path.indexOf("license");
				if (index > -1)
				{
					path = path.substring(0 , index);
					File f = new File(path) ;
					if (f.exists() && f.isDirectory())
					{
						dir = f.getAbsoluteFile();
					}
				}
			}
			
			// When no source root was found, the temp directory is cleaned up and the step returns
			// without copying anything.
			if (dir == null || !dir.exists())
			{
				// remove tmp dir
				if (tmpDir != null && tmpDir.exists())
				{
					try 
					{
						FileUtil.deleteFile(tmpDir);
					}
					catch (Exception e)
					{
						log.error("failed to remove temp dir " + tmpDir.getAbsolutePath());
					}
				}
				return;
			}
			
			// A mix of files and directories, relative to both roots; entries missing from the
			// source are skipped by the copy helper.
			String[] dirsToInclude = new String[]{
					"conf/general/Zalmerio.xml",
					"conf/general/computationConfig.xml",
					"conf/general/indexing.xml",
					"conf/general/log4jZalmerio.properties",
					"conf/general/statComputeConfig.xml",
					"conf/general/supportManager.xml",
					"conf/general/zalmerioSqlConverters.xml",
					"conf/general/applicationComponents.xml",
					"conf/general/messages",
					"conf/general/xpoDrivers.xml",
					"reports/computation/logs",
					"reports/statistics",
					"reports/statistics/data",
					"reports/system/Anomaly/conf",
					"reports/system/Anomaly/data",
					"reports/system/HealthSummary/conf",
					"reports/system/HealthSummary/data",
					"reports/system/Statistics/conf",
					"reports/system/Statistics/data",
					// bin
					"bin/restart.xml",
					"bin/EventViewer.dll",
					"bin/sfc_w2k.dll",
					"bin/sfc_w9x.dll",
					"bin/sfc_wnt.dll",
					// set directories
		     		"conf/general/ssh",
		     		"conf/functions",
		     		"conf/general/settings",
		     		"conf/usersEnv",
		     		"conf/scripts"		     		
					};
			// Both paths get a trailing "/" because the helper joins source and include by plain
			// string concatenation. Without it, /opt/inst and conf/general would give
			// /opt/instconf/general.
			setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/" , 
					target.getAbsolutePath() + "/" , 
					dirsToInclude);
						
			// remove tmp dir
			if (tmpDir != null && tmpDir.exists())
			{
				try 
				{
					FileUtil.deleteFile(tmpDir);
				}
				catch (Exception e)
				{
					log.error("failed to remove temp dir " + tmpDir.getAbsolutePath());
				}
			}
		}		
	}
	
	/**
	 * Upgrade configuration from 3.0 to 3.5
	 * 
	 * @param zalmerioElem
	 */	
	protected void upgrade3_0To3_5(Element zalmerioElem)
	{
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,null, "CHANGE", "data upgrade", "CONFIGURATION", "do upgrade from 3.0 to 3.5");
		File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio.xml").getAbsoluteFile();
		File target3_0 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio3_0.xml").getAbsoluteFile();
		// The backup file doubles as a marker. The version attribute is rewritten only while
		// Zalmerio3_0.xml does not exist, so a rerun leaves Zalmerio.xml alone. Copying comes first so
		// the backup holds the pre-upgrade content, and if the copy throws the version is not
		// changed.
		if (target.exists() && !target3_0.exists())
		{
			try {
				FileUtil.copy(target, target3_0, false);
				Document doc = zalmerioElem.getOwnerDocument();
				if (doc != null)
				{
					zalmerioElem.setAttribute("version", "3.5");
					XMLUtil.saveXml(doc, target);
				}
			}
			catch (Exception e) {
				log.error("Failed to backup zalmerio xml", e);
			}
		}
	}
	
	/**
	 * Upgrade configuration from 3.5 to 3.7
	 * 
	 * @param zalmerioElem
	 */	
	protected void upgrade3_5To3_7(Element zalmerioElem)
	{
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,null, "CHANGE", "data upgrade", 
				"CONFIGURATION", "do upgrade from 3.5 to 3.7");
		File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio.xml").getAbsoluteFile();
		File target3_5 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio3_5.xml").getAbsoluteFile();
		// Same backup-then-bump rule as the 3.0 step, with Zalmerio3_5.xml as the marker.
		if (target.exists() && !target3_5.exists())
		{
			try {
				FileUtil.copy(target, target3_5, false);
				Document doc = zalmerioElem.getOwnerDocument();
				if (doc != null)
				{
					zalmerioElem.setAttribute("version", "3.7");
					XMLUtil.saveXml(doc, target);
				}
			}
			catch (Exception e) {
				log.error("Failed to backup zalmerio xml", e);
			}
		}
		// The 3.5 to 3.7 data pass runs on every call of this step, whether or not the backup
		// branch ran.
		DataUpgrade3_5To3_7 upgrader = new DataUpgrade3_5To3_7();
		upgrader.doUpgrade();
	}
	
	/**
	 * Upgrade configuration from 3.7 to 4.0
	 * 
	 * @param zalmerioElem
	 */	
	protected void upgrade3_7To4_0(Element zalmerioElem)
	{
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,null, "CHANGE", "data upgrade", 
				"CONFIGURATION", "do upgrade from 3.7 to 4.0");
		File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio.xml").getAbsoluteFile();
		File target3_7 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio3_7.xml").getAbsoluteFile();
		// Same backup-then-bump rule as the earlier steps, with Zalmerio3_7.xml as the marker.
		if (target.exists() && !target3_7.exists())
		{
			try {
				FileUtil.copy(target, target3_7, false);
				Document doc = zalmerioElem.getOwnerDocument();
				if (doc != null)
				{
					zalmerioElem.setAttribute("version", "4.0");
					XMLUtil.saveXml(doc, target);
				}
			}
			catch (Exception e) {
				log.error("Failed to backup zalmerio xml", e);
			}
		}
		// As in the 3.7 step, this data pass runs regardless of the marker file.
		DataUpgrade3_7To4_0 upgrader = new DataUpgrade3_7To4_0();
		upgrader.doUpgrade();
	}
	
	/**
	 * Upgrade configuration from 4.0 to 4.2
	 * 
	 * @param zalmerioElem
	 */	
	protected void upgrade4_0To4_2(Element zalmerioElem)
	{
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,null, "CHANGE", "data upgrade", 
				"UPGRADE", "do upgrade from 4.0 to 4.2");
		File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio.xml").getAbsoluteFile();
		File target4_0 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio4_0.xml").getAbsoluteFile();
		// Zalmerio4_0.xml is the marker here; when it exists, the version attribute in the file is
		// not rewritten.
		if (target.exists() && !target4_0.exists())
		{
			try {
				FileUtil.copy(target, target4_0, false);
				Document doc = zalmerioElem.getOwnerDocument();
				if (doc != null)
				{
					zalmerioElem.setAttribute("version", "4.2");
					XMLUtil.saveXml(doc, target);
				}
			}
			catch (Exception e) {
				log.error("Failed to backup zalmerio xml", e);
			}
		}
		// Runs the 4.0 to 4.2 data pass unconditionally after the backup check.
		DataUpgrade4_0To4_2 upgrader = new DataUpgrade4_0To4_2();
		upgrader.doUpgrade();
	}
	
	/**
	 * Upgrade configuration from 4.2 to 4.3
	 * 
	 * @param zalmerioElem
	 */	
	protected void upgrade4_2To4_3(Element zalmerioElem)
	{
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,null, "CHANGE", "data upgrade", 
				"UPGRADE", "do upgrade from 4.2 to 4.3");
		File target = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio.xml").getAbsoluteFile();
		File target4_2 = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/Zalmerio4_2.xml").getAbsoluteFile();
		// Final step of the chain; it only backs up the file and rewrites the version, with no
		// separate data pass.
		if (target.exists() && !target4_2.exists())
		{
			try {
				FileUtil.copy(target, target4_2, false);
				Document doc = zalmerioElem.getOwnerDocument();
				if (doc != null)
				{
					zalmerioElem.setAttribute("version", "4.3");
					XMLUtil.saveXml(doc, target);
				}
			}
			catch (Exception e) {
				log.error("Failed to backup zalmerio xml", e);
			}
		}
	}
	
	/**
	 * Upgrade configuration to Build 1623
	 */
	protected void upgradeToBuild1623()
	{
		// Called only from updateExternalConfiguration, when the packaged build is newer and is
		// exactly 1623.
		DataUpgradeBuild1623 upgrader = new DataUpgradeBuild1623();
		upgrader.doUpgrade();	
	}
	
	protected void copyIndexingSchedulers()
	{
		File userSystemSchedulerFile = new File(
				DataUpgradeIndexingSchedulers.USER_SYSTEM_SCHEDULER_FILE);
		// The upgrader runs only while the user scheduler file is missing, so an existing user
		// copy is never replaced by this call.
		if (!userSystemSchedulerFile.exists()) {
			DataUpgradeIndexingSchedulers upgrader = new DataUpgradeIndexingSchedulers();
			upgrader.doUpgrade();
		}
	}
	
	protected void copySearchEngineConfiguration()
	{
		File userSearchEngineConfigurationFile = new File(
				DataUpgradeSearchEngineConfiguration.SEARCH_ENGINE_USER_FILE);
		// Same rule for the search engine configuration: it is written only when no user file
		// exists yet.
		if (!userSearchEngineConfigurationFile.exists()) {
			DataUpgradeSearchEngineConfiguration upgrader = new DataUpgradeSearchEngineConfiguration();
			upgrader.doUpgrade();
		}
	}
	
	/**
	 * Update or not the external configuration
	 * @param zalmerioElem
	 * @return true if there is something to upgrade
	 */
	protected boolean updateExternalConfiguration(Element zalmerioElem)
	{
		// Don't do it on runner node.
		if (Configuration.getInstance().isRunnerNode())
		{
			// On a runner node no files are copied, but true still lets the version chain run.
			return true;
		}
		
		File infoInConf = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/ui/strings/");
		if (!infoInConf.exists())
		{
			// Without the strings folder in the root path, the external refresh is skipped and the
			// version chain still runs.
			return true;
		}
		
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,null, "CHANGE", "data upgrade", "CONFIGURATION", "updating external configuration");	
		// The cluster attribute is added only in memory. updateConfiguration read it before this
		// call, so it does not change locking in the current run.
		if (!zalmerioElem.hasAttribute("cluster"))		
			zalmerioElem.setAttribute("cluster", "true");
		
		URL url = Configuration.class.getClassLoader().getResource("license.lic");
		
		Properties infoProp = readPropertiesFromResource("info.properties");
		if (infoProp == null)
		{
			// Without a packaged info.properties, no build comparison is possible, so the version
			// chain runs and nothing is copied.
			return true;
		}
		infoInConf = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/ui/strings/info.properties");
		Properties infoInConfProp = readPropertiesFromFile(infoInConf);
		// The stored info.properties is the record of the last refreshed build; if it is absent,
		// readPropertiesFromFile returns null and the comparison reports an update.
		boolean needToUpdate = compareInfoProperties(infoProp, infoInConfProp);
		if (!needToUpdate)
		{
			// false is returned only here, when the stored build is at least the packaged one, and
			// that makes the caller skip the version chain.
			return false;
		}
		
		// check if need to execute a specific upgrade
		String build = infoProp.getProperty("build", "0");
		// This build-specific pass runs before the bulk copies below.
		if (build.equals("1623"))
		{
			upgradeToBuild1623();
		}
		
		String path = null;
		File dir = null;
		File target = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
		if (url != null)
		{
			try{
				path = URLDecoder.decode(url.getPath(),"UTF-8");
			}
			catch (Exception e) {
				path = url.getPath();
			}			
		}	
			
		File tmpDir = null;
		if (url != null)
		{
			if (Configuration.isWar())
			{			
				// read root to WEB-INF
				int index = path.indexOf("classes");
				// When "classes" is not in the path, the cut falls back to just after "web-inf".
				if (index == -1)
				{
					index = path.toLowerCase().indexOf("web-inf");
					if (index > -1)
					{
						// 7 is the length of "web-inf", so the cut keeps that segment. For
						// example, /srv/app.war/WEB-INF/license.lic gives /srv/app.war/WEB-INF.
						index += 7;
					}
				}
				if (index > -1)
				{
					path = path.substring(0 , index);
					// Trying to get the dir and then the war
					File f = new File(path) ;
					if (f.exists() && f.isDirectory())
					{
						if (!f.exists() || !f.isDirectory())
							return true;
						dir = f.getAbsoluteFile();
					}
					else
					{
						// this is war , extract files to temp location
						int index1 = path.indexOf(".war");
						if (index1 >= 0)
						{
							File warFile = new File(path.substring(0 , index1 + 4));
							if (!warFile.exists())
								return true;
							
							try {
								tmpDir = new File(warFile.getParentFile() , "xplgConfTemp");
								if (tmpDir.exists())
								{
									FileUtil.deleteFile(tmpDir);
								}
								else
									tmpDir.mkdirs();
								
								// copy conf , knowledge, reports. collection from WEB-INF 
								Configuration.extractWarToLocation(tmpDir, warFile, 
										new String[]{"web-inf/conf", "web-inf/knowledge", "web-inf/reports", "web-inf/collection"}, null);
								// The war extraction here also pulls knowledge, reports and
								// collection, which the copy lists below draw from.
								dir = new File(tmpDir,"WEB-INF").getAbsoluteFile();
								if (!dir.exists())
									dir = new File(tmpDir,"web-inf").getAbsoluteFile();
								// copy		the wizards folder
								Configuration.extractWarToLocation(dir, warFile, 
										new String[]{"wizards"}, null);
							
							}
							catch (Exception e)
							{
								log.error("failed to extract war", e); 
							}
						}
					}
				}
			}
			else
			{
				int index = path.indexOf("license");
				if (index > -1)
				{
					path = path.substring(0 , index);
					File f = new File(path) ;
					if (f.exists() && f.isDirectory())
					{
						dir = f.getAbsoluteFile();
					}
				}
			}
			
			// If no source root was found, only the temp directory is removed; true still lets the
			// version chain run.
			if (dir == null || !dir.exists())
			{
				// remove tmp dir
				if (tmpDir != null && tmpDir.exists())
				{
					try 
					{
						FileUtil.deleteFile(tmpDir);
					}
					catch (Exception e)
					{
						log.error("failed to remove temp dir " + tmpDir.getAbsolutePath());
					}
				}
				return true;
			}
			
			if (needToUpdate)
			{
				// copy the scheduler conf only if no physically present
				File newSystemUserScheduler = new File(dir.getAbsolutePath(),"conf/automation/systemScheduler.user.xml");
				File oldSystemUserScheduler = new File(target.getAbsolutePath(),"conf/automation/systemScheduler.user.xml");
				// These user-owned files are copied only on first appearance, so later builds
				// never overwrite user edits to them.
				if (newSystemUserScheduler.exists() && !oldSystemUserScheduler.exists()) {
					String[] systemUserScheduler = {"conf/automation/systemScheduler.user.xml"};
					setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/" , 
							target.getAbsolutePath() + "/" , 
							systemUserScheduler);
				}
				File newComputationConfig = new File(dir.getAbsolutePath(),"conf/general/computationConfig.user.xml");
				File oldComputationConfig = new File(target.getAbsolutePath(),"conf/general/computationConfig.user.xml");
				if (newComputationConfig.exists() && !oldComputationConfig.exists()) {
					String[] computationConfig = {"conf/general/computationConfig.user.xml"};
					setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/" , 
							target.getAbsolutePath() + "/" , 
							computationConfig);
				}
				// copy the collection directory if missing
				if (!new File(Configuration.ZALMERIO_ROOT_PATH + "collection").getAbsoluteFile().exists()) {
					String[] collectionDir = {"collection"};
					setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/" , 
							target.getAbsolutePath() + "/" , 
							collectionDir);
				}
				// copy the default account policy if missing
				if (!new File(target.getAbsolutePath(),"conf/general/ssh/defaultAccountPolicy.xml").exists()) {
					String[] defaultAccountPolicy = {"conf/general/ssh/defaultAccountPolicy.xml"};
					setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/" , 
							target.getAbsolutePath() + "/" , 
							defaultAccountPolicy);
				}
				
				// Both helpers run on every refresh, but each writes only when its user file is
				// missing.
				copyIndexingSchedulers();
				copySearchEngineConfiguration();

				String[] dirsToInclude = new String[]{
			     		"conf/db",
			     		"conf/general/perms",
			     		"conf/menus",
			     		"conf/general/uidata.properties",
			     		"conf/general/ZalmerioPropDef.properties.defaults",
			     		"conf/general/ZalmerioPropDef.properties.custom",
			     		"conf/general/xpoDrivers.xml",
			     		"conf/ui/controllers",
			     		"conf/ui/logic/images",
			     		"conf/automation/systemScheduler.xml",
			     		"conf/automation/xposystemtasks.xml",
			     		"conf/systemlogs",
			     		"conf/general/indexing.xml",
			     		"conf/general/ssh/ssh.xml",
			     		"conf/functions",
			     		"knowledge/",
			     		"conf/logic",
			     		"conf/alerts/dashboard/ComputationMonitorMessages.txt",
			     		"conf/general/lexicalFilter.xml",
			     		"conf/general/similarity",
			     		"conf/general/applicationComponents.xml",
			     		"conf/general/log4jZalmerio.properties",
			     		"conf/general/systemResourceManager.xml",
			     		"conf/general/classResourceConfig.xml",
			     		"conf/general/zalmerioSqlConverters.xml",
			     		"conf/general/validators.xml",
			     		"conf/analytics",
			     		"conf/patterns",
			     		"reports/templates",
			     		"conf/usersEnv",
			     		"reports/system/Anomaly/conf",
			     	    "reports/system/HealthSummary/conf",
			     	    "reports/system/Statistics/conf",
			     	    "reports/system/AggregationCompare/conf",
			     	    "conf/usersEnv",
			     	    "conf/general/userMessagesDefaults.xml",
			     	    "platform",
			     	    "conf/issuetracking/templates",
			     	   "conf/general/supportManager.xml",
			     	  "conf/analytics",
			     	  "conf/general/computationConfig.xml",
			     	  "collection/conf/general/syslog",
			     	 "conf/general/hostsManager.xml",
			     	 "conf/scripts",
			     	"conf/general/statComputeConfig.xml",
			     	"conf/general/searchEngine.xml",
			     	"conf/ui/widgets/components/system",
			     	"conf/ui/widgets/layout/system",
			     	"conf/general/widgetsConfig.xml"
					};
				// The bulk list is copied with overwrite on, so packaged versions replace the
				// copies in the root path on every newer build.
				setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/" , 
						target.getAbsolutePath() + "/" , 
						dirsToInclude);
				
				// Wizards go under ZALMERIO_SITE_ROOT, or under ZALMERIO_ROOT_PATH for external
				// configuration.
				target = new File(Configuration.ZALMERIO_SITE_ROOT).getAbsoluteFile();
				if (!dir.exists() || Configuration.isExternalConf())
					target = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
				// copy the wizards folder
				String[] wizardsDir = new String[]{"wizards"};
				setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/" , 
						target.getAbsolutePath() + "/" , wizardsDir);
				// copy without overwriting existing files
				String[] newFilesToInclude = new String[] {"conf/general/security",
				};
				// With overwrite false, security files already in the target are kept and only new
				// ones are added.
				setZalmeRioRootPathToDirectory(dir.getAbsolutePath() + "/" , 
						target.getAbsolutePath() + "/" , 
						newFilesToInclude, false);
								
				FileOutputStream fos = null;
				try {
					// Recording the packaged build in the stored info.properties makes the next
					// start compare equal and skip the refresh. It is written even when individual
					// copies failed, because those failures are only logged.
					fos = new FileOutputStream(infoInConf);
					infoProp.store(fos, "info properties");					
				}
				catch (Exception e) {
					log.error("failed to save info properties file", e);
				}
				finally {
					if (fos != null)
					{
						try { fos.close(); }
						catch (Exception e) {}
					}
				}						
			}
						
			// remove tmp dir
			if (tmpDir != null && tmpDir.exists())
			{
				try 
				{
					FileUtil.deleteFile(tmpDir);
				}
				catch (Exception e)
				{
					log.error("failed to remove temp dir " + tmpDir.getAbsolutePath());
				}
			}
		}		
		
		// Every path that reaches here returns true, so the version chain always follows a
		// refresh.
		return true;
	}
	
	private Properties readPropertiesFromResource(String fileName)
	{
		InputStream in = Configuration.class.getClassLoader().getResourceAsStream(fileName);
		Properties p = null;
		// A missing resource returns null; a load failure returns an empty or partly filled
		// Properties, which then compares as build "0".
		if (in != null)
		{
			p = new Properties();
			try {
				p.load(in);
			}
			catch (Exception e) {
				log.error("failed to load info.properties", e);
				return p;
			}
			finally {
				try {
				if (in != null)
					in.close();
				}
				catch (Exception e) {}
			}
		}
		return p;
	}
	
	private Properties readPropertiesFromFile(File file)
	{
		Properties p = null;
		// A missing file yields null, which compareInfoProperties treats as needing an update.
		if (file.exists())
		{
			FileInputStream fis = null;
			
			try
			{
				fis = new FileInputStream(file);
				if (fis != null)
				{
					p = new Properties();
					p.load(fis);
				}
			}
			catch (Exception e)
			{
				log.error("failed to load info.properties from conf directory", e);
			}
			finally
			{
				try
				{
					if (fis != null)
						fis.close();
				}
				catch (Exception e)
				{				
				}
			}			
		}
		return p;
	}
	
	private boolean compareInfoProperties(Properties infoProp, Properties infoInConfProp)
	{
		if (infoProp == null)
		{
			return false;
		}
		
		if (infoInConfProp == null)
		{
			// No stored record means the conf was never refreshed, so the refresh runs.
			return true;
		}
		String buildStr = infoProp.getProperty("build", "0");
		String buildInConfStr = infoInConfProp.getProperty("build", "0");
		AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,null, "CHANGE", "data upgrade", "CONFIGURATION", 
				"compare build number, build in conf: " + buildInConfStr + ", available build: " + buildStr);
		if (buildStr == null)
		{
			return false;
		}
		// Both build values must be decimal integers; a non-numeric value throws
		// NumberFormatException, which upgradeBasicConfiguration catches and logs.
		int build = Integer.parseInt(buildStr);
		if (buildInConfStr == null)
		{
			return true;
		}
		int buildInConf = Integer.parseInt(buildInConfStr);
		// Strictly greater only. For example, packaged 1623 against stored 1600 refreshes, while
		// equal builds or an older packaged build do not.
		if (build > buildInConf)
		{	
			return true;
		}
		return false;
	}
	
	public void upgradeEndConfiguration(Element zalmerioElem)
	{
		
	}
	
	public void setZalmeRioRootPathToDirectory(String source ,String target, String[] includes)
	{
		// The three-argument form always overwrites existing files in the target.
		setZalmeRioRootPathToDirectory(source, target, includes, true);
	}
    
	public void setZalmeRioRootPathToDirectory(String source ,String target, String[] includes, boolean overwrite)
    {
		/*
		 * copies the given files and directories under source to the target dir
		 */
		if (log.isDebugEnabled())
			log.debug("Setting an external directory to - " + target);
		try {
			File dir = new File(target) ;
			// If the target is not an existing directory, nothing is copied and nothing is
			// created.
			if ((dir == null) || (dir.isDirectory() == false))
				return ;
			File currentSourceDir = null ;
			for (int i = 0 ;i < includes.length ; i++)
			{ 
				// Plain concatenation, so source must end with a separator for the path to be
				// correct.
				currentSourceDir = new File(source + includes[i]) ;
				// Each include has its own try, so one failed copy is logged and the remaining
				// includes are still processed.
				try {
					//need to make sure in case the files doesnt exist
					if (currentSourceDir != null && currentSourceDir.exists())
					{
						File targetTmpDir = new File(dir,includes[i]) ;
						if (currentSourceDir.isFile())
						{
							// For a file include, the copy goes into its parent folder. For
							// example, bin/restart.xml is copied into target/bin, which is created
							// first when missing.
							targetTmpDir = targetTmpDir.getParentFile() == null ? dir : targetTmpDir.getParentFile();
							targetTmpDir.mkdirs();
						}
						// For a directory include, the target is the same relative path under the
						// target root, and the overwrite flag decides whether existing files are
						// replaced.
						FileUtil.copyDir(currentSourceDir,targetTmpDir, true, false, null, null, null, overwrite, false) ;
					}
						
				}
				catch (Exception e) 
				{
					log.error("Unable to copy directory - " + includes[i] , e) ;
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to save an external configuration directory current - " + source + ", target - " + target , e) ;
		}
    }

	
}
