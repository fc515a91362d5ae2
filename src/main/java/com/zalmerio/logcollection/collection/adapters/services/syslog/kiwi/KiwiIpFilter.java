/*
 * Filter entry holding an include and an exclude IP range, with each bound kept as a hex string
 * such as C0A80001. The constructor takes the entry id from the same property that KiwiFilter maps
 * to this class. update, writeToRegistry and removeFromRegistry run the KiwiFilter step first and
 * then handle the four range bounds. getIpRangeString turns the include range into dotted-decimal
 * text through getIpFromHex, and the static getHexFromIp converts in the other direction.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;

import zalmerio.eye.tools.WinRegistryReader;
import zalmerio.eye.util.ZalmerioUtil;

public class KiwiIpFilter extends KiwiFilter {
	
	public static final String KIWI_IP_FILTER_TYPE = "IpFilter";

	protected String includeRangeStart;
	protected String includeRangeEnd;

	protected String excludeRangeStart;
	protected String excludeRangeEnd;

	public KiwiIpFilter() {
		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance()
				.getKiwiKeysConf();
		// Uses the same property and default as KiwiFilter.IP_FILTER_ID, so an entry built here
		// carries the id that getFilterById maps to this class.
		setEntryId(keysConf.getProperty("ipFilterIdData", "060402000000001"));
		// Installs the R-F-L key regexp and format from KiwiFilter as part of construction.
		updateKeyRegExp();
	}

	public String getType() {
		return KIWI_IP_FILTER_TYPE;
	}

	/*
	 * overriden
	 */
	protected void update(WinRegistryReader winRegReader, String ruleSeq,
			String seq) {
		// The base step reads the shared fields and the filter name. The range bounds then come
		// from value keys that default to 03 through 06.
		super.update(winRegReader, ruleSeq, seq);

		KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance()
				.getKiwiKeysConf();

		String ipFilterIncludeRangeStartKey = keysConf.getProperty(
				"ipFilterIncludeRangeStartKey", "03");
		String ipFilterIncludeRangeEndKey = keysConf.getProperty(
				"ipFilterIncludeRangeEndKey", "04");
		String ipFilterExcludeRangeStartKey = keysConf.getProperty(
				"ipFilterExcludeRangeStartKey", "05");
		String ipFilterExcludeRangeEndKey = keysConf.getProperty(
				"ipFilterExcludeRangeEndKey", "06");

		setIncludeRangeStart(getValueFromRegistry(winRegReader,
				ipFilterIncludeRangeStartKey));
		setIncludeRangeEnd(getValueFromRegistry(winRegReader,
				ipFilterIncludeRangeEndKey));
		setExcludeRangeStart(getValueFromRegistry(winRegReader,
				ipFilterExcludeRangeStartKey));
		setExcludeRangeEnd(getValueFromRegistry(winRegReader,
				ipFilterExcludeRangeEndKey));
	}

	protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {

		super.writeToRegistry(winRegReader);

		String ip = getIncludeRangeStart();
		// Null bounds are skipped rather than written, so a filter with only an include start
		// writes just that bound besides its id and name.
		if (ip != null) {
			this.writeToRegistry(winRegReader, "ipFilterIncludeRangeStartKey",
					ip);
		}

		ip = getIncludeRangeEnd();
		if (ip != null) {
			this.writeToRegistry(winRegReader, "ipFilterIncludeRangeEndKey", ip);
		}

		ip = getExcludeRangeStart();
		if (ip != null) {
			this.writeToRegistry(winRegReader, "ipFilterExcludeRangeStartKey",
					ip);
		}

		ip = getExcludeRangeEnd();
		if (ip != null) {
			this.writeToRegistry(winRegReader, "ipFilterExcludeRangeEndKey", ip);
		}
	}

	protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {

		super.removeFromRegistry(winRegReader);

		// All four range keys are removed without null checks, unlike in writeToRegistry.
		this.removeFromRegistry(winRegReader, "ipFilterIncludeRangeStartKey");

		this.removeFromRegistry(winRegReader, "ipFilterIncludeRangeEndKey");

		this.removeFromRegistry(winRegReader, "ipFilterExcludeRangeStartKey");

		this.removeFromRegistry(winRegReader, "ipFilterExcludeRangeEndKey");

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

	public String getIpRangeString() {

		String fromIp = getIncludeRangeStart();
		String toIp = getIncludeRangeEnd();

		String result = null;
		if (fromIp != null || toIp != null) {
			if (fromIp == null) { // start is null , return end IP
				return getIpFromHex(toIp);
			} else if (toIp == null)// end is null, return start IP
			{
				return getIpFromHex(fromIp);
			} else if (fromIp.equals(toIp)) {
				// start == end , return start IP
				return getIpFromHex(toIp);
			} else {
				// return range
				String ip1 = getIpFromHex(fromIp);
				String ip2 = getIpFromHex(toIp);
				if (ip1 != null && ip2 != null) {
					return ip1 + " - " + ip2;
				}
			}
		}
		return result;
	}

	/**
	 * Accepts only eight-character input. Each two-digit pair is read as base 16, so C0A80001
	 * becomes 192.168.0.1. Any other length gives null, and a non-hex pair throws
	 * NumberFormatException, which is logged and turned into null.
	 */
	protected String getIpFromHex(String hex) {
		if (hex != null && hex.length() == 8) {
			try {
				StringBuffer sb = new StringBuffer();

				String part = hex.substring(0, 2);
				int octet = Integer.parseInt(part, 16);
				sb.append(String.valueOf(octet));

				part = hex.substring(2, 4);
				octet = Integer.parseInt(part, 16);
				sb.append("." + String.valueOf(octet));

				part = hex.substring(4, 6);
				octet = Integer.parseInt(part, 16);
				sb.append("." + String.valueOf(octet));

				part = hex.substring(6, 8);
				octet = Integer.parseInt(part, 16);
				sb.append("." + String.valueOf(octet));

				return sb.toString();
			} catch (Exception e) {
				log.error("Failed to get ip from hex sting " + hex, e);
				return null;
			}
		}
		return null;
	}

	public static String getHexFromIp(String ip) {
		if (ip != null) {
			String[] subs = ZalmerioUtil.split(ip, ".");
			try {
				if (subs != null) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < subs.length; i++) {

						int sub = Integer.parseInt(subs[i]);
						String hexPart = Integer.toHexString(sub);
						if (hexPart != null) {
							hexPart = hexPart.toUpperCase();
							// Pads values below 16, so 0 becomes 00 and 10 becomes 0A, keeping
							// each octet at two characters.
							if (hexPart.length() == 1) {
								hexPart = "0" + hexPart;
							}
							sb.append(hexPart);
						}

					}
					return sb.toString();
				}
			} catch (Exception e) {
				log.error("Failed to get hex from ip " + ip, e);
				return null;
			}
		}
		return null;
	}

	public String getIncludeRangeStart() {
		return includeRangeStart;
	}

	public void setIncludeRangeStart(String includeRangeStart) {
		this.includeRangeStart = includeRangeStart;
	}

	public String getIncludeRangeEnd() {
		return includeRangeEnd;
	}

	public void setIncludeRangeEnd(String includeRangeEnd) {
		this.includeRangeEnd = includeRangeEnd;
	}

	public String getExcludeRangeStart() {
		return excludeRangeStart;
	}

	public void setExcludeRangeStart(String excludeRangeStart) {
		this.excludeRangeStart = excludeRangeStart;
	}

	public String getExcludeRangeEnd() {
		return excludeRangeEnd;
	}

	public void setExcludeRangeEnd(String excludeRangeEnd) {
		this.excludeRangeEnd = excludeRangeEnd;
	}
}
