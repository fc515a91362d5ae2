/*
 * Contract for a rule holding selectors and actions, each retrievable by id or as a default, with
 * summaries for display; save reports success as a boolean, unlike SyslogAction.save.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

/**
 * A rule of a syslog daemon: selectors and the actions applied to what they select.
 */
public interface SyslogRule {

	public void addAction(SyslogAction action);

	public void addSelector(SyslogSelector selector);

	public SyslogAction getSyslogAction(String id);

	public SyslogAction getDefaultSyslogAction();

	public SyslogAction[] getActions();

	public SyslogSelector getSyslogSelector(String id);

	public SyslogSelector getDefaultSyslogSelector();

	public SyslogSelector[] getSelectors();

	public String getActionsSummary();

	public String getSelectorsSummary();

	public String getSummary();

	public boolean save();

	public String getKey();
}
