package zalmerio.config.image;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.IntervalAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.admin.helpers.SshAdminHelper;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.automation.tasks.export.ExportModuleTask;
import zalmerio.eye.automation.tasks.jms.JMSTask;
import zalmerio.eye.automation.tasks.logic.report.ReportTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.automation.tasks.sms.SmsTask;
import zalmerio.eye.automation.tasks.snmp.SNMPTask;
import zalmerio.eye.automation.tasks.url.URLTask;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.pack.ExportFlow;
import zalmerio.eye.pack.ExportModuleFlow;
import zalmerio.eye.pack.PackUnitFactory;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogFunctionAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseBuilder;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.VerifierJob;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.WizardUIController;
import zalmerio.eye.site.WizardUIControllerPage;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierListener;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierTasksListener;

/**
 * This class implements an facility to build and configure the ConfigurationImage
 * bean using the wizard UI controller 
 */
public class ConfigurationImageBuilder
{
	protected String id;
	protected String name;
	protected String description; 
	protected HashMap visitedVerMap = new HashMap();
	
	protected HashMap accountsToOverride = new HashMap();
	protected HashMap tasksToOverride = new HashMap();
	protected HashMap xplgNodesToOverride = new HashMap();
	protected HashMap schedulersToOverride = new HashMap();
	protected boolean overrideConfImage = false;
	
	protected HashMap publishersMap;
	protected ConfigurationPublisher currentPublisher;
	protected ConfigurationImage confImage;
	protected WizardUIController uiController;
	protected WizardUIController publisherUiController;
	protected WizardUIControllerPage[] pages;	
	protected PackingUnitIdsMaps builderIdsMap = new PackingUnitIdsMaps();	
	
	public static final String CONFIGURATION_UI_CONTROLLER = "ConfigurationUIController";
	public static final String PUBLISHER_UI_CONTROLLER = "PublisherUIController";
	private static final String LOGIC_BUILDER_NAME = "zalmerio.logic.config.image.LogicConfigurationImageBuilder";
	
	public ArrayList errorMessagesList = new ArrayList();
	
	protected static boolean isFirstUpdate = true;
	
	private static Logger log = Logger.getLogger(ConfigurationImageBuilder.class);
	
	/**
	 * These page arrays are static, so every builder passes the same page objects to its
	 * controller.
	 */
	protected static WizardUIControllerPage[] PUBLISHER_CONF_PAGES = new WizardUIControllerPage[]
	{
		new WizardUIControllerPage("tools/confImage/publishersSetView.jsp"),

		new WizardUIControllerPage("tools/confImage/confImageModuleNames.jsp"),
		new WizardUIControllerPage("tools/confImage/confImageModuleNamesAction.jsp", true),
		
		new WizardUIControllerPage("tools/confImage/confImageLogsPaths.jsp"),
		new WizardUIControllerPage("tools/confImage/confImageLogsPathsAction.jsp", true),
		
		new WizardUIControllerPage("tools/confImage/confImageXplgNodes.jsp"),
		new WizardUIControllerPage("tools/confImage/confImageXplgNodesAction.jsp", true),
	};
	
	protected static WizardUIControllerPage[] ZALMERIO_CONF_PAGES = new WizardUIControllerPage[]
	{		
		// main select dialog
		new WizardUIControllerPage("tools/confImage/confImage.jsp"),	
		new WizardUIControllerPage("tools/confImage/confImageAction.jsp", true),
		
		// publishers set view		
		new WizardUIControllerPage("tools/confImage/publishersSetView.jsp"),
		
		new WizardUIControllerPage("tools/confImage/confImageSaveAction.jsp"),	

	};
	
	/**
	 * Class CTOR
	 */
	public ConfigurationImageBuilder()
	{
		publishersMap = new HashMap();
		
		// create wizard ui controller and Configuration Image instance
		uiController = new WizardUIController();
		uiController.setPages(ZALMERIO_CONF_PAGES);
		uiController.setCancelUrl("tools/confImage/confImageView.jsp");	
		uiController.setType(CONFIGURATION_UI_CONTROLLER);
		
		publisherUiController = new WizardUIController();
		publisherUiController.setPages(PUBLISHER_CONF_PAGES);
		publisherUiController.setCancelUrl("tools/confImage/publishersSetView.jsp");
		publisherUiController.setType(PUBLISHER_UI_CONTROLLER);
		
		// The default publisher is stored under the id "default".
		createNewConfImage();
		ConfigurationPublisher defaultPublisher = createDefaultPublisher();
		
		publishersMap.put(defaultPublisher.getId(), defaultPublisher);
		
	}

	/**
	 * Class CTOR for edit case
	 */
	public ConfigurationImageBuilder(ConfigurationImage confImage)
	{
		// this() first registers the "default" publisher. For a non-null image, setConfImage
		// replaces publishersMap with the image's map, so the default publisher remains only if
		// that map holds it.
		this();
		setConfImage(confImage);
	}
	
	/**
	 * This method sets the ConfigurationImage bean to be managed.
	 * 
	 * @param confImage The ConfigurationImage bean .
	 */
	public void setConfImage(ConfigurationImage confImage)
	{
		if (confImage != null)
		{
			this.confImage = confImage;
			id = confImage.getId();
			name = confImage.getName();
			description = confImage.getDescription(); 
			
			// publishing maps
			builderIdsMap.setLogIdsMapping((HashMap) confImage.getLogsToExp().clone());
			builderIdsMap.setModulesIdsMapping((HashMap) confImage.getModsToExp().clone());
			
			// accounts
			builderIdsMap.setAccountsIdsMapping((HashMap) confImage.getAccountsToExp().clone());
			// The override maps, visitedVerMap and the publishers map are taken without clone(),
			// so changes made through this builder reach the maps those getters returned.
			accountsToOverride = confImage.getOverrideAccounts();
			
			// wizards
			builderIdsMap.setWizardsIdsMapping((HashMap) confImage.getWizardsToExp().clone());
			
			// tasks
			builderIdsMap.setTasksIdsMapping((HashMap) confImage.getTasksToExp().clone());
			tasksToOverride = confImage.getOverrideTasks();	
			
			
			builderIdsMap.setReportsIdsMapping((HashMap) confImage.getReportsToExp().clone());
			builderIdsMap.setTemplatesIdsMapping((HashMap) confImage.getTemplatesToExp().clone());
	
			builderIdsMap.setSchedulersIdsMapping((HashMap) confImage.getSchedulersToExp().clone());
			schedulersToOverride = confImage.getOverrideSched();			
			
			builderIdsMap.setVerifiersIdsMapping((HashMap) confImage.getVerifiers().clone());
			visitedVerMap = confImage.getVisitedVerMap();
			publishersMap = (HashMap) confImage.getConfigurationPublishers();
			overrideConfImage = confImage.isOverrideConfImage();
			
			builderIdsMap.setWorkspacesIdsMapping((HashMap) confImage.getWsToExp().clone());
			builderIdsMap.setProjectsIdsMapping((HashMap) confImage.getProjToExp().clone());
			builderIdsMap.setTransactionsIdsMapping((HashMap) confImage.getTransToExp().clone());
			builderIdsMap.setMetaDataIdsMapping((HashMap) confImage.getMetaDataToExp().clone());
			
			// xplogNodes
			builderIdsMap.setXplgNodesIdsMapping((HashMap) confImage.getXplgNodeToExp().clone());
			xplgNodesToOverride = confImage.getOverrideXplgNodes();
			
		}
		else
		{
			// For null only confImage is replaced; id, name, description and all maps keep their
			// current values.
			createNewConfImage();
		}
	}
	
	/**
	 * This method creates a new ConfigurationImage bean.
	 */
	protected void createNewConfImage()
	{
		confImage = new ConfigurationImage();
	}
	
	public ConfigurationPublisher createNewConfPublisher()
	{
		return new ConfigurationPublisher();
	}
	
	public ConfigurationPublisher duplicateConfigurationPublisher(String id)
	{
		// Returns null for an unknown id or when cloning fails. The copy is not put into the map
		// here.
		ConfigurationPublisher publisher = getConfigurationPublisher(id);
		
		if (publisher != null)
		{
			try
			{
				publisher = (ConfigurationPublisher)publisher.clone();
			}
			catch (CloneNotSupportedException e)
			{
				log.error("Failed to duplicate publisher", e);
				return null;
			}
			
			// The empty id makes addPublisher assign a fresh one.
			publisher.setId("");
			
			publisher.setName("copy of " + publisher.getName());
		}
		
		return publisher;
	}
	
	/**
	 * This method creates a new ConfigurationImage and fills its fields
	 * with settings provided by the wizard.
	 */
	public void update()
	{
		// Each call builds a new image, so a reference taken earlier from getConfImage() does not
		// reflect later calls. When builderIdsMap is null only id, name and description are set,
		// and updateMapsToExp() returns at once.
		createNewConfImage();
		confImage.setId(id); 
		confImage.setName(name);
		confImage.setDescription(description);
		//	publishing maps
		
		if (builderIdsMap != null)
		{		
			confImage.setLogModulesMap(builderIdsMap.getLogIdsMapping(), builderIdsMap.getModulesIdsMapping());
			confImage.setOverrideConfImage(overrideConfImage);
			// wizards
			confImage.setWizardsToExp(builderIdsMap.getWizardsIdsMapping());
			
			// tasks
			confImage.setTasksToExp(builderIdsMap.getTasksIdsMapping());
			confImage.setOverrideTasks(tasksToOverride);
			
			confImage.setTemplatesToExp(builderIdsMap.getTemplatesIdsMapping());
			confImage.setReportsToExp(builderIdsMap.getReportsIdsMapping());
			
			confImage.setSchedulersToExp(builderIdsMap.getSchedulersIdsMapping());			
			confImage.setOverrideSched(schedulersToOverride);
			
			// accounts
			confImage.setAccountsToExp(builderIdsMap.getAccountsIdsMapping());
			confImage.setOverrideAccounts(accountsToOverride);
			
			confImage.setVerifiers(builderIdsMap.getVerifiersIdsMapping());
			confImage.setVisitedVerMap(visitedVerMap);
			confImage.setPublishersMap(publishersMap);
			confImage.setCurrentPublisher(currentPublisher);
			
			confImage.setWsToExp(builderIdsMap.getWorkspacesIdsMapping());
			confImage.setProjToExp(builderIdsMap.getProjectsIdsMapping());
			confImage.setTransToExp(builderIdsMap.getTransactionsIdsMapping());
			confImage.setMetaDataToExp(builderIdsMap.getMetaDataIdsMapping());
			
			confImage.setXplgNodeToExp(builderIdsMap.getXplgNodesIdsMapping());
			confImage.setOverrideXplgNodes(xplgNodesToOverride);		
		}
		
		//	update the maps of dependent elements; the second pass also
		//	covers the dependencies of ids added by the first one
		updateMapsToExp();
		updateMapsToExp();
		
	}
	
	
	/**
	 * This method creates a default ConfigurationPublisher.
	 * @return Empty default ConfigurationPublisher.
	 */
	public ConfigurationPublisher createDefaultPublisher()
	{
		ConfigurationPublisher defaultPublisher = new ConfigurationPublisher();
		
		defaultPublisher.setId("default");
		defaultPublisher.setName("Default");
		
		return defaultPublisher;
	}
	

	/**
	 * This method gets the packing unit from a given directory.
	 * @param directory Directory path .
	 * @return The packing unit.
	 */
	public static ConfigurationImagePackingUnit getPackingUnitFromDirectory(String directory)
	{
		try
		{		
			// Expects <directory>/meta/Descriptor.xml and reads its first ConfigurationImage
			// element. Any failure returns null without logging, including a missing file, a parse
			// error or a missing element.
			File dirConf = new File(directory + "/meta/");
			File descfile = new File(dirConf,"Descriptor.xml");
			if (descfile.exists() == false)
			{
				throw new Exception("The file is not a valid export folder archive.");
			}			
			   			
			Document doc = XMLUtil.parseXML(descfile.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName("ConfigurationImage");
			Element elemDescriptor = (Element) nl.item(0);			
			return getPackingUnitFromDescriptor(elemDescriptor);    
		}
		catch (Exception e)
		{
			return null;
		}				
	}
	

	/**
	 * This method gets the packing unit from a given XML descriptor element.
	 * @param elem XML descriptor element. 
	 * @return New PackingUnit.
	 */
	public static ConfigurationImagePackingUnit getPackingUnitFromDescriptor(Element elem)
	{	
		// DOM getAttribute returns an empty string for a missing attribute, so a descriptor
		// without "class" yields null.
		String classKey = elem.getAttribute("class");
		if (classKey != null && classKey.length() > 0)
		{
			return (ConfigurationImagePackingUnit) ClassResourceManager.createObject(classKey);
		}			    
		return null;
	}
	
	
	/**
	 * This method adds the given publisher.
	 * @param publisher Publisher to be added.
	 */
	public void addPublisher(ConfigurationPublisher publisher)
	{
		if (publisher == null)
		{
			return;
		}
		
		String id = publisher.getId();
		
		// A null or empty id is replaced with the current time in milliseconds as a string of
		// digits. A publisher whose id is already in the map replaces the stored one.
		if (id == null || id.equals(""))
		{
			id = String.valueOf(System.currentTimeMillis());
			publisher.setId(id);
		}
		
		publishersMap.put(publisher.getId(), publisher);
	}
	
	/**
	 * This method removes the publisher with a given id.
	 * @param id Publisher  id.
	 */
	public void removePublisher(String id)
	{
		publishersMap.remove(id);
	}
	
	/**
	 * This method gets the publisher with a given id.
	 * @param id Publisher  id.
	 * @return The required publisher.
	 */
	public ConfigurationPublisher getConfigurationPublisher(String id)
	{
		return (ConfigurationPublisher) publishersMap.get(id);
	}
	
	
	/************************* GETTERS AND SETTERS ***************************/
	
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	public String getId() {
		return id;
	}
	
	public void setId(String id) 
	{
		
		this.id = id;
	}
	
	/**
	 * This method gets the logs to export.
	 * @return The logs to export HashMap.
	 */
	public HashMap getLogsToExp()
	{
		// When builderIdsMap is null a fresh empty map is returned, so entries put into it are
		// lost, and the setter does nothing. The other id-map getters and setters below follow the
		// same pattern.
		if (builderIdsMap != null)
		{
			return builderIdsMap.getLogIdsMapping();	
		}
		
		return new HashMap();		
	}
	
	/**
	 * This method sets the logs to export.
	 * @param logsToExp The logs to export HashMap.
	 */
	public void setLogsToExp(HashMap logsToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setLogIdsMapping(logsToExp);
		}
	}
	
	/**
	 * This method gets the modules to export.
	 * @return The modules to export HashMap.
	 */
	public HashMap getModsToExp()
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getModulesIdsMapping();	
		}
			
		return new HashMap();
	}
	
	/**
	 * This method sets the modules to export.
	 * @param modsToExp The modules to export HashMap.
	 */
	public void setModsToExp(HashMap modsToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setModulesIdsMapping(modsToExp);
		}
	}
	
	public HashMap getUndeletableLogsToExp() 
	{
		// Always a new empty map, so nothing is reported as undeletable.
		return new HashMap();	
	}
	
	public HashMap getUndeletableModsToExp() 
	{
		return new HashMap();	
	}
	
	public String getName() {	
		
		return name;
	}
	
	public void setName(String name) {
		
		this.name = name;
	}
	
	/**
	 * This method sets the override configuration image flag.
	 * @param overrideConfImage Override configuration image flag.
	 */
	public void setOverrideConfImage(boolean overrideConfImage)
	{
		this.overrideConfImage = overrideConfImage;
	}
	
	/**
	 * This method gets the override configuration image flag.
	 * @return Override configuration image flag.
	 */
	public boolean isOverrideConfImage()
	{
		return this.overrideConfImage;
	}
	
	
	/**
	 * This method gets all the configuration publishers
	 * @return Array of  all the configuration publishers
	 */
	public ConfigurationPublisher[] getAllConfigurationPublishers()
	{
		Collection col = publishersMap.values();
		ConfigurationPublisher[] publishers = (ConfigurationPublisher[]) col.toArray(new ConfigurationPublisher[col.size()]);
		
		// Sorting uses the publishers' natural ordering, so ConfigurationPublisher must be
		// Comparable. The array is new, but its elements are the stored publishers.
		Arrays.sort(publishers);
		
		return publishers;
	}
	
	public Map getConfigurationPublishers()
	{
		// Returns the live map; changes made through it affect this builder.
		return publishersMap;
	}

	/**
	 * This method gets the current publisher being processed
	 * @return The current publisher being processed
	 */
	public ConfigurationPublisher getCurrentPublisher() {
		return currentPublisher;
	}

	/**
	 * This method sets the current publisher being processed
	 * @param currentPublisher The current publisher being processed
	 */
	public void setCurrentPublisher(ConfigurationPublisher currentPublisher) {
		this.currentPublisher = currentPublisher;
	}

	/**
	 * This method sets the id to publisher map
	 * @param publishersMap  The id to publisher map
	 */
	public void setPublishersMap(HashMap publishersMap) {
		this.publishersMap = publishersMap;
	}

	/**
	 * This method gets the configuration image being defined
	 * @return  The configuration image being defined
	 */
	public ConfigurationImage getConfImage() {
		return confImage;
	}

	public WizardUIController getUiController() {
		return uiController;
	}

	public WizardUIController getPublisherUiController() {
		return publisherUiController;
	}
	
	/**
	 * This method returns the verifiers ids set that should be exported
	 * @return The verifiers ids set that should be exported
	 */
	public HashMap getVerifiersMap() 
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getVerifiersIdsMapping();	
		}
			
		return new HashMap();
	}

	/**
	 * This method sets the verifiers ids set that should be exported
	 * @param  verifiersToExp The verifiers ids set that should be exported
	 */
	public void setVerifiersMap(HashMap verifiersToExp) 
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setVerifiersIdsMapping(verifiersToExp);
		}
	}
	
	/**
	 * This method returns the verifiers visited map
	 */
	public HashMap getVisitedVerMap() {
		return visitedVerMap;
	}
	
	/**
	 * This method sets the verifiers visited map
	 */
	public void setVisitedVerMap(HashMap visitedVerMap) {
		this.visitedVerMap = visitedVerMap;
	}


	
	public HashMap getProjToExp()
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getProjectsIdsMapping();	
		}
			
		return new HashMap();
	}
	
	public void setProjToExp(HashMap projToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setProjectsIdsMapping(projToExp);
		}
	}

	public HashMap getTransToExp() 
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getTransactionsIdsMapping();	
		}
			
		return new HashMap();
	}

	public void setTransToExp(HashMap transToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setTransactionsIdsMapping(transToExp);
		}
	}

	public HashMap getWsToExp() 
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getWorkspacesIdsMapping();	
		}
			
		return new HashMap();
		
	}
	
	public void setWsToExp(HashMap wsToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setWorkspacesIdsMapping(wsToExp);
		}
	}

	
	public HashMap getWizardsToExp() 
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getWizardsIdsMapping();	
		}
			
		return new HashMap();
	
	}

	public void setWizardsToExp(HashMap wizardsToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setWizardsIdsMapping(wizardsToExp);
		}
	}

	
	public HashMap getReportsToExp() 
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getReportsIdsMapping();	
		}
			
		return new HashMap();
	}

	public void setReportsToExp(HashMap reportsToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setReportsIdsMapping(reportsToExp);
		}
	}

	
	public HashMap getAccountsToExp() 
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getAccountsIdsMapping();	
		}
			
		return new HashMap();
	}
	
	
	
	public void setAccountsToExp(HashMap accountsToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setAccountsIdsMapping(accountsToExp);
		}
	}
	
	
	
	public HashMap getSchedulersToExp() 
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getSchedulersIdsMapping();	
		}
			
		return new HashMap();
	}
	
	
	public void setSchedulersToExp(HashMap schedulersToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setSchedulersIdsMapping(schedulersToExp);
		}
	}
	
	
	
	public HashMap getTasksToExp() 
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getTasksIdsMapping();	
		}
			
		return new HashMap();
	}
	
	
	public void setTasksToExp(HashMap tasksToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setTasksIdsMapping(tasksToExp);
		}
	}
	
	
	
	public HashMap getTemplatesToExp() 
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getTemplatesIdsMapping();	
		}
			
		return new HashMap();
	}
	
	
	public void setTemplatesToExp(HashMap templatesToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setTemplatesIdsMapping(templatesToExp);
		}
	}
	
	
	public HashMap getMetaDataToExp()
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getMetaDataIdsMapping();	
		}
			
		return new HashMap();
	}

	public void setMetaDataToExp(HashMap metaDataToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setMetaDataIdsMapping(metaDataToExp);
		}
	}
	
	
	/**
	 * This method returns the ids of the xplogNodes to be exported
	 * @return the ids of the xplogNodes to be exported
	 */
	public HashMap getXplgNodesToExp()
	{
		if (builderIdsMap != null)
		{
			return builderIdsMap.getXplgNodesIdsMapping();	
		}
			
		return new HashMap();
	}
	
	
	/**
	 * This method sets the ids of the xplogNodes to be exported
	 * @param xplgNodesToExp the ids of the xplogNodes to be exported
	 */
	public void setXplgNodesToExp(HashMap xplgNodesToExp)
	{
		if (builderIdsMap != null)
		{
			builderIdsMap.setXplgNodesIdsMapping(xplgNodesToExp);
		}
	}
	
	
	/**
	 * This method returns the ids to override map of accounts 
	 * @return the ids to override map of accounts 
	 */
	public HashMap getAccountsToOverride() {
		return accountsToOverride;
	}

	
	/**
	 * This method sets the ids to override map of accounts  
	 * @param accountsToOverride the ids to override map of accounts 
	 */
	public void setAccountsToOverride(HashMap accountsToOverride) {
		this.accountsToOverride = accountsToOverride;
	}

	
	/**
	 * This method returns the ids to override map of schedulers
	 * @return the ids to override map of schedulers 
	 */
	public HashMap getSchedulersToOverride() {
		return schedulersToOverride;
	}

	
	/**
	 * This method sets the ids to override map of schedulers  
	 * @param schedulersToOverride the ids to override map of schedulers
	 */
	public void setSchedulersToOverride(HashMap schedulersToOverride) {
		this.schedulersToOverride = schedulersToOverride;
	}

	
	/**
	 * This method returns the ids to override map of tasks 
	 * @return the ids to override map of tasks 
	 */
	public HashMap getTasksToOverride() {
		return tasksToOverride;
	}

	
	/**
	 * This method sets the ids to override map of tasks  
	 * @param tasksToOverride the ids to override map of tasks 
	 */
	public void setTasksToOverride(HashMap tasksToOverride) {
		this.tasksToOverride = tasksToOverride;
	}
	
	/**
	 * This method updates the maps of elements to be exported
	 */
	protected void updateMapsToExp()
	{
		if (builderIdsMap == null)
		{
			return;
		}
		 
		SiteManagment siteMng = SiteManagment.getInstance();	
		// Read once per pass; it decides whether the logic builder runs at the end.
		boolean isTxExpoViewere = siteMng.getZalmerioManagment().isTransactionExpoValidAndComponentExists();
		
		// Remote and merged log ids found while walking the log map are gathered here and added
		// only after the loop. Putting new keys into a HashMap while iterating its keySet throws
		// ConcurrentModificationException. The account, node and module maps are separate maps, so
		// the loop adds to them directly.
		HashMap remoteLogIdsToAdd = new HashMap();
		HashMap mergedLogIdsToAdd = new HashMap();
		
		if (builderIdsMap.getLogIdsMapping() != null)
		{
			Iterator it = builderIdsMap.getLogIdsMapping().keySet().iterator();
			while (it.hasNext())
			{
				String key = (String) it.next();				
				
				LogBrowsingManager lbm = null;

				try 
				{
					lbm =  
						siteMng.getLogBrowserManager(key);				
					
					if (lbm == null)
					{
						continue;
					}
					
					Account authAcc = LogAdminHelper.getAuthenticationAccount(lbm);
					
					if (authAcc != null)
					{
						// An account is stored with its id as both key and value, and an empty id
						// is never added. The same rule holds for the account, module, task,
						// report and verifier ids added below.
						if
						(
								builderIdsMap.getAccountsIdsMapping().containsKey(authAcc.getId()) == false && 
								!"".equals(authAcc.getId())
						)
						{
							builderIdsMap.getAccountsIdsMapping().put(authAcc.getId(), authAcc.getId());
						}
					}
					
					Account sshAcc = SshAdminHelper.getAccount(lbm);
					
					if (sshAcc != null)
					{
						if
						(
								builderIdsMap.getAccountsIdsMapping().containsKey(sshAcc.getId()) == false && 
								!"".equals(sshAcc.getId())
						)
						{
							builderIdsMap.getAccountsIdsMapping().put(sshAcc.getId(), sshAcc.getId());						
						}
					}
					
					Account pumperAccount = IntervalAdminHelper.getAccount(lbm);
					
					if (pumperAccount != null)
					{
						if
						(
								builderIdsMap.getAccountsIdsMapping().containsKey(pumperAccount.getId()) == false && 
								!"".equals(pumperAccount.getId())
						)
						{
							builderIdsMap.getAccountsIdsMapping().put(pumperAccount.getId(), pumperAccount.getId());						
						}
					}
					
					// The member logs of a merged log are exported along with it.
					if (lbm instanceof MergedLogBrowserManager)
					{						
						MergedLogBrowserManager mergedLbm = (MergedLogBrowserManager) lbm;						
						
						String[] logIds = mergedLbm.getLogBrowsersIds();
						
						if (logIds != null)
						{
							for (int i = 0; i < logIds.length; i++)
							{
								if (builderIdsMap.getLogIdsMapping().containsKey(logIds[i]) == false)
								{
									mergedLogIdsToAdd.put(logIds[i], logIds[i]);
								}
							}
						}
					}
					
					if (lbm instanceof ProxyLogBrowser)
					{						
						ProxyLogBrowser plb = (ProxyLogBrowser) lbm;	
						String logId = RemoteAdminHelper.getRemoteLogId(plb); 
						
						if (builderIdsMap.getLogIdsMapping().containsKey(logId) == false)
						{
							remoteLogIdsToAdd.put(logId, logId);
							updateModMapToExp(logId);
						}
						
						// the remote ZalmeRio node must be exported as well
						String nodeId = RemoteAdminHelper.getRemoteZalmeRioId(plb);
						
						// Node ids are added without the empty-string check used for accounts.
						if (builderIdsMap.getXplgNodesIdsMapping().containsKey(nodeId) == false)
						{
							builderIdsMap.getXplgNodesIdsMapping().put(nodeId, nodeId);
						}
					}					
					
					// Every exported log pulls in its chain of parent modules.
					updateModMapToExp(lbm.getId());
				}
				catch (Exception e)
				{
				}
				finally
				{
					// Each manager fetched for a key is disposed whether the body completes or
					// throws. Exceptions for one log are swallowed so the remaining logs are still
					// processed.
					if (lbm != null)
					{
						lbm.dispose();
					}			
				}
				
			}
		}
		
		// New log ids enter the map only here, so their accounts, merged members and parent
		// modules are collected by the log loop of the next pass.
		if (remoteLogIdsToAdd != null && remoteLogIdsToAdd.size() > 0)
		{
			builderIdsMap.getLogIdsMapping().putAll(remoteLogIdsToAdd);
		}
		
		if (mergedLogIdsToAdd != null && mergedLogIdsToAdd.size() > 0)
		{
			builderIdsMap.getLogIdsMapping().putAll(mergedLogIdsToAdd);
		}
		
		if (builderIdsMap.getTasksIdsMapping() != null)
		{
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();
			
			Iterator it = builderIdsMap.getTasksIdsMapping().keySet().iterator();
			
			while (it.hasNext())
			{
				String key = (String) it.next();
				
				XpoTask task = taskmgr.getXpoTaskById(key);
				
				if (task == null)
				{
					continue;
				}
				 
				// A task may match several of the instanceof checks below; each check that matches
				// adds its ids. Tasks unknown to the manager were skipped above.
				if (task instanceof ExeTask)
				{
					ExeTask exeTask = (ExeTask) task;
					String accId = exeTask.getAccountId();
					
					if 
					(
							builderIdsMap.getAccountsIdsMapping().containsKey(accId) == false  && 
							!"".equals(accId)
					)
					builderIdsMap.getAccountsIdsMapping().put(accId, accId);					
				}
				
				if (task instanceof ExportModuleTask) 
				{
					ExportModuleTask modTask = (ExportModuleTask) task;
					ExportFlow expFlow = modTask.getExportFlow();
					
					if (expFlow instanceof ExportModuleFlow)
					{
						ExportModuleFlow moduleFlow = (ExportModuleFlow) expFlow;						
						
						// Only a PostOffice medium contributes its from and to accounts.
						if (moduleFlow.getMedia() instanceof PostOffice)
						{
							PostOffice postOffice = (PostOffice) moduleFlow.getMedia();
							
							String accFrom = postOffice.getFrom().getId();
							
							if (
									builderIdsMap.getAccountsIdsMapping().containsKey(accFrom) == false  && 
									!"".equals(accFrom)
					   		)
							{
								builderIdsMap.getAccountsIdsMapping().put(accFrom, accFrom);
							}
							
							String accTo = postOffice.getTo().getId();
							
							if (
									builderIdsMap.getAccountsIdsMapping().containsKey(accTo) == false  && 
									!"".equals(accTo)
					    	)
							{
								builderIdsMap.getAccountsIdsMapping().put(accTo, accTo);
							}
						}
						
						// modules
						
						HashMap modMap = moduleFlow.getModsToExp();
						
						if (modMap != null)
						{
							Iterator modIt = modMap.keySet().iterator();
							
							while (modIt.hasNext())
							{
								String modId = (String) modIt.next();
								
								if
								(
										builderIdsMap.getModulesIdsMapping().containsKey(modId) == false  && 
										!"".equals(modId)
								)
								{
									builderIdsMap.getModulesIdsMapping().put(modId, modId);
								}
							}
						}
						
						// logs
						
						HashMap logMap = moduleFlow.getLogsToExp();
						
						if (logMap != null)
						{
							Iterator logIt = logMap.keySet().iterator();
							
							while (logIt.hasNext())
							{
								String logId = (String) logIt.next();
								
								if
								(
									builderIdsMap.getLogIdsMapping().containsKey(logId) == false  && 
									!"".equals(logId)
								)
								{
									builderIdsMap.getLogIdsMapping().put(logId, logId);
									// Logs exported by an export-module task also pull in their
									// parent modules.
									updateModMapToExp(logId); 
								}
							}
						}
					}
				}
				
				if (task instanceof JMSTask) 
				{
					JMSTask jmsTask = (JMSTask) task;
					
					String accId = jmsTask.getJmsAccountId();
					
					if
						(
								builderIdsMap.getAccountsIdsMapping().containsKey(accId) == false  && 
								!"".equals(accId)
					     )
					builderIdsMap.getAccountsIdsMapping().put(accId, accId);
				}
				
				if (task instanceof ReportTask) 
				{
					ReportTask repTask = (ReportTask) task;
					
					ArrayList repIdsArr = repTask.getReportsIds();
					
					for (int i = 0; i < repIdsArr.size(); i++)
					{
						String repId = (String) repIdsArr.get(i);
						
						if 
						(
								builderIdsMap.getReportsIdsMapping().containsKey(repId) == false  && 
								!"".equals(repId)
						)
						{
							builderIdsMap.getReportsIdsMapping().put(repId, repId);
						}
					}
				}
				
				if (task instanceof MailTask) 
				{
					MailTask mailTask = (MailTask) task;
					
					String fromId = mailTask.getFromId();
					
					if (
							builderIdsMap.getAccountsIdsMapping().containsKey(fromId) == false  && 
							!"".equals(fromId)
					      )
						builderIdsMap.getAccountsIdsMapping().put(fromId, fromId);
					
					String toId = mailTask.getToId();
					
					if (
							builderIdsMap.getAccountsIdsMapping().containsKey(toId) == false  && 
							!"".equals(toId)
					   )
						builderIdsMap.getAccountsIdsMapping().put(toId, toId);
				}
				
				
				if (task instanceof SmsTask) 
				{
					SmsTask smsTask = (SmsTask) task;
					
					String accId = smsTask.getSmsAccountId();
					
					if (
							builderIdsMap.getAccountsIdsMapping().containsKey(accId) == false  && 
							!"".equals(accId)
					    )
						builderIdsMap.getAccountsIdsMapping().put(accId, accId);
				}
				
				if (task instanceof SNMPTask)
				{
					SNMPTask snmpTask = (SNMPTask) task;
					
					String accId = snmpTask.getSnmpAccountId();
					
					if (
							builderIdsMap.getAccountsIdsMapping().containsKey(accId) == false  && 
							!"".equals(accId)
					    )
						builderIdsMap.getAccountsIdsMapping().put(accId, accId);
				}
				
				if (task instanceof URLTask) 
				{
					URLTask urlTask = (URLTask) task;
					
					String accId = urlTask.getHttpAccountId();
					
					if (
							builderIdsMap.getAccountsIdsMapping().containsKey(accId) == false  && 
							!"".equals(accId)
					     )
						builderIdsMap.getAccountsIdsMapping().put(accId, accId);
				}
			}
		}
		
		// Within one pass the sections feed each other in only one direction. Schedulers and
		// reports run after this loop and add verifier ids. This loop adds log and task ids after
		// the log and task sections have already been read. Ids added by a later section are
		// expanded only by the second updateMapsToExp() call in update().
		if (builderIdsMap.getVerifiersIdsMapping() != null)
		{
			VerifierManager verMng = siteMng.getVerifierManager();
			
			Iterator it = builderIdsMap.getVerifiersIdsMapping().keySet().iterator();
			
			while (it.hasNext())
			{
				String key = (String) it.next();
				Verifier ver = verMng.getVerfierFromId(key);
				
				if (ver == null)
				{
					continue;
				}
				// A verifier of type "MultiVerifier" is skipped entirely, including its listeners.
				if (ver.getType().equals("MultiVerifier"))
				{
					continue;
				}
				if (ver instanceof LogVerifier)
				{
					String logId =  ((LogVerifier) ver).getLogId();
					
					if ((builderIdsMap.getLogIdsMapping().containsKey(logId) == false) && (!"".equals(logId)))
					{
						builderIdsMap.getLogIdsMapping().put(logId, logId);	
						updateModMapToExp(logId);
					}
				}
				
				if (ver instanceof ReportVerifier)
				{
					String reportId =  ((ReportVerifier) ver).getReportId();
					
					if ((builderIdsMap.getReportsIdsMapping().containsKey(reportId) == false) && (!"".equals(reportId)))
					{
						builderIdsMap.getReportsIdsMapping().put(reportId, reportId);	
					}
				}
				
				// Only the first listener is examined, and only when it is a
				// VerifierTasksListener. Its success, fail, clearing and aggregation task ids are
				// all added.
				Vector listener = ver.getListeners();
				
				if (listener.size() > 0)
				{
					VerifierListener vl = (VerifierListener) listener.get(0); 
							
					VerifierTasksListener l = null;
					
					if (vl instanceof VerifierTasksListener)
					{
						l = (VerifierTasksListener) vl;
						
						List tasksList = l.getSuccessTasksId();
						tasksList.addAll(l.getFailTasksId());
						tasksList.addAll(l.getClearingTasksId());
						tasksList.addAll(l.getAggregationTasksId());
						
						for (int i = 0; i < tasksList.size(); i++)
						{
							String taskId = (String) tasksList.get(i);
							if (builderIdsMap.getTasksIdsMapping().containsKey(taskId) == false  && 
									!"".equals(taskId))	
							{
								builderIdsMap.getTasksIdsMapping().put(taskId, taskId);						
							}	
						}						
					}
				}
			}
		
			
		}
		
		// Task ids added here were already processed earlier in this pass. Verifier ids added here
		// reach the verifier loop only on the next pass.
		if (builderIdsMap.getSchedulersIdsMapping() != null)
		{						
			SchedulingMgr schedMng = ZalmeRioScheduleFactory.getSchdulingManager();
			
			Iterator it = builderIdsMap.getSchedulersIdsMapping().keySet().iterator();
			
			while (it.hasNext())
			{
				String key = (String) it.next();
				XpoScheduledOperation scheduler =  schedMng.getScheduedOp(key);
				XpoJobDetails details = scheduler.getDetails();
				
				if (details == null)
				{
					continue;
				}
				
				XpoJob job = details.getXpoJob();
				
				if (job instanceof ActionJob)
				{
					String actionId = ((ActionJob) details.getXpoJob()).getActionId();
					
					if ((builderIdsMap.getTasksIdsMapping().containsKey(actionId) == false) && (!"".equals(actionId)))
					{
						builderIdsMap.getTasksIdsMapping().put(actionId, actionId);
					}
				}
				
				if (job instanceof VerifierJob)
				{
					String verifierId = ((VerifierJob) details.getXpoJob()).getVerifierId();
					
					if ((builderIdsMap.getVerifiersIdsMapping().containsKey(verifierId) == false) && (!"".equals(verifierId)))
					{
						builderIdsMap.getVerifiersIdsMapping().put(verifierId, verifierId);
					}
				}
			}
			
			
		}
		
		// Verifier ids and log ids added here are expanded only on a later pass. Logs from
		// aggregate case builders get their parent modules when the log loop of the next pass
		// reaches them.
		if (builderIdsMap.getReportsIdsMapping() != null)
		{
			ReportsManager reportMng = ReportsManager.getInstance();
			
			Iterator it = builderIdsMap.getReportsIdsMapping().keySet().iterator();
			
			while (it.hasNext())
			{
				String key = (String) it.next();
				
				Report rep = reportMng.getReportById(key);
				
				if (rep == null)
				{
					continue;
				}
				
				String verifierId = rep.getReportVerifierId(); 
				
				if (builderIdsMap.getVerifiersIdsMapping().containsKey(verifierId) == false  && 
					 !"".equals(verifierId))
				builderIdsMap.getVerifiersIdsMapping().put(verifierId, verifierId);
				
				if (rep instanceof AggReport) 
				{
					AggReportBuilder builder = new AggReportBuilder((AggReport) rep);
					
					// iterate over all the cases and get all the logs related to the aggregate report
					LogAggCaseBuilder caseBuilder = null;
					
					for (int i = 0; i < builder.getCasesCount(); i++)
					{
						if (builder.getCaseBuilderAt(i) == null)
						{
							continue;
						}
						
						if (builder.getCaseBuilderAt(i) instanceof LogAggCaseBuilder)
						{
							caseBuilder = (LogAggCaseBuilder) builder.getCaseBuilderAt(i);
							try
							{
								// A failed init() is logged and the log id is still read. Here a
								// null id is skipped rather than an empty one; the dims, function,
								// knowledge and similarity loops below follow the same rule.
								caseBuilder.init();
							}
							catch (Throwable t)
							{
								log.error("Failed to init case builder", t);	
							}
							
							String logId = caseBuilder.getLogId();
							
							if ((builderIdsMap.getLogIdsMapping().containsKey(logId) == false) && (logId != null))
							{
								builderIdsMap.getLogIdsMapping().put(logId, logId);
							}
						}
					}
					
					// iterate over all the dims and get all the logs related to the aggregate report
					LogDimsAggCaseBuilder dimsBuilder = null;
					
					for (int i = 0; i < builder.getDimsCount(); i++)
					{
						dimsBuilder = (LogDimsAggCaseBuilder) builder.getDimsBuilderAt(i);
						
						try
						{
							dimsBuilder.init();
						}
						catch (Throwable t)
						{
							log.error("Failed to init case builder", t);	
						}
						
						String logId = dimsBuilder.getLogId();
						
						if ((builderIdsMap.getLogIdsMapping().containsKey(logId) == false) && (logId != null))
						{
							builderIdsMap.getLogIdsMapping().put(logId, logId);
						}
					}
					
					// iterate over all the functions and get all the logs related to the aggregate report
					LogFunctionAggCaseBuilder funcBuilder = null;
					
					for (int i = 0; i < builder.getFunctionCount(); i++)
					{
						funcBuilder = (LogFunctionAggCaseBuilder) builder.getFunctionBuilderAt(i);
						try
						{
							funcBuilder.init();
						}
						catch (Throwable t)
						{
							log.error("Failed to init case builder", t);	
						}
						
						String logId = funcBuilder.getLogId();
						
						if ((builderIdsMap.getLogIdsMapping().containsKey(logId) == false) && (logId != null))
						{
							builderIdsMap.getLogIdsMapping().put(logId, logId);
						}
					}
					
					// iterate over all the knowledge cases and get all the logs related to the aggregate report
					LogKnowledgeAggCaseBuilder knowledgeBuilder = null;
					
					for (int i = 0; i < builder.getKnowledgeCount(); i++)
					{
						knowledgeBuilder = (LogKnowledgeAggCaseBuilder) builder.getKnowledgeBuilderAt(i);
						try
						{
							knowledgeBuilder.init();
						}
						catch (Throwable t)
						{
							log.error("Failed to init case builder", t);	
						}
						
						String logId = knowledgeBuilder.getLogId();
						
						if ((builderIdsMap.getLogIdsMapping().containsKey(logId) == false) && (logId != null))
						{
							builderIdsMap.getLogIdsMapping().put(logId, logId);
						}
					}
					
					// iterate over all the Similarity cases and get all the logs related to the aggregate report
					LogSimilarityAggCaseBuilder similarityBuilder = null;
					
					for (int i = 0; i < builder.getSimilarityCount(); i++)
					{
						similarityBuilder = (LogSimilarityAggCaseBuilder) builder.getSimilarityBuilderAt(i);
						
						try
						{
							similarityBuilder.init();
						}
						catch (Throwable t)
						{
							log.error("Failed to init case builder", t);	
						}
						
						String logId = similarityBuilder.getLogId();
						
						if ((builderIdsMap.getLogIdsMapping().containsKey(logId) == false) && (logId != null))
						{
							builderIdsMap.getLogIdsMapping().put(logId, logId);
						}
					}
				}				
			}			
		}
		
		// let the transaction expo builder add its own elements to the shared maps
		if (isTxExpoViewere)
		{
			ConfigurationImageBuilder txConfImageBuilder = 
				ConfigurationImageBuilder.loadConfigurationImageBuilderByClass(LOGIC_BUILDER_NAME); 
			
			if (txConfImageBuilder != null)
			{
				// The logic builder works on this builder's own id maps, so whatever its update()
				// adds appears here. Because updateMapsToExp() runs twice per update(), the logic
				// builder's update() also runs twice, and errorMessagesList ends up as the list
				// from its last run.
				txConfImageBuilder.setPackingUnitIdsMap(builderIdsMap);
				txConfImageBuilder.update();
				errorMessagesList = txConfImageBuilder.getErrorMessagesList();
			}
		}	
	}
	
	/**
	 * This method loads ConfigurationImageBuilder with respect to a given className.
	 * @param className the required ConfigurationImageBuilder class name.
	 * @return The required ConfigurationImageBuilder.
	 */
	private static ConfigurationImageBuilder loadConfigurationImageBuilderByClass(String className)
	{		
		try
		{			
			// A null or blank class name is logged and yields null.
			if (className == null || className.trim().equals(""))
			{
				log.error("No such class for ConfigurationImageBuilder:" + className);

				return null;
			}
			   
			// The class is loaded through PackUnitFactory's class loader and created with its
			// no-argument constructor. Any failure is logged and yields null.
			Object obj = PackUnitFactory.class.getClassLoader().
				loadClass(className).newInstance();
		
			if (obj == null)
			{
				log.error("Didnt load ConfigurationImageBuilder:" + className);
			} 
			   
			else if (obj instanceof ConfigurationImageBuilder)
			{
				return (ConfigurationImageBuilder) obj;
			}
			else
			{
				log.error(className + " Is not ConfigurationImageBuilder class.");
			}
			
		}
		catch (Exception e)
		{
			log.error("Failed to load ConfigurationImageBuilder:", e);
		} 
		
		return null;
		
	}
	
	/**
	 * Adds the parent modules of the given element, up to the root module, to the modules map.
	 */
	private void updateModMapToExp(String modId)
	{
		SiteManagment siteMng = SiteManagment.getInstance();
		
		try
		{
			// Each call adds the parent of its argument and then recurses on that parent. The walk
			// stops at a missing parent or at "rootModule", which is never added. Example: a log L
			// in module B, which is in module A, which is in rootModule, adds B and then A. A
			// lookup failure ends the walk silently, and the walk continues even when the parent
			// is already in the map.
			Module m = siteMng.getParentModule(modId);
			
			if 
			(
					m == null ||
					m.getId().equals("rootModule") == true
			)	
			{
				return;
			}
			
			if 
				(
						builderIdsMap.getModulesIdsMapping().containsKey(m.getId()) == false
				)	
			{
				builderIdsMap.getModulesIdsMapping().put(m.getId(), m.getId());
			}			
			
			updateModMapToExp(m.getId());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * This method gets the ConfigurationImage packing unit ids map.
	 * @return The packing unit ids map.
	 */
	public PackingUnitIdsMaps getPackingUnitIdsMap()
	{
		// Created lazily, so this getter never returns null.
		if (builderIdsMap == null)
		{
			builderIdsMap = new PackingUnitIdsMaps();
		}
		
		return builderIdsMap;
	}

	/**
	 * This method sets the ConfigurationImage packing unit ids map.
	 * @param builderIdsMap The packing unit ids map.
	 */
	public void setPackingUnitIdsMap(PackingUnitIdsMaps builderIdsMap)
	{
		// Passing another builder's map makes both builders read and write the same id maps, as
		// updateMapsToExp() does with the logic builder.
		this.builderIdsMap = builderIdsMap;
	}

	/**
	 * This method gets the ids to override map of xplgNodes 
	 * @return the ids to override map of xplgNodes 
	 */
	public HashMap getXplgNodesToOverride()
	{
		return xplgNodesToOverride;
	}
	
	
	/**
	 * This method sets the ids to override map of xplgNodes  
	 * @param xplgNodesToOverride the ids to override map of xplgNodes 
	 */
	public void setXplgNodesToOverride(HashMap xplgNodesToOverride) {
		this.xplgNodesToOverride = xplgNodesToOverride;
	}
	
	public ArrayList getErrorMessagesList()
	{
		return errorMessagesList;
	}
	
}
