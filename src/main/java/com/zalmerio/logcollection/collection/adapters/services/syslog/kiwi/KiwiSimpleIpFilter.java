/*
 * Holds a list of IP addresses for a rule filter as one space-separated string in which each
 * address may be quoted. update() reads that string from the registry. writeToRegistry() escapes
 * its quotes, stores it and deletes the four IP-range values so the two forms are not both
 * present. It adds no priorities or summary text.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.ZalmerioUtil;

public class KiwiSimpleIpFilter extends KiwiFilter {

	public static final String KIWI_SIMPLE_IP_FILTER_TYPE = "SimpleIpFilter";
	protected String ipsList;

	public KiwiSimpleIpFilter() {
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
		// The default entry id from configuration marks the filter's kind in the registry;
		// updateKeyRegExp is then called so key matching follows that id.
		this.setEntryId(keysConf.getProperty("simpleIpFilterIdData", "030102000010001"));
		updateKeyRegExp();
	}

	public String getType() {
		return KIWI_SIMPLE_IP_FILTER_TYPE;
	}

	protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq) {
		super.update(winRegReader, ruleSeq, seq);

		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();

		String simpleIpFilterValueKey = keysConf.getProperty("simpleIpFilterValueKey", "03");
		setIpsList(getValueFromRegistry(winRegReader, simpleIpFilterValueKey));
	}

	protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
		super.writeToRegistry(winRegReader);

		//Remove all entries connected to kiwi ip range filter
		removeRangeFilterEntries(winRegReader);

		if (ipsList != null) {
			// Each quote is written as backslash-quote, so "h1" is stored as \"h1\".
			String formattedIpsList = ZalmerioUtil.replaceAll(ipsList, "\"", "\\\"");
			writeToRegistry(winRegReader, "simpleIpFilterValueKey", formattedIpsList);
		}
	}

	protected void removeRangeFilterEntries(WinRegistryReader winRegReader) {

		removeFromRegistry(winRegReader, "ipFilterIncludeRangeStartKey");
		removeFromRegistry(winRegReader, "ipFilterIncludeRangeEndKey");
		removeFromRegistry(winRegReader, "ipFilterExcludeRangeStartKey");
		removeFromRegistry(winRegReader, "ipFilterExcludeRangeEndKey");
	}

	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
		//invoke super
		super.removeFromRegistry(winRegReader);
		removeFromRegistry(winRegReader, "simpleIpFilterValueKey");
	}

	public boolean hasPriorityForFacility(String facility, String priority) {
		return false;
	}

	public Priority[] getPrioritiesByFacility(String facility) {
		return null;
	}

	public String getShortSummary() {
		return null;
	}

	/**
	 * Splits on single spaces, trims, and strips one leading and one trailing quote, dropping
	 * empty pieces; "\"h1\" h2  " gives ["h1", "h2"], and a null or empty list gives null.
	 */
	protected String[] getIps() {
		if (ipsList == null || ipsList.length() <= 0) {
			return null;
		}

		String[] ips = ipsList.split(" ");
		List list = new LinkedList();

		for (int i = 0; i < ips.length; i++) {
			String ip = ips[i].trim();

			if (ip.startsWith("\"")) {
				ip = ip.substring(1);
			}
			if (ip.endsWith("\"")) {
				ip = ip.substring(0, ip.length() - 1);
			}

			if (ip != null && ip.length() > 0) {
				list.add(ip);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	public String getIpsList() {
		return ipsList;
	}

	public void setIpsList(String ipsList) {
		this.ipsList = ipsList;
	}
}

/*
 This object represents a simple ip filter in kiwi syslog. This filter is used in cases where ip ranges are not used.
 The ips are stored space separated, each one optionally quoted.
 */
