/*
 * Static helpers behind the search views. They turn request filter parameters into a
 * SearchContextFilter, expand applications, servers and wildcard modules into the log ids they
 * cover, build graph tooltips from a SearchResult, and create and initialise a SearchModel.
 * getSearchContextFilter is the largest path: it reads four comma-separated request parameters in
 * a fixed order, and each later stage consults the module set built by the earlier one. Tooltip
 * building copies elements out of the result and orders them with one shared comparator that keeps
 * no state. The only shared static data is the color palette, filled once when the class loads.
 */
package zalmerio.eye.search;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.health.ui.HealthViewModelHelper;
import zalmerio.eye.search.ui.SearchGraphTooltip;
import zalmerio.eye.search.ui.SearchGraphTooltipQuery;
import zalmerio.eye.search.ui.SearchNode;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.hosts.HostsManager;

public class SearchModelHelper
{	
	protected final static Logger log = Logger.getLogger(SearchModelHelper.class);
	
	/**
	 * Filled once by the static block below; every getColorByIndex call reads it.
	 */
	private static Color[] colors = null;
	
	static {
		try {
			Color[] tmpColors = {
				Color.decode("#92b2d2"),
				Color.decode("#ffb636"),
				Color.decode("#9bc27d"),
				Color.decode("#ca9dd2"),
				Color.decode("#cdc780"),
				Color.decode("#d5948d"),
				Color.decode("#9cc2b5"),
				Color.decode("#fcd736"),
				Color.decode("#a792d3"),
				Color.decode("#7acb93"),
				Color.decode("#d4d2b7")
				};
			
			// Assigned only after all eleven entries have decoded, so colors is either the full
			// palette or left unassigned.
			colors = tmpColors;
		} catch (Throwable throwable) {
			
		}
	}
	
	public static Color getColorByIndex(int index) {
		// Wraps around the palette: with eleven colors, index 13 gives slot 2. The remainder keeps
		// the sign of index, so only non-negative indexes map to a slot.
		int colorIndex = index % colors.length;
		return colors[colorIndex];
	}
	
	
	public static String getCurrentRootNodeName(String viewBy)
	{
		// viewBy is dereferenced directly, so it must be non-null. The three known keys map to the
		// same labels the SearchNode overload returns for their node types; anything else gives
		// N/A.
		if (viewBy.equals("folders")) {
			return "Folders and Logs";
		}
		else if (viewBy.equals("applications")) {
			return "Applications";
		}
		else if (viewBy.equals("servers")) {
			return "Servers";
		}
		else {
			return "N/A";
		}
	}
	
	
	public static String getCurrentRootNodeName(SearchNode node)
	{
		// Unlike the String overload, this accepts a null node or a null or empty type and returns
		// N/A.
		String type = node == null ? null : node.getType();
		if (type == null || type.length() == 0) {
			return "N/A";
		}
		
		// Module and Log nodes both belong to the folders view, so they share one label.
		if (type.equals("Module") || 
			type.equals("Log")) {
			return "Folders and Logs";
		}
		else if (type.equals("MetaData")) {
			return "Applications";
		}
		else if (type.equals("Host")) {
			return "Servers";
		}
		else {
			return "N/A";
		}
	}
	
	
	/**
	 * Builds the filter from the filterLogs, filterModules, filterApplications and filterServers
	 * parameters, in that order. Entries may carry an 'ext@' prefix and a trailing '*'; a star
	 * means the whole item, which is expanded into its logs. filterBy decides whether a stripped
	 * ext prefix counts as an application or a server; with null or any other value the prefix is
	 * dropped. A missing parameter contributes nothing.
	 */
	public static SearchContextFilter getSearchContextFilter(HttpServletRequest request, UserContext userContext,
		String filterBy)
	{
		SearchContextFilter contextFilter = new SearchContextFilter();
		
		// These maps are used as sets: key and value are both the id, so repeated ids collapse.
		HashMap apps = new HashMap();
		HashMap servers = new HashMap();
		
		String logsList = request.getParameter("filterLogs");
		String[] logsArr = null;
		if (logsList != null && logsList.length() > 0) {
			logsArr = logsList.split(",");
		}
		
		if (logsArr == null) {
			logsArr = new String[0];
		}
		
		String filterLog = null;
		int index = 0;
		String extId = null;
		
		for (int i=0; i<logsArr.length; i++) {
			filterLog = logsArr[i];
			// Only the text before the first '@' becomes the external id. For 'a1@log7', extId is
			// a1 and the array entry is replaced in place by log7.
			index = filterLog.indexOf("@");
			
			if (index != -1)
			{
				extId = filterLog.substring(0,index);
				filterLog = filterLog.substring(index+1);
				logsArr[i] = filterLog;
				
				if (filterBy != null) {
					if (filterBy.equals("applications")) {
						apps.put(extId,extId);
					}
					else if (filterBy.equals("servers")) {
						servers.put(extId,extId);
					}
				}
			}
		}
		
		HashMap logs = new HashMap();
		HashMap mods = new HashMap();
		
		// Holds whole prefixed module entries minus any trailing star, so 'a1@m3*' is stored as
		// 'a1@m3'. The set is handed to the filter at the end.
		HashSet modulesToInclude = new HashSet();
		HashMap modulesToExt = new HashMap();
		
		String[] modsArr = null;
		String modsList = request.getParameter("filterModules");
		if (modsList != null && modsList.length() > 0) {
			modsArr = modsList.split(",");
		}
		
		if (modsArr != null)
		{
			String filterModule = null;
			for (int i=0; i<modsArr.length; i++)
			{
				filterModule = modsArr[i];
				
				index = filterModule.indexOf("@");
				if (index != -1) //Has external?
				{	
					//collected modules that were not add for value Search(include layer only)
					modulesToInclude.add((filterModule.endsWith("*") 
						? filterModule.substring(0,filterModule.length()-1) : filterModule));
					
					extId = filterModule.substring(0,index);
					// The star, if any, stays on the stripped id ('a1@m3*' becomes 'm3*'), so the
					// wildcard passes below still see it.
					filterModule = filterModule.substring(index+1);
					
					//Link extId to module id
					
					HashSet externals = (HashSet)modulesToExt.get(filterModule);
					if (externals == null) {
						externals = new HashSet();
						modulesToExt.put(filterModule, externals);
					}
					externals.add(extId);
					
					modsArr[i] = filterModule;
					
					if (filterBy != null) {
						if (filterBy.equals("applications")) {
							apps.put(extId,extId);
						}
						else if (filterBy.equals("servers")) {
							servers.put(extId,extId);
						}
					}
				}
			}
		}
		
		// Plain module ids go in first so the wildcard pass can tell whether a starred module
		// already has a member selected.
		if (modsArr != null) {
			for (int i=0; i<modsArr.length; i++) {
				if (modsArr[i].endsWith("*") == false) {
					mods.put(modsArr[i], modsArr[i]);
				}
			}
		}
		
		if (modsArr != null) {
			for (int i=0; i<modsArr.length; i++)
			{
				String id = modsArr[i];
				
				if (modsArr[i].endsWith("*"))
				{
					id = id.substring(0, id.length()-1);
					
					// If any direct member of the starred module is already in mods, the user
					// picked members explicitly. In that case the module's children are not
					// expanded and only the module id itself is added.
					boolean foundMember = false;
					try {
						Module module = SiteManagment.getInstance().getModuleFromId(id);
						
						if (module != null)
						{
							List members = module.getModuleMembers();
							ModuleMember member = null;
							
							for (int j=0; j<members.size(); j++)
							{
								member = (ModuleMember)members.get(j);
								
								if (mods.containsKey(member.getId())) {
									foundMember = true;
								}
							}
						}
					} catch (IOException e) {
						// A lookup failure is logged and treated as no member found, so expansion
						// still runs.
						log.error("Failed to get module from id " + id, e);					
					}	
					
					if (foundMember == false) {
						//Get all module's logs and sub-modules
						ModuleMemberRenderer.addAllModuleChildren(id, mods, logs);
					}
				}
				
				// Runs for plain and starred ids alike; a starred id is stored without its star.
				mods.put(id, id);
			}
		}
		
		// Merges the logs implied by wildcards into logsArr, skipping any the user already listed.
		// The same merge is repeated after the application and server stages. The implicit logs
		// are appended in HashMap key order, not request order.
		if (logs != null && logs.size() > 0)
		{
			//Remove duplications
			for (int i=0; i<logsArr.length; i++)
			{
				if (logs.containsKey(logsArr[i])) {
					logs.remove(logsArr[i]);
				}
			}
			
			if (logs.size() > 0)
			{
				//Add rest logs to logsArr
				String[] implicitLogs = (String[])logs.keySet().toArray(new String[logs.size()]);
				
				String[] tmp = new String[logsArr.length+implicitLogs.length];
				System.arraycopy(logsArr,0,tmp,0,logsArr.length);
				System.arraycopy(implicitLogs,0,tmp,logsArr.length,implicitLogs.length);
				
				logsArr = tmp;
			}
		}
		
		// Reset so each stage merges only the logs it found itself.
		logs = new HashMap();
		
		String[] appsArr = null;
		String appsList = request.getParameter("filterApplications");
		if (appsList != null && appsList.length() > 0) {
			appsArr = appsList.split(",");
		}
		
		if (appsArr != null) {
			for (int i=0; i<appsArr.length; i++) {
				if (appsArr[i].endsWith("*") == false) {
					apps.put(appsArr[i], appsArr[i]);
				}
			}
		}
		
		if (appsArr != null) 
		{
			for (int i=0; i<appsArr.length; i++)
			{
				String id = appsArr[i];
				
				if (appsArr[i].endsWith("*"))
				{
					id = id.substring(0, id.length()-1);
					
					// Calls the overload taking an id, which resolves the application's metadata
					// and delegates to HealthViewModelHelper. A null list, returned for an unknown
					// application, adds nothing.
					List metaDataLogs = getApplicationLogIds(userContext, id);
					String logId = null;
					
					for (int j=0; metaDataLogs != null && j<metaDataLogs.size(); j++)
					{
						logId = (String)metaDataLogs.get(j);
						
						try {
							Module parent = SiteManagment.getInstance().getParentModule(logId);
							
							// A log whose parent module is already selected is left out, since the
							// module filter covers it. A log with no parent module is added.
							if (parent == null || mods.containsKey(parent.getId()) == false) {
								logs.put(logId,logId);
							}
						} catch (IOException e) {
							log.error("Failed to get parent module of log " + id, e);					
						}	
					}
				}
				
				apps.put(id, id);
			}
		}
		
		if (logs != null && logs.size() > 0)
		{
			//Remove duplications
			for (int i=0; i<logsArr.length; i++)
			{
				if (logs.containsKey(logsArr[i])) {
					logs.remove(logsArr[i]);
				}
			}
			
			if (logs.size() > 0)
			{
				//Add rest logs to logsArr
				String[] implicitLogs = (String[])logs.keySet().toArray(new String[logs.size()]);
				
				String[] tmp = new String[logsArr.length + implicitLogs.length];
				System.arraycopy(logsArr,0,tmp,0,logsArr.length);
				System.arraycopy(implicitLogs,0,tmp,logsArr.length,implicitLogs.length);
				
				logsArr = tmp;
			}
		}
		
		logs = new HashMap();
		
		String[] serversArr = null;
		String serversList = request.getParameter("filterServers");
		
		if (serversList != null && serversList.length() > 0) {
			serversArr = serversList.split(",");
		}
		
		if (serversArr != null) {
			for (int i=0; i<serversArr.length; i++) {
				if (serversArr[i].endsWith("*") == false) {
					servers.put(serversArr[i], serversArr[i]);
				}
			}
		}
		
		if (serversArr != null) 
		{
			HostsManager hostsManager = HostsManager.getInstance();
			
			for (int i=0; i<serversArr.length; i++)
			{
				String id = serversArr[i];
				
				if (serversArr[i].endsWith("*"))
				{
					id = id.substring(0, id.length()-1);
					
					// A null set for an unknown host adds nothing. The parent-module check below
					// works as in the application stage.
					Set hostLogs = hostsManager.getHostLogs(id);
					if (hostLogs != null)
					{
						Iterator it = hostLogs.iterator();
						String logId = null;
						
						while (it.hasNext())
						{
							logId = (String)it.next();
							
							try {
								Module parent = SiteManagment.getInstance().getParentModule(logId);
								
								if (parent == null || mods.containsKey(parent.getId()) == false) {
									logs.put(logId,logId);
								}
							} catch (IOException e) {
								log.error("Failed to get parent module of log " + id, e);					
							}	
						}
					}
				}
				
				// The starred server id is still recorded as a server, without its star.
				servers.put(id, id);
			}
		}
		
		if (logs != null && logs.size() > 0)
		{
			//Remove duplications
			for (int i=0; i<logsArr.length; i++)
			{
				if (logs.containsKey(logsArr[i])) {
					logs.remove(logsArr[i]);
				}
			}
			
			if (logs.size() > 0)
			{
				//Add rest logs to logsArr
				String[] implicitLogs = (String[])logs.keySet().toArray(new String[logs.size()]);
				
				String[] tmp = new String[logsArr.length + implicitLogs.length];
				System.arraycopy(logsArr,0,tmp,0,logsArr.length);
				System.arraycopy(implicitLogs,0,tmp,logsArr.length,implicitLogs.length);
				
				logsArr = tmp;
			}
		}
		
		// Every resolved log id, explicit or implied, is added both as a log and as a log id.
		for (int i=0; i<logsArr.length; i++) {
			contextFilter.addLog(logsArr[i]);
			contextFilter.addLogId(logsArr[i]);
		}
		
		Iterator it = mods.keySet().iterator();
		while (it.hasNext()) {
			contextFilter.addModule((String)it.next());
		}
		
		it = apps.keySet().iterator();
		while (it.hasNext()) {
			contextFilter.addApplication((String)it.next());
		}
		
		it = servers.keySet().iterator();
		while (it.hasNext()) {
			contextFilter.addServer((String)it.next());
		}
		
		
		//Set fields
		contextFilter.setModulesToInclude(modulesToInclude);
	
		return contextFilter;
	}
	
	/**
	 * Looks up the application's MetaData and, if found, delegates to HealthViewModelHelper rather
	 * than to the MetaData overload in this class. An unknown id returns null.
	 */
	public static List getApplicationLogIds(UserContext userContext, String applicationId)
	{
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMetaData(applicationId);
		
		if (metaData != null) {
			return HealthViewModelHelper.getApplicationLogIds(userContext,metaData);
		}
		return null;
	}
	
	
	/**
	 * Collects an application's log ids from member strings of the form 'Type-id'. Each entry is
	 * split at its first '-', so 'Module-a-b' gives type Module and id 'a-b'. Entries with no
	 * dash, or of another type, are skipped. No members gives an empty list.
	 */
	public static List getApplicationLogIds(UserContext userContext, MetaData metaData)
	{
		List logIds = new ArrayList();
		
		String[] members = null;
		String member = null;
		String type = null;
		String id = null;
		
		SiteManagment siteManagment = SiteManagment.getInstance();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		members = metaDataMgr.getXplgObjectsByMetaData(metaData.getId());
		
		if (members != null && members.length > 0)
		{
			// Members pass through ModuleMembersUtil before parsing, and the loop reads the
			// returned array.
			members = ModuleMembersUtil.updateModuleMembers(members);
			logIds = new ArrayList();
			
			for (int j=0; j<members.length; j++)
			{
				member = members[j];
				
				int index = member.indexOf("-");
				if (index != -1)
				{
					type = member.substring(0,index);
					id = member.substring(index+1);
					
					if (type.equals("Log"))
					{
						ModuleMember logMember = null;
						
						try {
							logMember = siteManagment.getModuleMember(id);
							
						} catch (IOException e) {
							// One failed log lookup discards everything collected so far and makes
							// the whole call return null.
							return null;
						}
						
						// Only logs marked for dashboard use are included.
						if (logMember != null && logMember.isUseInDashboard()) {
							logIds.add(id);
						}
					}
					else if (type.equals("Module"))
					{
						// Module members are expanded into their logs by HealthViewModelHelper,
						// with the user context passed along.
						List tmp = HealthViewModelHelper.getLogIdsByModuleId(id, userContext);
						logIds.addAll(tmp);
					}
				}
			}
			
			return logIds;
		}
		
		return logIds;
	}
	
	
	public static SearchGraphTooltip getGraphTooltip(SearchGraphTooltipQuery tooltipQuery)
	{
		// Only graph type 0, the records graph, has a tooltip; any other type returns null.
		int graphType = tooltipQuery.getGraphType();
		
		if (graphType == 0)
		{
			return getRecordsGraphTooltip(tooltipQuery);
		}
		
		return null;
	}
	
	
	/**
	 * The comparator keeps no state, so this one instance serves every sort.
	 */
	public static final RecordsTooltipMatchingEventsComparator recordsTooltipMatchingEventsComparator = 
		new RecordsTooltipMatchingEventsComparator();
		
	public static class RecordsTooltipMatchingEventsComparator implements Comparator
	{
		/**
		 * Orders by search term frequency, highest first, then by name ignoring case. Frequencies
		 * 9 and 5 put the 9 first. With equal frequencies, the names 'beta' and 'Alpha' put Alpha
		 * first.
		 */
		public int compare(Object arg0, Object arg1)
		{
			SearchResultElement result0 = (SearchResultElement)arg0;
			SearchResultElement result1 = (SearchResultElement)arg1;
			
			long matchingEvents0 = result0.getSearchTermFrequency();
			long matchingEvents1 = result1.getSearchTermFrequency();
			
			if (matchingEvents0 < matchingEvents1) {
				return 1;
			}
			else if (matchingEvents0 > matchingEvents1) {
				return -1;
			}
			
			String name0 = result0.getName();
			String name1 = result1.getName();
			
			return name0.toLowerCase().compareTo(name1.toLowerCase());
		}
	
	}
	
	
	/**
	 * Builds the records-graph tooltip from the query's SearchResult, or returns null when there
	 * is none. The new root copies only the id, name and type of the result's root. It is then
	 * filled with the time-range children of the selected top-level elements.
	 */
	public static SearchGraphTooltip getRecordsGraphTooltip(SearchGraphTooltipQuery tooltipQuery)
	{
		SearchGraphTooltip graphTooltip = new SearchGraphTooltip();
		
		SearchResult searchResult = tooltipQuery.getSearchResult();
		
		if (searchResult == null) {
			return null;
		}
		
		SearchResultElement rootNodeResultElement = searchResult.getRootNodeResultElement();
		List resultElements = rootNodeResultElement.getResultElements();
		
		SearchResultElement tooltipRootNodeResultElement = new SearchResultElement();
		
		tooltipRootNodeResultElement.setId(rootNodeResultElement.getId());
		tooltipRootNodeResultElement.setName(rootNodeResultElement.getName());
		tooltipRootNodeResultElement.setType(rootNodeResultElement.getType());
		
		HashSet elementIds = tooltipQuery.getElementIds();
		
		SearchResultElement resultElement = null;
		SearchResultElement tmp = null;
		
		String id = null;
		List timeResultElements = null;
		
		List timeResultElementsToAdd = new ArrayList();
		
		for (int i=0; i<resultElements.size(); i++)
		{
			resultElement = (SearchResultElement)resultElements.get(i);
			id = resultElement.getId();
			
			// An empty elementIds set selects every top-level element.
			if (elementIds.isEmpty() || elementIds.contains(id))
			{
				// Works on the deepClone result, passed through updateFromSearchResultElement into
				// a fresh element, instead of on the element held by the search result.
				resultElement = (SearchResultElement)((SearchResultElement)resultElements.get(i)).deepClone();
				tmp = new SearchResultElement();
				
				tmp.updateFromSearchResultElement(resultElement);
				resultElement = tmp;
				
				// Keeps only the sub-elements between the query's start and end timestamps; a null
				// list contributes nothing.
				timeResultElements = resultElement.getResultElementsByTime(
					tooltipQuery.getStartTimestamp(), tooltipQuery.getEndTimestamp());
				
				if (timeResultElements != null) 
				{
					timeResultElementsToAdd.addAll(timeResultElements);
				}
			}
		}
		
		if (timeResultElementsToAdd.size() > 0) {
			// Sorting runs over the sub-elements of all selected elements together, so the tooltip
			// lists them in one combined order rather than grouped per element.
			Collections.sort(timeResultElementsToAdd, recordsTooltipMatchingEventsComparator);
		}
		
		for (int i=0; i<timeResultElementsToAdd.size(); i++)
		{
			resultElement = (SearchResultElement)timeResultElementsToAdd.get(i);
			tooltipRootNodeResultElement.addResultElement(resultElement);
		}
		
		graphTooltip.setRootNodeResultElement(tooltipRootNodeResultElement);
		
		return graphTooltip;
	}
	
	
	/**
	 * Takes the SearchModelRequest from the ui package, not the class of that name in this
	 * package.
	 */
	public static SearchModel getSearchModel(zalmerio.eye.search.ui.SearchModelRequest request)
	{
		SearchModel model = new SearchModel(true);
		
		SearchEngineConfiguration searchEngineConfiguration = 
			SearchEngineManager.getInstance().getConfiguration();
		
		// The view mode comes from the global search engine configuration, not from the request.
		model.setViewBy(searchEngineConfiguration.getViewBy());
		
		model.setUserContext(request.getUserContext());
		
		boolean isSavedSearchActivation = request.isSavedSearchActivation();
		String searchQuery = request.getSearchQuery();
	
		if (isSavedSearchActivation) 
		{
			// A saved search both updates the model and returns the query to apply. In that case
			// the time-filter branch below is skipped.
			searchQuery = SearchViewHelper.updateModelBySavedSearch(searchQuery,
				request.getUserContext(),model);
		}
		else 
		{
			String fixedInterval = request.getFixedInterval();
			long startTime = request.getStartTime();
			long endTime = request.getEndTime();
			
			// Time filter precedence: a non-empty fixed interval wins, then a custom range when
			// both start and end differ from -1, else allData. An empty interval with start 1000
			// and end -1 falls through to allData.
			if (fixedInterval != null && fixedInterval.length() > 0) {
				model.setFixedInterval(fixedInterval, true);
			}
			else if (startTime != -1 && endTime != -1) 
			{
				Date minDate = new Date(startTime);
				Date maxDate = new Date(endTime);
			
				model.updateDefaultCustomTimeFilter(minDate,maxDate);
			}
			else {
				model.setFixedInterval("allData", true);
			}
		}
		
		// A null or empty query leaves the model's search term unchanged.
		if (searchQuery != null && searchQuery.length() > 0) {
			model.setSearchTerm(searchQuery);
		}
	
		// Runs last, after the view mode, user context, time filter and search term are in place.
		model.updateModel("search",request.getUserContext());
		
		return model;
	}
	
}
