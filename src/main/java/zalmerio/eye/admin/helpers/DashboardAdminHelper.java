package zalmerio.eye.admin.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.HostsMeasurementExecutionJobBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurement;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.HostMeasurementLogLocationInfo;
import zalmerio.eye.util.hosts.measurements.HostsMeasurementRunner;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementAlertDefinition;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;

public class DashboardAdminHelper 
{
	/**
	 * Maps a type key to the fully qualified class name of a helper subclass. It is filled once by
	 * the static initializer and only read by getDashboardAdminHelperByType.
	 */
	static HashMap helpers = new HashMap();
	static
	{
		// This is the only registered key, so every other type yields a null class name at lookup.
		helpers.put("TransactionParadigm", "zalmerio.logic.ui.admin.TransactionDashboardAdminHelper");
		
	}
	protected static final Logger log = 
		Logger.getLogger(DashboardAdminHelper.class);
	
        /**
         * Returns a new instance of the class registered for type, or null. For an unregistered
         * type, cls is null and Class.forName throws; the catch turns that into null. It also
         * returns null if the class cannot be loaded or instantiated, or is not a
         * DashboardAdminHelper, which raises ClassCastException. Each call creates a fresh
         * instance.
         */
        public static DashboardAdminHelper getDashboardAdminHelperByType(String type)
        {
        	if (type == null)
			{
				return null;
			}
			
			String cls = (String)helpers.get(type);
	
			try 
			{
				// newInstance needs an accessible no-argument constructor; any failure here is
				// swallowed without logging.
				return (DashboardAdminHelper) Class.forName(cls).newInstance();
			} 
			catch (Exception e) 
			{				
				return null;
			} 
        }
	
	
	/**
	 * Sets a member's dashboard flag and, when enabling, refreshes the dashboard cache. logIdsSet
	 * gathers every log id the helpers touched. hostIdsSet is derived from those logs, except for
	 * "Host", where it is just the given id. type must be non-null, because equals is called on
	 * it. For any other type nothing is updated; if doEnable is true, the cache query then gets an
	 * empty log set and a null host set. Disabling changes flags but never calls updateCache.
	 */
	public static void updateUseInDashboard(String parentType, String parentId, String type, String id, boolean doEnable, UserContext userContext) 
	{
		HashSet logIdsSet = new HashSet();
		HashSet hostIdsSet = null;
		if(type.equals("Log") || type.equals("Module"))
		{
			updateModuleMembersUseInDashboard(parentType, parentId, type, id, doEnable, userContext, logIdsSet);
			// The host lookup is skipped when no log was collected, so hostIdsSet stays null.
			if (logIdsSet.size() > 0) {
				hostIdsSet = HostsManager.getInstance().getHostIdsByLogs(logIdsSet);
			}
		}else if(type.equals("MetaData"))
		{
			updateApplicationUseInDashboard(id, doEnable, userContext, logIdsSet);
			if (logIdsSet.size() > 0) {
				hostIdsSet = HostsManager.getInstance().getHostIdsByLogs(logIdsSet);
			}
		}else if(type.equals("Host"))
		{
			updateServerUseInDashboard(id, doEnable, userContext, logIdsSet);
			// For a host with no logs, the query carries a null log set instead of an empty one,
			// while the host set still holds the host id.
			if (logIdsSet.size() == 0) {
				logIdsSet = null;
			}
			hostIdsSet = new HashSet();
			hostIdsSet.add(id);
		}
		
		if (doEnable) {
			DashboardUpdateCacheQuery query = new DashboardUpdateCacheQuery();
			query.setLogsIds(logIdsSet);
			query.setHostsIds(hostIdsSet);
			
			DashboardDataManager.getInstance().updateCache(query);
		}
	}
	
	/**
	 * Recursive walk. A "Module" expands to the members visible to userContext, and each member is
	 * processed with the same parent and flag. A "Log" is updated and its id added to logIdsSet.
	 * Other member types are ignored. Each call catches and logs its own exceptions, so a failing
	 * child is skipped and the loop continues. A failure resolving this module or its member list
	 * ends only this level.
	 */
	public static void updateModuleMembersUseInDashboard(String parentType, String parentId, String type, String id, boolean doEnable, 
			UserContext userContext, HashSet logIdsSet) 
	{
		try
		{
			if(type.equals("Module"))
			{
				Module m=SiteManagment.getInstance().getModuleFromId(id);
				if(m != null)
				{
					List moduleMembers = m.getModuleMembers(userContext);
					if(moduleMembers!=null)
					{		
						ModuleMember mm = null;
						for(int i=0;i<moduleMembers.size();i++)
						{
							mm = (ModuleMember)moduleMembers.get(i);
							updateModuleMembersUseInDashboard(parentType, parentId, mm.getType(), mm.getId(), doEnable, userContext, logIdsSet);
						}
					}
				}
			}else if(type.equals("Log"))
			{
				updateLogUseInDashboard(parentType, parentId, id, doEnable, userContext);
				// The id is added only after the update returns normally, so a log whose update
				// throws is not reported to the caller.
				logIdsSet.add(id);
			}
		}catch(Exception e)
		{
			log.error("Failed to update module member useInDashboard of member " + type + "-" + id,e);
		}
	}
	
	/**
	 * Scans every log browser visible to userContext and keeps those whose metadata set contains a
	 * MetaData with the given id. The break stops at the first match, so each log id is listed at
	 * most once. One metadata lookup is made per log.
	 */
	public static void updateApplicationUseInDashboard(String id, boolean doEnable, UserContext userContext, HashSet logIdsSet) 
	{
		try
		{
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			ModuleMember logs[] = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false);
			ModuleMember member = null;
			List logIds = new ArrayList();
			for (int i=0;i<logs.length;i++) {
				member = logs[i];
				HashSet metaDatas = 
					metaDataMgr.getMetaDatasByXplgObjectAndType(member.getType(), member.getId(), true);
				if (metaDatas != null && metaDatas.size() > 0) {
					MetaData metaData;
					Iterator it = metaDatas.iterator();
					while (it.hasNext()) {
						metaData = (MetaData)it.next();
						if (metaData.getId().equals(id)) {
							logIds.add(member.getId());
							break;
						}
					}
				}
			}
			
			// The ids reach the caller's set before the bulk update runs, so they stay there even
			// if that update throws.
			logIdsSet.addAll(logIds);
			updateLogsUseInDashboard(logIds, doEnable, userContext);
		}catch(Exception e)
		{
			log.error("Failed to update module member useInDashboard of application " + id,e);
		}
	}
	
	/**
	 * Updates every log that HostsManager links to the host. A null log set leaves both the flags
	 * and logIdsSet unchanged.
	 */
	public static void updateServerUseInDashboard(String id, boolean doEnable, UserContext userContext, HashSet logIdsSet) 
	{
		try
		{
			Set logs = HostsManager.getInstance().getHostLogs(id);
			if (logs != null) {
				List logIds = new ArrayList();
				// The set is copied into a List because the bulk update takes a List.
				logIds.addAll(logs);
				logIdsSet.addAll(logs);
				updateLogsUseInDashboard(logIds, doEnable, userContext);
			}
		}catch(Exception e)
		{
			log.error("Failed to update module member useInDashboard of application " + id,e);
		}
	}
	
	/**
	 * Same as the six-argument overload with onlyModuleMember false.
	 */
	public static void updateLogUseInDashboard(String parentType, String parentId, String logId, boolean doEnable, UserContext userContext) 
	{
		updateLogUseInDashboard(parentType, parentId, logId, doEnable, userContext, false);
	}
	
	/**
	 * Wraps the single log id in a list and passes it, with its parent context, to the
	 * administrator's bulk update.
	 */
	public static void updateLogUseInDashboard(String parentType, String parentId, 
			String logId, boolean doEnable, UserContext userContext, boolean onlyModuleMember) 
	{
		List logIds = new ArrayList();
		logIds.add(logId);
		
		SiteManagment.getAdminInstance().updateLogsUseInDashboard(parentType, parentId, logIds, doEnable, userContext, onlyModuleMember);
	}
	
	/**
	 * Bulk update without parent context: null parent type and id go to the five-argument
	 * administrator overload.
	 */
	public static void updateLogsUseInDashboard(List logIds, boolean doEnable, UserContext userContext) 
	{
		SiteManagment.getAdminInstance().updateLogsUseInDashboard(null, null, logIds, doEnable, userContext);
	}
	
	/**
	 * Does nothing in this class; subclasses registered in helpers may override it.
	 */
	public void updateFilters(String filters[], FilterComputationDefUnit defUnit, HashMap defUnitsMap)
	{
		//override
	}
	
	/**
	 * Fills modules and logs from the module tree rooted at id "rootModule". Both maps act as
	 * sets, with each id stored as both key and value. taskModsAndLogs selects the task flag
	 * instead of the plain dashboard flag. A failure resolving the root is logged and leaves the
	 * maps as they were.
	 */
	public static void updateDashboardModulesAndLogs(UserContext userContext, HashMap modules, HashMap logs, boolean taskModsAndLogs)
	{
		Module mod = null;
		try
		{
			mod=SiteManagment.getInstance().getModuleFromId("rootModule");
			updateModuleMembers(userContext, mod, modules, logs, taskModsAndLogs);
		} catch (Exception e)
		{
			log.error("Failed to update dashboard modules and logs",e);
		}
	}
	
	/**
	 * Depth-first walk. It records mod if its selected flag is set, then recurses into child
	 * modules and records flagged logs. A null module returns at once, so a child id that resolves
	 * to null is skipped. An exception while handling one child module is logged and the loop
	 * moves on. Logs are judged by the flag on their ModuleMember entry, and repeated ids collapse
	 * into one map key.
	 */
	public static void updateModuleMembers(UserContext userContext, Module mod, HashMap modules, HashMap logs, boolean taskModsAndLogs)
	{
		if(mod==null){return;}
		
		if(taskModsAndLogs)
		{
			if(mod.isUseInDashboardTask())
			{
				modules.put(mod.getId(), mod.getId());
			}
		}else
		{
			if(mod.isUseInDashboard())
			{
				modules.put(mod.getId(), mod.getId());
			}
		}
		
		List list=mod.getModuleMembers(userContext);
		// The null check in the loop condition covers a module with no member list.
		for(int i=0;list!=null && i < list.size();i++)
		{
			ModuleMember mm=(ModuleMember)list.get(i);
			if(mm.getType().equals("Module"))
			{
				Module m=null;
				try
				{
					m=SiteManagment.getInstance().getModuleFromId(mm.getId());
					updateModuleMembers(userContext, m, modules, logs, taskModsAndLogs);
				}	catch (Exception e)
				{
					log.error("Failed to update module members",e);
				}			
			}else if(mm.getType().equals("Log"))
			{
				
				if(taskModsAndLogs)
				{
					if(mm.isUseInDashboardTask())
					{
						logs.put(mm.getId(), mm.getId());				
					}
				}else
				{
					if(mm.isUseInDashboard())
					{
						logs.put(mm.getId(), mm.getId());				
					}
				}
				
			}
		}
		
	}
	
	/**
	 * Makes each module's stored useInDashboard flag match its presence in modules. A listed id
	 * becomes true and every other id becomes false. For example, a module stored as true whose id
	 * is absent from the map is set to false and saved. Modules whose flag already matches are not
	 * written. One exception ends the loop, so the remaining modules are left unprocessed.
	 */
	public static void updateModulesUseInDashboard(HashMap modules, UserContext userContext)
	{
		SiteManagment mgmt=SiteManagment.getInstance();
		SiteAdministrator admin=SiteManagment.getAdminInstance();
		
		try
		{
			ModuleMember[] members=mgmt.getAllModules(userContext,true);
			for(int i=0;i<members.length;i++)
			{
				boolean oldUseInDashboard=members[i].isUseInDashboard();
				boolean newUseInDashboard=modules.containsKey(members[i].getId());
				if(oldUseInDashboard!=newUseInDashboard)
				{
					Module module=mgmt.getModuleFromId(members[i].getId());
					// The flag is set on the object returned by clone(), and that object is what
					// updateModuleMemer receives.
					module=(Module)module.clone();
					module.setUseInDashboard(newUseInDashboard);
					
					admin.updateModuleMemer(module);			
				}			
			}
		} catch (Exception e)
		{
			log.error("Failed to update modules",e);
		}

	
	}
	
	/**
	 * Same reconciliation for each log's task flag, read from the ModuleMember entries.
	 * computeStatistics is always set to the same value as the task flag. Unlike the module
	 * versions, a failure on one log is logged and the loop continues. If the log list cannot be
	 * fetched, members stays null and nothing is changed.
	 */
	public static void updateLogsUseInDashboardTask(HashMap logs, UserContext userContext)
	{
		SiteManagment mgmt=SiteManagment.getInstance();
		SiteAdministrator admin=SiteManagment.getAdminInstance();
		
		ModuleMember[] members=null;			
		try
		{
			members=mgmt.getAllLogBrowsersIds(userContext,true);
		}	catch (Exception e)
		{
			log.error("Failed to get all log browsing managers",e);
		}
		
		for(int i=0;members!=null && i<members.length;i++)
		{
			boolean oldUseInDashboardTask=members[i].isUseInDashboardTask();
			boolean newUseInDashboardTask=logs.containsKey(members[i].getId());
			if(oldUseInDashboardTask!=newUseInDashboardTask)
			{
				LogBrowsingManager lbm=null;
				try
				{
					lbm=mgmt.getLogBrowserManager(members[i].getId());
					if(lbm!=null)
					{
						lbm.setUseInDashboardTask(newUseInDashboardTask);
						lbm.setComputeStatistics(newUseInDashboardTask);					
						// addLogBrowser is the call that saves the changed manager.
						admin.addLogBrowser(lbm);
					}
				}	catch (Exception e)
				{
					log.error("Failed to update log browsing manager " + members[i].getName(),e);
				}			
				finally
				{
					// The manager is disposed whether saving succeeded or threw. lbm is still null
					// when the lookup returned null or threw.
					if(lbm!=null)
					{
						lbm.dispose();
					}
				}
			}
			
		}

	}
	
	/**
	 * Same as updateModulesUseInDashboard but for the task flag; one exception again stops the
	 * whole loop.
	 */
	public static void updateModulesUseInDashboardTask(HashMap modules, UserContext userContext)
	{
		SiteManagment mgmt=SiteManagment.getInstance();
		SiteAdministrator admin=SiteManagment.getAdminInstance();
		
		try
		{
			ModuleMember[] members=mgmt.getAllModules(userContext,true);
			for(int i=0;i<members.length;i++)
			{
				boolean oldUseInDashboardTask=members[i].isUseInDashboardTask();
				boolean newUseInDashboardTask=modules.containsKey(members[i].getId());
				if(oldUseInDashboardTask!=newUseInDashboardTask)
				{
					Module module=mgmt.getModuleFromId(members[i].getId());
					module=(Module)module.clone();
					module.setUseInDashboardTask(newUseInDashboardTask);
					
					admin.updateModuleMemer(module);			
				}			
			}
		} catch (Exception e)
		{
			log.error("Failed to update modules",e);
		}

	
	}
	
	/**
	 * Returns the system metadata list for userContext exactly as the metadata manager gives it.
	 */
	public static MetaData[] getApplications(UserContext userContext)
	{
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaDatas[] = metaDataMgr.getAllSystemMetaDatas(userContext);
		return metaDatas;
	}
	
	/**
	 * A null host makes every configuration and runner a default one.
	 */
	public static HashMap getHostMasurementConfigurationsFromRequest(HttpServletRequest request, 
			ErrorModel errmod) {
		return getHostMasurementConfigurationsFromRequest(request, errmod, null);
	}
	
	/**
	 * Builds a map from measurement type to configuration. When useDefaultMeasurementSettings is
	 * "true", each type takes the HostsManager default, and no other parameter is read or checked.
	 * Otherwise, per type: "internal" reads the sampling interval and builds a runner, "external"
	 * reads the log location, and a missing data type becomes "none". Any other value is stored
	 * as-is with no runner or location. The first type that leaves an error in errmod makes the
	 * method return null, discarding the types already built.
	 */
	public static HashMap getHostMasurementConfigurationsFromRequest(HttpServletRequest request, 
			ErrorModel errmod, String host) {
		HashMap measurementConfigurations = new HashMap();
		String measurementTypes[] = HostMeasurement.getMeasurementTypes();
		String measurementType = null;
		HostMeasurementConfiguration hostMeasurementConfiguration = null;
		String useDefaultMeasurementSettingsStr = request.getParameter("useDefaultMeasurementSettings");
		boolean useDefaultMeasurementSettings = (useDefaultMeasurementSettingsStr != null && useDefaultMeasurementSettingsStr.equals("true"));
		for (int i=0;i<measurementTypes.length;i++) {
			measurementType = measurementTypes[i];
			if (useDefaultMeasurementSettings) {
				hostMeasurementConfiguration = HostsManager.getInstance().getDefaultHostMeasurementConfiguration(measurementType);
			} else {
				hostMeasurementConfiguration = new HostMeasurementConfiguration();
				// A null or empty host marks the configuration as the default one.
				boolean isDefault = (host == null || host.length() == 0);
				hostMeasurementConfiguration.setDefault(isDefault);
				hostMeasurementConfiguration.setMeasurementType(measurementType);
				
				HostsMeasurementRunner measurementRunner = null;
				String samplingInterval = null;
				HostMeasurementLogLocationInfo measurementLogLocationInfo = null;
				
				String measurementDataType = request.getParameter("measurementDataType_" + measurementType);
				
				if (measurementDataType != null) {
					hostMeasurementConfiguration.setMeasurementDataType(measurementDataType);
					if (measurementDataType.equals("internal")) {
						samplingInterval = request.getParameter("samplingInterval_" + measurementType);
						// With no interval, the configuration's interval stays unset, and the
						// runner is still built but gets no schedule, because
						// getHostsMeasurementRunner requires a non-null interval.
						if (samplingInterval != null) {
							hostMeasurementConfiguration.setSamplingInterval(samplingInterval);
						}
										
						
						measurementRunner = getHostsMeasurementRunner(request, errmod, host, measurementType, 
								measurementDataType, samplingInterval, isDefault);
						if (measurementRunner != null) {
							hostMeasurementConfiguration.setMeasurementRunner(measurementRunner);
						}
					} else if (measurementDataType.equals("external")) {
						measurementLogLocationInfo = getHostMeasurementLogLocationInfo(request, errmod, measurementType);
						if (measurementLogLocationInfo != null) {
							hostMeasurementConfiguration.setMeasurementLocationInfo(measurementLogLocationInfo);
						}
					}
				} else {
					hostMeasurementConfiguration.setMeasurementDataType("none");
				}
								
				// errmod belongs to the caller, so any error in it, including one added before
				// this call, makes the method return null here.
				if (errmod.getErrorCount() > 0) {
					return null;
				}
										
				HostMeasurementComputationLogic measurementComputationLogic = 
					getHostMeasurementComputationLogicFromRequest(request, errmod, measurementType);
				if (measurementComputationLogic != null) {
					hostMeasurementConfiguration.setMeasurementComputationLogic(measurementComputationLogic);
					// The duration check applies only to internal sources that have a runner and a
					// non-empty interval token.
					if (measurementRunner != null && 
							hostMeasurementConfiguration.getMeasurementDataType().equals("internal") && 
							samplingInterval != null && samplingInterval.length() > 0) {
						long samplingIntervalLong = -1;
						String samplingIntervalText = null;
						// Maps the interval token to milliseconds and display text; for example,
						// "15_minute" gives 900000 and "15 minutes". The alert duration is
						// compared directly with this millisecond count. An unrecognised token
						// leaves -1, so only durations below -1 would be flagged. The largest
						// product, 24 * 3600000 = 86,400,000, fits in int.
						if (samplingInterval.equals("5_second")) {
							samplingIntervalLong = 5000;
							samplingIntervalText = "5 seconds";
						} else if (samplingInterval.equals("15_second")) {
							samplingIntervalLong = 15000;
							samplingIntervalText = "15 seconds";
						} else if (samplingInterval.equals("30_second")) {
							samplingIntervalLong = 30000;
							samplingIntervalText = "30 seconds";
						} else if (samplingInterval.equals("1_minute")) {
							samplingIntervalLong = 60000;
							samplingIntervalText = "1 minute";
						} else if (samplingInterval.equals("2_minute")) {
							samplingIntervalLong = 120000;
							samplingIntervalText = "2 minutes";
						} else if (samplingInterval.equals("5_minute")) {
							samplingIntervalLong = 300000;
							samplingIntervalText = "5 minutes";
						} else if (samplingInterval.equals("15_minute")) {
							samplingIntervalLong = 900000;
							samplingIntervalText = "15 minutes";
						} else if (samplingInterval.equals("30_minute")) {
							samplingIntervalLong = 1800000;
							samplingIntervalText = "30 minutes";
						} else if (samplingInterval.equals("1_hour")) {
							samplingIntervalLong = 3600000;
							samplingIntervalText = "1 hour";
						} else  if (samplingInterval.equals("3_hour")) {
							samplingIntervalLong = 3 * 3600000;
							samplingIntervalText = "3 hours";
						} else if (samplingInterval.equals("6_hour")) {
							samplingIntervalLong = 6 * 3600000;
							samplingIntervalText = "6 hours";
						} else if (samplingInterval.equals("12_hour")) {
							samplingIntervalLong = 12 * 3600000;
							samplingIntervalText = "12 hours";
						} else if (samplingInterval.equals("1_day")) {
							samplingIntervalLong = 24 * 3600000;
							samplingIntervalText = "1 day";
						}
						HostMeasurementAlertDefinition[] alertDefinitions = measurementComputationLogic.getAlertDefsList();
						HostMeasurementAlertDefinition alertDefinition = null;
						for (int j=0;j<alertDefinitions.length;j++) {
							alertDefinition = alertDefinitions[j];
							// A duration of -1 means none was parsed, so it is skipped. For
							// example, interval "15_second" (15000) with duration 10000 adds an
							// error.
							if (alertDefinition.getDuration() != -1 && alertDefinition.getDuration() < samplingIntervalLong) {
								String alertLevelText = "";
								// Alert ids are built as level + "_" + type, so the text before
								// the first underscore is the alert level, provided the level
								// itself has no underscore.
								int index = alertDefinition.getId().indexOf("_");
								if (index != -1) {
									alertLevelText = alertDefinition.getId().substring(0, index);
								}
								errmod.addError(
										HostMeasurement.getMeasurementDisplayName(measurementType) + " " + 
										alertLevelText + " severity problem duration cannot be less than the sampling interval " + 
										"(which is " + samplingIntervalText + ")");									
							}
						}
					}
				}
								
				// Errors from the duration check or from the computation logic, such as the
				// minimum-value order check, drop the whole result.
				if (errmod.getErrorCount() > 0) {
					return null;
				}
				
				measurementConfigurations.put(measurementType, hostMeasurementConfiguration);
			}
		}
		
		if (host != null) {
			if (host.length() > 0) {
			}
		}
		
		return measurementConfigurations;
	}
	
	/**
	 * Builds the runner for one host and type, with the "file" writer. An existing scheduled
	 * operation with the same id seeds the builder and has its triggers reset; otherwise a fresh
	 * builder is used. For an internal source with an "<amount>_<unit>" interval, a cron schedule
	 * is built and attached to the runner. Scheduling errors go into errmod, and the runner is
	 * still returned.
	 */
	public static HostsMeasurementRunner getHostsMeasurementRunner(HttpServletRequest request, 
			ErrorModel errmod,
			String host, String measurementType, String measurementDataType, String samplingInterval,
			boolean isDefault) {
		
		HostsMeasurementRunner measurementRunner = new HostsMeasurementRunner();		
		String id = getHostsMeasurementRunnerId(host, measurementType);
		measurementRunner.setId(id);
		measurementRunner.setDefault(isDefault);
		measurementRunner.setMeasurementType(measurementType);
		measurementRunner.setMeasurementWriterType("file");
		
		SchedulingMgr smgr = ZalmeRioScheduleFactory.getSchdulingManager();
		XpoScheduledOperation previousMeasurementRunnerOps = null;
		XpoScheduledOperation measurementRunnerOps = null;
		
		HostsMeasurementExecutionJobBuilder builder = null;
		if (id != null && id.length() > 0) {
			// Reusing the stored operation carries its other settings into the edit, while its old
			// triggers are cleared.
			previousMeasurementRunnerOps = smgr.getScheduedOp(id);
			if (previousMeasurementRunnerOps != null) {
				builder = new HostsMeasurementExecutionJobBuilder(previousMeasurementRunnerOps);
				builder.updateFromOp();
				builder.resetTriggers();
			} else {
				builder = new HostsMeasurementExecutionJobBuilder();
			}	
					
			builder.setId(id);
			builder.setDefault(isDefault);
			builder.setMeasurementType(measurementType);
			builder.setMeasurementWriterType("file");
			
		}

		if (measurementDataType.equals("internal") && samplingInterval != null) {
			
			// sampling interval has the form <amount>_<unit>, e.g. "5_minute"
			int index = samplingInterval.indexOf("_");
			if (index != -1) {
				// Despite the names, samplingIntervalUnit holds the amount and
				// samplingIntervalType holds the unit. For example, "30_second" gives hour/min/sec
				// intervals 1/1/30, "5_minute" gives 1/5/0, "3_hour" gives 3/0/0, and "1_day"
				// matches no unit and leaves all three at 0. A non-numeric amount makes parseInt
				// throw out of this method, because the try below starts later.
				String samplingIntervalUnit = samplingInterval.substring(0, index);
				String samplingIntervalType = samplingInterval.substring(index + 1);
				
				long hourInterval = 0;
				long minInterval = 0;
				long secInterval = 0;
				
				if (samplingIntervalType.equals("second")) {
					hourInterval = 1;
					minInterval = 1;
					secInterval = Integer.parseInt(samplingIntervalUnit);
				} else if (samplingIntervalType.equals("minute")) {
					hourInterval = 1;
					minInterval = Integer.parseInt(samplingIntervalUnit);
				} else if (samplingIntervalType.equals("hour")) {
					hourInterval = Integer.parseInt(samplingIntervalUnit);
				} 
				
				// Missing dates are passed to the builder as empty strings.
				String startDate = request.getParameter("startDate");
				if(startDate==null)startDate="";
			
				String endDate = request.getParameter("endDate");
				if(endDate==null)endDate="";
				
				// Month and day are fixed to "all". The loops below hit "all" at index 0, set the
				// all-flag and pass an empty array before any parse.
				String[] montharr=new String[]{"all"};
				String[] dayInMonarr= new String[]{"all"};
				
				// The time-of-day fields are always "0"; only the interval fields vary with the
				// sampling interval.
				String hours= "0";
				String minutTens= "0";
				String minutUnit= "0";
				String secTen= "0";
				String secUnit= "0";
				
				
				builder.setStartDate(startDate);
				builder.setEndDate(endDate);			
				
				builder.setSimple(false);
				builder.setCron(true);
				
					if(dayInMonarr!=null && dayInMonarr.length>0 &&
						montharr!=null && montharr.length>0)
						{
								builder.setDayType("dayt");
								
								Integer[] darr = new Integer[dayInMonarr.length];
								for(int i=0;i<darr.length;i++)
								{
									if(dayInMonarr[i].equals("all"))
									{
										builder.setAllDayInMonth(true);
										darr = new Integer[0];
										break;
									}							
									darr[i] = new Integer(dayInMonarr[i]);
									
								}
								builder.setDayInMonth(darr);
								
								Integer[] marr = new Integer[montharr.length];
								for(int i=0;i<marr.length;i++)
								{
									if(montharr[i].equals("all"))
									{
										builder.setAllMonth(true);
										marr = new Integer[0];
										break;
									}								
									marr[i] = new Integer(montharr[i]);						
								}
						 		builder.setMonth(marr);
						}
					
			
					builder.setHours(hours);						
					builder.setMinutesTen(minutTens);
					builder.setMinuteUnit(minutUnit);
					builder.setSecondTen(secTen);
					builder.setSecondUnit(secUnit);
						
				
				builder.setSecondsInterval(String.valueOf(secInterval));
				builder.setMinutesInterval(String.valueOf(minInterval));
				builder.setHoursInterval(String.valueOf(hourInterval));
				
				// With the minute fields fixed at "0", everyMinute is true exactly when
				// minInterval is 1. That holds for second intervals and "1_minute", but not for
				// "5_minute".
				if(minutTens.equals("0") && minutUnit.equals("0") && minInterval==1)
				{
					builder.setEveryMinute(true);
				}else
				{
					builder.setEveryMinute(false);
				}
				
				// everyHour is true when hourInterval is 1, which covers second and minute
				// intervals and "1_hour".
				if(hours.equals("0") && hourInterval==1)
				{
					builder.setEveryHour(true);
				}else
				{
					builder.setEveryHour(false);
				}
				// A null host produces an array holding one null element.
				String[] hosts = new String[] { host };
				builder.setHosts(hosts);

				try{
					// If building throws, measurementRunnerOps stays null and the runner gets no
					// schedule. An IllegalArgumentException's own message is shown to the user;
					// any other exception gets the generic time-rule text.
					measurementRunnerOps = builder.buildXpoSchedOp(true);
					measurementRunnerOps.setActive();
					
				}catch(IllegalArgumentException e)
				{
				
					errmod.addError(measurementType + " internal data source - " + e.getMessage());
				}catch(Exception ex)
				{
					errmod.addError(measurementType + " internal data source - Invalid time rule. Please make sure the time rule is valid and try again");
					
				}	
			}
			if (measurementRunnerOps != null) {
				measurementRunner.setSchedOp(measurementRunnerOps);
			}
			
			// Only a non-empty host is set on the runner; a default runner carries no hosts.
			if (host != null && host.length() > 0) {
				String hosts[] = new String[] {host};
				measurementRunner.setHosts(hosts);
			} 
			
		}
		
		return measurementRunner;
	}
	
	/**
	 * For example, host "h1" and type "T" give "hostsTExecutionh1". A null host gives
	 * "hostsTExecution", and an empty host gives the same id.
	 */
	public static String getHostsMeasurementRunnerId(String host, String measurementType) {
		String id = "hosts" + measurementType + "Execution";
		if (host != null) {
			id += host;			
		}
		return id;
	}
	
	/**
	 * Reads one type's external-source fields, with each parameter name ending in the measurement
	 * type and no separator. The log id and the value column are required; the first one missing
	 * or empty adds an error and returns null, so at most one error is added per call. The filter,
	 * id column and host column are optional, and an empty value is stored as null.
	 */
	public static HostMeasurementLogLocationInfo getHostMeasurementLogLocationInfo(HttpServletRequest request, 
			ErrorModel errmod, String measurementType) {
		String externalLogId = request.getParameter("externalLogId" + measurementType);
		if (externalLogId == null || externalLogId.length() == 0) {
			errmod.addError(HostMeasurement.getMeasurementDisplayName(measurementType) + " external data source log is missing");
			return null;
		}
		
		String measurementValueColName = request.getParameter("measurementValueColName" + measurementType);
		if (measurementValueColName == null || measurementValueColName.length() == 0) {
			errmod.addError(HostMeasurement.getMeasurementDisplayName(measurementType) + " external data source metrics value column is missing");
			return null;
		}
		
		String filterId = request.getParameter("externalFilterId" + measurementType);
		if (filterId != null && filterId.length() == 0) {
			filterId = null;
		}

		String measurementIdColumnName = request.getParameter("measurementIdColumnName" + measurementType);
		if (measurementIdColumnName != null && measurementIdColumnName.length() == 0) {
			measurementIdColumnName = null;
		}

		String hostColumnName = request.getParameter("hostColumnName" + measurementType);
		if (hostColumnName != null && hostColumnName.length() == 0) {
			hostColumnName = null;
		}
				
		HostMeasurementLogLocationInfo measurementLogLocationInfo = new HostMeasurementLogLocationInfo();
		measurementLogLocationInfo.setMeasurementType(measurementType);
		measurementLogLocationInfo.setLbmId(externalLogId);
		measurementLogLocationInfo.setMeasurementValueColName(measurementValueColName);
		measurementLogLocationInfo.setFilterId(filterId);
		measurementLogLocationInfo.setMeasurementIdColumnName(measurementIdColumnName);
		measurementLogLocationInfo.setHostColumnName(hostColumnName);
		
		return measurementLogLocationInfo;
	}
	
	/**
	 * Reads each alert level, in alertLevels order, from parameters named level + type +
	 * "Enabled", "MinValue", "MaxValue" and "Duration". Disabled levels add nothing. Alert text
	 * and risk weight come from the static tables by level index when present. An unparsable or
	 * missing number becomes NaN, or -1 for duration, since parsing null also throws and is
	 * caught.
	 */
	public static HostMeasurementComputationLogic getHostMeasurementComputationLogicFromRequest(HttpServletRequest request, 
			ErrorModel errmod, String measurementType) {
		HostMeasurementComputationLogic measurementComputationLogic = 
			new HostMeasurementComputationLogic();
		measurementComputationLogic.setMeasurementType(measurementType);
		
		String useMeasurementDeviceIdStr = request.getParameter("useMeasurementDeviceId" + measurementType);
		boolean useMeasurementDeviceId = (useMeasurementDeviceIdStr != null && useMeasurementDeviceIdStr.equals("true"));
		measurementComputationLogic.setUseMeasurementDeviceId(useMeasurementDeviceId);
		
		
		
		HostMeasurementAlertDefinition measurementAlertDefinition = null;
		String alertLevel = null;
		String enabledStr = null;
		boolean enabled;
		String minValueStr = null;
		String maxValueStr = null;
		String durationStr = null;
		double minValue = Double.NaN;
		double maxValue = Double.NaN;
		double previousMinValue = Double.NaN;
		long duration = -1;
		
		String alertTexts[] = (String[]) HostMeasurementComputationLogic.alertsTexts.get(measurementType);
		double alertRisks[] = (double[]) HostMeasurementComputationLogic.alertsRisks.get(measurementType);
		
		for (int i=0;i<HostMeasurementComputationLogic.alertLevels.length;i++) {
			alertLevel = HostMeasurementComputationLogic.alertLevels[i];
			enabledStr = request.getParameter(alertLevel + measurementType + "Enabled");
			// Only the exact string "true" enables a level.
			enabled = (enabledStr != null && enabledStr.equals("true"));
			if (enabled) {
				measurementAlertDefinition = new HostMeasurementAlertDefinition();				
				measurementAlertDefinition.setMeasurementType(measurementType);
				measurementAlertDefinition.setId(alertLevel + "_" + measurementType);
				// The bounds checks let the tables be shorter than alertLevels or absent for this
				// type.
				if (alertTexts != null && i < alertTexts.length) {
					measurementAlertDefinition.setAlertText(alertTexts[i]);
				}
				if (alertRisks != null && i < alertRisks.length) {
					measurementAlertDefinition.setRiskWeight(alertRisks[i]);
				}

				minValue = Double.NaN;
				minValueStr = request.getParameter(alertLevel + measurementType + "MinValue");
				try {
					minValue = Double.parseDouble(minValueStr);
					// previousMinValue is assigned only once, so each later minimum is compared
					// with the first parsed one. For example, minimums 90, 80 and 95 pass for 80
					// but add an error for 95.
					if (Double.isNaN(previousMinValue)) {
						previousMinValue = minValue;
					} else {
						if (previousMinValue < minValue && i >= 1) {
							errmod.addError(HostMeasurement.getMeasurementDisplayName(measurementType) + " " + 
									HostMeasurementComputationLogic.alertLevelsTexts[i] + 
									" value cannot be greater than the " + HostMeasurementComputationLogic.alertLevelsTexts[i - 1] + " value");
						}
					}
				} catch (Exception e) {
					minValue = Double.NaN;
				}
				measurementAlertDefinition.setMinValue(minValue);

				maxValue = Double.NaN;
				maxValueStr = request.getParameter(alertLevel + measurementType + "MaxValue");
				try {
					maxValue = Double.parseDouble(maxValueStr);
				} catch (Exception e) {
					maxValue = Double.NaN;
				}
				measurementAlertDefinition.setMaxValue(maxValue);

				duration = -1;
				durationStr = request.getParameter(alertLevel + measurementType + "Duration");	
				try {
					duration = Long.parseLong(durationStr);  
				} catch (Exception e) {
					duration = -1;
				}
				measurementAlertDefinition.setDuration(duration);
				
				measurementComputationLogic.addHostMeasurementAlertDefinition(measurementAlertDefinition);
			}		
			
		}
		return measurementComputationLogic;
	}
	
	/**
	 * True when HostsManager holds info for the host.
	 */
	public static boolean isHostExists(String host) {
		if (HostsManager.getInstance().getHostInfo(host) != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true when exactly one map is null, or when any measurement type is present in only
	 * one map or has a different data type string in each. Types absent from both maps are
	 * ignored. For example, a type that was "internal" and is now "external" gives true. Once set,
	 * the result is never cleared.
	 */
	public static boolean dataSourceChanged(HashMap measurementConfigurations,
			HashMap previousMeasurementConfigurations) {
		boolean dataSourceChanged = false;
		if (measurementConfigurations == null && previousMeasurementConfigurations != null) {
			return true;
		}
		if (measurementConfigurations != null && previousMeasurementConfigurations == null) {
			return true;
		}
		String measurementTypes[] = HostMeasurement.getMeasurementTypes();
		HostMeasurementConfiguration measurementConfiguration = null;
		HostMeasurementConfiguration previousMeasurementConfiguration = null;
		for (int i=0;i<measurementTypes.length;i++) {
			measurementConfiguration = (HostMeasurementConfiguration)measurementConfigurations.get(measurementTypes[i]);
			previousMeasurementConfiguration = (HostMeasurementConfiguration)previousMeasurementConfigurations.get(measurementTypes[i]);
			if (measurementConfiguration == null) {
				if (previousMeasurementConfiguration != null)  {
					dataSourceChanged = true;
					break;
				}
			} else {
				if (previousMeasurementConfiguration != null) {
					if (!measurementConfiguration.getMeasurementDataType().equals(previousMeasurementConfiguration.getMeasurementDataType())) {
						dataSourceChanged = true;
					}
				} else {
					dataSourceChanged = true;
				}
			}
		}
		
		return dataSourceChanged;
	}
	
}
