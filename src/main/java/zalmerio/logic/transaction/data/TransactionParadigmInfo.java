/*
 * Extends the routine paradigm's property bag so that setting the alertsPolicy property also
 * parses its value into the alert policy object held here.
 */
package zalmerio.logic.transaction.data;

import zalmerio.logic.alert.TransactionAlertsPolicyInfo;
import zalmerio.logic.routine.data.RoutineParadigmInfo;

/**
 * Free properties of a transaction paradigm (for example "checkInHistory",
 * "cleanPartialTransaction", "onlineSleepInterval"), and its alert policy.
 */
public class TransactionParadigmInfo extends RoutineParadigmInfo {

	private static final long serialVersionUID = -8409287413961216702L;

	public static final String ALERTS_POLICY_KEY = "alertsPolicy";

	protected TransactionAlertsPolicyInfo alertPolicyInfo = new TransactionAlertsPolicyInfo();

	/**
	 * An "alertsPolicy" value is read into the alert policy as well.
	 */
	public void addProperty(String key, String value) {
		// The raw string is still stored as an ordinary property before it is parsed.
		super.addProperty(key, value);
		// A null value or any other key leaves the policy untouched; a later alertsPolicy value is
		// parsed into the same object again, not into a fresh one.
		if (value != null && ALERTS_POLICY_KEY.equals(key)) {
			alertPolicyInfo.parseAlertInfoStr(value);
		}
	}

	public TransactionAlertsPolicyInfo getAlertPolicyInfo() {
		return alertPolicyInfo;
	}

	public void setAlertPolicyInfo(TransactionAlertsPolicyInfo alertPolicyInfo) {
		// Replacing the policy object does not update the stored alertsPolicy property string.
		this.alertPolicyInfo = alertPolicyInfo;
	}
}
