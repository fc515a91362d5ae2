/*
 * Wraps an analyzer's result map under the analyzer's key. The key is fixed at construction and
 * has no setter.
 */
package zalmerio.eye.analytics.analyzer;

import java.util.HashMap;

/**
 * The result of one analyzer for a time unit: its data by kind ("ERROR", "STATISTICS", ...), each
 * a map of AnalyzerInfo by key. Null until the analyzer finds something.
 */
public class AnalyzerResult
{
	protected String analyzerKey;
	/**
	 * Unset until setResultData is called; the map's values are maps of AnalyzerInfo by key.
	 */
	protected HashMap resultData;

	public AnalyzerResult(String analyzerKey)
	{
		this.analyzerKey = analyzerKey;
	}

	public String getAnalyzerKey()
	{
		return analyzerKey;
	}

	public HashMap getResultData()
	{
		// Returns the live map, or null.
		return resultData;
	}

	public void setResultData(HashMap resultData)
	{
		this.resultData = resultData;
	}
}
