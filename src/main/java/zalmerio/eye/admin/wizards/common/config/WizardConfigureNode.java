/*
 * Builds a log browsing manager from one wizard configuration entry and records it on the wizard.
 * `updateCurrentData` takes the SSH path when the wizard account type is "ssh" and the local-file
 * path otherwise. Each path seeds a builder from an optional template file in the wizard
 * directory, or else from head converters. It then overlays values from `info`, builds, gives the
 * manager a free id and merges it with the wizard's data repository. Finally it stores the manager
 * as the node value and in the wizardInfo created-log and group maps, and any exception inside the
 * build is printed and swallowed.
 */
package zalmerio.eye.admin.wizards.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.template.log.LogTemplate;

public class WizardConfigureNode extends WizardLogNode{

	/**
	 * Entry this node builds from; both update paths do nothing while it is null.
	 */
	protected WizardConfigurationDataInfo info;
	public WizardConfigureNode(WizardConfigurationDataInfo info)
	{
		setConfigurationInfo(info);
	}
	
	public void setConfigurationInfo(WizardConfigurationDataInfo info)
	{
		this.info = info;
		// `info` must not be null here, because its getters are called directly; the third
		// log-info argument is always null.
		setLogInfo(info.getName(),info.getDescription(),null);
	}
	
	/**
	 * The map is ignored, and this just delegates to the no-argument update.
	 */
	protected void updateCurrentData(HashMap map) throws Exception
	{
		updateCurrentData();
	}
	
	protected void updateCurrentData() throws Exception
	{
		// Only an account type exactly equal to "ssh" selects the SSH builder. A null wizardInfo,
		// a missing account or any other type uses the local builder. Either build runs before the
		// parent update.
		if (wizardInfo!=null && wizardInfo.getAccount()!=null && wizardInfo.getAccount().getType().equals(
				"ssh") )
			updateSshLogBrowser();
		else updateLogBrowser();
		
		super.updateCurrentData();
	}
	
	/**
	 * Local-file build. A template supplies the base settings; without one, the head converters
	 * from `info` supply the patterns. Non-null `info` fields then override either source.
	 */
	protected void updateLogBrowser() throws Exception 
	{
		if (info!=null)
		{
			try{
				LogBrowsingManager lbm = null;
				SimpleLogBrowserBuilder simpleBuilder = new  SimpleLogBrowserBuilder();
				String templatePath = info.getTemplatePath();
				if (templatePath!=null)
				{
					
					// The parent directory is the plain string concatenation of WIZARD_DIR_PATH
					// and the wizard path, with no separator added between them.
					File templateFile = new File(WizardManager.WIZARD_DIR_PATH+wizardInfo.getWizardPath(), templatePath);
					// A missing file or a null template leaves lbm null, so the converter branch
					// below is used instead.
					if (templateFile.exists())
					{
						SiteManagment mgmt = SiteManagment.getInstance();
						TemplateManager tmgr = mgmt.getTemplateManager();
						LogTemplate template = (LogTemplate)tmgr.getTemplateFromFile(templateFile);
						if (template!=null)
							lbm = template.createLogFromTemplate();
					}
				}
				if (lbm!=null)
				{
					simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(lbm));
					simpleBuilder.setUpdateLinesNumber(false);
					simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(lbm));
					simpleBuilder.setName(lbm.getName());
					simpleBuilder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
					// Only the first file pattern from the template is kept; an empty list leaves
					// the builder's pattern unset.
					List l = LogAdminHelper.getLogFilesPattern(lbm);
					if (l.size()>0)
						simpleBuilder.setLogsFileNamePattern((String) l.get(0));
					simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));
					simpleBuilder.setLogDescription(lbm.getDescription());
					// The literal "default" marks a manager using the default zone; otherwise the
					// zone's ID string is passed.
					simpleBuilder.setTimeZoneId(lbm.isUsingDefaultTimeZone() ? "default" : lbm.getTimeZone().getID());
					simpleBuilder.setCharset(lbm.getCharset());
				}
				else
				{
					// Without a template, the converters replace the builder's patterns; a null
					// array leaves the builder's own patterns in place.
					ZalmerioConverter[] converters =  info.getHeadConverter();
					if (converters!=null)
					{
						simpleBuilder.clearPatterns();
						for (int i = 0; i < converters.length; i++) 
							simpleBuilder.addHeadConverter(converters[i]);
					
					}
				}
				// These run after the template values, so non-null entries in `info` override the
				// template.
				if (info.getName()!=null)
					simpleBuilder.setName(info.getName());
				if (info.getDescription()!=null)
					simpleBuilder.setLogDescription(info.getDescription());
				if (info.getFileDir()!=null)
				{
					// A configured directory replaces any template name-expression list with a
					// single expression of dynamic type 0 for that directory and pattern.
					ArrayList nameExprList = new ArrayList();
					NameExpression nameExpr = new NameExpression();
					nameExpr.setDirectory(info.getFileDir());
					nameExpr.setZalmerioNamePatternsStr(info.getFileNamePattern());
					nameExpr.setLogDynamicType(0);
					nameExprList.add(nameExpr);
					simpleBuilder.setNameExprList(nameExprList);
					simpleBuilder.setLogsDirectory(info.getFileDir());
				}
				if (info.getFileNamePattern()!=null)
					simpleBuilder.setLogsFileNamePattern(info.getFileNamePattern());

				simpleBuilder.setDynamicFiles(info.isDynamicFile());  
				simpleBuilder.setRepositoryInfo(info.getRepInfo());
				simpleBuilder.setUpdateLinesNumber(false);
				simpleBuilder.setComputeStatistics(true);
				// Dashboard flags come from configuration properties, defaulting to true for
				// "useInDashboard" and false for "useInDashboardTask".
				boolean useInDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboard", true);
				simpleBuilder.setUseInDashboard(useInDashboard);
				boolean useInDashboardTask = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboardTask", false);
				simpleBuilder.setUseInDashboardTask(useInDashboardTask);
				simpleBuilder.setUseIndexing(true);
				if (info.getHeaderPattern()!=null)
				{
					simpleBuilder.setHeaderPattern(info.getHeaderPattern());
					simpleBuilder.setHeaderCheckNumOfRecords(info.getRecordsToCheck());
				}
				// Every setting is applied before updateBuilder, and the manager is fetched only
				// after it.
				simpleBuilder.updateBuilder();
				lbm = simpleBuilder.getLogBrowserManager();
				updateLbmId(lbm);
				addToRepositoryMap(lbm); //adding this after updating the id
				
				if (wizardInfo!=null)
				{
					DataRepository dataRep = wizardInfo.getDataRepository();
					// The repository merge may return a different manager, so lbm is reassigned
					// and all later steps use the merged one.
					lbm = updateLbmFromRepository(lbm,dataRep,info.allowLogPatternOverride);
				}	
				
				// A "winAuthentication" account is attached to the final manager after the merge.
				if (wizardInfo!=null && wizardInfo.getAccount()!=null && wizardInfo.getAccount().getType().equals(
						"winAuthentication") )
						LogAdminHelper.setAuthenticationAccount(lbm,(AuthenticationAccount)wizardInfo.getAccount());
					
				setValue(lbm);
    	 	
				// The node id is taken from the manager only when none was set before.
				if (id==null)
					id = lbm.getId();
				
				// Records the log and a two-way mapping between its id and this node's groupId.
				wizardInfo.addCreatedLog(lbm);
				wizardInfo.addLogIdToGroupId(lbm.getId(),groupId);
				wizardInfo.addGroupIdToLbmId(groupId,lbm.getId());
			}
			catch(Exception e)
			{
				// Failures are printed, not rethrown; if the failure comes before setValue, the
				// node value stays unchanged.
				e.printStackTrace();
			}
		}
		
	}


	/**
	 * SSH variant of the local build. The builder comes from the factory for type "SshLog", and
	 * the template supplies source locations instead of name expressions. Remote access is
	 * configured when `info` has an account and a file path.
	 */
	protected void updateSshLogBrowser() throws Exception 
	{
		if (info!=null)
		{
			try{
				LogBrowsingManager lbm = null;
				SshSimpleBuilder	simpleBuilder = (SshSimpleBuilder)LogBrowserBuilderFactory.getLogBroserBuilderByType("SshLog");
				
				String templatePath = info.getTemplatePath();
				if (templatePath!=null)
				{
					
					File templateFile = new File(WizardManager.WIZARD_DIR_PATH+wizardInfo.getWizardPath(), templatePath);
					System.out.println("templateFile = "+templateFile);
					if (templateFile.exists())
					{
						SiteManagment mgmt = SiteManagment.getInstance();
						TemplateManager tmgr = mgmt.getTemplateManager();
						LogTemplate template = (LogTemplate)tmgr.getTemplateFromFile(templateFile);
						if (template!=null)
							lbm = template.createLogFromTemplate();
					}
				}
				// Template settings that the builder does not take; they are captured here and
				// reapplied to the built manager, and stay null without a template.
				MergeIndexing indexing = null; 
				RecordMask recordMask = null;
				CustomizationManager cust = null;
				if (lbm!=null)
				{
					simpleBuilder.setIgnoreUnparsedRecords(LogAdminHelper.isIgnoreUnparsedRecords(lbm));
					simpleBuilder.setUpdateLinesNumber(false);
					simpleBuilder.setDataSourceFactory(LogAdminHelper.dataSourceFactory(lbm));
					simpleBuilder.setName(lbm.getName());
					simpleBuilder.setSourceLocationList(LogAdminHelper.getLogLocations(lbm));
					List l = LogAdminHelper.getLogFilesPattern(lbm);
					if (l.size()>0)
						simpleBuilder.setLogsFileNamePattern((String) l.get(0));
					simpleBuilder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));
					simpleBuilder.setLogDescription(lbm.getDescription());
					simpleBuilder.setTimeZoneId(lbm.isUsingDefaultTimeZone() ? "default" : lbm.getTimeZone().getID());
					simpleBuilder.setCharset(lbm.getCharset());
					indexing = LogAdminHelper.getMergeIndexing(lbm); 
					recordMask = lbm.getRecordMask();
					cust = lbm.getCustomizationManager();
				}
				else
				{
					ZalmerioConverter[] converters =  info.getHeadConverter();
					if (converters!=null)
					{
						simpleBuilder.clearPatterns();
						for (int i = 0; i < converters.length; i++) 
							simpleBuilder.addHeadConverter(converters[i]);
					
					}
				}
				if (info.getName()!=null)
					simpleBuilder.setName(info.getName());

				if (info.getDescription()!=null)
					simpleBuilder.setLogDescription(info.getDescription());

				if (info.getFileDir()!=null)
				{
					NameExpression nexp = new NameExpression();
					nexp.setDirectory(info.getFileDir()); 
					nexp.setZalmerioNamePatternsStr(info.getFileNamePattern());
					// Besides the pattern string, the expression gets an explicit one-element
					// pattern list.
					List l = new LinkedList();
					l.add(info.getFileNamePattern());
					nexp.setZalmerioPatternList(l);
					ArrayList nexprList = new ArrayList();
					nexprList.add(nexp);					
					simpleBuilder.setNameExprList(nexprList);
				}
				if (info.getFileNamePattern()!=null)
					simpleBuilder.setLogsFileNamePattern(info.getFileNamePattern());

				// Remote media is set only when `info` has an account and a non-empty actual file
				// path. This is also the only place where dynamic files and repository info are
				// set on this path. Refresh interval is -1 and download is off.
				if (info.getAccount()!=null && info.getActualFilePath() !=null &&
						info.getActualFilePath().length()>0)
				{
					Media med =  MediaManager.newInstace().getMediaByType("SshMedia");
					simpleBuilder.setDownloadFiles(false);
					simpleBuilder.setMedia(med);
					simpleBuilder.setAccount(info.getAccount());
					simpleBuilder.setRefreshInterval(-1L);
					simpleBuilder.setSourceLocation(info.getFileDir());
					simpleBuilder.setDynamicFiles(info.isDynamicFile());  
					simpleBuilder.setRepositoryInfo(info.getRepInfo());
	
				}
				
				 
				
				simpleBuilder.setUpdateLinesNumber(false);
				simpleBuilder.setComputeStatistics(true);
				boolean useInDashboard = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboard", true);
				simpleBuilder.setUseInDashboard(useInDashboard);
				boolean useInDashboardTask = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("useInDashboardTask", false);
				simpleBuilder.setUseInDashboardTask(useInDashboardTask);
				simpleBuilder.setUseIndexing(true);
				if (info.getHeaderPattern()!=null)
				{
					simpleBuilder.setHeaderPattern(info.getHeaderPattern());
					simpleBuilder.setHeaderCheckNumOfRecords(info.getRecordsToCheck());
				}
				simpleBuilder.updateBuilder();
				 
				lbm = simpleBuilder.getLogBrowserManager();
				
				// Reapplied after updateBuilder so the built manager carries the template's
				// indexing, mask and customization.
				if (indexing!=null)
					LogAdminHelper.setMergeIndexing(lbm,indexing);
				
				if (recordMask!=null)
					lbm.setRecordMask(recordMask);
				
				if (cust!=null)
					lbm.setCustomizationManager(cust);

		
				updateLbmId(lbm);
				addToRepositoryMap(lbm); //adding this after updating the id
				
				if (wizardInfo!=null)
				{
					DataRepository dataRep = wizardInfo.getDataRepository();
					lbm = updateLbmFromRepository(lbm,dataRep,info.allowLogPatternOverride);
				}	

    	 	
				setValue(lbm);
				if (id==null)
					id = lbm.getId();
				 
				wizardInfo.addCreatedLog(lbm);
				wizardInfo.addLogIdToGroupId(lbm.getId(),groupId);
				wizardInfo.addGroupIdToLbmId(groupId,lbm.getId());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * If the site already has a manager with this id, the id is replaced by getNextId's result.
	 * Any exception is swallowed and leaves the id as it was.
	 */
	private void updateLbmId(LogBrowsingManager lbm)
	{
		if (lbm==null)
			return;

		try{
			String id = lbm.getId(); 
			SiteManagment mgmt = SiteManagment.getInstance();
			LogBrowsingManager man  = mgmt.getLogBrowserManager(id,false,false);
			if (man!=null)
			{
				id = getNextId(id);
				lbm.setID(id);
			}
		}
		catch(Exception e)
		{
			
		}
	}		
	
	/**
	 * The id is split at its last underscore and the numeric suffix is stepped up. For example,
	 * "app_1000" tries "app_1001" up to "app_1100" and returns the first id without a manager. The
	 * result is null for a null id, an id with no underscore, or 100 taken ids. A non-numeric
	 * suffix throws, and updateLbmId catches it.
	 */
	private String getNextId(String id)
	{
		
		if (id==null)
			return null;
		
		SiteManagment mgmt = SiteManagment.getInstance();
		int ind = id.lastIndexOf("_");
		if (ind==-1)
			return null;
		
		String namePart = id.substring(0,ind);
		String timeSectionStr = id.substring(ind+1);
		long timeSection = Long.parseLong(timeSectionStr);
		int maxTries = 100;
		for (int i = 0; i < maxTries; i++) 
		{
			String newId = namePart+"_"+(timeSection+1+i);
			// A lookup that throws skips that candidate and moves on to the next number.
			try{
				LogBrowsingManager man  = mgmt.getLogBrowserManager(newId,true,false);
				if (man==null)
					return newId;
			}
			catch(Exception e)
			{
			}				
		}
		return null;
	}

}
