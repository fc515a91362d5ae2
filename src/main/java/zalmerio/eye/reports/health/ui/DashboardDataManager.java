/*
 * Builds per-log and per-host health computation results for a dashboard time range, served from
 * one shared instance. updateCache fills a cache of three consecutive time bands (daily, hourly,
 * and a finest band with a 300000 ms step) that reach back a configured number of days and end
 * near the current time. getDashboardData answers a query by slicing the parts of those bands that
 * fall inside its range, loading any uncovered edges directly, merging the pieces per member and
 * resampling them to the query's step. When there is no usable cache, a computation execution id
 * is given, or the range misses the cache, the whole range is loaded at once through
 * loadAllLogsComputationResults. That method calls ComputationResultsHelper and trims each result
 * to the unit's span.
 */
package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.reports.health.result.ComputationResultsHelper;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Singleton: the constructor is private, so getInstance is the only way to obtain it, and all
 * cache state lives in its instance fields.
 */
public class DashboardDataManager  {
	
	private static Logger log = Logger.getLogger(DashboardDataManager.class);
	
	/**
	 * Bit flags for the loadType argument; ALL_LOAD_TYPE is LOGS_LOAD_TYPE | HOSTS_LOAD_TYPE (1 |
	 * 2 = 3), and loadAllLogsComputationResults tests each bit with & to decide whether to load
	 * logs, hosts or both.
	 */
	public static final int ALL_LOAD_TYPE = 0x3;
	public static final int LOGS_LOAD_TYPE = 0x1;
	public static final int HOSTS_LOAD_TYPE = 0x2;
	
	/**
	 * Created lazily by getInstance; the synchronized static method keeps two threads from each
	 * building an instance.
	 */
	private static DashboardDataManager current = null;
	
	/**
	 * Current cache of daily, hourly and finest bands, replaced as a whole by updateCache and
	 * removeObjectFromCache; getDashboardData reads it once into a local so a concurrent swap
	 * cannot change the snapshot in the middle of a query.
	 */
	protected DashboardCacheResults cacheResults = null;
	/**
	 * Supplies the band day counts and the cluster update interval; a null value disables the
	 * throttle in checkForUpdate.
	 */
	protected DashboardDataConfiguration configuration = null;
	/**
	 * Maps a search term to its own DashboardCacheResults; when a query has a search term and no
	 * entry exists, getDashboardData falls back to a direct load.
	 */
	protected HashMap termsCacheMap = new HashMap();
	
	/**
	 * Monitor execution timestamp that the cache was last built for; compared with
	 * ComputationExecutionManager to detect newer executions, and set only by full rebuilds on a
	 * non-master cluster node.
	 */
	protected long lastUpdateCache = -1;//last time cache was updated
	/**
	 * Wall-clock time of that rebuild, measured against clusterUpdateMinTime to throttle rebuilds.
	 */
	protected long currentUpdateCache = -1;//last time we checked for update according to current time


	
	private DashboardDataManager()
	{
		configuration = new DashboardDataConfiguration();
	}
	
	public synchronized static DashboardDataManager getInstance()
	{
		if(current == null)
		{
			current = new DashboardDataManager();
		}
		return current;
	}
	
	/**
	 * Returns null when the query is null, a start or end time is -1, or the resolved step is not
	 * positive; otherwise it returns a result with one entry per selected log and host, built from
	 * the cache when it covers the range and from a direct load otherwise.
	 */
	public DashboardDataResult getDashboardData(DashboardDataQuery query)
	{
		DashboardDataResult result = new DashboardDataResult();
		DashboardCacheResults cacheResults;
		
		if(query == null)
		{
			log.error("getDashboardData query doesn't exists");
			return null;
		}
		
		long startTime 		= query.getStartTime();
		long endTime 		= query.getEndTime();
		long steps 			= query.getSteps();
		String computationExecutionId = query.getComputationExecutionId();
		
		if(startTime == -1 || endTime == -1)
		{
			log.error("getDashboardData no start time (" + startTime + ") or end time (" + endTime + ")");
			return null;
		}
		
		// A step of -1 leaves the choice to ReportHelper.getSteps, which derives it from the
		// range; a derived step that is still not positive is rejected below.
		if(steps == -1)
		{
			steps = ReportHelper.getSteps(startTime, endTime);			
		}
		
		if(steps <= 0)
		{
			log.error("getDashboardData steps must be more than 0 (" + steps + ")");
			return null;
		}
		
		// A local copy, so the whole query works on one cache object even if updateCache replaces
		// the field meanwhile.
		cacheResults = this.cacheResults;
		//members and hosts that will be used to generate the dashboard data
		ArrayList logsResults = new ArrayList();
		ArrayList hostsResults = new ArrayList();
		ModuleMember[] logsIds = null;
		HostInfo[] hosts = null;
		
		
		// Members arrive as "Type-Id" strings; they are resolved here to module members and host
		// infos, and the hosts linked to the chosen logs are added.
		if(query.getMembers() != null && query.getMembers().size() > 0)
		{
			HostsManager hostsManager = HostsManager.getInstance();
			HashSet logs = new HashSet();
			List servers = new ArrayList();			
			Iterator iterator  = query.getMembers().iterator();
			
			while(iterator.hasNext())
			{
				String typeAndId = (String) iterator.next();
				String type = null;
				String id = null;
				// Split at the first dash: "Host-abc" gives type "Host" and id "abc", while "abc"
				// with no dash is read as a log id.
				int index = typeAndId.indexOf("-");
				
				if(index == -1)
				{
					id = typeAndId;//there is no type then take it as log
				}
				else
				{
					type = typeAndId.substring(0, index);
					id = typeAndId.substring(index + 1);
				}
				
				if(type == null || type.equals("Log"))
				{
					
					try
					{
						// A log is kept only if it resolves and is marked for dashboard use; types
						// other than "Log" and "Host" are dropped silently.
						ModuleMember mem = SiteManagment.getInstance().getModuleMember(id);
						if(mem != null && mem.isUseInDashboard() == true)
						{
							logs.add(mem);	
						}									
					}
					catch(Exception e)
					{
					}
					
					//if member id is wrong or something related - then ignore it
				}
				else if(type != null && type.equals("Host"))
				{
					// Unknown host ids return null and are skipped.
					HostInfo hostInfo = hostsManager.getHostInfo(id);
					if(hostInfo != null)
					{
						servers.add(hostInfo);
					}
				}
			
			}
			
			logsIds = (ModuleMember[])logs.toArray(new ModuleMember[logs.size()]);
			// Hosts serving the selected logs form the base set; explicitly requested hosts are
			// then added unless one with the same getHost name is already present, so duplicates
			// are detected by name and not by object identity.
			Set set = hostsManager.getHostsByLogs(logsIds, false);
			
			if(set != null)
			{
				HashSet tmp = new HashSet();
				Iterator it = set.iterator();
				HostInfo hostInfo = null;
				
				while(it.hasNext())
				{
					hostInfo = (HostInfo)it.next();
					tmp.add(hostInfo.getHost());
				}
				
				for(int i=0;i<servers.size();i++)
				{
					hostInfo = (HostInfo)servers.get(i);
					if(!tmp.contains(hostInfo.getHost()))
					{
						set.add(hostInfo);
					}
				}
				
				
				hosts =  (HostInfo[])set.toArray(new HostInfo[set.size()]);
			}					
		}
		else
		{
			try
			{
				// Without explicit members every log browser visible to the user context is used;
				// an exception here is only logged.
				logsIds = SiteManagment.getInstance().getAllLogBrowsersIds(query.getUserContext(), false);
			}
			catch(Exception exp)
			{
				log.error("failed to get all log browser ids", exp);
			}
			
			hosts = HostsManager.getInstance().getAllHostInfos(true);//get all hosts
		}
		
		// logsSet and hostsSet hold the ids passed as filters to loadAllLogsComputationResults on
		// the direct-load paths.
		HashSet logsSet = new HashSet();
		for(int i=0;i<logsIds.length;i++)
		{
			logsSet.add(logsIds[i].getId());
		}
		
		HashSet hostsSet = new HashSet();
		for(int i=0;i<hosts.length;i++)
		{
			hostsSet.add(hosts[i].getHost());
		}
		
		String searchTerm = query.getSearchTerm();
		
		if(searchTerm != null && searchTerm.length() > 0)
		{
			// A search term switches to the term-specific cache; a term with no entry leaves
			// cacheResults null and forces a direct load.
			cacheResults = (DashboardCacheResults)this.termsCacheMap.get(searchTerm);
		}
		
		boolean useCache = true;
		// The cache is tried only when the step is at least DateUtil.MIN_UNIT, since its finest
		// band cannot serve finer steps.
		if(useCache && cacheResults != null && steps >= DateUtil.MIN_UNIT)
		{
			// The cache applies when its bounds are set and the query overlaps it, and no
			// execution id is requested. With a cache of [1000, 5000), a query of [2000, 3000)
			// passes the first test, [500, 1500) passes the second, and [5000, 6000) fails both
			// and goes to the direct load below.
			if(cacheResults.getStartTime() > 0 && cacheResults.getEndTime() > 0 
					&& (startTime >= cacheResults.getStartTime() && startTime < cacheResults.getEndTime() ||
							(startTime < cacheResults.getStartTime() && endTime > cacheResults.getStartTime()))
					&& query.getComputationExecutionId() == null)
			{
				// Per-band maps from id to results: each is either the band's own map or
				// time-sliced copies of its entries, filled further down.
				HashMap dailyCacheLogs = new HashMap();
				DashboardDataUnit dailyUnit = cacheResults.getDailyComputationResults();
				
				
				HashMap hourlyCacheLogs = new HashMap();
				DashboardDataUnit hourlyUnit = cacheResults.getHourlyComputationResults();
				
				HashMap minutesCacheLogs = new HashMap();
				DashboardDataUnit minutesUnit = cacheResults.getMinutesComputationResults();
				
				
				HashMap dailyCacheHosts = new HashMap();
				HashMap hourlyCacheHosts = new HashMap();
				HashMap minutesCacheHosts = new HashMap();
				
				
				// Edge ranges that no band covers at a usable granularity are loaded directly and
				// merged in; -1 means no such edge.
				long externalBeginStartTime = -1;
				long externalBeginEndTime = -1;
				
				long externalAfterStartTime = -1;
				long externalAfterEndTime = -1;
				
				// nextMidnighTime is the first day boundary at or after startTime: a start of
				// midnightTime + 6h gives midnightTime + DateUtil.DAY_UNIT, while a start exactly
				// at midnight keeps midnightTime.
				long midnightTime = DateUtil.getMidnightTimestamp(startTime);
				long nextMidnighTime = midnightTime;
				
				if(midnightTime != startTime)
				{
					nextMidnighTime = midnightTime + DateUtil.DAY_UNIT;
				}
				
				// The daily slice ends on this boundary; the partial last day is loaded separately
				// as an after-edge.
				long midnightEndTime = DateUtil.getMidnightTimestamp(endTime);
				
				
				//use daily cache results
				
				
				long dailyStartTime = -1;
				long dailyEndTime = -1;
				
				long hourlyStartTime = -1;
				long hourlyEndTime = -1;
				
				long minutesStartTime = -1;
				long minutesEndTime = -1;
				
				// The daily band is considered only when the step is at least a day, so it is
				// never coarser than the requested resolution.
				if(steps >= DateUtil.DAY_UNIT)
				{
					
					//try to use daily results
					
					if(dailyUnit != null &&  (startTime >= dailyUnit.getStartTime() || endTime >= dailyUnit.getStartTime()) && startTime  < dailyUnit.getEndTime())
					{
						
						// The query begins before the band, so the gap up to the band's start
						// becomes the before-edge.
						if(startTime < dailyUnit.getStartTime())
						{
							externalBeginStartTime = startTime;
							externalBeginEndTime = dailyUnit.getStartTime();
							
							dailyStartTime = dailyUnit.getStartTime();
						}
						else if(startTime >= dailyUnit.getStartTime() && startTime < dailyUnit.getEndTime())
						{
							// A start that is not at midnight moves the daily slice to the next
							// midnight and loads the partial first day directly: a start of
							// midnight + 6h gives a before-edge of [start, next midnight).
							if(startTime != midnightTime)
							{
								externalBeginStartTime = startTime;
								externalBeginEndTime = nextMidnighTime;
								
								dailyStartTime = nextMidnighTime;
							}
							else
							{
								dailyStartTime = startTime;
							}
						}
						
						// An end inside the band that is not at midnight is cut back to midnight,
						// and [midnightEndTime, endTime) becomes the after-edge; an end past the
						// band is clamped to the band's end.
						if(endTime < dailyUnit.getEndTime() && endTime != midnightEndTime)
						{
							externalAfterStartTime = midnightEndTime;
							externalAfterEndTime = endTime;
							
							dailyEndTime = midnightEndTime;
						}
						else if(endTime <= dailyUnit.getEndTime())
						{
							dailyEndTime = endTime;
						}
						else if(endTime > dailyUnit.getEndTime())
						{
							dailyEndTime = dailyUnit.getEndTime();
						}
						
					}
					
				}
				
				// The hourly band lies after the daily band in time, since updateCache builds them
				// back to back.
				if(steps >= DateUtil.HOUR_UNIT)
				{
					//try to use hourly results
					
					if(hourlyUnit != null && (startTime >= hourlyUnit.getStartTime() || endTime >= hourlyUnit.getStartTime()) && startTime < hourlyUnit.getEndTime())
					{
						// The gap before the hourly band becomes the before-edge only when no
						// daily band exists or the step is below a day; otherwise the daily band
						// covers that earlier part and the third branch below just starts the
						// slice at the band's start.
						if((startTime < hourlyUnit.getStartTime()) && (dailyUnit == null || steps < DateUtil.DAY_UNIT))
						{
						
							externalBeginStartTime = startTime;
							externalBeginEndTime = hourlyUnit.getStartTime();
							
							hourlyStartTime = hourlyUnit.getStartTime();
						}
						else if(startTime >= hourlyUnit.getStartTime() && startTime < hourlyUnit.getEndTime())
						{
							
							// A start that is not on an hour boundary is rounded up: with start =
							// 3H + r and 0 < r < H (H = DateUtil.HOUR_UNIT), the before-edge is
							// [3H + r, 4H) and the hourly slice starts at 4H.
							if((startTime % DateUtil.HOUR_UNIT) != 0)
							{
								externalBeginStartTime = startTime;
								externalBeginEndTime = startTime + DateUtil.HOUR_UNIT - (startTime % DateUtil.HOUR_UNIT);
								
								hourlyStartTime = externalBeginEndTime;
							}
							else
							{
								hourlyStartTime = startTime;
							}
							
						}
						else if(startTime < hourlyUnit.getStartTime() && endTime >= (hourlyUnit.getStartTime() + DateUtil.HOUR_UNIT))
						{
							hourlyStartTime = hourlyUnit.getStartTime();
						}
						
						
						// An end that is not on an hour boundary is rounded down: end = 7H + r
						// gives an after-edge of [7H, 7H + r) and an hourly slice that ends at 7H.
						if(endTime < hourlyUnit.getEndTime() && (endTime % DateUtil.HOUR_UNIT) != 0)
						{
							
							externalAfterStartTime = endTime - (endTime % DateUtil.HOUR_UNIT);
							externalAfterEndTime = endTime;
							
							hourlyEndTime = externalAfterStartTime;							
						}
						else if(endTime <= hourlyUnit.getEndTime())
						{
							hourlyEndTime = endTime;
						}
						else if(endTime > hourlyUnit.getEndTime())
						{
							hourlyEndTime = hourlyUnit.getEndTime();
						}
					}
				}
									
					
				// The finest band is the newest and ends at the last cache update, so it needs no
				// rounding at its end.
				if(steps >= DateUtil.MIN_UNIT)
				{
					//try to use minutes results
					
					if(minutesUnit != null && (startTime >= minutesUnit.getStartTime() || endTime >= minutesUnit.getStartTime()))
					{
						
						// The gap before this band is loaded directly only when it is the only
						// band, or the step is below an hour and the coarser bands were skipped.
						if(startTime < minutesUnit.getStartTime() && (dailyUnit == null && hourlyUnit == null || steps < DateUtil.HOUR_UNIT))
						{	
							externalBeginStartTime = startTime;
							externalBeginEndTime = minutesUnit.getStartTime();
							
							minutesStartTime = minutesUnit.getStartTime();
						}
						else if(startTime >= minutesUnit.getStartTime() && startTime < minutesUnit.getEndTime())
						{
							
							minutesStartTime = startTime;
						}
						else if(startTime < minutesUnit.getStartTime() && endTime > minutesUnit.getStartTime())
						{
							minutesStartTime = minutesUnit.getStartTime();
						}
						
						if(endTime <= minutesUnit.getEndTime())
						{
							minutesEndTime = endTime;
						}
						else if(endTime > minutesUnit.getEndTime())
						{
							minutesEndTime = minutesUnit.getEndTime();
						}
					}
				}				
				
				if(minutesStartTime == -1 && hourlyStartTime == -1 && dailyStartTime == -1 && externalBeginStartTime == -1 && externalAfterStartTime == -1)
				{
					//no cached range applies - load the whole range
					externalBeginStartTime = startTime;
					externalBeginEndTime = endTime;
				}
				
				// A slice smaller than the band cuts every log and host entry with
				// getResultsByTime and drops the nulls; a slice covering the whole band reuses the
				// band's maps as they are.
				if(dailyStartTime > 0 && dailyEndTime > 0)
				{
					if(dailyStartTime > dailyUnit.getStartTime() || dailyEndTime < dailyUnit.getEndTime())
					{
						HashMap map 		   = dailyUnit.getLogsMap();
						Iterator iterator 	   = map.values().iterator();
						ComputationResults logResults = null;
						ComputationResults filterResults = null;
						
						while(iterator.hasNext())
						{
							logResults = (ComputationResults)iterator.next();
							filterResults = logResults.getResultsByTime(dailyStartTime, dailyEndTime);
							
							
							if(filterResults != null)
							{
								dailyCacheLogs.put(filterResults.getId(), filterResults);
							}
						}
						
						map  = dailyUnit.getHostsMap();
						iterator = map.values().iterator();
						ComputationResults hostResults = null;
						
						while(iterator.hasNext())
						{
							hostResults = (ComputationResults)iterator.next();
							filterResults = hostResults.getResultsByTime(dailyStartTime, dailyEndTime);  
							
							if(filterResults != null)
							{
								dailyCacheHosts.put(filterResults.getId(), filterResults);
							}
						}
					}
					else
					{
						dailyCacheLogs  = dailyUnit.getLogsMap();
						dailyCacheHosts = dailyUnit.getHostsMap();
					}
				}
				
				
				if(hourlyStartTime > 0 && hourlyEndTime > 0)
				{
					// Hourly entries are also cut whenever the step is an hour or less, even if
					// the slice spans the whole band.
					if(hourlyStartTime > hourlyUnit.getStartTime() || hourlyEndTime < hourlyUnit.getEndTime()
							|| steps <= DateUtil.HOUR_UNIT)
					{
					
						HashMap map 		   = hourlyUnit.getLogsMap();
						Iterator iterator 	   = map.values().iterator();
						ComputationResults logResults = null;
						ComputationResults filterResults = null;
						
						while(iterator.hasNext())
						{
							logResults = (ComputationResults)iterator.next();
							filterResults = logResults.getResultsByTime(hourlyStartTime, hourlyEndTime);
							
							
							if(filterResults != null)
							{
								hourlyCacheLogs.put(filterResults.getId(), filterResults);
							}
						}
						
						map  = hourlyUnit.getHostsMap();
						iterator = map.values().iterator();
						ComputationResults hostResults = null;
						
						while(iterator.hasNext())
						{
							hostResults = (ComputationResults)iterator.next();
							filterResults = hostResults.getResultsByTime(hourlyStartTime, hourlyEndTime);  
							
							if(filterResults != null)
							{
								hourlyCacheHosts.put(filterResults.getId(), filterResults);
							}
						}
					}
					else
					{
						hourlyCacheLogs =  hourlyUnit.getLogsMap();
						hourlyCacheHosts = hourlyUnit.getHostsMap();						
					}
				}
				
				if(minutesStartTime > 0 && minutesEndTime > 0)
				{
					
					// Same rule for the finest band, with DateUtil.MIN_UNIT as the step limit.
					if(minutesStartTime > minutesUnit.getStartTime() || minutesEndTime < minutesUnit.getEndTime()
								|| steps <= DateUtil.MIN_UNIT)
					{
						
						HashMap map 		   = minutesUnit.getLogsMap();
						Iterator iterator 	   = map.values().iterator();
						ComputationResults logResults = null;
						ComputationResults filterResults = null;
						
						while(iterator.hasNext())
						{
							logResults = (ComputationResults)iterator.next();
							filterResults = logResults.getResultsByTime(minutesStartTime, minutesEndTime);
							
							
							if(filterResults != null)
							{
								minutesCacheLogs.put(filterResults.getId(), filterResults);
							}
						}
						
						map  = minutesUnit.getHostsMap();
						iterator = map.values().iterator();
						ComputationResults hostResults = null;
						
						while(iterator.hasNext())
						{
							hostResults = (ComputationResults)iterator.next();
							
							filterResults = hostResults.getResultsByTime(minutesStartTime, minutesEndTime);  
							
							if(filterResults != null)
							{
								minutesCacheHosts.put(filterResults.getId(), filterResults);
							}
						}
						
					}
					else
					{
						minutesCacheLogs =  minutesUnit.getLogsMap();
						minutesCacheHosts = minutesUnit.getHostsMap();						
					}
				}
				
					HashMap extraBeginCacheLogs = new HashMap();
					HashMap extraBeginCacheHosts = new HashMap();
			
					// The before-edge is loaded for every log and host with no member filter; the
					// merge loops below pick the ids they need.
					if(externalBeginStartTime > 0 && externalBeginEndTime > 0)
					{
						
						DashboardDataUnit unit = new DashboardDataUnit();
						unit.setStartTime(externalBeginStartTime);
						unit.setEndTime(externalBeginEndTime);
						unit.setStep(steps);
						
						// The edge's step is capped at DAY_UNIT or HOUR_UNIT, the same granularity
						// as the band it borders: a step of 2 * DAY_UNIT loads the edge at
						// DAY_UNIT.
						if(steps >= DateUtil.DAY_UNIT)
						{
							unit.setStep(DateUtil.DAY_UNIT);
						}
						else if(steps >= DateUtil.HOUR_UNIT)
						{
							unit.setStep(DateUtil.HOUR_UNIT);
						}
						
						loadAllLogsComputationResults(unit, null, query.getUserContext());
						
						extraBeginCacheLogs = unit.getLogsMap();
						extraBeginCacheHosts = unit.getHostsMap();
					}
				
				
					HashMap extraAfterCacheLogs = new HashMap();
					HashMap extraAfterCacheHosts = new HashMap();
				
					// The after-edge follows the same step rule as the before-edge.
					if(externalAfterStartTime > 0 && externalAfterEndTime > 0)
					{
						DashboardDataUnit unit = new DashboardDataUnit();
						unit.setStartTime(externalAfterStartTime);
						unit.setEndTime(externalAfterEndTime);
						unit.setStep(steps);
						
						if(steps >= DateUtil.DAY_UNIT)
						{
							unit.setStep(DateUtil.DAY_UNIT);
						}
						else if(steps >= DateUtil.HOUR_UNIT)
						{
							unit.setStep(DateUtil.HOUR_UNIT);
						}
						
						loadAllLogsComputationResults(unit, null, query.getUserContext());
						
						extraAfterCacheLogs = unit.getLogsMap();
						extraAfterCacheHosts = unit.getHostsMap();
					}	
				
				
				
				//merge the cached daily, hourly and minutes results with the extra loaded ranges
					
					
					
					ComputationResults allCr = null;
					ComputationResults cr = null;
					
					// For each log used in the dashboard and accepted by query.isUseMember, pieces
					// are combined in a fixed order (daily, hourly, finest, before-edge,
					// after-edge): the first non-null piece becomes the base and each later one is
					// merged into it with mergeResults.
					for(int i=0;i<logsIds.length;i++)
					{
						if(logsIds[i].isUseInDashboard() && query.isUseMember("Log", logsIds[i].getId()))
						{
							String logId = logsIds[i].getId();
							
							allCr = (ComputationResults)dailyCacheLogs.get(logId);
							cr = (ComputationResults)hourlyCacheLogs.get(logId);
							
							if(allCr == null)
							{
								allCr = cr;
							}
							else if(cr != null)
							{
								allCr = allCr.mergeResults( new ComputationResults[]{cr});
							}
							
							
							cr = (ComputationResults)minutesCacheLogs.get(logId);
							
							if(allCr == null)
							{
								allCr = cr;
							}
							else if(cr != null)
							{
								allCr = allCr.mergeResults( new ComputationResults[]{cr});
							}
							
							
							cr = (ComputationResults)extraBeginCacheLogs.get(logId);
							
							if(allCr == null)
							{
								allCr = cr;
							}
							else if(cr != null)
							{
								allCr = allCr.mergeResults( new ComputationResults[]{cr});
							}
							
							
							cr = (ComputationResults)extraAfterCacheLogs.get(logId);
							
							if(allCr == null)
							{
								allCr = cr;
							}
							else if(cr != null)
							{
								allCr = allCr.mergeResults( new ComputationResults[]{cr});
							}
							
							
							// When only one piece existed, allCr is the cached object itself,
							// which is why the clone must come before the span and step are
							// rewritten.
							if(allCr != null)
							{	
								allCr = (ComputationResults)allCr.deepClone();//we must clone it since it will be modifed
								allCr.setStartTime(startTime);
								allCr.setEndTime(endTime);
								
								// The merged result is set to the query span and resampled to the
								// requested step, so pieces loaded at daily, hourly or finer steps
								// come out on one grid.
								allCr.updateResultsOverTime(steps);
								
								allCr.setFixedData(true);
								
								logsResults.add(allCr);
								
							}
							else
							{
								//no computation results for this log - create empty log results
								
								if(computationExecutionId == null || computationExecutionId.length() == 0)
								{
									// An empty placeholder is created only when no execution id is
									// requested, and it carries the cache's ExecutionInfo for this
									// id when the cache has one.
									allCr = ComputationResults.getEmptyComputationResults("Log", logId, null, startTime, endTime);
									
									if(allCr != null)
									{
										ExecutionInfo info = cacheResults.getExectionInfo(logId);
										if(info != null)
										{
											allCr.setExecutionInfo(info);
										}
										
										logsResults.add(allCr);
									}
								}
							}
							
							
						}						
					}
					
					// Hosts are merged in the same order, but with no isUseMember check, and with
					// setDeepStartTime/setDeepEndTime instead of the plain setters used for logs.
					for(int i=0;i<hosts.length;i++)
					{
						
						String hostId = hosts[i].getHost();
					
					
						allCr = (ComputationResults)dailyCacheHosts.get(hostId);
						cr = (ComputationResults)hourlyCacheHosts.get(hostId);
						
						if(allCr == null)
						{
							allCr = cr;
						}
						else if(cr != null)
						{
							allCr = allCr.mergeResults( new ComputationResults[]{cr});
						}
						
						
						cr = (ComputationResults)minutesCacheHosts.get(hostId);
						
						if(allCr == null)
						{
							allCr = cr;
						}
						else if(cr != null)
						{
							allCr = allCr.mergeResults( new ComputationResults[]{cr});
						}
						
						
						
						cr = (ComputationResults)extraBeginCacheHosts.get(hostId);
						
						if(allCr == null)
						{
							allCr = cr;
						}
						else if(cr != null)
						{
							allCr = allCr.mergeResults( new ComputationResults[]{cr});
						}
						
						
						cr = (ComputationResults)extraAfterCacheHosts.get(hostId);
						
						if(allCr == null)
						{
							allCr = cr;
						}
						else if(cr != null)
						{
							allCr = allCr.mergeResults( new ComputationResults[]{cr});
						}
						
						
						
						if(allCr != null)
						{
							allCr = (ComputationResults)allCr.deepClone();//we must clone it since it will be modifed
							allCr.setDeepStartTime(startTime);
							allCr.setDeepEndTime(endTime);
							
							allCr.updateResultsOverTime(steps);
							
							allCr.setFixedData(true);
							hostsResults.add(allCr);
						}
						else
						{
							//no computation results for this host - create empty host results
							
							if(computationExecutionId == null || computationExecutionId.length() == 0)
							{
								allCr = ComputationResults.getEmptyHostComputationResults("Host", hostId, null, startTime, endTime);
								if(allCr != null)
								{
									ExecutionInfo info = cacheResults.getExectionInfo(hostId);
									if(info != null)
									{
										allCr.setExecutionInfo(info);
									}
									
									hostsResults.add(allCr);
								}							
							}
						}
					}
			}
			else
			{
				// The cache exists but does not fit this query, so the whole range is loaded at
				// the requested step, filtered by the resolved logs and hosts.
				DashboardDataUnit unit = new DashboardDataUnit();
				unit.setStartTime(startTime);
				unit.setEndTime(endTime);
				unit.setStep(steps);
				unit.setComputationExecutionId(computationExecutionId);
				unit.setSearchTerm(query.getSearchTerm());
				
				if(query.getSearchTerm() != null && query.getSearchTerm().length() > 0)
				{
					// With a search term the host filter is dropped; loadAllLogsComputationResults
					// then limits hosts to those tied to logs that matched the term.
					hostsSet = null;
				}
				
				
				loadAllLogsComputationResults(unit, logsSet, hostsSet, query.getUserContext(), ALL_LOAD_TYPE);
						
				
				HashMap map = unit.getLogsMap();							
				
				
				if(map != null)
				{
					ComputationResults allCr = null;
					// Here any non-null search term counts, even an empty one, while
					// loadAllLogsComputationResults also requires a non-zero length.
					boolean ignoreEmptyProblems = query.getSearchTerm() != null;//ignore empty problems if search term exists
					
					for(int i=0;i<logsIds.length;i++)
					{
						if(logsIds[i].isUseInDashboard() && query.isUseMember("Log", logsIds[i].getId()))
						{
							String logId = logsIds[i].getId();
							allCr = (ComputationResults)map.get(logId);
							
							if(allCr != null)
							{
								// Only setFixedData is applied to the copy; the load already set
								// the span and step, so no resampling is done on this path.
								allCr = (ComputationResults)allCr.clone();
								allCr.setFixedData(true);
								
								// With a search term, logs whose total problem count is zero are
								// left out of the result.
								if(ignoreEmptyProblems == false || allCr.getTotalProblems() != 0)
								{
									logsResults.add(allCr);
								}								
							}
							else
							{
								// Placeholders for logs with no results appear only when there is
								// no search term and no execution id.
								if(ignoreEmptyProblems == false && (computationExecutionId == null || computationExecutionId.length() == 0))
								{
									allCr = ComputationResults.getEmptyComputationResults("Log", logId, null, startTime, endTime);
									if(allCr != null)
									{
										logsResults.add(allCr);
									}
								}								
							}
						}
					}
				}
				
				map = unit.getHostsMap();
				
				
				if(map != null)
				{
					ComputationResults allCr = null;
					boolean ignoreEmptyProblems = query.getSearchTerm() != null;//ignore empty problems if search term exists
					// Unlike logs, found host results are kept even when they have zero problems.
					for(int i=0;i<hosts.length;i++)
					{
						String hostId = hosts[i].getHost();
						allCr = (ComputationResults)map.get(hostId);
						
						if(allCr != null)
						{
							allCr = (ComputationResults)allCr.clone();
							allCr.setFixedData(true);
							
							hostsResults.add(allCr);
						}
						else
						{
							
							if(ignoreEmptyProblems == false && (computationExecutionId == null || computationExecutionId.length() == 0))
							{
								allCr = ComputationResults.getEmptyHostComputationResults("Host", hostId, null, startTime, endTime);
								if(allCr != null)
								{
									hostsResults.add(allCr);
								}
							}
						}
					}
				}
				
			}
		}
		else //cacheResults not exists 
		{
			// No usable cache, or a step below DateUtil.MIN_UNIT: this is the same direct load as
			// above.
			DashboardDataUnit unit = new DashboardDataUnit();
			unit.setStartTime(startTime);
			unit.setEndTime(endTime);
			unit.setStep(steps);
			unit.setComputationExecutionId(computationExecutionId);
			unit.setSearchTerm(query.getSearchTerm());
			
			if(query.getSearchTerm() != null && query.getSearchTerm().length() > 0)
			{
				hostsSet = null;
			}
			
			loadAllLogsComputationResults(unit, logsSet, hostsSet, query.getUserContext(), ALL_LOAD_TYPE);
			
			
			HashMap map = unit.getLogsMap();
			
			
			if(map != null)
			{
				ComputationResults allCr = null;
				boolean ignoreEmptyProblems = query.getSearchTerm() != null;//ignore empty problems if search term exists
				
				for(int i=0;i<logsIds.length;i++)
				{
					if(logsIds[i].isUseInDashboard() && query.isUseMember("Log", logsIds[i].getId()))
					{
						String logId = logsIds[i].getId();
						
						allCr = (ComputationResults)map.get(logId);
						
						if(allCr != null)
						{
							allCr = (ComputationResults)allCr.clone();
							
							allCr.setFixedData(true);
							
							if(ignoreEmptyProblems == false || allCr.getTotalProblems() != 0)
							{
								logsResults.add(allCr);
							}						
						}
						else 
						{
							if(ignoreEmptyProblems == false && (computationExecutionId == null || computationExecutionId.length() == 0))
							{
								allCr = ComputationResults.getEmptyComputationResults("Log", logId, null, startTime, endTime);
								
								if(allCr != null)
								{
									logsResults.add(allCr);
								}
							}
						}
					}
				}
			}
			
			map = unit.getHostsMap();
			
			
			if(map != null)
			{
				ComputationResults allCr = null;
				boolean ignoreEmptyProblems = query.getSearchTerm() != null;//ignore empty problems if search term exists
				
				for(int i=0;i<hosts.length;i++)
				{
					String hostId = hosts[i].getHost();
					allCr = (ComputationResults)map.get(hostId);
					
					if(allCr != null)
					{
						allCr = (ComputationResults)allCr.clone();
						
						allCr.setFixedData(true);
						
						hostsResults.add(allCr);
					}
					else 
					{
						if(ignoreEmptyProblems == false && (computationExecutionId == null || computationExecutionId.length() == 0))
						{
							allCr = ComputationResults.getEmptyHostComputationResults("Host", hostId, null, startTime, endTime);
							
							if(allCr != null)
							{
								hostsResults.add(allCr);
							}
						}
					}
				}
			}
		}
		
		// The result carries the resolved step, which may have been derived by
		// ReportHelper.getSteps rather than given by the caller.
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		result.setSteps(steps);
		
		result.setLogResults(logsResults);
		result.setHostResults(hostsResults);
		
		return result;
	}

	
	/**
	 * Synchronized re-check: several threads started by checkForUpdate can queue here, but only
	 * one whose timestamp still differs from the one the cache was built for runs updateCache.
	 */
	protected synchronized void checkForUpdate0()
	{
		if(lastUpdateCache != ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp())
		{
			updateCache();
		}		
	}
	
	/**
	 * Acts only on a non-master cluster node with a valid dashboard; elsewhere it returns without
	 * doing anything.
	 */
	public void checkForUpdate()
	{
		if(!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists())
		{
			return;
		}
		
		if(Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster())//we are in cluster system and not in the master
		{
			long minCheckTime = (configuration == null) ? (-1) : configuration.getClusterUpdateMinTime();
			
			
			// The rebuild starts when a newer execution exists and the throttle allows it: with a
			// minimum of 60000 ms and a last rebuild at T, a call at T + 30000 is skipped and one
			// at T + 70000 starts a thread.
			if(lastUpdateCache != ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp()
							&& (minCheckTime == -1 || currentUpdateCache == -1 || System.currentTimeMillis() - currentUpdateCache > minCheckTime))
			{
				//update the cache in a new thread
				new Thread(new Runnable() {
					public void run() {
						checkForUpdate0();
					}
				}).start();				
			}
			
			
			
		}
	}
	
	/**
	 * Rebuilds when there is no cache, or when the cache's last covered instant (end - 1) falls on
	 * a different day of the month than now: an end exactly at midnight maps to the previous day
	 * and triggers a rebuild.
	 */
	public synchronized void checkForupdateCache()
	{
		if(!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists())
		{
			return;
		}
		
		if(cacheResults != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(cacheResults.getEndTime() - 1);
			
			Calendar currCal = Calendar.getInstance();
			
			if(cal.get(Calendar.DAY_OF_MONTH) == currCal.get(Calendar.DAY_OF_MONTH))
			{
				return;
			}
		}
		
		updateCache();
	}
	
	/**
	 * A full rebuild of all logs and hosts.
	 */
	public synchronized void updateCache()
	{
		updateCache(null);		
	}
	
	/**
	 * A null query rebuilds everything; a query's log or host sets restrict the reload to those
	 * members, which are then merged into the existing bands when the daily start is unchanged.
	 */
	public synchronized void updateCache(DashboardUpdateCacheQuery query)
	{
		
		if(!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists())
		{
			return;
		}
		
		int amountOfDays = configuration.getAmountOfDays();
		int amountOfHours = configuration.getAmountOfHours();
		int amountOfMinutes = configuration.getAmountOfMinutes();
		
		// With no days and negative hour and minute counts, the cache is dropped entirely, so
		// getDashboardData loads every query directly.
		if(amountOfDays <= 0 && amountOfHours < 0 && amountOfMinutes < 0)
		{
			cacheResults = null;
			return;
		}
		
		HashSet logs = (query == null) ? null : query.getLogsIds();
		
		if(logs != null && logs.size() == 0)
		{
			//means nothing to update
			return;
		}
		
		HashSet hosts = (query == null) ? null : query.getHostsIds();
		
		if(hosts != null && hosts.size() == 0)
		{
			//means nothing to update
			return;
		}
		
		long queryStart = -1;
		long queryEnd = -1;
				
		if(queryEnd > 0 && cacheResults != null && queryEnd < cacheResults.getStartTime())
		{
			return;
		}
		
		DashboardDataUnit dailyUnit = new DashboardDataUnit();
		DashboardDataUnit hourlyUnit = new DashboardDataUnit();
		DashboardDataUnit minutesUnit = new DashboardDataUnit();
		

		// Each band amount is a day count taken back from today's local midnight, and the finest
		// band runs from its start up to endMinuteTime.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		
		long endMinuteTime = cal.getTimeInMillis();
		// Rounded down to a multiple of 300000 ms: a minute-truncated value of 1,000,020,000 has
		// remainder 120,000 and becomes 999,900,000.
		endMinuteTime -= endMinuteTime % 300000L;
		
		cal.set(Calendar.MINUTE, 0);
		// cal now holds today's midnight, and each band below moves it further back.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		
		long resultEnd = -1;
		long resultStart = -1;
		
		
		if(amountOfMinutes > 0)
		{
			int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			int numOfyears = amountOfMinutes / 365;
			
			// roll on DAY_OF_YEAR wraps within the year without changing it: from day 10, rolling
			// back 30 lands on day 345, which is above 10, so numOfyears becomes 1 and the year is
			// rolled back too; amount / 365 handles spans of whole years.
			cal.roll(Calendar.DAY_OF_YEAR, -amountOfMinutes);
			if((cal.get(Calendar.DAY_OF_YEAR) > dayOfYear))
			{
				numOfyears++;
			}
			
			if(numOfyears > 0)
			{
				cal.roll(Calendar.YEAR, -numOfyears);
			}							

			
			// The amounts are cumulative: days=30, hours=7, minutes=1 gives a finest band of 1
			// day, an hourly band of 6 days and a daily band of 23 days, 30 days before today's
			// midnight in all.
			amountOfHours -= amountOfMinutes;
			amountOfDays  -= amountOfMinutes;
			
			// resultEnd comes from the newest configured band, and resultStart moves back with
			// each band that is built.
			if(resultEnd == -1)
			{
				resultEnd = endMinuteTime;
			}				
			
			resultStart = cal.getTimeInMillis();
		}
		
		// The end of the hourly band is the start of the finest band.
		long endHourTime = cal.getTimeInMillis();
		
		
		if(amountOfHours > 0)
		{
			int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			int numOfyears = amountOfHours / 365;
			
			cal.roll(Calendar.DAY_OF_YEAR, -amountOfHours);
			if((cal.get(Calendar.DAY_OF_YEAR) > dayOfYear))
			{
				numOfyears++;
			}
			
			if(numOfyears > 0)
			{
				cal.roll(Calendar.YEAR, -numOfyears);
			}							

			
			amountOfDays -= amountOfHours;
			
			if(resultEnd == -1)
			{
				resultEnd = endHourTime;
			}
			
			resultStart = cal.getTimeInMillis();
		}
		
		// The end of the daily band is the start of the hourly band.
		long endDayTime = cal.getTimeInMillis();
		
		int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		int numOfyears = amountOfDays / 365;
		
		cal.roll(Calendar.DAY_OF_YEAR, -amountOfDays);
		if((cal.get(Calendar.DAY_OF_YEAR) > dayOfYear))
		{
			numOfyears++;
		}
		
		if(numOfyears > 0)
		{
			cal.roll(Calendar.YEAR, -numOfyears);
		}							
		
		
		long startDayTime = cal.getTimeInMillis();//calc start time
		
				
			if(resultEnd == -1)
			{
				resultEnd = endDayTime;
			}
			
			if(amountOfDays > 0)
			{			
				resultStart = cal.getTimeInMillis();
			}
		
		
		
		// A partial update is merged only into a cache built for the same daily start; otherwise
		// logs and hosts are cleared so every band is reloaded in full.
		if(cacheResults != null && startDayTime != cacheResults.getStartTime())
		{
			logs = null;
			hosts = null;
			queryStart = -1;
			queryEnd = -1;
		}
	
		
		if(queryEnd > 0 && queryEnd < startDayTime)
		{
			return;
		}
		
		// Logs take priority: when both sets are given, only logs are reloaded, and host maps come
		// from the old cache in the merge below.
		int loadType = ((logs != null && logs.size() > 0) ? LOGS_LOAD_TYPE :  ((hosts != null && hosts.size() > 0) ? HOSTS_LOAD_TYPE : ALL_LOAD_TYPE));		
		
		
		if(amountOfDays > 0)
		{
			if(queryStart > 0 &&  queryStart >= endDayTime && cacheResults != null)
			{
				dailyUnit = cacheResults.getDailyComputationResults();
			}
			else
			{
				// The daily band covers [startDayTime, endDayTime) at DAY_UNIT steps and is loaded
				// without a user context.
				dailyUnit.setStartTime(startDayTime);
				dailyUnit.setEndTime(endDayTime);
				dailyUnit.setStep(DateUtil.DAY_UNIT);
				
				loadAllLogsComputationResults(dailyUnit,logs,hosts, null, loadType);
			}			
		}
		else {
			dailyUnit = null;
		}
		
		// Built whenever the remaining hour count is zero or more, so a count of zero gives a band
		// of zero width that starts and ends at the same instant.
		if(amountOfHours >= 0)
		{
			if(queryStart > 0 && queryStart >= endHourTime && cacheResults != null)
			{
				hourlyUnit = cacheResults.getHourlyComputationResults();
			}
			else
			{
				hourlyUnit.setStartTime(endDayTime);
				hourlyUnit.setEndTime(endHourTime);
				hourlyUnit.setStep(DateUtil.HOUR_UNIT);
				
				loadAllLogsComputationResults(hourlyUnit,logs,hosts, null, loadType);
			}
		}
		else {
			hourlyUnit = null;
		}
		
		
		if(amountOfMinutes >= 0)
		{
			if(queryStart > 0 && queryStart >= endMinuteTime && cacheResults != null)
			{
				minutesUnit = cacheResults.getMinutesComputationResults();
			}
			else
			{
				// The finest band covers [endHourTime, endMinuteTime) at a 300000 ms step.
				minutesUnit.setStartTime(endHourTime);
				minutesUnit.setEndTime(endMinuteTime);
				minutesUnit.setStep(300000L);
				
				loadAllLogsComputationResults(minutesUnit,logs,hosts, null, loadType);
			}
		}
		else {
			minutesUnit = null;
		}
		
		
		// Partial log update: the old log map is copied first and the new entries are put over it,
		// so reloaded logs replace their old results and the rest are kept; host maps are carried
		// over unless hosts were also requested.
		if(logs != null && cacheResults != null)//means we ask to update only these logs members
		{
			HashMap map = null;
			
			
			if(dailyUnit != null && cacheResults.getDailyComputationResults() != null)
			{
				map = new HashMap();
				map.putAll(cacheResults.getDailyComputationResults().getLogsMap());
				map.putAll(dailyUnit.getLogsMap());//we override the old results with the new one
				
				dailyUnit.setLogsMap(map);//set the full map
				
				//keep the cached hosts when only logs were updated
				if(hosts == null)
				{
					dailyUnit.setHostsMap(cacheResults.getDailyComputationResults().getHostsMap());
				}
			}
			
			if(cacheResults.getHourlyComputationResults() != null)
			{
				map = new HashMap();
				map.putAll(cacheResults.getHourlyComputationResults().getLogsMap());
				map.putAll(hourlyUnit.getLogsMap());
				
				hourlyUnit.setLogsMap(map);

				if(hosts == null)
				{
					hourlyUnit.setHostsMap(cacheResults.getHourlyComputationResults().getHostsMap());
				}
			}
			
			if(cacheResults.getMinutesComputationResults() != null)
			{
				map = new HashMap();
				map.putAll(cacheResults.getMinutesComputationResults().getLogsMap());
				map.putAll(minutesUnit.getLogsMap());
				
				minutesUnit.setLogsMap(map);

				if(hosts == null)
				{
					minutesUnit.setHostsMap(cacheResults.getMinutesComputationResults().getHostsMap());
				}
			}
			
		}
		
		// Mirror of the log merge for a partial host update, carrying the old log maps over when
		// no logs were requested.
		if(hosts != null && cacheResults != null)
		{
			HashMap map = null;
			
			if(dailyUnit != null && cacheResults.getDailyComputationResults() != null)
			{
				map = new HashMap();
				map.putAll(cacheResults.getDailyComputationResults().getHostsMap());
				map.putAll(dailyUnit.getHostsMap());//we override the old results with the new one
				
				dailyUnit.setHostsMap(map);//set the full map
				
				if(logs == null)
				{
					dailyUnit.setLogsMap(cacheResults.getDailyComputationResults().getLogsMap());
				}
			}
			
			if(cacheResults.getHourlyComputationResults() != null)
			{
				map = new HashMap();
				map.putAll(cacheResults.getHourlyComputationResults().getHostsMap());
				map.putAll(hourlyUnit.getHostsMap());
				
				hourlyUnit.setHostsMap(map);

				if(logs == null)
				{
					hourlyUnit.setLogsMap(cacheResults.getHourlyComputationResults().getLogsMap());
				}
			}
			
			
			if(cacheResults.getMinutesComputationResults() != null)
			{
				map = new HashMap();
				map.putAll(cacheResults.getMinutesComputationResults().getHostsMap());
				map.putAll(minutesUnit.getHostsMap());
				
				minutesUnit.setHostsMap(map);

				if(logs == null)
				{
					minutesUnit.setLogsMap(cacheResults.getMinutesComputationResults().getLogsMap());
				}
			}
			
		}
		
		
		// The new cache is built in full and then published with one assignment, so readers
		// holding the old reference keep using it unchanged.
		DashboardCacheResults tmpCacheResults = new DashboardCacheResults();
		
		tmpCacheResults.setDailyComputationResults(dailyUnit);
		tmpCacheResults.setHourlyComputationResults(hourlyUnit);
		tmpCacheResults.setMinutesComputationResults(minutesUnit);
		
		tmpCacheResults.setStartTime(resultStart);
		tmpCacheResults.setEndTime(resultEnd);
		
		
		cacheResults = tmpCacheResults;
				
		
		// Only full rebuilds on a non-master cluster node record the timestamps that
		// checkForUpdate compares against.
		if(Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster() && query == null)
		{
			lastUpdateCache = ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp();
			currentUpdateCache = System.currentTimeMillis();
		}
	}
	
	/**
	 * Loads logs and hosts with no host filter.
	 */
	protected void loadAllLogsComputationResults(DashboardDataUnit unit, HashSet members, UserContext userContext)
	{
		loadAllLogsComputationResults( unit,  members, null, userContext, ALL_LOAD_TYPE);
	}
	
	/**
	 * Builds one runtime query for the unit's span, step, search term and execution id, then fills
	 * the unit's log map and/or host map according to the bits in loadType, replacing any maps the
	 * unit already had.
	 */
	protected void loadAllLogsComputationResults(DashboardDataUnit unit, HashSet members, HashSet hosts, UserContext userContext, int loadType)
	{
		// A unit whose start and end are both 0 is loaded without trimming results to a time span.
		boolean timeFilterUsed = !(unit.getStartTime() == 0 && unit.getEndTime() == 0);
		String computationExecutionId = unit.getComputationExecutionId();
				
		HealthReportRuntimeQuery query = createReportRuntimeQuery(unit.getStartTime(), unit.getEndTime(), members, hosts, unit.getSearchTerm(), unit.getComputationExecutionId());
		query.setType(1);
		// The unit's step overrides the one createReportRuntimeQuery derived from the span.
		query.setSteps(unit.getStep());
		query.setCreateEmptyResult(true);//means create log/host results even when there is no results created for this log
		
		
		if(unit.getSearchTerm() != null && unit.getSearchTerm().length() > 0)
		{
			query.setTruncate(false);//no truncation when a search term is used
		}
		
		
		if((loadType & LOGS_LOAD_TYPE) > 0)
		{
			List results = ComputationResultsHelper.createLogsResults(userContext, query);
							
		
			ComputationResults result = null;
			
			HashMap logsMap = new HashMap();
					
			if(results != null)
			{
				
				long maxSteps = 0;
				// Walks the list from the end, so for a repeated id the entry nearest the front is
				// put last and wins.
				for(int i=results.size()-1;i>=0;i--)
				{
					result = (ComputationResults)results.get(i);
					
					//limit the top results when a specific computation execution is requested
					if(computationExecutionId != null && computationExecutionId.length() > 0)
					{
						// With a specific execution id, each result keeps at most
						// DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL top results.
						result.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
					}
					
					result.updateData(false);//rebuild the data
					
					
					if(result.getSteps() > maxSteps)
					{
						maxSteps = result.getSteps();					
					}
					
					// Results are trimmed to the unit's span unless an execution id is given; a
					// null from getResultsByTime drops that log.
					if(timeFilterUsed && (computationExecutionId == null || computationExecutionId.length() == 0))
					{
						result = result.getResultsByTime(unit.getStartTime(), unit.getEndTime(), false, true);
					}
					
					if(result != null)
					{
						boolean ignoreEmptyProblems = (unit.getSearchTerm() != null && unit.getSearchTerm().length() > 0);//ignore empty problems if search term exists
						
						if(ignoreEmptyProblems == false || result.getTotalProblems() != 0)
						{
							logsMap.put(result.getId(), result);
						}						
					}
				}
			}
			
			
			// Set even when the helper returned null, so after a logs load the unit holds an empty
			// map rather than a stale one.
			unit.setLogsMap(logsMap);
		}
		
		
		if((loadType & HOSTS_LOAD_TYPE) > 0)
		{
			boolean getHosts = true;
			if(unit.getSearchTerm() != null && unit.getSearchTerm().length() > 0)
			{
				//restrict the hosts query to the logs found for the search term
				
				FilterCollection col = createReportRuntimeQueryFilter(unit.getStartTime(), unit.getEndTime(), null);
				
				// A null collection, when both times are zero or less, leaves the query's existing
				// filter in place.
				if(col != null)
				{
					query.setFc(col);
				}
				
				HashSet set = new HashSet();
				HashMap logsMap = unit.getLogsMap();
		
				if(logsMap != null && logsMap.size() > 0)
				{
					set.addAll(logsMap.keySet());
					
					query.setMembers(set);
					query.setHosts(null);
				}
				else
				{
					getHosts = false;//we don't have to get hosts because there are no logs that related to them
				}
			
			}
			
			// Host queries are never truncated, whether or not a search term is set.
			query.setTruncate(false);
			
			List results = (getHosts) ? ComputationResultsHelper.createHostsResults(userContext, query) : null;	
		
			
			
			HashMap hostsMap = new HashMap();
		
			
			if(results != null)
			{
				ComputationResults result = null;
				long maxSteps = 0;
				for(int i=results.size()-1;i>=0;i--)
				{
					result = (ComputationResults)results.get(i);	
					
					if(result.getId() == null)
					{
						continue;//ignore results without id
					}
					
					//limit the top results when a specific computation execution is requested
					if(computationExecutionId != null && computationExecutionId.length() > 0)
					{
						result.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
					}
					
					result.updateData(false);//rebuild the data
					
					if(result.getSteps() > maxSteps)
					{
						maxSteps = result.getSteps();					
					}
					
					// The same trimming rule as for logs; unlike logs, host results are kept even
					// when they have zero problems.
					if(timeFilterUsed  && (computationExecutionId == null || computationExecutionId.length() == 0))
					{
						result = result.getResultsByTime(unit.getStartTime(), unit.getEndTime(), false, true);
					}
					
					if(result != null)
					{
						hostsMap.put(result.getId(), result);
					}
				}
	
			}
			
			
			// An empty map is stored when no host query ran or it returned nothing.
			unit.setHostsMap(hostsMap);
		}		
	}
	
	
	
	/**
	 * Derives the step from the span with ReportHelper.getSteps; callers that need another step
	 * set it afterwards, as loadAllLogsComputationResults does.
	 */
	public static HealthReportRuntimeQuery createReportRuntimeQuery(long startTime, long endTime, HashSet members, HashSet hosts, String searchTerm, String computationExecutionId)
	{	
			
		FilterCollection col = createReportRuntimeQueryFilter(startTime, endTime, searchTerm);
		
		HealthReportRuntimeQuery query = new HealthReportRuntimeQuery();
		query.setFc(col);
		
		long steps = ReportHelper.getSteps(startTime , endTime);
				
		query.setSteps(steps);
		
		query.setMembers(members);
		query.setHosts(hosts);
		
		query.setComputationExecutionId(computationExecutionId);
		
		return query;		
	}
	
	/**
	 * Returns a collection with a date filter when either bound is positive, plus a string filter
	 * when a search term is given; with both times 0 and a term it returns a "stringFilterFc"
	 * collection holding only the string filter, and with neither it returns null.
	 */
	public static FilterCollection createReportRuntimeQueryFilter(long startTime, long endTime, String searchTerm)
	{
		FilterCollection col = null;
		
		if(startTime > 0 || endTime > 0)
		{			
			col = new FilterCollection();
			col.setId("timeFilterFc");
			col.setName("Date Filter");
			
			DateFilter dateFilter = new DateFilter();
			dateFilter.setMinDate(new Date(startTime));
			dateFilter.setMaxDate(new Date(endTime));
			
			col.addFilter(dateFilter);
		}
		
		if(searchTerm != null && searchTerm.length() > 0)
		{
			if(col == null)
			{
				col = new FilterCollection();
				col.setId("stringFilterFc");
				col.setName("String Filter");
			}
			
			StringFilter stringFilter = new StringFilter();
			FilterField field = new FilterField();
			field.setEntry(searchTerm);
			
			stringFilter.addField(field);
			// The string filter matches the search term against column index 3 only.
			stringFilter.setForColumns(new int[]{3});
			
			col.addFilter(stringFilter);
		}
		
		return col;
	}

	public DashboardDataConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Read by updateCache and checkForUpdate on their next call; an existing cache is not rebuilt
	 * by setting it.
	 */
	public void setConfiguration(DashboardDataConfiguration configuration) {
		this.configuration = configuration;
	}
	
	/**
	 * Works on a clone of the cache, removes the id from the log maps of the daily and hourly
	 * bands, then publishes the clone in place of the old cache.
	 */
	public synchronized void removeObjectFromCache(String objectId, String objectType)
	{
		DashboardCacheResults tmpCacheResults = cacheResults;
		
		if(tmpCacheResults == null)
		{
			return;
		}
		
		tmpCacheResults = (DashboardCacheResults)tmpCacheResults.clone();
		
		DashboardDataUnit unit = tmpCacheResults.getDailyComputationResults();
		
		if(unit != null)
		{
			unit.getLogsMap().remove(objectId);
		}
		
		
		unit = tmpCacheResults.getHourlyComputationResults();
		
		if(unit != null)
		{
			unit.getLogsMap().remove(objectId);
		}
		
		cacheResults = tmpCacheResults;
		
	}
	
	/**
	 * Reports a refresh only when the caller had a previous timestamp and the manager's is newer:
	 * -1 gives false, and 100 against a current 150 gives true; the current timestamp is returned
	 * so the caller can pass it on its next call.
	 */
	public NeedToRefreshWrapper needToResfresh(long previousLastMonitorExecutionTimestamp)
	{
		NeedToRefreshWrapper needToRefreshWrapper = new NeedToRefreshWrapper();
		
		long lastMonitorExecutionTimestamp = ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp();
		boolean needToRefresh = ((previousLastMonitorExecutionTimestamp != -1) && (lastMonitorExecutionTimestamp > previousLastMonitorExecutionTimestamp) );
		
		needToRefreshWrapper.setNeedToRefresh(needToRefresh);
		needToRefreshWrapper.setLastMonitorExecutionTimestamp(lastMonitorExecutionTimestamp);
		
		return needToRefreshWrapper;
	}
	

	/**
	 * A non-static inner class, so each instance is tied to an enclosing DashboardDataManager, as
	 * created in needToResfresh.
	 */
	public class NeedToRefreshWrapper
	{		
		boolean needToRefresh;
		long lastMonitorExecutionTimestamp;
		
		public boolean isNeedToRefresh() {
			return needToRefresh;
		}
		public void setNeedToRefresh(boolean needToRefresh) {
			this.needToRefresh = needToRefresh;
		}
		public long getLastMonitorExecutionTimestamp() {
			return lastMonitorExecutionTimestamp;
		}
		public void setLastMonitorExecutionTimestamp(
				long lastMonitorExecutionTimestamp) {
			this.lastMonitorExecutionTimestamp = lastMonitorExecutionTimestamp;
		}
	}
	
}
