/*
 * Collects id sets that narrow a search to chosen modules, logs, applications and servers,
 * alongside a list of every log id in the context. The filter counts as active when any of the
 * modules, logs, applications or servers sets is non-empty. The accept checks treat an empty set
 * as admitting every id. The getters return the live collections, so callers that add to them
 * change this filter directly.
 */
package zalmerio.eye.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The filters that restrict the search context.
 */
@SuppressWarnings("unchecked")
public class SearchContextFilter {
	
	/**
	 * The ids of the filtered modules (folders).
	 */
	private HashSet modules = new HashSet();
	
	/**
	 * The ids of the modules (folders) whose logs are included.
	 */
	private HashSet modulesToInclude = new HashSet();
	
	/**
	 * The ids of the filtered logs.
	 */
	private HashSet logs = new HashSet();
	
	/**
	 * The ids of the filtered applications.
	 */
	private HashSet applications = new HashSet();
	
	/**
	 * The ids of the filtered servers.
	 */
	private HashSet servers = new HashSet();

	/**
	 * The ids of all of the logs contained in this context.
	 */
	private ArrayList allLogIds = new ArrayList();

	/**
	 * modulesToInclude and allLogIds play no part in whether the filter is active.
	 */
	public boolean isFilterActive() {
		if(this.isFoldersAndLogsFilterActive() || this.isApplicationsFilterActive() || this.isServersFilterActive()) {
			return true;
		}
		
		return false;
	}

	/**
	 * Folders and logs count together: one module id or one log id is enough.
	 */
	public boolean isFoldersAndLogsFilterActive() {
		if(modules.size() > 0 || logs.size() > 0) {
			return true;
		}
		
		return false;
	}

	public boolean isApplicationsFilterActive() {
		if(applications.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	public boolean isApplicationAccepted(String applicationId) {
		if(applications.size() == 0 || applications.contains(applicationId)) {
			// An empty applications filter accepts everything
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isServersFilterActive() {
		if(servers.size() > 0) {
			return true;
		}
		
		return false;
	}

	public boolean isServerAccepted(String serverId) {
		if(servers.size() == 0 || servers.contains(serverId)) {
			// An empty servers filter accepts everything
			return true;
		} else {
			return false;
		}
	}
	
	public HashSet getModules() {
		return modules;
	}

	public void setModules(HashSet modules) {
		this.modules = modules;
	}

	public void addModule(String moduleId) {
		modules.add(moduleId);
	}

	public HashSet getModulesToInclude() {
		return modulesToInclude;
	}

	public void setModulesToInclude(HashSet modulesToInclude) {
		this.modulesToInclude = modulesToInclude;
	}

	public HashSet getLogs() {
		return logs;
	}

	public void setLogs(HashSet logs) {
		this.logs = logs;
	}

	public void addLog(String logId) {
		logs.add(logId);
	}

	public HashSet getApplications() {
		return applications;
	}

	public void setApplications(HashSet applications) {
		this.applications = applications;
	}

	public void addApplication(String applicationId) {
		applications.add(applicationId);
	}
	
	public HashSet getServers() {
		return servers;
	}

	public void setServers(HashSet servers) {
		this.servers = servers;
	}
	
	public void addServer(String serverId) {
		servers.add(serverId);
	}

	public ArrayList getAllLogIds() {
		return allLogIds;
	}

	public void setAllLogIds(ArrayList allLogIds) {
		this.allLogIds = allLogIds;
	}
	
	/**
	 * allLogIds is a list, so the same id can be added more than once; addAllLogIds appends in the
	 * set's iteration order.
	 */
	public void addLogId(String logId) {
		allLogIds.add(logId);
	}

	public void addAllLogIds(Set logIds) {
		allLogIds.addAll(logIds);
	}
	
	/**
	 * Replaces the four filter sets with new empty ones rather than clearing them, so sets
	 * obtained earlier through the getters keep their contents. modulesToInclude and allLogIds are
	 * left as they are.
	 */
	public void reset() {
		modules = new HashSet();
		logs = new HashSet();
		applications = new HashSet();
		servers = new HashSet();
	}
	
	/**
	 * Compares the modules, logs, applications and servers sets by content. modulesToInclude and
	 * allLogIds are not compared, so two filters with different log lists can still be equal.
	 */
	public boolean equals(Object other) {
		if(other == null) {
			return false;
		}
		
		if(!(other instanceof SearchContextFilter)) {
			return false;
		}
		
		SearchContextFilter otherContextFilter = (SearchContextFilter)other;
		
		boolean modulesEquals = true;
		if(modules == null && otherContextFilter.getModules() != null) {
			return false;
		} else {
			modulesEquals = modules.equals(otherContextFilter.getModules());
		}
		
		boolean logsEquals = true;
		if(logs == null && otherContextFilter.getLogs() != null) {
			return false;
		} else {
			logsEquals = logs.equals(otherContextFilter.getLogs());
		}
		
		boolean applicationsEquals = true;
		if(applications == null && otherContextFilter.getApplications() != null) {
			return false;
		} else {
			applicationsEquals = applications.equals(otherContextFilter.getApplications());
		}
		
		boolean serversEquals = true;
		if(servers == null && otherContextFilter.getServers() != null) {
			return false;
		} else {
			serversEquals = servers.equals(otherContextFilter.getServers());
		}
		
		if(modulesEquals && logsEquals && applicationsEquals && serversEquals) {
			return true;
		}
		
		return false;
	}
}
