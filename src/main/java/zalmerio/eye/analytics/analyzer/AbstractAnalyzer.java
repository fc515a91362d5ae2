package zalmerio.eye.analytics.analyzer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.analytics.conf.AnalyzerConfigurationQuery;

/**
 * Abstract Analyzer.
 */
public abstract class AbstractAnalyzer {

	final protected Logger log = Logger.getLogger(getClass());
	
				
	/**
	 * Not a result at time_unit - if query spans more than one time unit we
	 * can regard this is a result at the query span.
	 */
	public static final int TIME_EXCEPTION_RESULT = 1;

	/* key that identifies the Analyzer */
	protected String key;

	/*
	 * properties - initialized from values sent in query or from results
	 * collected
	 */
	protected Properties properties;

	/* analytic query */
	protected AnalyticsQuery analyticsQuery;

	/* the analytics configuration query - used by the specific analyzer */
	protected AnalyzerConfigurationQuery configurationQuery;

	/* List of analytics results - for the query span */
	protected List results = new ArrayList();

	/* Analyzer result per time unit, e.g.,; Minute, Hour, ...etc. */
	protected AnalyzerResult result;

	/* HashMap of analyzers results per time unit */
	protected HashMap resultsByTimeUnit = new HashMap();
	
	
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return the analyticsQuery
	 */
	public AnalyticsQuery getAnalyticsQuery() {
		return analyticsQuery;
	}

	/**
	 * @param analyticsQuery
	 *            the analyticsQuery to set
	 */
	public void setAnalyticsQuery(AnalyticsQuery analyticsQuery) {
		this.analyticsQuery = analyticsQuery;
	}

	/**
	 * @return the configurationQuery
	 */
	public AnalyzerConfigurationQuery getConfigurationQuery() {
		return this.configurationQuery;
	}

	/**
	 * @param configurationQuery
	 *            the configurationQuery to set
	 */
	public void setConfigurationQuery(
			AnalyzerConfigurationQuery configurationQuery) {
		this.configurationQuery = configurationQuery;
	}

	/**
	 * @return the results
	 */
	public List getResults() {
		return results;
	}

	/**
	 * Takes the first configuration query whose analyzer key equals this key. If none matches, the
	 * previous configurationQuery is kept.
	 */
	public void init(AnalyticsQuery analyticsQuery) {

		this.analyticsQuery = analyticsQuery;

		// The query must be non-null and its request must hold a configuration query list;
		// otherwise a NullPointerException follows.
		List configurationQueries = analyticsQuery.getRequest().getAnalyzerConfigurationQueries();

		AnalyzerConfigurationQuery configurationQuery = null;

		for (int i = 0; i < configurationQueries.size(); i++) {
			configurationQuery = (AnalyzerConfigurationQuery) configurationQueries
					.get(i);
			// The key of each configuration query must be non-null; this.key may be null and then
			// simply never matches.
			if (configurationQuery.getAnalyzerKey().equals(this.key)) {
				setConfigurationQuery(configurationQuery);
				break;
			}
		}
	}

	/**
	 * Analyze an Analyzed Object.
	 * 
	 * @param analyzedObject
	 *            analyzedObject the object to be analyzed.
	 * @param metaData
	 *            the meta data of the analyzed object.
	 */
	public abstract void analyze(Object analyzedObject, AnalyticsMetaData metaData);

	/**
	 * update results for a specific time unit. This method will be called by
	 * Analytics Unit when the end of a time unit has arrived.
	 */
	public abstract void updateResults();

	/**
	 * create the error data for the given errors map.
	 * 
	 * @param errorsMap
	 * @return the error data
	 */
	abstract protected AnalyzerErrorData getAnalyzerErrorData(HashMap errorsMap);

	/**
	 * The result is tagged with this analyzer's key; AnalyticsUnit uses that key to file it.
	 */
	protected AnalyzerResult createEmptyResult() {
		return new AnalyzerResult(this.getKey());
	}

	/**
	 * A null unit replaces the span-wide result. A non-null unit stores a fresh result under that
	 * unit, replacing any earlier one; the span-wide result stays as it is.
	 */
	public AnalyzerResult resetResult(String unit) {

		// create a result for this analyzer
		AnalyzerResult tmpResult = null;

		if (unit == null) {
			this.result = createEmptyResult();
			tmpResult = this.result;
		}

		if (unit != null) {
			tmpResult = createEmptyResult();
			this.resultsByTimeUnit.put(unit, tmpResult);
		}

		return tmpResult;
	}

}
