/*
 * Wraps the properties file a failed computation verifier wrote and reads its alert values by key.
 * The keys are those set by MultiComputationVerifier and ComputationVerifier.getBaseProperties.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.Properties;

/**
 * A raised dashboard alert as written by its verifier (the alert message values).
 */
public class DashboardMonitorAlert {

	protected Properties properties;

	public DashboardMonitorAlert(Properties properties) {
		// A null set becomes an empty one, so every getter returns null for a missing value
		// instead of failing.
		this.properties = properties == null ? new Properties() : properties;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getObjectType() {
		return properties.getProperty(MultiComputationVerifier.ZALMERIO_OBJECT_TYPE_PROPERTY);
	}

	public String getObjectId() {
		return properties.getProperty(MultiComputationVerifier.ZALMERIO_OBJECT_ID_PROPERTY);
	}

	public String getObjectName() {
		return properties.getProperty(MultiComputationVerifier.ZALMERIO_OBJECT_NAME_PROPERTY);
	}

	public String getStartTime() {
		return properties.getProperty(MultiComputationVerifier.START_TIME_PROPERTY);
	}

	public String getEndTime() {
		return properties.getProperty(MultiComputationVerifier.END_TIME_PROPERTY);
	}

	public String getRisk() {
		return properties.getProperty(MultiComputationVerifier.RISK_TEXT_PROPERTY);
	}

	public String getSeverity() {
		// The key ComputationVerifier.getBaseProperties writes; it holds "N/A" when that verifier
		// had no threshold rule.
		return properties.getProperty("[Severity]");
	}
}
