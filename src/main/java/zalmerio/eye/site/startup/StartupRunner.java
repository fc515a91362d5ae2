package zalmerio.eye.site.startup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.app.ApplicationWizardExecutionQuery;
import zalmerio.eye.admin.wizards.common.app.ApplicationWizardRunner;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsIndexerRunner;
import zalmerio.eye.media.Account;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.meta.MetaDataSearchQuery;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.statistics.admin.StatisticsGenerationQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * <p>
 * StartupRunner is responsible on running the automatic configurator phases:
 * <OL>
 * <LI>Creating applications configuration
 * <LI>Creating applications reports
 * <LI>Generating applications health data
 * <LI>Creating applications index
 * </OL>
 * </p>
 */
public class StartupRunner
{
	protected final static Logger log = Logger.getLogger(StartupRunner.class);
	/**
	 * Stored negated so it can be passed straight to Calendar.add to step back in time. For
	 * example, wizard.defaultReportDays=1 gives -1, so the range starts one day before now. The
	 * property is read once per runner instance.
	 */
	protected final int DEFAULT_REPORT_DAYS = (Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wizard.defaultReportDays",1)) * -1;
	
	/** Helper for this runner */
	protected StartupViewHelper helper = null;
	
	/** Model for this runner */
	protected StartupViewModel model = null;
	
	/** Latest configuration object that currently is being created */
	protected StartupApplication currentApplication = null;
	
	/** Number of application configurations were created so far */
	protected int numberOfAppsCreated = 0;
	
	/** Number of reports for applications that were genetrated so far */
	protected int numberOfAppsReportsCreated = 0;
	
	/** Number of reports that were generated so far for current application configuration */
	protected int numberOfCurrentAppReportsGenerated = 0;
	
	/** Number of indexes for applications that were genetrated so far */
	protected int numberOfAppsIndexesCreated = 0;
	
	/** Number of indexes that were generated so far for current application configuration */
	protected int numberOfCurrentAppIndexesGenerated = 0;
	
	/** Object that can be used to keep track about generation of the system health object status */
	protected JobStatus systemHealthStatus;
	
	/** Default CPU limitation, used when no phase specific limit is set */
	protected CPULimitation cpuLimit = null;
	
	/** Limits the CPU usage during dashboard generation of statistics */
	protected double dashboardCpuLimit = -1;
	
	/** Limits the CPU usage during index generation of indexes */
	protected double indexCpuLimit = -1;
	
	/** Limits the CPU usage during generation of reports */
	protected double reportsCpuLimit = -1;
	
	/** Holds the latest generated network host object */
	protected NetworkHost currentHost = null;
	
	/**
	 * Read once when the runner is built, so a later change to the reports setting does not affect
	 * this runner.
	 */
	protected boolean isRunReports = LogActionsConfiguration.getInstance().isRunReports();
	
	/** Indicates that the runner was stopped */
	protected boolean isStopped = false;
	
	/** Indicates that system health of applications is currently being generated */
	protected boolean systemHealthRunning = false;
	
	/** Object crated to represent current status that should be shown to the user */
	protected StartupViewHelperStatus status = null;
	
	/**
	 * Constructor that gets an instance of the helper
	 * @param helper
	 */
	public StartupRunner(StartupViewHelper helper)
	{
		this.helper = helper;
		// The model is fetched once, and every phase reads applications and hosts from this same
		// model.
		this.model = helper.getModel();
	}
	
	/**
	 * Creates configuration of all applications that user selected.
	 * Also populates information about number of modules, logs and reports for each application.
	 * @param userContext - current logged-in user
	 */
	public void createConf(UserContext userContext)
	{
		if ( status != null )
		{
			status.addStatus( "Creating configuration of applications");
		}
		
		// Reset before the stop check, so a stopped runner reports zero created apps for this
		// phase.
		this.numberOfAppsCreated = 0;
		
		if ( isStopped )
			return;
		
		createLocalAppsConf(userContext);
			
		if ( isStopped )
			return;
		
		createNetworkAppsConf(userContext);
	}

	/**
	 * Generates configuration of local applications
	 */
	private void createLocalAppsConf( UserContext userContext  )
	{
		ArrayList localApps = model.getLocalApps();
		StartupApplication app = null;
		
		// The stop flag is checked on each iteration, so stop() ends the phase after the current
		// application.
		for ( int i = 0; isStopped == false && i < localApps.size(); i++)
		{
			app = (StartupApplication)localApps.get(i);
			
			if ( app.isSelected() )
			{
				if ( isStopped )
					return;
					
				if ( status != null )
				{
					status.addStatus( "Creating configuration of application " + app.getName() );
				}
					
				createAppConf( userContext, app, null );
			}
		}
	}
	
	/**
	 * Generates configuration of applications on network hosts
	 */
	private void createNetworkAppsConf( UserContext userContext )
	{
		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost networkHost = null;
		StartupApplication app = null;
		
		for ( int i = 0; isStopped == false && i < networkHosts.size(); i++ )
		{
			networkHost = (NetworkHost)networkHosts.get(i);
			
			// Set for every host, selected or not, and cleared afterwards, so getCurrentHost
			// returns null between hosts and once the phase ends.
			currentHost = networkHost;
			
			if ( networkHost.isSelected() )
			{
				for ( int j = 0; isStopped == false && j < networkHost.getNetworkApps().size(); j++ )
				{
					app = (StartupApplication)networkHost.getNetworkApps().get(j);
					
					if ( app.isSelected() )
					{
						if ( isStopped )
							return;
						
						boolean prepared = true;
						if ( prepared == true )
						{
							createAppConf( userContext, app, networkHost );
						}
					}
				}
			}
			
			currentHost = null;
		}
	}
	
	/**
	 * Generates configuration of an application, either local or on a network host
	 * @param app - application for which we generate the metadata
	 * @param networkHost - network host of the application, null for a local application
	 */
	private void createAppConf( UserContext userContext, StartupApplication app, NetworkHost networkHost )
	{
		// Checked before any work. A refused app keeps this message and is not counted in
		// numberOfAppsCreated.
		if ( SiteManagment.getAdminInstance().isMoreLogsAllowed() == false )
		{
			app.setConfMessage("No more logs could be added - check license");
			return;
		}
		
		this.currentApplication = app;
		String host = "";
		Account acc = null;
		if ( networkHost != null )
		{
			host = networkHost.getHost();
			acc = networkHost.getAccount();
		}
		
		MetaDataSearchQuery mdQuery = helper.buildMetaDataSearchQuery(app, networkHost);
		HashSet metaDatas = helper.getMetaDatasByQuery(mdQuery,false);
		
		// Existing configuration found by the same query is reused: the wizard is not run and the
		// counts come from the existing metadata.
		if ( metaDatas != null && metaDatas.size() != 0 )
		{
			app.setConfCreated(true);
			app.setConfMessage("Configuration already exists");
			populateAppMetaData( app, metaDatas );
		}
		else
		{
			ApplicationWizardExecutionQuery query = new ApplicationWizardExecutionQuery();
			query.setWizardId(app.getWizardId());
			query.setHost(host);
			query.setAppRoot(app.getPath());
			query.setVersion(app.getVersion());
			query.setWizardsBaseDirectory(Configuration.ZALMERIO_SITE_ROOT);
			
			if ( acc != null )
				query.setAccount(acc);
			
			if (( networkHost != null ) && ( networkHost.getHost() != null ))
			{
				
				// If listing modules fails, the error is logged and the wizard still runs, without
				// a parent module set.
				try {
					
					Module[] modules = SiteManagment.getInstance().getAllModules();
					Module module = null;
	                String parentModuleId = null;
	                for (int i = 0; i < modules.length; i++)
	                {
	                    module = modules[i];
	                    
	                    // The first module whose name equals the host name is taken as parent.
	                    if (module.getName().equals(networkHost.getHost()))
	                    {
	                        parentModuleId = module.getId();
	                        break;
	                    }
	                }
	                
	                if (parentModuleId == null) parentModuleId = networkHost.getHost(); // if we didn't find parent module id - set host name to be parent module
	                query.setParentModule(parentModuleId);
					
				} catch (IOException e1) { log.error("Failed to get all modules from site management", e1); }
			}
			
			query.setUserContext(userContext);
				
			ApplicationWizardRunner runner = new ApplicationWizardRunner();
			runner.setQuery(query);
			app.setConfMessage("In progress");
			
			boolean result = false;
			
			try
			{
				result = runner.run();
			}
			catch (Exception e) { log.error("Failed to create configuration of application " + app.getName() + (networkHost == null ? "" : (" on host " + networkHost.getHost())), e); }
	
			// Also false when the wizard threw, since result keeps its initial value.
			app.setConfCreated( result );
			
			if ( result == true )
			{
				// Queried again so the counts include the objects the wizard just created.
				metaDatas = helper.getMetaDatasByQuery( mdQuery, false );
				populateAppMetaData( app, metaDatas );
				
				if ( app.getNumberOfModules() == 0 )
				{
					app.setConfMessage( "No folders or logs were created" );
				}
				else
				{
					String modules = app.getNumberOfModules() == 1 ? "folder" : "folders";
					String logs = app.getNumberOfLogs() == 1 ? "log" : "logs";
					String reports = app.getNumberOfReports() == 1 ? "report" : "reports";
					
					app.setConfMessage( app.getNumberOfModules() + " " + modules + ", " + app.getNumberOfLogs() + " " + logs + " and " + app.getNumberOfReports() + " " + reports + " were created" );
				}
			}
			else
			{
				StringBuffer error = new StringBuffer();
				String[] errors = runner.getErrorModel().getErrors();
				
				if ( errors != null && errors.length > 0 )
				{
					// Only the first error message is shown to the user.
					for ( int i = 0; i < 1; i++ )
					{
						error.append( errors[i] );
					}
				}
				else
				{
					error.append( "Failed" );
				}
				
				app.setConfMessage( error.toString() );
			}
		}
		
		this.currentApplication = null;
		// Counts every app handled, whether its configuration already existed, was created or
		// failed.
		this.numberOfAppsCreated ++;
	}
	
	
	/**
	 * Gets all meta data that belongs to this application, and populate number of modules, logs and reports
	 * from the assigned meta data objects
	 * @param app - current application
	 * @param metaDatas - meta datas that belong to current application. May be null
	 */
	private void populateAppMetaData( StartupApplication app, HashSet metaDatas )
	{
		// Null or empty input leaves the app's counts unchanged.
		if ( metaDatas == null || metaDatas.size() <= 0 )
			return;
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		Iterator it = metaDatas.iterator();
		MetaData metaData = null;
		String[] moduleIds = null;
		String[] reportIds = null;
		Module module = null;
		int count = 0;
		
		while ( it.hasNext() )
		{
			metaData = (MetaData)it.next();
			// When several metadata objects match, the app ends with whichever one the HashSet
			// iterator returns last; that order is unspecified. The log count accumulates across
			// all of them, while the module and report counts take the last one's values.
			app.setMetaData( metaData );
			
			moduleIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType( metaData.getId(), "Module" );
			if ( moduleIds != null )
			{
				app.setNumberOfModules( moduleIds.length );
				
				for ( int i = 0; i < moduleIds.length; i++ )
				{
					try
					{
						module = SiteManagment.getInstance().getModuleFromId( moduleIds[i] );
						// Only direct members typed "Log" are counted; logs inside child modules
						// are not.
						count += getNumberOfLogsFromModule( module );
					}
					catch ( IOException e ) { log.error( "Failed to get module " + moduleIds[i], e ); }
				}
				
				app.setNumberOfLogs( count );
			}
			
			reportIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType( metaData.getId(), "Report" );
			if ( reportIds != null )
			{
				app.setNumberOfReports( reportIds.length );
			}
		}
	}
	
	/**
	 * Gets the number of logs that belong to this module
	 * @param module
	 * @return number of logs that are direct members of this module
	 * @throws IOException
	 */
	private int getNumberOfLogsFromModule( Module module ) throws IOException
	{
		int numberOfLogs = 0;
		List moduleMembers = null;
		ModuleMember moduleMember = null;
		
		if ( module == null )
			return 0;
		
		moduleMembers = module.getModuleMembers();
		for ( int j = 0; j < moduleMembers.size(); j++ )
		{
			moduleMember = (ModuleMember)moduleMembers.get(j);
			
			if (  moduleMember.getType().equals( "Log" ) )
				numberOfLogs ++;
		}
		
		return numberOfLogs;
	}
	
	/**
	 * Cycles through all selected applications that were configured meta data for them,
	 * and generates their health data.
	 */
	public void generateSystemHealth( UserContext userContext )
	{	
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();
		
		systemHealthRunning = true;
		
		StatisticsManager statisticsManager = StatisticsManager.getInstance();
		HashSet statisticsMembers = null;
		
		boolean dashboardEnabled = helper.isDashboardEnabled();
		// A null user context is treated as permitted, so calls made without a user run this phase
		// whenever the dashboard is enabled.
		boolean canExecuteHealth = userContext == null || userContext.isHavePermission( "systemHealthGenData" );
		
		if ( dashboardEnabled && canExecuteHealth )
		{
			String analyticsH = Configuration.getInstance().getString("analyticsHeaderDisplayName");
			
			// Clears the running flag on this early exit so stop() does not try to stop a
			// generation that never started.
			if ( isStopped )
			{
				systemHealthRunning = false;
				return;
			}
			
			// A new JobStatus for each run, so the status text and percent read by
			// getSystemHealthStatus and getSystemHealthCurrentPercent start from the beginning.
			systemHealthStatus = new JobStatus();
			if ( status != null )
			{
				status.addStatus( "Generating " + analyticsH + " data of applications" );
				status.setCurrentStatusObject( systemHealthStatus );
			}
	
			// Only the message changes here; the health-created flag is set after generation.
			updateAppsHealthStatus( false, false, "In progress" );
			
			statisticsMembers = getStatisticsMembers();
			
			HashSet hosts = getHosts(statisticsMembers);
			
			String runnerId = statisticsManager.createRunner();
			
			StatisticsGenerationQuery query = new StatisticsGenerationQuery();
			query.setUseResourceManager(false);
			query.setRunComputation( propertyMgr.getPropertyAsBoolean( "computation.runComputation", true ) );
			query.setRunStatistics( propertyMgr.getPropertyAsBoolean( "computation.runStatistics", true ) );
			query.setRunKnowledge( propertyMgr.getPropertyAsBoolean( "computation.runKnowledge", true ) );
			query.setRunAnalytics( propertyMgr.getPropertyAsBoolean( "computation.runAnalytics", true ) );
			
			// A positive phase-specific limit overrides the runner-wide default. The initial -1
			// means none is set, and with neither set no limitation is passed.
			CPULimitation cpuLimit = this.cpuLimit;
			
			if ( dashboardCpuLimit > 0 )
			{
				cpuLimit = new CPULimitation( dashboardCpuLimit );
			}
			
			if ( cpuLimit != null )
			{
				query.setCpuLimitation( cpuLimit );
			}
			
			ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
			FilterCollection dfc = computationConf.getDefaultExecutionTimeRule();
			
			DateFilter ddf = null;
			if ( dfc != null ) {
				// Works on a clone of the default execution time rule rather than on the instance
				// held by ComputationConfiguration.
				dfc = (FilterCollection)dfc.clone();
				List filters = dfc.getByName("DateFilter");
				
				if ( filters != null ) {
					// Only the first DateFilter in the collection is adjusted.
					ddf = (DateFilter)filters.get(0);
					
					if ( ddf != null ) {
						// 300000 ms is five minutes; the minimum time is updated after the
						// rounding is set.
						ddf.setRoundMilliseconds( 300000L );
						ddf.updateMinTime();
					}
				}
			}
			
			statisticsManager.generateData( runnerId, dfc, statisticsMembers, hosts, systemHealthStatus, query );
			
			// Marks selected, configured apps as done. If the runner was stopped,
			// updateAppsHealthStatus returns at the first selected app without updating it.
			updateAppsHealthStatus( true, true, "Completed" );
			systemHealthRunning = false;
			
			if ( status != null )
			{
				status.setCurrentStatusObject(null);
				status.addStatus( "Finished generating " + analyticsH + " data of applications" );
			}
		}
	}
	
	/**
	 * Cycles through all applications in the model and updates the specified information
	 * @param useStatus
	 * @param healthStatus
	 * @param healthStatusMessage
	 */
	private void updateAppsHealthStatus( boolean useStatus, boolean healthStatus, String healthStatusMessage )
	{
		ArrayList localApps = model.getLocalApps();
		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost networkHost = null;
		StartupApplication app = null;
		
		for ( int i = 0; i < localApps.size(); i++)
		{
			app = (StartupApplication)localApps.get(i);
			
			// The whole method returns on stop, so this and all later apps keep their previous
			// message.
			if ( app.isSelected() )
			{
				if ( isStopped )
					return;
					
				if ( app.isConfCreated() )
				{
					if ( useStatus == true )
					{
						app.setHealthCreated( healthStatus );
					}
					
					app.setHealthMessage( healthStatusMessage );
				}
			}
		}
		
		for ( int i = 0; i < networkHosts.size(); i++ )
		{
			networkHost = (NetworkHost)networkHosts.get(i);
			
			// Apps on every host are visited; only the app's own selection flag is checked here.
			for ( int j = 0; j < networkHost.getNetworkApps().size(); j++ )
			{
				app = (StartupApplication)networkHost.getNetworkApps().get(j);
				
				if ( app.isSelected() )
				{
					if ( isStopped )
						return;
					
					if ( app.isConfCreated() )
					{
						if ( useStatus == true )
							app.setHealthCreated( healthStatus );
						
						app.setHealthMessage( healthStatusMessage );
					}
				}
			}
		}
	}
	
	/**
	 * Gets all statistics member for all applications
	 */
	private HashSet getStatisticsMembers()
	{
		HashSet statisticsMembers = new HashSet();
		ArrayList localApps = model.getLocalApps();
		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost networkHost = null;
		
		if ( (localApps != null) && (localApps.size() > 0) )
		{
			addAppsModules( localApps, statisticsMembers );
		}
		
		for ( int i = 0; i < networkHosts.size(); i++ )
		{
			networkHost = (NetworkHost)networkHosts.get(i);
			
			if ( ( networkHost.getNetworkApps() != null ) && ( networkHost.getNetworkApps().size() > 0 ) )
			{
				addAppsModules( networkHost.getNetworkApps(), statisticsMembers );
			}
		}
	
		return statisticsMembers;
	}
	
	/**
	 * Adds all modules and logs id's to a set that then can be used to generate statistics of all these
	 * modules and logs.
	 * @param apps - ArrayList of applications
	 * @param statisticsMembers - Set with IDs of logs and modules.
	 */
	private void addAppsModules( ArrayList apps, Set statisticsMembers )
	{
		StartupApplication app = null;
		
		for ( int i = 0; i < apps.size(); i++ )
		{
			app = (StartupApplication)apps.get(i);
			
			if ( app.isSelected() && app.isConfCreated() )
			{
				if ( isStopped )
					return;
				
				addAppModules( app, statisticsMembers );
			}
		}
	}
	
	/**
	 * Adds all modules and logs id's of an application to a set that then can be used to generate
	 * statistics of all these modules and logs.
	 * @param app - current application
	 * @param statisticsMembers - Set with IDs of logs and modules.
	 */
	private void addAppModules( StartupApplication app, Set statisticsMembers )
	{
		String[] members = getAppModules( app );
		
		if ((members != null) && (members.length > 0) )
		{
			for ( int i = 0; i < members.length; i++ )
			{
				// Entries use the "type-id" form that getHosts later splits. The set keeps a
				// module or log once even when several apps share it.
				statisticsMembers.add( "Module" + "-" + members[i] );
				addModuleMembers( statisticsMembers, members[i] );
			}
		}
	}
	
	/**
	 * Gets list of all modules for current application
	 * @param app - current application
	 * @return array of all modules Ids, null if no modules were assigned to this application
	 */
	private String[] getAppModules( StartupApplication app )
	{
		String[] members = (String[])null;
		
		if(app.getMetaData() == null)
			return null;
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		members = metaDataMgr.getXplgObjectIdsByMetaDataAndType( app.getMetaData().getId(), "Module" );
		
		return members;
	}
	
	/**
	 * Adds the deep list of all members of this module to the set, as "type-id" entries.
	 * @param healthReportMembers
	 * @param moduleId
	 */
	private void addModuleMembers( Set healthReportMembers, String moduleId )
	{
		List moduleMembers = null;
		ModuleMember moduleMember = null;
		
		moduleMembers = getModuleMembers( moduleId );
		if ( moduleMembers != null )
		{
			for ( int i = 0; i < moduleMembers.size(); i++ )
			{
				moduleMember = (ModuleMember)moduleMembers.get(i);
				if ( moduleMember != null )
					healthReportMembers.add( moduleMember.getType() + "-" + moduleMember.getId() );
			}
		}
	}
	
	/**
	 * Gets an id of the module and returns deep list of all members - modules and logs, that belong to this folder and
	 * its child modules.
	 * @param moduleId - module id to get the members from
	 * @return list of ModuleMembers or null
	 */
	private List getModuleMembers( String moduleId )
	{
		List moduleMembers = null;
		Module module = null;
		
		try
		{
			module = SiteManagment.getInstance().getModuleFromId( moduleId );
		}
		catch (IOException e) { log.error( "Failed to get module from id " + moduleId, e ); }
		
		if ( module != null )
		{
			moduleMembers = module.getDeepModuleMembers( null );
		}
		
		return moduleMembers;
	}
	
	private HashSet getHosts(HashSet statisticsMembers)
	{
		HashSet hosts = new HashSet();
		
		if(statisticsMembers == null)
			return hosts;
		
		Iterator it = statisticsMembers.iterator();
		String mmId = null;
		String type = null;
		String id = null;
		int index = 0;
		HostsManager hostsManager = HostsManager.getInstance();
		String host = null;
		
		while(it.hasNext())
		{
			mmId = (String)it.next();
			
			index = mmId.indexOf("-");
			
			// Requires a non-empty type before the first dash, and the id keeps any later dashes,
			// so "Log-a-1" gives type "Log" and id "a-1". Entries with no dash are skipped.
			if(index > 0)
			{
				type = mmId.substring(0, index);
				id = mmId.substring(index + 1);
				
				if(type.equals("Log"))
				{
					// Only logs whose host is in the HostsManager cache contribute a host, and the
					// set keeps each host once.
					host = hostsManager.getCachedHostForLog(id);
					
					if(host != null)
						hosts.add(host);
				}
			}
		}
		
		return hosts;
	}
	
	/**
	 * Generates the reports of all applications
	 */
	public void generateReports(UserContext userContext)
	{
		// Reports default to synchronic=true, while generateIndex(UserContext) defaults to false.
		generateReports( userContext, true );
	}
	
	/**
	 * Generates the reports of all applications
	 */
	public void generateReports(UserContext userContext, boolean synchronic )
	{
		// Counters are reset even when reports are disabled or not permitted, so progress always
		// starts at zero.
		this.numberOfAppsReportsCreated = 0;
		this.numberOfCurrentAppReportsGenerated = 0;
		
		if (isRunReports)
		{
			boolean canExecuteReports = userContext == null || userContext.isHavePermission( "executeReports" );
			
			if( canExecuteReports)
			{
				if ( status != null )
				{
					status.addStatus( "Started generating reports of applications" );
				}
				
				if ( isStopped )
					return;
					
				generateLocalAppsReports(synchronic);
					
				if ( isStopped )
					return;
					
				generateNetworkAppsReports(synchronic);
				
				if ( status != null )
				{
					status.addStatus( "Finished generating reports of applications" );
				}
			}
			else
			{
				// Reports are skipped and the refusal is written to the audit log.
				AuditManager.getInstance().write( AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "report", "REPORTS", "No permissions to generate reports in automatic configuration wizard" );
			}
		}
	}
	
	/**
	 * Generates reports of all local applications
	 */
	private void generateLocalAppsReports(boolean synchronic)
	{
		ArrayList localApps = model.getLocalApps();
		StartupApplication app = null;
		
		for ( int i = 0; isStopped == false && i < localApps.size(); i++)
		{
			app = (StartupApplication)localApps.get(i);
			
			if ( app.isSelected() )
			{
				if ( isStopped )
					return;
					
				// Both checks are needed because generateAppReports reads the metadata id without
				// a null check.
				if ( app.isConfCreated() && app.getMetaData() != null )
					generateAppReports( app );
			}
		}
	}
	
	/**
	 * Generates reports of all applications on network hosts
	 */
	private void generateNetworkAppsReports(boolean synchronic)
	{
		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost networkHost = null;
		StartupApplication app = null;
		
		for ( int i = 0; isStopped == false && i < networkHosts.size(); i++ )
		{
			networkHost = (NetworkHost)networkHosts.get(i);
			
			currentHost = networkHost;
			
			for ( int j = 0; isStopped == false && j < networkHost.getNetworkApps().size(); j++ )
			{
				app = (StartupApplication)networkHost.getNetworkApps().get(j);
				
				if ( app.isSelected() )
				{
					if ( isStopped )
						return;
					
					if ( app.isConfCreated() && app.getMetaData() != null )
						generateAppReports( app );
				}
			}
			
			currentHost = null;
		}
	}
	
	/**
	 * Generates report on specified application
	 * @param app - configuration object for the specific application
	 */
	private void generateAppReports( StartupApplication app )
	{
		this.currentApplication = app;
		this.numberOfCurrentAppReportsGenerated = 0;
		
		Report report = null;
		MetaData metaData = null;
		String[] reportIds = (String[])null;
		ReportRuntime reportRuntime = null;
		
		int numberOfReportsCreated = 0;
		
		app.setReportsMessage("In progress");
		
		metaData = app.getMetaData();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		reportIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType( metaData.getId(), "Report" );
		
		if ( status != null )
		{
			status.addStatus( "Generating reports on application " + app.getName() );
		}
		
		if ( reportIds != null )
		{
			for ( int i = 0; isStopped == false && i < reportIds.length; i++ )
			{
				report = ReportsManager.getInstance().getReportById( reportIds[i] );
				
				if ( report != null )
				{
					try
					{	
						// Aggregated reports get a fresh time rule ending now and starting
						// DEFAULT_REPORT_DAYS days earlier. With one day configured, the range
						// runs from this moment yesterday to this moment today. Other report types
						// keep their own time rule.
						if ( report instanceof AggReport )
			  			{
			  				FilterCollection col = new FilterCollection();
			    			col.setId( "reportsTimeFilterFc" );
			    			col.setName( "Date Filter" );
			    			
			  				DateFilter dateFilter = new DateFilter();
			    			Calendar calendar = Calendar.getInstance();
			    			
			    			dateFilter.setMaxDate(calendar.getTime());
			    			calendar.add(Calendar.DAY_OF_MONTH, DEFAULT_REPORT_DAYS);
			    			dateFilter.setMinDate(calendar.getTime());
			    			col.addFilter(dateFilter);
				    			
			    			((AggReport)report).setTimeRule(col);
			  			}
						
						CPULimitation cpuLimit = this.cpuLimit;
						
						if ( reportsCpuLimit > 0 )
						{
							cpuLimit = new CPULimitation( reportsCpuLimit );
						}
						
						if ( cpuLimit != null )
						{
							report.setCpuLimitation( cpuLimit );
						}
						
						reportRuntime = report.getGenerator().generateReport( null );
						
						// A null runtime is neither saved nor counted as created.
						if ( reportRuntime != null )
						{
							reportRuntime.saveData();
							numberOfReportsCreated ++;
						}
					}
					catch ( Exception e ) { log.error( "Failed to generate report " + report.getReportName() + " of application " + app.getName(), e ); }
				}
				
				// Counted for every report id, including ids with no report and reports that
				// failed, so this tracks progress through the list rather than successes.
				numberOfCurrentAppReportsGenerated ++;
			}
		}
		
		if ( (reportIds == null) || (reportIds.length == 0) )
		{
			app.setReportsCreated( true );
			app.setReportsMessage( "No reports were created" );
		}
		else
		{
			// numberOfReportsCreated can never exceed reportIds.length. Any shortfall, including
			// zero generated or a stop part way through, therefore ends as "Completed partially"
			// with reportsCreated set to true.
			if ( reportIds.length == numberOfReportsCreated )
			{
				app.setReportsCreated( true );
				app.setReportsMessage( "Completed" );
			}
			else if ( reportIds.length > numberOfReportsCreated )
			{
				app.setReportsCreated( true );
				app.setReportsMessage( "Completed partially" );
			}
			else
			{
				app.setReportsCreated( false );
				app.setReportsMessage( "Failed" );
			}
		}
		
		if ( status != null )
		{
			status.addStatus( "Generated " + numberOfReportsCreated + " reports on application " + app.getName() );
		}
		
		numberOfAppsReportsCreated ++;
		this.currentApplication = null;
	}
	
	/**
	 * Generates index of all applications
	 */
	public void generateIndex( UserContext userContext )
	{
		generateIndex( userContext, false );
	}
	
	/**
	 * Generates index of all applications
	 */
	public void generateIndex( UserContext userContext, boolean synchronic )
	{		
		if ( status != null )
		{
			status.addStatus( "Started creating index of applications" );
		}
		
		this.numberOfAppsIndexesCreated = 0;
		this.numberOfCurrentAppIndexesGenerated = 0;
		
		if ( isStopped )
			return;
			
		generateLocalAppsIndex(synchronic);
			
		if ( isStopped )
			return;
			
		generateNetworkAppsIndex(synchronic);
		
		if ( status != null )
		{
			status.addStatus( "Finished creating index of applications" );
		}
	}
	
	

	/**
	 * Generate index of all local applications
	 */
	private void generateLocalAppsIndex(boolean synchronic)
	{
		ArrayList localApps = model.getLocalApps();
		StartupApplication app = null;
		
		for ( int i = 0; isStopped == false && i < localApps.size(); i++)
		{
			app = (StartupApplication)localApps.get(i);
			
			if ( app.isSelected() )
			{
				if ( isStopped )
					return;
					
				if ( app.isConfCreated() && app.getMetaData() != null )
				{
					if ( status != null )
					{
						status.addStatus( "Creating index of application " + app.getName() );
					}
					
					generateAppIndex( app, synchronic );
				}
			}
		}
	}
	
	/**
	 * Generate indexes of all applications on network machines
	 */
	private void generateNetworkAppsIndex(boolean synchronic)
	{
		ArrayList networkHosts = model.getNetworkHosts();
		NetworkHost networkHost = null;
		StartupApplication app = null;
		
		for ( int i = 0; isStopped == false && i < networkHosts.size(); i++ )
		{
			networkHost = (NetworkHost)networkHosts.get(i);
			
			currentHost = networkHost;
			
			for ( int j = 0; isStopped == false && j < networkHost.getNetworkApps().size(); j++ )
			{
				app = (StartupApplication)networkHost.getNetworkApps().get(j);
				
				if ( app.isSelected() )
				{
					if ( isStopped )
						return;
						
					if ( app.isConfCreated() && app.getMetaData() != null )
						generateAppIndex( app, synchronic );
				}
			}
			
			currentHost = null;
		}
	}
	
	/**
	 * Runs indexing for all logs of this specified application
	 * @param app
	 */
	private void generateAppIndex( StartupApplication app, boolean synchronic )
	{
		this.currentApplication = app;
		this.numberOfCurrentAppIndexesGenerated = 0;
		
		MetaData metaData = null;
		String[] logIds = (String[])null;
		String[] moduleIds = (String[])null;
		Module module = null;
		Set moduleChildren = null;
		List logsIdsList = new ArrayList();
		
		app.setIndexMessage("In progress");
		
		metaData = app.getMetaData();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		moduleIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType( metaData.getId(), "Module" );
		
		if ( moduleIds != null )
		{
			for ( int i = 0; i < moduleIds.length; i++ )
			{
				try
				{
					module = SiteManagment.getInstance().getModuleFromId( moduleIds[i] );
					
				if ( module != null )
					{
						moduleChildren = module.getAllChildren(null, true);
						
						if ( moduleChildren != null )
						{
							logsIdsList.addAll( moduleChildren );
						}
					}
				}
				catch ( Exception e ) { log.error( "Failed to get module from id " + moduleIds[i], e ); }
			}
		}
		
		logIds = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Log");
		
		// Indexing runs only when the metadata returns a non-null array for type "Log". Otherwise
		// nothing is indexed, the index message stays "In progress" and the index flag is left
		// unchanged, though the app is still counted below.
		if ( logIds != null )
		{
			// When modules yielded children, the merged list of module children plus direct logs
			// replaces logIds. Otherwise only the direct logs are indexed.
			if ( logsIdsList.size() > 0 )
			{
				if ( logIds != null && logIds.length > 0 )
				{
					for ( int i = 0; i < logIds.length; i++ )
					{
						logsIdsList.add( logIds[i] );
					}
				}
				
				// toArray into a String array throws ArrayStoreException if any collected child is
				// not a String, so module children are expected to be String ids.
				logIds = (String[])logsIdsList.toArray( new String[logsIdsList.size()] );
			}
			
			LogsIndexerRunner indexRunner = new LogsIndexerRunner();
			// Indexing is single-threaded for this runner.
			indexRunner.setMultiThreaded(false);
			indexRunner.setSynchronic(synchronic);
			

			CPULimitation cpuLimit = this.cpuLimit;
			
			if ( indexCpuLimit > 0 )
			{
				cpuLimit = new CPULimitation( indexCpuLimit );
			}
			
			if ( cpuLimit != null )
			{
				// Only the numeric limit is passed to the indexer, not the CPULimitation object.
				indexRunner.setCpuLimit( cpuLimit.getCpuLimit() );
			}
			
			boolean indexCreated = indexRunner.executeIndexing( logIds );
			
			app.setIndexCreated( indexCreated );
			
			if ( indexCreated )
			{
				app.setIndexMessage( "Completed" );
			}
			else
			{	
				app.setIndexMessage( "Failed" );
			}
		}
		
		numberOfAppsIndexesCreated ++;
		this.currentApplication = null;
	}
	
	/**
	 * Marks the stopped flag
	 */
	public void stop()
	{
		// Other phases see the flag at their next loop check. Only statistics generation is
		// actively stopped, and only while it is marked as running.
		this.setStopped(true);
		
		if ( systemHealthRunning )
		{
			StatisticsManager statisticsManager = StatisticsManager.getInstance();
			statisticsManager.stopGeneration();
		}
	}

	/**
	 * @return Returns the isStopped.
	 */
	public boolean isStopped()
	{
		return isStopped;
	}

	/**
	 * @param isStopped The isStopped to set.
	 */
	public void setStopped(boolean isStopped)
	{
		this.isStopped = isStopped;
	}

	/**
	 * @return Returns the currentApplication.
	 */
	public StartupApplication getCurrentApplication()
	{
		return currentApplication;
	}

	/**
	 * @return Returns the currentHost.
	 */
	public NetworkHost getCurrentHost()
	{
		return currentHost;
	}

	/**
	 * @return Returns the numberOfAppsCreated.
	 */
	public int getNumberOfAppsCreated()
	{
		return numberOfAppsCreated;
	}

	/**
	 * @param numberOfAppsCreated The numberOfAppsCreated to set.
	 */
	public void setNumberOfAppsCreated(int numberOfAppsCreated)
	{
		this.numberOfAppsCreated = numberOfAppsCreated;
	}

	/**
	 * @return Returns the numberOfAppsReportsCreated.
	 */
	public int getNumberOfAppsReportsCreated()
	{
		return numberOfAppsReportsCreated;
	}

	/**
	 * @param numberOfAppsReportsCreated The numberOfAppsReportsCreated to set.
	 */
	public void setNumberOfAppsReportsCreated(int numberOfAppsReportsCreated)
	{
		this.numberOfAppsReportsCreated = numberOfAppsReportsCreated;
	}

	/**
	 * @return Returns the numberOfCurrentAppReportsGenerated.
	 */
	public int getNumberOfCurrentAppReportsGenerated()
	{
		return numberOfCurrentAppReportsGenerated;
	}

	/**
	 * @param numberOfCurrentAppReportsGenerated The numberOfCurrentAppReportsGenerated to set.
	 */
	public void setNumberOfCurrentAppReportsGenerated(int numberOfCurrentAppReportsGenerated)
	{
		this.numberOfCurrentAppReportsGenerated = numberOfCurrentAppReportsGenerated;
	}

	/**
	 * @return Returns the numberOfCurrentAppReportsCreated.
	 */
	public int getNumberOfCurrentAppReportsCreated()
	{
		// Returns the report count recorded for the application in progress, not the number
		// generated so far, or -1 when no application is in progress.
		if (currentApplication != null)
			return currentApplication.getNumberOfReports();
		else
			return -1;
	}
	
	/**
	 * Gets the status of system health
	 * @return String with status of system health
	 */
	public String getSystemHealthStatus()
	{
		if ( systemHealthStatus != null )
		{
			if (systemHealthStatus.getCurrentStatus() != null)
				return systemHealthStatus.getCurrentStatus();
			else
				return "Generating system health report";
		}
		else
		{
			// Empty until the first health generation run creates a JobStatus.
			return "";
		}
	}
	
	/**
	 * Gets the current percent of system health generation job
	 * @return percent
	 */
	public double getSystemHealthCurrentPercent()
	{
		if ( systemHealthStatus != null )
		{
			return systemHealthStatus.getCurrentPercent();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Sets CPU Limitation object
	 * @param cpuLimit
	 */
	public void setCpuLimit(CPULimitation cpuLimit)
	{
		this.cpuLimit = cpuLimit;
	}
	
	/**
	 * Sets object that runner will use to set current status
	 * @param status
	 */
	public void setStartupViewHelperStatus(StartupViewHelperStatus status)
	{
		this.status = status;
	}

	/**
	 * Gets the percent of CPU that can be used during dashboards generation
	 * @return
	 */
	public double getDashboardCpuLimit() {
		return dashboardCpuLimit;
	}

	/**
	 * Sets the percent of CPU that can be used during dashboards generation
	 * @param dashboardCpuLimit
	 */
	public void setDashboardCpuLimit(double dashboardCpuLimit) {
		this.dashboardCpuLimit = dashboardCpuLimit;
	}

	/**
	 * Gets the percent of CPU that can be used during indexes generation
	 * @return
	 */
	public double getIndexCpuLimit() {
		return indexCpuLimit;
	}

	/**
	 * Sets The percent of CPU that can be used during indexes generation
	 * @param indexCpuLimit
	 */
	public void setIndexCpuLimit(double indexCpuLimit) {
		this.indexCpuLimit = indexCpuLimit;
	}

	/**
	 * Gets the percent of CPU that can be used during generation of reports
	 * @return
	 */
	public double getReportsCpuLimit() {
		return reportsCpuLimit;
	}

	/**
	 * Sets The percent of CPU that can be used during generation of reports
	 * @param reportsCpuLimit
	 */
	public void setReportsCpuLimit(double reportsCpuLimit) {
		this.reportsCpuLimit = reportsCpuLimit;
	}
}
