/*
 * Singleton entry point for analytics. It turns a manager request into an AnalyticsRequest by
 * copying log ids, log names and time filter, and attaches the analyzer configuration queries
 * found for those log ids. It then asks a factory for an AnalyticsUnit matching a request and
 * initializes it with a new AnalyticsQuery wrapping that request.
 */
package zalmerio.eye.analytics;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.analytics.common.AnalyticsManagerRequest;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.analytics.common.AnalyticsRequest;
import zalmerio.eye.analytics.conf.AnalyticsConfigurationManager;
import zalmerio.eye.analytics.util.AnalyticsUnitFactory;

public class AnalyticsManager {

	protected Logger log = Logger.getLogger(AnalyticsManager.class);
	
	private static AnalyticsManager instance = null;
	
	protected AnalyticsConfigurationManager analyticsConfigurationManager = AnalyticsConfigurationManager.getInstance();
	
	/* Private constructor */
	private AnalyticsManager() {

	}
	
	
	public static synchronized AnalyticsManager getInstance() {
		
		if (instance==null) {
			instance = new AnalyticsManager();
		}
		
		return instance;
	}
	
	public AnalyticsUnit getAnalyticsUnit(AnalyticsRequest request){
		AnalyticsUnit unit = AnalyticsUnitFactory.createAnalyticsUnit(request);
		// The factory may return null; that null is handed back to the caller unchanged.
		if (unit != null) {
			AnalyticsQuery query = new AnalyticsQuery(request);
			// init passes the query to every analyzer, so analyzers are ready before any object is
			// analyzed.
			unit.init(query);
			unit.setQuery(query);
		}
		return unit;
	}
	
	public AnalyticsRequest createAnalyticsRequest(AnalyticsManagerRequest managerRequest) {
		AnalyticsRequest request = new AnalyticsRequest();
		List logIds = managerRequest.getLogIds();
		request.setLogIds(logIds);
		request.setLogNames(managerRequest.getLogNames());
		request.setTimeFilter(managerRequest.getTimeFilter());
		List analyzerConfigurationQueries = analyticsConfigurationManager.getAnalyzerConfigurationQueries(logIds);
		// Configuration queries are attached only when at least one was found; otherwise the
		// request keeps its default value for them.
		if (analyzerConfigurationQueries !=null && analyzerConfigurationQueries.size() > 0){
			request.setAnalyzerConfigurationQueries(analyzerConfigurationQueries);
		}
		return request;
	}
}
