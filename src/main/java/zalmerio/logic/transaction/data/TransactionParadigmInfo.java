package zalmerio.logic.transaction.data;

import java.io.Serializable;
import java.util.Properties;

import zalmerio.logic.alert.TransactionAlertsPolicyInfo;

/**
 * Free properties of a transaction paradigm (for example "checkInHistory",
 * "cleanPartialTransaction", "onlineSleepInterval"), and its alert policy.
 */
public class TransactionParadigmInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = -8409287413961216702L;

	public static final String ALERTS_POLICY_KEY = "alertsPolicy";

	protected Properties infoProperties = new Properties();
	protected TransactionAlertsPolicyInfo alertPolicyInfo = new TransactionAlertsPolicyInfo();

	/**
	 * An "alertsPolicy" value is read into the alert policy as well.
	 */
	public void addProperty(String key, String value) {
		if (key == null || value == null) {
			return;
		}
		infoProperties.setProperty(key, value);
		if (ALERTS_POLICY_KEY.equals(key)) {
			alertPolicyInfo.parseAlertInfoStr(value);
		}
	}

	public void removeProperty(String key) {
		infoProperties.remove(key);
	}

	public String getProperty(String key) {
		return key == null ? null : infoProperties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		String result = getProperty(key);
		return result == null ? defaultValue : result;
	}

	/**
	 * "true"/"false" in any case; any other value or none gives the default.
	 */
	public boolean getProperty(String key, boolean defaultValue) {
		String result = getProperty(key);
		if (result == null) {
			return defaultValue;
		}
		result = result.trim();
		if (result.equalsIgnoreCase("true")) {
			return true;
		}
		if (result.equalsIgnoreCase("false")) {
			return false;
		}
		return defaultValue;
	}

	public Properties getInfoProperties() {
		return infoProperties;
	}

	public void setInfoProperties(Properties infoProperties) {
		this.infoProperties = infoProperties == null ? new Properties() : infoProperties;
	}

	public TransactionAlertsPolicyInfo getAlertPolicyInfo() {
		return alertPolicyInfo;
	}

	public void setAlertPolicyInfo(TransactionAlertsPolicyInfo alertPolicyInfo) {
		this.alertPolicyInfo = alertPolicyInfo;
	}

	public Object clone() {
		try {
			TransactionParadigmInfo result = (TransactionParadigmInfo) super.clone();
			result.infoProperties = (Properties) infoProperties.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
}
