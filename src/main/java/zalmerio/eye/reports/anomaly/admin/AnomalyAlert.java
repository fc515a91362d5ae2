/*
 * Holds the outcome of one alert definition matching a value. It is filled once through the
 * constructor and has no setters.
 */
package zalmerio.eye.reports.anomaly.admin;

import java.io.Serializable;

/**
 * An anomaly found by an alert definition: its key, the combined key of the definition (group,
 * factors and direction), how many standard deviations the value was from its mean, the alert text
 * and the risk weight.
 */
public class AnomalyAlert implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String key;
	protected String combinedKey;
	protected double devFactor;
	protected String alertText;
	protected double riskWeight;

	public AnomalyAlert(String key, String combinedKey, double devFactor, String alertText, double riskWeight)
	{
		this.key = key;
		this.combinedKey = combinedKey;
		this.devFactor = devFactor;
		this.alertText = alertText;
		this.riskWeight = riskWeight;
	}

	public String getKey()
	{
		return key;
	}

	public String getCombinedKey()
	{
		return combinedKey;
	}

	public double getDevFactor()
	{
		return devFactor;
	}

	public String getAlertText()
	{
		return alertText;
	}

	public double getRiskWeight()
	{
		return riskWeight;
	}

	/**
	 * For example, key deviation2, text Spike, factor 2.5 and risk 1 give "AnomalyAlert:
	 * deviation2 (Spike), deviation factor 2.5, risk 1.0".
	 */
	public String toString()
	{
		return "AnomalyAlert: " + key + " (" + alertText + "), deviation factor " + devFactor + ", risk " + riskWeight;
	}
}
