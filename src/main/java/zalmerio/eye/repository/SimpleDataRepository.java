/*
 * Keeps log browsing manager definitions as XML files named "<id>.xml" in one directory, and
 * loads, saves and merges them into live managers. The directory comes from the constructor,
 * setDir or the "dir" configuration attribute, and every lookup and save resolves files against
 * it, so it must be set first. Ids may be comma-separated lists; each part is loaded on its own.
 * updateLbmFromRepository applies either one matching repository entry or, failing that, the
 * filters of all loaded entries to a given manager.
 */
package zalmerio.eye.repository;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.util.XMLUtil;

public class SimpleDataRepository extends DataRepository
{
	/**
	 * Directory holding the repository XML files, kept in expanded form with wizard URL references
	 * already substituted.
	 */
	protected String dir;
	HashMap repCache = new HashMap();
	
	public final static String DIR_ATT = "dir";

	protected static Logger log = Logger.getLogger(SimpleDataRepository.class);
	
	public SimpleDataRepository()
	{
	
	}	
	public SimpleDataRepository(String dir)
	{
		this.dir = dir;
	}
	

	public void setConfiguration(Element elem)  
	{
		super.setConfiguration(elem);
		// Reads the "dir" attribute (null if absent), then substitutes wizard URL references
		// relative to getWizardsPath.
		dir = XMLUtil.getAttribute(elem, DIR_ATT, null);
		dir = WizardUtil.replaceWizardsURL(getWizardsPath(), dir);
	}	

	public Element getConfiguration(Document doc)  
	{
		Element elem = super.getConfiguration(doc);
		if (elem != null)
		{
			// The collapsed form is written to the attribute only; the field keeps the expanded path.
			String storedDir = dir;
			if (storedDir != null)
				storedDir = WizardUtil.unreplaceWizardsURL(getWizardsPath(), storedDir);
			
			elem.setAttribute(DIR_ATT, storedDir != null ? storedDir : "");
		}
		return elem;
	}	
	
	/**
	 * Cuts WIZARD_DIR_PATH just before its last "wizards" occurrence, so "/app/wizards/" becomes
	 * "/app/"; without that word the whole path is returned.
	 */
	private String getWizardsPath()
	{
		String wizardsPath = WizardManager.WIZARD_DIR_PATH;
		int index = wizardsPath.lastIndexOf("wizards");
		if (index > -1)
			wizardsPath = wizardsPath.substring(0, index);
		return wizardsPath;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.repository.DataRepository#getObject(zalmerio.eye.repository.RepositoryQuery)
	 */
	public Object getObject(RepositoryQuery repQuery)
	{
		// Null query, null info or null type give null, and only the "Log" type resolves to
		// anything.
		if (repQuery == null)
			return null;
		RepositoryInfo repInfo = repQuery.getRepInfo();
		if (repInfo == null)
			return null;
		
		String type = repInfo.getXplgObjectType();
		String id = repInfo.getId();
		if (type == null)
			return null;
		
		if (type.equals("Log"))
			return getRepositoryLogBrowsingManagerById(id);
		return null;	
	}

	public List getRepositoryLogBrowsingManagersById(String id)
	{
		if (id == null)
			return null;
		// Each comma-separated part is looked up separately, so "a,b" reads a.xml and b.xml; parts
		// with no file or a failed load are skipped, and a null id returns null rather than an
		// empty list.
		String [] ids = id.split(",");
		List result = new LinkedList();
		for (int i=0; i<ids.length; i++)
		{
			LogBrowsingManager lbm = getRepositoryLogBrowsingManagerById(ids[i]);
			if (lbm != null)
			{
				// Stamps the loaded manager with the id it was found under, which
				// updateLbmFromRepository later matches against.
				lbm.setID(ids[i]);
				result.add(lbm);
			}
		}	
		return result;
	}
	
	public Object getRepositoryObjectByTypeAndId(String type, String id)
	{
		if (type != null && type.equals("Log"))
			return getRepositoryLogBrowsingManagerById(id);
		return null;
	}
	
	public LogBrowsingManager getRepositoryLogBrowsingManagerById(String id)
	{
		// Looks only directly inside dir; a missing file or load failure yields null, and the
		// failure is logged without the exception.
		File logFile = new File(new File(dir), id + ".xml");
		if (logFile.exists())
		{
			try
			{
				return SiteManagment.getInstance().getLogBrowserFromFile(logFile);
			}
			catch (Exception e)
			{
				log.error("Failed to load log browsing manager for id: " + id);
			}	
		}
		return null;
	}
		
	public void saveRepositoryLogBrowsingManager(LogBrowsingManager lbm)
	{
		// Silently does nothing unless there is a manager, repository info, a non-empty directory
		// and a non-empty id.
		if (lbm == null || lbm.getRepositoryInfo() == null || dir == null || dir.length() == 0)
			return;
	
		String repInfoId = lbm.getRepositoryInfo().getId();
		if (repInfoId == null || repInfoId.length() == 0)
			return;
		
		File fDir = new File(dir);
    
		// Creates the directory tree on the first save.
		if (!fDir.exists())
			fDir.mkdirs();
		String lbmFile = fDir.getAbsolutePath() + "/" + repInfoId + ".xml";
		try
		{
			SiteManagment.getAdminInstance().saveLogBrowser(lbm, lbmFile);
		}
		catch (Exception e)
		{
			log.error("Failed to save log browsing manager " + lbm.getName(), e);
		}
	}
	
	/**
	 * Returns lbm, a rebuilt replacement for it, or null when the rebuild throws. The first id of
	 * a comma-separated list is matched against the repository entries; a match of simple, SSH or
	 * event viewer type is applied alone, otherwise filters from every entry in the wrapper are
	 * added.
	 */
	public LogBrowsingManager updateLbmFromRepository(LogBrowsingManager lbm, boolean overridePattern)
	{
		if (lbm == null)
			return lbm;
		
		LbmRepositoryInfoWrapper wrapper = getRepositoryLogBrowsingManager(lbm);
		if (wrapper == null)
			return lbm;
		LogBrowsingManager repLbm = null;
		List repLbms = wrapper.lbms; 
		if (repLbms == null || repLbms.isEmpty())
			return lbm;
		
		RepositoryInfo repInfo = lbm.getRepositoryInfo(); 
		String repLbmId = repInfo != null ? repInfo.getId() : null;
		
		if (repLbmId != null && repLbmId.length() > 0)
		{
			// Only the first id counts, so "a,b" matches entry "a" only.
			if (repLbmId.indexOf(",") != -1)
				repLbmId = repLbmId.substring(0, repLbmId.indexOf(","));
			
			for (int i = 0; i < repLbms.size(); i++)
			{
				repLbm = (LogBrowsingManager)repLbms.get(i);
				if (repLbm.getId().equals(repLbmId) 
						&& (repLbm.getType().equals("SIMPLE_LOG_TYPE") 
								|| repLbm.getType().equals("SSH_LOG_TYPE") 
								|| repLbm.getType().equals("EVENT_VIEWER_TYPE")))
				{
					
					// Override rebuilds lbm with a builder chosen by lbm's own type and the
					// entry's record pattern; for any other type of lbm no builder exists and only
					// statistics and data source are copied below.
					if (overridePattern)
					{
						SimpleLogBrowserBuilder builder = null;	
						if (lbm.getType().equals("SIMPLE_LOG_TYPE"))
							builder = new SimpleLogBrowserBuilder();
						else if (lbm.getType().equals("SSH_LOG_TYPE"))
							builder = new SshSimpleBuilder();
							
						if (builder != null)
						{	
							builder.setLogBrowserManager(lbm);
							builder.updateFromLogBrowserManager();
							builder.setRecordPattern(LogAdminHelper.getZalmerioPattern(repLbm));
							try
							{
								// The old manager is cleared and disposed before the builder
								// produces the replacement, so callers must use the returned
								// object.
								builder.clearLbm();
								lbm.dispose();
								
								builder.updateBuilder();
								lbm = builder.getLogBrowserManager();
								
								lbm.setRecordMask(repLbm.getRecordMask());
								lbm.setCustomizationManager(repLbm.getCustomizationManager());
								// The filter manager is cloned rather than shared with the
								// repository entry.
								FilterManager fm = (FilterManager)repLbm.getFilterManager().clone();
								lbm.setFilterManager(fm);
								
								// Carries over the entry's merge-column indexing to the rebuilt
								// record builder.
								LogAdminHelper.getLogRecordBuilder(lbm)
								.setMergeColumns(LogAdminHelper.getMergeIndexing(repLbm)); // retrieve merge indexing
								
								
							}
							catch (Exception e)
							{
								log.error("failed to update builder", e);
								return null;
							}
						}
					}
					else
					{	
						// Without override, only the matched entry's filter collections are added,
						// with empty column indexes allowed.
						List l = new LinkedList(); 
						l.add(repLbm);
						updateFilters(lbm, l, true);
					}
				
					lbm.setComputeStatistics(repLbm.isComputeStatistics());
						
					updateDataSource(lbm, repLbm);
					
					return lbm;
				}
			}
		}
			
		// No entry matched: a manager without a repository id adopts a clone of the wrapper's info
		// marked not to save data.
		RepositoryInfo wrapperRepInfo = wrapper.repInfo;
		if ((lbm.getRepositoryInfo() == null || lbm.getRepositoryInfo().getId()  == null)
				&& wrapperRepInfo != null)
		{
			try
			{	
				wrapperRepInfo = (RepositoryInfo)wrapperRepInfo.clone();
				wrapperRepInfo.setSaveData(false);
				lbm.setRepositoryInfo(wrapperRepInfo);
			}catch (Exception e){ log.error("Failed to close repository info", e); }
		}
			
		// Adds filters from every wrapper entry, here disallowing empty column indexes.
		updateFilters(lbm, repLbms, false);
		return lbm;
		
	}
	
	/**
	 * Each filter collection of each entry is translated from that entry's record mask to lbm's
	 * mask; collections FilterHelper returns null for are dropped, and the rest are added
	 * alongside the existing ones.
	 */
	protected void updateFilters(LogBrowsingManager lbm, List repLbms, boolean allowEmptyColumnIndex)
	{
		if (lbm == null || repLbms == null || repLbms.size() == 0)
			return;
		
		
		RecordMask mask = lbm.getRecordMask();
		LogBrowsingManager repLbm = null;
		RecordMask repMask = null;
		FilterManager repFilterMgr = null;
		List fcs = null;
		FilterManager filterMgr = lbm.getFilterManager();
		
		for (int i = 0; i < repLbms.size(); i++)
		{
			repLbm = (LogBrowsingManager)repLbms.get(i);
			repMask = repLbm.getRecordMask();
			repFilterMgr =  repLbm.getFilterManager();
			fcs = repFilterMgr.getFilterCollections();
			for (int j = 0; j < fcs.size(); j++)
			{
				FilterCollection repFc = (FilterCollection)fcs.get(j);
				FilterCollection fc = FilterHelper.createFilterCollection(repFc, repMask, mask, allowEmptyColumnIndex);
				if (fc != null)
					filterMgr.addFilterCollection(fc);
			}
			
		}
	}
	
	/**
	 * Pairs repository managers with the repository info describing them; the list constructor is
	 * the one used in this class, leaving lbm unset.
	 */
	class LbmRepositoryInfoWrapper
	{
		LogBrowsingManager lbm;
		RepositoryInfo repInfo;
		List lbms;
		LbmRepositoryInfoWrapper(LogBrowsingManager lbm, RepositoryInfo repInfo)
		{
			this.lbm = lbm;
			this.repInfo = repInfo;
		}
		LbmRepositoryInfoWrapper(List lbms, RepositoryInfo repInfo)
		{
			this.lbms = lbms;
			this.repInfo = repInfo;
		}
	}
		
	/**
	 * First resolves lbm's own repository id; if it is empty or loads nothing, falls back to every
	 * info in the directory. The fallback always builds a wrapper, possibly with an empty list and
	 * null info, so null comes back only for a null lbm.
	 */
	public LbmRepositoryInfoWrapper getRepositoryLogBrowsingManager(LogBrowsingManager lbm)
	{
		if (lbm == null)
			return null;
		
		LbmRepositoryInfoWrapper result = null;
		LogBrowsingManager repLbm = null;	
		List repLbms = null;
		RepositoryInfo repInfo = lbm.getRepositoryInfo();
		if (repInfo != null && repInfo.getId() != null	&& repInfo.getId().length() > 0)
		{
			repLbms = getRepositoryLogBrowsingManagersById(repInfo.getId());
			if (repLbms != null && !repLbms.isEmpty())
				result = new LbmRepositoryInfoWrapper(repLbms, repInfo);
		}	
		
		RepositoryInfo repInfoMerged = null;
    	/*
    	 * if the id did not resolve to a log or was not specified, collect all logs in the repository directory
    	 */
		if (result == null)
		{
			repLbms = new LinkedList();
			RepositoryInfo [] infos = getAllInfos();
			if (infos != null)
			{
				for (int i = 0; i < infos.length; i++)
				{
					Object data = infos[i].getData();
					// Only infos whose data is a LogBrowsingManager contribute.
					if (data instanceof LogBrowsingManager)
					{
						repLbm = (LogBrowsingManager)data;
						if (repLbm != null)
						{
							repLbm.setID(infos[i].getId());
							repLbms.add(repLbm);
							// The first usable info is cloned and later ids are appended, so
							// entries "a", "b", "c" give merged id "a,b,c"; a failed clone leaves
							// it null and the next entry tries again.
							if (repInfoMerged == null)
							{
								try
								{
									repInfoMerged = (RepositoryInfo)infos[i].clone();
								}catch (Exception e){ }
							}
							else if (repInfoMerged.getId() != null
									&& repInfoMerged.getId().length() > 0)
							{
								repInfoMerged.setId(repInfoMerged.getId() + "," + repLbm.getId());
							}	
						}	
					}		
				}
			
			result = new LbmRepositoryInfoWrapper(repLbms, repInfoMerged);
			}		
		}
		return result;
	}
		
		
	/**
	 * Parses every ".xml" file in dir into a RepositoryInfo; files that fail to parse are skipped,
	 * and a null dir or unlistable directory gives an empty array.
	 */
	public RepositoryInfo[] getAllInfos()
	{
		List list = new LinkedList();
		if (dir != null)
		{
			File directory = new File(dir);
				
			File files [] = directory.listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.endsWith(".xml");
				}
			});
			
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					Document doc = XMLUtil.parseXML(files[i].getAbsolutePath());
					if (doc != null)
					{
						Element elem = doc.getDocumentElement();
						RepositoryInfo info = new RepositoryInfo();
						info.setConfiguration(elem);
						list.add(info);
					}
				}
			}
		}
		return (RepositoryInfo [])list.toArray(new RepositoryInfo[list.size()]);
	}
	
	public String getDir()
	{
		return dir;
	}

	public void setDir(String dir)
	{
		this.dir = dir;
	}
	
	static Class simpleDataRepositoryClass;
	

	
	/**
	 * Copies only the sort-by-last-update flag, and only when both managers use multi-file data
	 * sources.
	 */
	protected void updateDataSource(LogBrowsingManager lbm, LogBrowsingManager repLbm)
	{
		LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource(); 
		LinearDataSource repLds = repLbm.getLinearDataBuilder().getLinearDataSource();
		if (lds instanceof MultiFilesDataSource && repLds instanceof MultiFilesDataSource)
			((MultiFilesDataSource)lds).setSortByLastUpdate(((MultiFilesDataSource)repLds).isSortByLastUpdate());
	}
}
