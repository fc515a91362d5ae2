/*
 * Holds the dashboard's context filter: sets of module, log, application and server ids, plus a
 * list of all log ids. An empty set places no limit on its dimension, so the filter is active only
 * when at least one set is non-empty. The get and set methods expose the live collections.
 */
package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HealthViewContextFilter {
	private HashSet modules = new HashSet();
	private HashSet logs = new HashSet();
	private HashSet applications = new HashSet();
	private HashSet servers = new HashSet();
	/**
	 * A list, so the same log id can appear more than once. It is not cleared by reset() and is
	 * not compared by equals().
	 */
	private ArrayList allLogIds = new ArrayList();
	
	public boolean isFilterActive() {
		if (!isFoldersAndLogsFilterActive() && !isApplicationsFilterActive() && !isServersFilterActive()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Modules and logs are checked together, and either one being non-empty makes this true.
	 */
	public boolean isFoldersAndLogsFilterActive() {
		if (modules.size() > 0 || logs.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isApplicationsFilterActive() {
		if (applications.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isApplicationAccepted(String applicationId) {
		// An empty set accepts every application id.
		if (applications.size() == 0 || applications.contains(applicationId)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isServersFilterActive() {
		if (servers.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isServerAccepted(String serverId) {
		// An empty set accepts every server id.
		if (servers.size() == 0 || servers.contains(serverId)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return Returns the modules.
	 */
	public HashSet getModules() {
		// Returns the live set, so adding to it changes this filter. The other collection getters
		// behave the same way.
		return modules;
	}
	/**
	 * @param modules The modules to set.
	 */
	public void setModules(HashSet modules) {
		// Stores the given set itself, so later changes by the caller show up here.
		this.modules = modules;
	}
	
	public void addModule(String moduleId) {
		this.modules.add(moduleId);
	}
	
	/**
	 * @return Returns the logs.
	 */
	public HashSet getLogs() {
		return logs;
	}
	/**
	 * @param logs The logs to set.
	 */
	public void setLogs(HashSet logs) {
		this.logs = logs;
	}
	
	public void addLog(String logId) {
		this.logs.add(logId);
	}
	
	/**
	 * @return Returns the applications.
	 */
	public HashSet getApplications() {
		return applications;
	}
	/**
	 * @param applications The applications to set.
	 */
	public void setApplications(HashSet applications) {
		this.applications = applications;
	}
	
	public void addApplication(String applicationId) {
		this.applications.add(applicationId);
	}
	
	/**
	 * @return Returns the servers.
	 */
	public HashSet getServers() {
		return servers;
	}
	/**
	 * @param servers The servers to set.
	 */
	public void setServers(HashSet servers) {
		this.servers = servers;
	}
	
	public void addServer(String serverId) {
		this.servers.add(serverId);
	}
	
	
	
	/**
	 * @return Returns the allLogIds.
	 */
	public ArrayList getAllLogIds() {
		return allLogIds;
	}
	/**
	 * @param allLogIds The allLogIds to set.
	 */
	public void setAllLogIds(ArrayList allLogIds) {
		this.allLogIds = allLogIds;
	}
	
	public void addLogId(String logId) {
		allLogIds.add(logId);
	}
	
	public void addAllLogIds(Set logIds) {
		allLogIds.addAll(logIds);
	}
	
	/**
	 * Replaces the four sets with new empty ones instead of clearing them. Sets that were handed
	 * out or passed in earlier keep their contents, and allLogIds is kept.
	 */
	public void reset() {
		modules = new HashSet();
		logs = new HashSet();
		applications = new HashSet();
		servers = new HashSet();
	}	
	
	/**
	 * Two filters are equal when their module, log, application and server sets have the same
	 * contents. allLogIds is not compared.
	 */
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof HealthViewContextFilter)) {
			return false;
		}
		
		HealthViewContextFilter otherContextFilter = (HealthViewContextFilter)other;					
		
		boolean modulesEquals = true;
		
		if (modules == null) {
			if (otherContextFilter.getModules() != null) return false;
		}
		modulesEquals = modules.equals(otherContextFilter.getModules());
		
		boolean logsEquals = true;
		
		if (logs == null) {
			if (otherContextFilter.getLogs() != null) return false;
		}
		logsEquals = logs.equals(otherContextFilter.getLogs());
		
		boolean applicationsEquals = true;
		
		if (applications == null) {
			if (otherContextFilter.getApplications() != null) return false;
		}
		applicationsEquals = applications.equals(otherContextFilter.getApplications());
		
		boolean serversEquals = true;
		
		if (servers == null) {
			if (otherContextFilter.getServers() != null) return false;
		}
		serversEquals = servers.equals(otherContextFilter.getServers());
		
		if (modulesEquals && logsEquals && applicationsEquals && serversEquals) {
			return true;
		} else {
			return false;
		}
		
		
	}
}
