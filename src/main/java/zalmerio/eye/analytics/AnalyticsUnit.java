/*
 * Groups analyzers and forwards each lifecycle call to all of them in list order: init hands over
 * the query, analyze passes every object with its metadata, and updateResults closes a time unit.
 * Results are kept in two places, an overall result used when the unit is null and a map of
 * results keyed by time unit name. resetResult creates a fresh result and fills it with each
 * analyzer's own freshly reset result, keyed by the analyzer key.
 */
package zalmerio.eye.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.analytics.analyzer.AbstractAnalyzer;
import zalmerio.eye.analytics.analyzer.AnalyzerResult;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;

public class AnalyticsUnit {
	
	protected List analyzers = new ArrayList();
	
	protected AnalyticsQuery query;
	
	protected AnalyticsResult result;
	
	protected HashMap resultsMap = new HashMap(); // resultMap per time unit
	
	protected boolean isStopped;
	
	protected JobStatus status;

	protected List getAnalyzers() {
		return analyzers;
	}

	protected void setAnalyzers(List analyzers) {
		this.analyzers = analyzers;
	}
	
	public void addAnalyzer (AbstractAnalyzer analyzer) {
		this.analyzers.add(analyzer);
	}
	
	public AnalyticsQuery getQuery() {
		return query;
	}

	public void setQuery(AnalyticsQuery query) {
		this.query = query;
	}

	public boolean isStopped() {
		return isStopped;
	}

	public void setStopped(boolean isStopped) {
		this.isStopped = isStopped;
	}

	public Status getStatus() {
		return status;
	}
	
	public void init(){
		// Analyzers then receive the stored query.
		this.init(null); //pass null as the query
	}
	
	/**
	 * A null query keeps the stored query, and the stored query is passed on to every analyzer.
	 */
	public void init(AnalyticsQuery query) 
	{
		if (query!=null) {
			this.query=query;
		}
		
		AbstractAnalyzer analyzer = null;
		for (int i = 0; i < this.analyzers.size(); i++) {
			analyzer = (AbstractAnalyzer)this.analyzers.get(i);
			analyzer.init(this.query);
		}
	}
	
	/**
	 * Every analyzer sees every object; analyzers should already have been initialized with the
	 * query.
	 */
	public void analyze(Object analyzedObject,AnalyticsMetaData metaData) 
	{
		// run all Analyze units
		AbstractAnalyzer analyzer = null;
		for (int i = 0; i < this.analyzers.size(); i++) {
			analyzer = (AbstractAnalyzer)this.analyzers.get(i);
			analyzer.analyze(analyzedObject,metaData);
		}
	}
	
	/**
	 * Forwarded to every analyzer, which updates its results for the current time unit.
	 */
	public void updateResults()
	{
		AbstractAnalyzer analyzer = null;
		for (int i = 0; i < this.analyzers.size(); i++) {
			analyzer = (AbstractAnalyzer)this.analyzers.get(i);
			analyzer.updateResults();
		}
	}

	/**
	 * A null unit returns the overall result; an unknown unit name returns null from the map.
	 */
	public AnalyticsResult getResult(String unit) 
	{
		if (unit == null) return this.result;
		
		return (AnalyticsResult)this.resultsMap.get(unit);
	}
	
	public HashMap getResultsMap() {
		return this.resultsMap;
	}

	public AnalyticsResult resetResult() 
	{
		return this.resetResult(null);
	}
	
	/**
	 * Example: resetResult("Hour") replaces any result stored under "Hour" with a new one and asks
	 * each analyzer for its own reset "Hour" result, which is added under that analyzer's key.
	 */
	public AnalyticsResult resetResult(String unit) 
	{
		AnalyticsResult tmpResult = null;

		if (unit == null) {
			this.result = new AnalyticsResult();
			tmpResult = this.result;
		}		
		
		if (unit != null) {
			tmpResult = new AnalyticsResult();
			this.resultsMap.put(unit, tmpResult);
		}
			
			
		AbstractAnalyzer analyzer = null;
		AnalyzerResult analyzerResult = null;
		for (int i = 0; i < this.analyzers.size() && tmpResult != null; i++) {
			analyzer = (AbstractAnalyzer)this.analyzers.get(i);
			analyzerResult = analyzer.resetResult(unit);
			tmpResult.addAnalyzerResult(analyzerResult.getAnalyzerKey(), analyzerResult);
		}
		return tmpResult;
	}
	
	/**
	 * Builds a new map on each call; analyzers sharing a key overwrite each other, with the later
	 * analyzer in the list winning.
	 */
	public HashMap getAnalyzersResults() {
		HashMap analyzersResults = new HashMap();
		AbstractAnalyzer analyzer = null;
		for (int i = 0; i < this.analyzers.size(); i++) {
			analyzer = (AbstractAnalyzer)this.analyzers.get(i);
			analyzersResults.put(analyzer.getKey(), analyzer.getResults());
		}
		return analyzersResults;
	}
	
}
