/*
 * Runs one aggregation synchronously for a LogAggregationConf: it builds an AggregationManager,
 * initialises it, aggregates with both flags false and returns the manager's result, or null after
 * logging if aggregate throws.
 */
package zalmerio.eye.data.aggregate.admin;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;

public class AggregationHelper {
	
	
	protected static Logger log = Logger.getLogger(AggregationHelper.class);

	
    public static TimeFramesAggregatorResults compute(LogAggregationConf conf ){
    	
    	LogBrowsingManager lbm = null;
		 AggregationManager mgr = new AggregationManager( conf );
		 // init runs outside the try block, so any exception it throws reaches the caller instead
		 // of producing null.
		 mgr.init();
	     try{
	    	mgr.aggregate( false, false );
	     }catch( Exception e ){
	    	  log.error("Failed to aggregate " + lbm, e);
	    	  return null;
	     }
		return mgr.getTaresult();
    }
	
    
}
