/*
 * Contract for a selector: the priorities it takes for one facility name, plus its text value and
 * key.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

/**
 * The selector part of a syslog rule: which facilities at which priorities the rule takes.
 */
public interface SyslogSelector {

	public Priority[] getPrioritiesByFacility(String facility);

	public String getValue();

	public String getKey();
}
