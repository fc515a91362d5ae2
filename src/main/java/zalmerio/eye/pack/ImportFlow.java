/*
 * Unpacks an archive into a new temporary directory and hands the extracted tree to a packing
 * unit, which loads it into the site's module hierarchy. executeGeneralImport chooses the unit by
 * probing the extracted files in order: a whole-site dump file, then a descriptor that is or
 * contains a ConfigurationImage element, then a logs folder. The other entry points use a fixed
 * unit. Imported content goes under a parent module chain built from the archive's folder path.
 * setFile must be called before any import. Configuration-image imports leave maps of illegal
 * accounts and nodes in fields for callers to read afterwards.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.image.ConfigurationImagePackingUnit;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.XMLUtil;

public class ImportFlow  {

protected static Logger log = Logger.getLogger(ImportFlow.class);


	/**
	 * Set by setFile; every import reads it, and its name prefixes each temp directory.
	 */
	File archive = null;
	/**
	 * Assigned only by executeImport(boolean); getLog reads it, so getLog needs that import to
	 * have run first.
	 */
	LogPackingUnit logp = null;
	protected boolean overrideConfImage = false;
	
	/**
	 * When a configuration-image unpack reports a non-empty map, that map replaces this one
	 * outright; an empty report leaves the previous value in place.
	 */
	protected HashMap accountsToCheck = new HashMap();
	protected HashMap xplgNodesToCheck = new HashMap();
	
	public void setFile(File _archive)
	{
		this.archive = _archive;
	}
	
	/**
	 * createTempFile reserves a unique name, and deleting the file then calling mkdirs turns that
	 * name into a directory. For an archive "site.zip" the result is a new folder under imported/
	 * whose name starts with "site.zip". mkdir creates only the last level, so the temp path
	 * itself must already exist.
	 */
	private File creatUniqueDir() throws Exception
	{
		String root = Configuration.ZALMERIO_TEMP_PATH + "imported/";
		File imdir = new File(root);
		imdir.mkdir();			
		File tmp = File.createTempFile(this.archive.getName(), "", imdir);
		String dirName = tmp.getAbsolutePath();		
		tmp.delete();
		File rootDir = new File(dirName); 
		rootDir.mkdirs();
		return rootDir;
	}

	/**
	 * Same as the String overload, rooted at the directory ArchiveService reports.
	 */
	private File createTempDir() throws Exception{
		return createTempDir(ArchiveService.getTempSiteRootDir());
	}
	
	private File createTempDir(String root) throws Exception
	{
		File imdir = new File(root);
		imdir.mkdir();			
		File tmp = File.createTempFile(this.archive.getName(), "", imdir);
		String dirName = tmp.getAbsolutePath();		
		tmp.delete();
		File rootDir = new File(dirName); 
		rootDir.mkdirs();
		return rootDir;
	}
	
	
	/**
	 * Examine various archive conventions to assign the proper unit for 
	 * unpacking the directory structure 
	 * @throws Exception
	 */
	public void executeGeneralImport(boolean overrideConfImage, boolean toDeleteOldFile) throws Exception
	{   

		ArchiveService archsvc = new ArchiveService(this.archive);
		File rootDir = creatUniqueDir();
		archsvc.extractAllToLocation(rootDir);						
		PackingUnit unit = null;
		File dir = rootDir;
		Module parent = SiteManagment.getInstance().getModuleFromId("rootModule");
		boolean addModules = true;		
		
		// The probes run in a fixed order and the first match wins, so a dump file takes priority
		// over a descriptor or a logs folder.
		File f =  new File(rootDir.getAbsoluteFile(), "AllSupportInformation.xml" );
		if (f.exists())
		{
			//Dump of whole site
			parent = createImportParentModule();
			
			ModulePackingUnit munit = new ModulePackingUnit();
			munit.setOverrideConfImage(overrideConfImage);
			munit.setModule(parent);
			munit.setIsRoot(true);
			unit = munit;	
		}
		
		// The configuration-image branch unpacks straight away so it can collect the illegal-entry
		// maps, and this flag stops the generic unpack below from running a second time.
		boolean alreadyUnPack = false;
		if (unit == null)
		{
			f =  new File(rootDir.getAbsoluteFile(), "meta/Descriptor.xml" );
			if (f.exists())
			{
				try
				{
					Document doc = XMLUtil.parseXML(f.getAbsolutePath());
					if (doc != null)
					{
						Element e = doc.getDocumentElement();
						if (e != null)
						{	
							parent = createImportParentModule();
							
							// A descriptor that neither is nor contains a ConfigurationImage
							// element is treated as a module export.
							if ((XMLUtil.getElementByTagName(e, "ConfigurationImage") == null) && (!e.getTagName().equals("ConfigurationImage")))
							{							
								ModulePackingUnit munit = new ModulePackingUnit();
								munit.setOverrideConfImage(overrideConfImage);
								munit.setModule(parent);
								munit.setIsRoot(true);
								unit = munit;	
							}
							else
							{
									ConfigurationImagePackingUnit cipu = new ConfigurationImagePackingUnit();
									cipu.setModule(parent);
									cipu.setIsRoot(true);
									cipu.setImport(false);//import of already existing files								
									cipu.setImagePackingMode(0);
									cipu.unpackFromData(rootDir.getAbsolutePath());
									
									
									if (cipu.getIllegalAccountsMap().size()!=0)
									{
										this.accountsToCheck=cipu.getIllegalAccountsMap();
									}
									if (cipu.getIllegalXplgNodesMap().size()!=0)
									{
										this.xplgNodesToCheck=cipu.getIllegalXplgNodesMap();
									}
									
									alreadyUnPack = true;
									unit = cipu;
								
							}
						}
					}
					
				}
				catch(Exception e)
				{
					// Rethrown so the caller sees the failure; the archive is not deleted on this
					// path.
					log.error("Failed to read meta/Descriptor.xml", e);
					throw e;
				}

			}
		}		
		if (unit == null)
		{
			// The log unit is given the logs subfolder itself rather than the extraction root.
			f = new File(rootDir.getAbsoluteFile(), "logs");
			if (f.exists())
			{
				LogPackingUnit lunit = new LogPackingUnit();
				dir = f;
				unit = lunit;
			}
		}
		
		// If no convention matches, nothing is imported, but the archive is still deleted when
		// requested.
		if ((unit != null) && (!alreadyUnPack))
		{
			unit.unpackFromData(dir.getAbsolutePath());
			if (unit instanceof LogPackingUnit)
			{
				
				// For logs, the parent module is only created after a successful unpack, and the
				// resulting browser is registered under it.
				parent = createImportParentModule();
				LogBrowsingManager lbm = ((LogPackingUnit)unit).getLogBrowsingManager();
				SiteManagment.getAdminInstance().addLogBrowser(lbm,parent);
			}
		}
		
		if (toDeleteOldFile)
			this.archive.delete();
	}
	
	/**
	 * Builds or reuses a module chain mirroring the archive's folders. The temp-path prefix is cut
	 * off first, and the loop then climbs while each parent exists, either absolutely or relative
	 * to the temp path. For TEMP/a/b/x.zip the list becomes [a, b], giving rootModule → a → b. An
	 * archive directly in the temp path yields an empty list and returns rootModule.
	 */
	protected Module createImportParentModule() throws Exception
	{
		Module rootModule = SiteManagment.getInstance().getModuleFromId("rootModule");
		Module tmpModule = rootModule;			
		LinkedList list = new LinkedList();
		File f = this.archive;
		if (f.getAbsolutePath().startsWith(new File(Configuration.ZALMERIO_TEMP_PATH).getAbsolutePath())) {
			f = new File(f.getAbsolutePath().substring(new File(Configuration.ZALMERIO_TEMP_PATH).getAbsolutePath().length()));
		} else {
			f = f.getAbsoluteFile();
		}
		
		File tmp = f.getParentFile();
		while((tmp != null) && (tmp.getParentFile() != null) && (tmp.getParentFile().exists() || new File(Configuration.ZALMERIO_TEMP_PATH, tmp.getParent()).exists()))
		{			
			list.addFirst(tmp.getName());
			tmp = tmp.getParentFile();
		}			
		if (list.size() > 0)
		{
			//map module ids to existing modules
			HashMap<String, Module> set = new HashMap();						
			Module [] modules = SiteManagment.getInstance().getAllModules();
			for (int i=0; i<modules.length; i++)
			{
				set.put(modules[i].getId(),modules[i]);
			}						
			
			for (int i=0; i<list.size(); i++)
			{
				String moduleName = (String)list.get(i);
				ModuleMember m = tmpModule.getMemberByName(moduleName);
				if ((m != null) && set.containsKey(m.getId()))
				{
					tmpModule = set.get(m.getId());
				}
				else
				{
					Module newModule = new Module();
					newModule.setName(moduleName);
					// addModule returns the new id, and the module is fetched again by that id so
					// the next level attaches to the registered instance.
					String id = SiteManagment.getAdminInstance().addModule(newModule, tmpModule);
					tmpModule = SiteManagment.getInstance().getModuleFromId(id);
				}
			}				
			return tmpModule;
		}
		else
		{
			return tmpModule;
		}
	}
	
	
	public void executeImport() throws Exception
	{		
		executeImport(true);
	}
	
	public void executeImport(boolean toDeleteOldFile) throws Exception
	{
		// Stored so getLog can later return this unit's browsing manager.
		this.logp = new LogPackingUnit();
		this.execute(this.logp, toDeleteOldFile);	
	}	
	
	
	public void execute(PackingUnit unit) throws Exception
	{
		execute(unit, true);
	}
	
	public void execute(PackingUnit unit, boolean toDeleteOldFile) throws Exception
	{
		ArchiveService archsvc = new ArchiveService(this.archive);					
		File rootDir = creatUniqueDir();
		archsvc.extractAllToLocation(rootDir);						
		// Only the first listed entry is unpacked, so the archive is expected to hold a single
		// top-level directory.
		File dir = rootDir.listFiles()[0];		
		unit.unpackFromData(dir.getAbsolutePath());
		if (toDeleteOldFile)
			this.archive.delete();
	}	
	
	/**
	 * Uses the overrideConfImage field, set via its setter, and always deletes the archive
	 * afterwards.
	 */
	public void executeImportModule(Module parent) throws Exception
	{
		ModulePackingUnit modu = new ModulePackingUnit();
		modu.setOverrideConfImage(this.overrideConfImage);
		modu.setModule(parent);
		modu.setIsRoot(true);
		ArchiveService archsvc = new ArchiveService(this.archive);					
		File rootDir = creatUniqueDir();
		archsvc.extractAllToLocation(rootDir);						
		modu.unpackFromData(rootDir.getAbsolutePath());
		this.archive.delete();
	}
	
	
	public boolean executeImportConfigurationImage(Module parent) {
		return executeImportConfigurationImage(parent, true);
	}
	
	public boolean executeImportConfigurationImage(Module parent, boolean deleteAfterExtraction) {
		return executeImportConfigurationImage(parent,deleteAfterExtraction,0);
	}
	public boolean executeImportConfigurationImage(Module parent, boolean deleteAfterExtraction,int imagePackingMode) {
		try {
			ArchiveService archsvc = new ArchiveService(this.archive);
			// Extracts directly under the temp path, not under imported/.
			File rootDir = createTempDir(Configuration.ZALMERIO_TEMP_PATH);
			archsvc.extractAllToLocation(rootDir);
			ConfigurationImagePackingUnit cipu = new ConfigurationImagePackingUnit();
			if (cipu == null) {
				log.error("Failed to execute import configuration image from file " + this.archive.getAbsolutePath());
				return false;
			}
			cipu.setModule(parent);
			cipu.setIsRoot(true);
			cipu.setImport(false);
			cipu.setImagePackingMode(imagePackingMode);
			cipu.unpackFromData(rootDir.getAbsolutePath());
			
			if (cipu.getIllegalAccountsMap().size()!=0)
			{
				this.accountsToCheck=cipu.getIllegalAccountsMap();				
			}
			if (cipu.getIllegalXplgNodesMap().size()!=0)
			{
				this.xplgNodesToCheck=cipu.getIllegalXplgNodesMap();				
			}
			
			// Deletion happens only after a successful unpack. Any exception is logged and turned
			// into a false return instead of being thrown.
			if (deleteAfterExtraction)
				this.archive.delete();
			return true;
		} catch (Exception e) {
			log.error("Failed to execute import configuration image", e);
		}
		return false;
	}
	
	public LogBrowsingManager getLog()
	{
		return this.logp.getLogBrowsingManager();
	}
	
	
	/**
	 * Uses the no-argument executeImport, which deletes the archive once it has been imported.
	 */
	public static void  main (String[]args) throws Exception
	{
		SiteManagment.getInstance().getModuleFromId("rootModule");
		
		ImportFlow imf = new ImportFlow();
		imf.setFile(new File("C:/workspace/Zalmerio/Zalmerio/defaultroot/logeye/temp/Server_1061379639.zip"));
		imf.executeImport();
	}
	public boolean isOverrideConfImage() {
		return overrideConfImage;
	}
	public void setOverrideConfImage(boolean overrideConfImage) {
		this.overrideConfImage = overrideConfImage;
	}
	
	/**
	 * @return Returns the accountsToCheck.
	 */
	public HashMap getAccountsToCheck() {
		return accountsToCheck;
	}
	/**
	 * @param accountsToCheck The accountsToCheck to set.
	 */
	public void setAccountsToCheck(HashMap accountsToCheck) {
		// Replaces the map reference; later configuration-image imports may overwrite it again.
		this.accountsToCheck = accountsToCheck;
	}
	/**
	 * @return Returns the xplgNodesToCheck.
	 */
	public HashMap getXplgNodesToCheck() {
		return xplgNodesToCheck;
	}
	/**
	 * @param xplgNodesToCheck The xplgNodesToCheck to set.
	 */
	public void setXplgNodesToCheck(HashMap xplgNodesToCheck) {
		// Same replace-by-reference rule as setAccountsToCheck.
		this.xplgNodesToCheck = xplgNodesToCheck;
	}
	
}
