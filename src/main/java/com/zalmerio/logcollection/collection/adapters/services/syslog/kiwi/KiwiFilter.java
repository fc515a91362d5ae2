/*
 * Base type for syslog filter entries kept as rule entries in the Windows registry. The static
 * block reads three filter ids from the Kiwi keys configuration, with built-in defaults, and maps
 * each id to a concrete subclass name so that getFilterById can build a filter from an id.
 * KiwiIpFilter extends update, writeToRegistry and removeFromRegistry and calls the versions here
 * first; those base versions handle the shared name field and the id and name keys.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;

import java.util.HashMap;

import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.Configurator;

public abstract class KiwiFilter extends KiwiRegistryRuleEntry implements SyslogSelector {

	protected static final String PRIORITY_FILTER_ID;
	protected static final String IP_FILTER_ID;
	protected static final String SIMPLE_IP_FILTER_ID;

	/**
	 * Maps a filter id to a fully qualified class name and is filled once, at class load. If two
	 * configured ids are equal, the later put replaces the earlier class.
	 */
	protected static final HashMap filters;

	static {

		PRIORITY_FILTER_ID = KiwiConfigurationManager.getInstance()
				.getKiwiKeysConf().getProperty("priorityFilterIdData",
						"030601000000001");

		IP_FILTER_ID = KiwiConfigurationManager.getInstance().getKiwiKeysConf()
				.getProperty("ipFilterIdData", "060402000000001");

		SIMPLE_IP_FILTER_ID = KiwiConfigurationManager.getInstance()
				.getKiwiKeysConf().getProperty("simpleIpFilterIdData",
						"030102000010001");

		filters = new HashMap();
		filters
				.put(
						PRIORITY_FILTER_ID,
						"com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiPriorityFilter");
		filters
				.put(
						IP_FILTER_ID,
						"com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiIpFilter");
		filters
				.put(
						SIMPLE_IP_FILTER_ID,
						"com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiSimpleIpFilter");
	}

	/**
	 * Returns null when the id has no entry or maps to an empty class name. Otherwise the instance
	 * comes from Configurator.createInstance by class name, so renaming a subclass means changing
	 * its string above.
	 */
	public static KiwiFilter getFilterById(String filterId) {
		String cls = (String) filters.get(filterId);
		if (cls != null && cls.length() > 0) {
			return (KiwiFilter) Configurator.createInstance(cls);
		}
		return null;
	}

	/*
	 * overriden
	 */
	protected void update(WinRegistryReader winRegReader, String ruleSeq,
			String seq) {
		// The superclass reads its own fields first. The filter name then comes from the value key
		// held in filterNameKey, which defaults to "02".
		super.update(winRegReader, ruleSeq, seq);

		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance()
				.getKiwiKeysConf();

		String filterNameKey = keysConf.getProperty("filterNameKey", "02");

		setEntryName(getValueFromRegistry(winRegReader, filterNameKey));

	}

	/*
	 * overriden
	 */
	protected void updateKeyRegExp() {
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance()
				.getKiwiKeysConf();
		// In MessageFormat syntax, the default format renders 1, 2, 3 as R001-F002-L03. The
		// default regexp matches that string, capturing 001, 002 and 03, so keys built by one can
		// be parsed by the other as long as the two stay consistent.
		setKeyRegExp(keysConf.getProperty("filterRegexp",
				"R(\\d+)-F(\\d+)-L(\\d+)"));

		setKeyFormat(keysConf.getProperty("filterMsgFormat",
				"R{0,number,000}-F{1,number,000}-L{2,number,00}"));
	}

	protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {

		// Passes property names rather than values to the two-argument overload; filterNameKey is
		// the same property name that update resolves for reading the name.
		this.writeToRegistry(winRegReader, "filterIdKey", getEntryId());

		this.writeToRegistry(winRegReader, "filterNameKey", getEntryName());
	}

	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {

		this.removeFromRegistry(winRegReader, "filterIdKey");

		this.removeFromRegistry(winRegReader, "filterNameKey");

	}

}
