/*
 * Builds an AnalyticsUnit for a request by resolving each analyzer configuration query through the
 * shared AnalyticsConfigurationManager and turning the result into an analyzer with
 * AnalyzerFactory. Analyzers are added in query order, and queries that yield no analyzer are
 * skipped.
 */
package zalmerio.eye.analytics.util;

import java.util.List;

import zalmerio.eye.analytics.AnalyticsUnit;
import zalmerio.eye.analytics.analyzer.AbstractAnalyzer;
import zalmerio.eye.analytics.analyzer.AnalyzerFactory;
import zalmerio.eye.analytics.common.AnalyticsRequest;
import zalmerio.eye.analytics.conf.AnalyticsConfigurationManager;
import zalmerio.eye.analytics.conf.AnalyzerConfiguration;
import zalmerio.eye.analytics.conf.AnalyzerConfigurationQuery;

public class AnalyticsUnitFactory {
	
	public static AnalyticsUnit createAnalyticsUnit(AnalyticsRequest request) {
		
		// A null request, or one with a null or empty query list, returns null rather than an
		// empty unit, so callers must check for null.
		if(request==null) {
			return null;
		}
		
		List queries = request.getAnalyzerConfigurationQueries();
		
		if(request.getAnalyzerConfigurationQueries()==null || request.getAnalyzerConfigurationQueries().size()==0) {
			return null;
		}
		
		AnalyticsUnit unit = new AnalyticsUnit();
		
		AnalyticsConfigurationManager analyticsConfigurationManager = AnalyticsConfigurationManager.getInstance();
		
		int size = queries.size();
		
		AnalyzerConfigurationQuery analyzerConfigurationQuery = null;
		AnalyzerConfiguration config = null;
		AbstractAnalyzer analyzer = null;
		
		// Each element is cast to AnalyzerConfigurationQuery, so a list holding any other type
		// fails here with a ClassCastException.
		for(int i=0;i<size;i++) {
			analyzerConfigurationQuery = (AnalyzerConfigurationQuery)queries.get(i);
			config = analyticsConfigurationManager.getAnalyzerConfiguration(analyzerConfigurationQuery);
			analyzer = AnalyzerFactory.createAnalyzer(config);
			// A null analyzer is dropped quietly. If no query yields an analyzer, the unit is
			// still returned, with no analyzers in it.
			if(analyzer!=null) {
				unit.addAnalyzer(analyzer);	
			}
		}	
		
		return unit;
	}

}
