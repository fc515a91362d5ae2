/*
 * Gathers analyzer results under their analyzer keys in a map, with one entry per key.
 */
package zalmerio.eye.analytics;

import java.util.HashMap;

import zalmerio.eye.analytics.analyzer.AnalyzerResult;

/**
 * The results of an analytics unit for one time unit (or its whole span), by analyzer key.
 */
public class AnalyticsResult
{
	protected HashMap analyzerResults = new HashMap();

	public void addAnalyzerResult(String analyzerKey, AnalyzerResult result)
	{
		// A second result under the same key replaces the first.
		analyzerResults.put(analyzerKey, result);
	}

	public AnalyzerResult getAnalyzerResult(String analyzerKey)
	{
		// Null when no result was added under the key.
		return (AnalyzerResult)analyzerResults.get(analyzerKey);
	}

	public HashMap getAnalyzerResults()
	{
		// Returns the live map, not a copy.
		return analyzerResults;
	}
}
