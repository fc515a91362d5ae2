/*
 * Decides for each statistics time unit whether it is an anomaly and builds its anomaly result.
 * getAnomalyAlert takes the definitions of a group and asks each one to rate the unit's mean
 * against the base mean and standard deviation, then keeps the strongest alert. thresholdExceeded
 * applies this to the default group, and createResult measures the distance from the base.
 * computeAnomaly hands a query to the statistics computation logic with this logic as its only
 * logic.
 */
package zalmerio.eye.reports.anomaly.impl;

import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlertDefinition;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.reports.anomaly.admin.AnomalyQuery;
import zalmerio.eye.reports.anomaly.result.AnomalyResults;
import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsConfiguration;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

/**
 * Finds anomalies of statistics time units against their base (the mean and standard deviation
 * learned so far): a time unit is an anomaly when its mean strays from the base mean by at least
 * the lowest deviation factor of the alert definitions, in either direction. Without configured
 * definitions the default bands apply: 2 to 3 standard deviations (risk 1) and 3 or more (risk 2).
 */
public class MinAnomalyTimeUnitResultLogic extends AnomalyComputationLogic implements Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getKey, so createResult sets it as the type of each result.
	 */
	public static final String KEY = "minAnomalyTimeUnit";

	/* the bands used when no alert definitions are configured */
	protected static final AnomalyAlertDefinition[] DEFAULT_DEFINITIONS = new AnomalyAlertDefinition[] {
			createDefinition("deviation2", 2, 3, "Value deviates 2 to 3 standard deviations from its mean", 1),
			createDefinition("deviation3", 3, -1, "Value deviates 3 or more standard deviations from its mean", 2)};

	/**
	 * Key and id get the same value, and every default band goes to the default group.
	 */
	protected static AnomalyAlertDefinition createDefinition(String key, double from, double to, String text, double risk)
	{
		AnomalyAlertDefinition def = new AnomalyAlertDefinition();
		def.setKey(key);
		def.setId(key);
		def.setGroup(DEFAULT_ALERT_KEY);
		def.setFromDevFactor(from);
		def.setToDevFactor(to);
		def.setAlertText(text);
		def.setNegative(true);
		def.setRiskWeight(risk);
		return def;
	}

	/**
	 * The definitions of the group, then those of the default group, then the default bands.
	 */
	protected AnomalyAlertDefinition[] getDefinitions(String group)
	{
		AnomalyAlertDefinition[] defs = getAnomalyAlertDefinitionsList(group);
		// A non-null list is used even when it is empty, and then no alerts are found; for the
		// default group itself the second lookup is skipped.
		if (defs == null && !DEFAULT_ALERT_KEY.equals(group))
			defs = getDefaultAnomalyAlertDefinitionsList();
		return (defs != null) ? defs : DEFAULT_DEFINITIONS;
	}

	/**
	 * The alert of the highest risk (then the largest deviation) among the group's definitions, or
	 * null when the value is within all bands or equals the base mean.
	 */
	public AnomalyAlert getAnomalyAlert(StatisticsTimeUnitResult tur, StatisticsTimeUnitResult base, String group)
	{
		// Equal means give no alert at once, whatever the standard deviation.
		if (tur == null || base == null || tur.getMean() == base.getMean())
			return null;
		AnomalyAlertDefinition[] defs = getDefinitions(group);
		AnomalyAlert result = null;
		for (int i = 0; i < defs.length; i++)
		{
			AnomalyAlert alert = defs[i].getAnomalyAlert(tur.getMean(), base.getMean(), base.getStandardDeviation());
			if (alert == null)
				continue;
			// Higher risk wins, then larger deviation; on a full tie the earlier definition stays.
			// For example, alerts of (risk 1, factor 2.5) and (risk 2, factor 3.2) give the
			// second.
			if (result == null || alert.getRiskWeight() > result.getRiskWeight()
					|| (alert.getRiskWeight() == result.getRiskWeight() && alert.getDevFactor() > result.getDevFactor()))
				result = alert;
		}
		return result;
	}

	public boolean thresholdExceeded(StatisticsTimeUnitResult tur, StatisticsTimeUnitResult base)
	{
		// The group is always the default one, never one passed in.
		return getAnomalyAlert(tur, base, DEFAULT_ALERT_KEY) != null;
	}

	/**
	 * The anomaly of the time unit: its mean as total, the distance from the base mean (delta), that
	 * distance in percent of the base mean (100 when the base mean is 0) and whether it is over it.
	 */
	public AnomalyTimeUnitResult createResult(StatisticsTimeUnitResult tur, StatisticsTimeUnitResult base)
	{
		if (tur == null || base == null)
			return null;
		AnomalyTimeUnitResult result = new AnomalyTimeUnitResult(tur);
		double diff = tur.getMean() - base.getMean();
		double delta = Math.abs(diff);
		result.setDelta(delta);
		// For example, base 50 and mean 65 give delta 15, percent 30 and over. Base -20 and mean
		// -30 give delta 10, percent 50 and not over. A base of 0 gives 100 for any change and 0
		// for none.
		result.setPercent((base.getMean() != 0) ? (delta * 100 / Math.abs(base.getMean())) : (delta != 0 ? 100 : 0));
		result.setOver(diff > 0);
		result.setType(getKey());
		return result;
	}

	/**
	 * Runs the query with this logic through the statistics computation logic (the default one).
	 */
	public AnomalyResults computeAnomaly(AnomalyQuery query)
	{
		StatisticsComputationLogic logic = StatisticsConfiguration.getInstance().getStatisticsComputationLogic("");
		// Returns null without a computation logic or a query; the configuration is looked up
		// first in either case.
		if (logic == null || query == null)
			return null;
		// The caller's query is changed: any logics it held are replaced by this one.
		query.setLogics(new AnomalyComputationLogic[] {this});
		return logic.computeAnomaly(query);
	}

	public String getKey()
	{
		return KEY;
	}

	protected void updateElementWithClassKey(Element elem)
	{
		// Records the concrete class name, so a subclass is written under its own name.
		elem.setAttribute("classKey", getClass().getName());
	}
}
