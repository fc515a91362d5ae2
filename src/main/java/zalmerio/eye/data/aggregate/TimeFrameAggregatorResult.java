/*
 * Holds one time-frame bucket of an aggregation result: the bucket's time unit label and counters
 * for total, filter, knowledge and analytics events, on top of the start and end times and name
 * inherited from FilterAggregationResult. The counters are plain fields set by callers, and
 * nothing here keeps them consistent with each other. The nested comparator, shared through a
 * static instance, orders buckets by ascending start time.
 */
package zalmerio.eye.data.aggregate;

import java.util.Comparator;

/**
 * 
 * Represents aggregation result for time frames.
 *
 */

public class TimeFrameAggregatorResult extends FilterAggregationResult {
	
	 private static final long serialVersionUID = 6932497393285102963L;


	
	/**
	 * Stateless shared comparator, so one instance can be reused by all callers that sort frames
	 * chronologically.
	 */
	public static final AggTimeFrameComparator aggTimeFrameComp = new AggTimeFrameComparator();
	
	//time unit of this aggregation
	protected String timeUnit = null;
	
	//total events for this aggregation
	protected long total = 0;

	//total filter events
	protected long totalFilterEvents = 0;
	
	//total knowledge events
	protected long totalKnowledgeEvents = 0;
	
	//total analytics events
	protected long totalAnalyticsEvents = 0;

	
	public TimeFrameAggregatorResult(){
		
	}
	
	public TimeFrameAggregatorResult(String name){
		super(name);
	}
	
	
	public String getTimeUnit(){
		return timeUnit;
	}
	
	public void setTimeUnit( String tunit ){
		this.timeUnit = tunit;
	}
	
    public long getTotal(){
    	return total;
    } 
    
    public void setTotal(long total){
    	this.total = total;
    }
    
    public long getTotalFilterEvents(){
    	return totalFilterEvents;
    }
    
    public void setTotalFilterEvents( long totalFilterEvents ){
    	this.totalFilterEvents = totalFilterEvents;
    }
    
    public long getTotalKnowledgeEvents(){
    	return totalKnowledgeEvents;
    }
    
    public void setTotalKowledgeEvents( long totalKnowledgeEvents ){
    	this.totalKnowledgeEvents = totalKnowledgeEvents;
    }
    
    public long getTotalAnalyticsEvents(){
    	return totalAnalyticsEvents;
    }
    
    public void setTotalAnalyticsEvents( long totalAnalyticsEvents ){
    	this.totalAnalyticsEvents = totalAnalyticsEvents;
    }
    
    /**
     * Raw Comparator whose untyped compare casts both arguments, so passing anything other than a
     * TimeFrameAggregatorResult throws ClassCastException.
     */
    public static class AggTimeFrameComparator implements Comparator{
    	
  	  public int compare(Object o1,Object o2){
  		  return compare( ( TimeFrameAggregatorResult)o1, ( TimeFrameAggregatorResult)o2 );
  	  }
  	  
  	  public int compare(TimeFrameAggregatorResult result1, TimeFrameAggregatorResult result2 ){
  		    //same instance first, nulls sort last
  			if( result1 == result2 )
			   return 0;
  			else if( result1 == null )
			   return 1;
  			else  if( result2 == null )
			  return -1;
  			
  			// Only the sign of the start-time difference is used, collapsed to -1, 0 or 1; for
  			// example, starts of 1000 and 400 give a diff of 600 and return 1, so the earlier
  			// frame sorts first.
  			long diff = result1.getStartTime() - result2.getStartTime();
  			return diff > 0 ? 1 : ( diff < 0 ? -1 : 0 );
  	  }
  }

}
