/*
 * Alert limits of a transaction paradigm, kept as one semicolon-separated string.
 * parseAlertInfoStr reads the fields in order and getAlertInfoStr writes them back in the same
 * order, so the two round-trip.
 */
package zalmerio.logic.alert;

import java.io.Serializable;

/**
 * How many alerts a transaction paradigm may raise in a time window: at most maxAlertsPolicy, the
 * first sleepAlertsPolicy of each window held back. Written as "active;max;sleep;window ms", for
 * example "true;3;1;60000".
 */
public class TransactionAlertsPolicyInfo implements Serializable {

	private static final long serialVersionUID = 6390218370719931562L;

	public static final String SEPARATOR = ";";

	public boolean isActive = false;
	public int maxAlertsPolicy = 0;
	public int sleepAlertsPolicy = 0;
	public long tranTimeFramPolicy = 0;

	/**
	 * Fields missing or not numbers keep their value.
	 */
	public void parseAlertInfoStr(String info) {
		if (info == null) {
			return;
		}
		// split takes a regular expression, and ";" has no special meaning in one; trailing empty
		// fields are dropped, so "true;;" gives one part.
		String[] parts = info.split(SEPARATOR);
		if (parts.length > 0) {
			// Boolean.valueOf is true only for "true" in any letter case, so "yes" or an empty
			// first field turns the policy off.
			isActive = Boolean.valueOf(parts[0].trim()).booleanValue();
		}
		// Parsing stops at the first field that is not a number, so every field after it also
		// keeps its value.
		try {
			if (parts.length > 1) {
				maxAlertsPolicy = Integer.parseInt(parts[1].trim());
			}
			if (parts.length > 2) {
				sleepAlertsPolicy = Integer.parseInt(parts[2].trim());
			}
			if (parts.length > 3) {
				tranTimeFramPolicy = Long.parseLong(parts[3].trim());
			}
		} catch (NumberFormatException e) {
		}
	}

	public String getAlertInfoStr() {
		return isActive + SEPARATOR + maxAlertsPolicy + SEPARATOR + sleepAlertsPolicy + SEPARATOR + tranTimeFramPolicy;
	}

	public boolean isActive() {
		return isActive;
	}

	public int getMaxAlertsPolicy() {
		return maxAlertsPolicy;
	}

	public int getSleepAlertsPolicy() {
		return sleepAlertsPolicy;
	}

	public long getTranTimeFramPolicy() {
		return tranTimeFramPolicy;
	}
}
