/*
 * Wraps one syslogd action string, returning it as value, key and string form, and classifies it
 * by its leading characters. Summaries are null and save and delete do nothing.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;

public class SyslogdAction implements SyslogAction {
	
	protected String action;

	public SyslogdAction(){
		
	}
	
	public SyslogdAction(String action) {
		this.action = action;
	}

	public String getValue() {
		return action;
	}

	public String getShortSummary() {
		return null;
	}

	public String getSummary() {
		return null;
	}

	public void save() {
	}

	public void delete() {
	}

	public String getKey() {
		return action;
	}

	/**
	 * Prefixes are checked in order: "@" is remote, "/" or "-/" is a file, "|" or "-|" is a pipe,
	 * and anything else is a user's screen. For example, "-/var/log/x" gives LogToFile.
	 */
	public String getType() {
		if(action==null)
			return null;

		if(action.startsWith("@"))
			return "RemoteLogging";
		
		if(action.startsWith("/") || action.startsWith("-/")){
			return "LogToFile";
		}
		
		if(action.startsWith("|") || action.startsWith("-|")){
			return "LogToPipe";
		}
		
		return "LogToUsersScreen";
	}
	
	public String getStringRepresentation(){
		return action;
	}

}
