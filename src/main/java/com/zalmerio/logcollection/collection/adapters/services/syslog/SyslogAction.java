/*
 * Contract for a rule's destination: its type, value, key and summaries, with save and delete
 * acting on the action itself.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

/**
 * The action part of a syslog rule: where matching messages go (for example a log file).
 */
public interface SyslogAction {

	public String getType();

	public String getValue();

	public String getKey();

	public String getSummary();

	public String getShortSummary();

	public void save();

	public void delete();
}
