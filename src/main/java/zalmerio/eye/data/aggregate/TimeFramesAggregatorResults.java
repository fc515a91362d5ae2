/*
 * Groups time-frame results by unit name ("all", "day", "hour", "minute"), each unit keeping its
 * frames in insertion order. Callers add frames per unit, then read them back as arrays or as the
 * live list, look one up by exact start time, or select those whose start falls in a half-open
 * time range. Drill-down uses unitsOrder, coarsest to finest, to find the next finer unit that has
 * frames inside a given frame's span. Frames can also be addressed by a string key of unit, start
 * and end that round-trips through createKeyForResult and getResultFromKey.
 */
package zalmerio.eye.data.aggregate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Holds time frame aggregation results grouped by time unit.
 * 
 */
public class TimeFramesAggregatorResults extends FilterAggregationResult {

	private static final long serialVersionUID = 8750762097695687223L;
	
	protected static final transient Logger log = Logger
			.getLogger(TimeFramesAggregatorResults.class);
	
	public static final String MINUTE_UNIT = "minute";
	public static final String HOUR_UNIT  = "hour";
	public static final String DAY_UNIT  = "day";
	public static final String ALL_UNIT  = "all";
	
	/**
	 * Coarsest to finest; getDrillDownFramesResults relies on this order to pick the next finer
	 * unit.
	 */
	public static final String[] unitsOrder = {ALL_UNIT, DAY_UNIT, HOUR_UNIT, MINUTE_UNIT};
	
	/**
	 * Maps a unit name to its UnitFrameAggregatorResults, created lazily by
	 * addTimeFrameAggregatorResult.
	 */
	protected HashMap framesUnitsMap = new HashMap();

	public TimeFramesAggregatorResults() {
	}

	public TimeFramesAggregatorResults(String aggregationName) {
		super(aggregationName);
	}

	/**
	 * Returns a fresh array copy of the unit's frames in insertion order, or null when the unit
	 * has never had a frame added.
	 */
	public TimeFrameAggregatorResult[] getTimeFrameResults( String unit ) {
		UnitFrameAggregatorResults unitResults = (UnitFrameAggregatorResults) framesUnitsMap
				.get(unit);
		if (unitResults != null)
			return (TimeFrameAggregatorResult[]) unitResults.framesResults
					.toArray(new TimeFrameAggregatorResult[unitResults.framesResults
							.size()]);
		return null;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller alter this
	 * object's contents; null for an unknown unit.
	 */
	public ArrayList getTimeFrameResultsList( String unit ) {
		UnitFrameAggregatorResults unitResults = (UnitFrameAggregatorResults) framesUnitsMap
				.get(unit);
		if (unitResults != null)
			return unitResults.framesResults;
		return null;
	}

	/**
	 * Creates the unit's holder on the first add; duplicates are not checked, so adding the same
	 * frame twice stores it twice.
	 */
	public void addTimeFrameAggregatorResult(String unit,
			TimeFrameAggregatorResult result) {
		UnitFrameAggregatorResults unitResults = (UnitFrameAggregatorResults) framesUnitsMap
				.get(unit);
		if (unitResults == null) {
			unitResults = new UnitFrameAggregatorResults();
			unitResults.unit = unit;
			framesUnitsMap.put(unit, unitResults);
		}

		unitResults.framesResults.add(result);
	}

	/**
	 * Linear scan returning the first frame whose start equals startTime exactly; null if the unit
	 * is absent or nothing matches.
	 */
	public TimeFrameAggregatorResult getTimeFrameResult(String unit,
			long startTime) {
		UnitFrameAggregatorResults unitResults = (UnitFrameAggregatorResults) framesUnitsMap.get(unit);
		if( unitResults != null ){
		  for( int i=0 ;i< unitResults.framesResults.size() ;i++  ){
	   		    TimeFrameAggregatorResult tfResult = (TimeFrameAggregatorResult) unitResults.framesResults.get(i);
	   	        if( tfResult.startTime == startTime )
	   	        	return tfResult;
		   		}
		  return null;
		}
		return null;
	}
	
	/**
	 * The "all" unit is expected to hold a single overall frame, so only its first entry is
	 * returned.
	 */
	public TimeFrameAggregatorResult getAllTimeFrameResult() {
		TimeFrameAggregatorResult[] result = getTimeFrameResults(ALL_UNIT);
		if (result != null && result.length > 0)
			return result[0];
		return null;
	}
	
	
	public TimeFrameAggregatorResult[] getDayTimeFrameResults() {
		return getTimeFrameResults(DAY_UNIT);
	}
	
	public TimeFrameAggregatorResult[] getHourTimeFrameResults() {
		return getTimeFrameResults(HOUR_UNIT);
	}
	
	public TimeFrameAggregatorResult[] getMinuteTimeFrameResults() {
		return getTimeFrameResults(MINUTE_UNIT);
	}
	
	
	public ArrayList getDayTimeFrameResultsList() {
		return getTimeFrameResultsList(DAY_UNIT);
	}
	
	public ArrayList getHourTimeFrameResultsList() {
		return getTimeFrameResultsList(HOUR_UNIT);
	}
	
	public ArrayList getMinuteTimeFrameResultsList() {
		return getTimeFrameResultsList(MINUTE_UNIT);
	}
	
    /**
     * Locates the frame's unit in unitsOrder, then walks the finer units and takes the first one
     * that has any frames, keeping those whose start lies inside the frame's span. For example, a
     * "day" frame with no "hour" frames falls through to "minute". A null, unknown or "minute"
     * unit yields an empty array.
     */
    public TimeFrameAggregatorResult[] getDrillDownFramesResults( TimeFrameAggregatorResult result ){
		    String timeUnit = result.getTimeUnit();
		    if( timeUnit == null )
			   return new TimeFrameAggregatorResult[0];
		    
		    int timeUnitIndex = -1;
		    
		    TimeFrameAggregatorResult[] results = null;
		    for( int i=0 ;i< unitsOrder.length ;i++  ){
		    	if( timeUnitIndex < 0 ){
		    	  if( unitsOrder[i].equals( timeUnit ))
		    		 timeUnitIndex = i;
		    	}else{
		    		  results = getTimeFrameResults(unitsOrder[i]);
		    		  if( results != null && results.length > 0 ){
		    			  results = getDrillDownFramesResults( result, results );
		    			  break;
		    		  }
		    	}
		    }
			// Empty array rather than null, so callers can iterate without a null check.
			return results == null ? new TimeFrameAggregatorResult[0] : results;
    }
    
	protected TimeFrameAggregatorResult[] getDrillDownFramesResults(
			TimeFrameAggregatorResult result,
			TimeFrameAggregatorResult[] selectedResults) {

		long startTime = result.getStartTime();
		long endTime = result.getEndTime();

		return getTimeFrameResults( startTime, endTime, selectedResults );
	}
	
	/**
	 * Convenience overload: the unit's frames filtered to starts in [startTime, endTime); an
	 * unknown unit gives an empty array.
	 */
	public TimeFrameAggregatorResult[] getTimeFrameResults(long startTime,
			long endTime, String timeUnit) {
		return getTimeFrameResults(startTime, endTime,
				getTimeFrameResults(timeUnit));
	}

	/*
	 * Function returns results starting between two given times
	 * @param startTime - the time when the req. period starts
	 * @param endTime - the time when the req period ends
	 * @param selectedResults - results that have to be searched through.
	 */

	protected TimeFrameAggregatorResult[] getTimeFrameResults(long startTime,
			long endTime, TimeFrameAggregatorResult[] selectedResults) {

		// No frames for the unit means nothing matches, so an empty array is returned.
		if (selectedResults == null) {
			return new TimeFrameAggregatorResult[0];
		}

		ArrayList list = new ArrayList();
		for (int i = 0; i < selectedResults.length; i++) {
			// Half-open range: with startTime 1000 and endTime 2000, a frame starting at 1000 is
			// kept and one starting at 2000 is not; end times are not checked.
			if ( selectedResults[i].getStartTime() >= startTime
					&& selectedResults[i].getStartTime() < endTime) {
				list.add(selectedResults[i]);
			}
		}

		return (TimeFrameAggregatorResult[]) list.toArray(new TimeFrameAggregatorResult[list
				.size()]);
	}

	/**
	 * Key format is unit_start_end; String.valueOf turns a null unit into the text "null".
	 */
	public String createKeyForResult(TimeFrameAggregatorResult result) {
		return new StringBuilder(String.valueOf(result.getTimeUnit())).append("_")
				.append(result.getStartTime()).append("_").append(
						result.getEndTime()).toString();
	}

	/**
	 * Parses the key back into unit, start and end, then returns the first frame of that unit
	 * whose start lies in [start, end), not necessarily one with that exact end. Keys with fewer
	 * than three parts give null, and number parse failures are logged and give null.
	 */
	public TimeFrameAggregatorResult getResultFromKey(String key) {
		String[] parts = key.split("_");
		if (parts == null || parts.length < 3)
			return null;
		try {
			TimeFrameAggregatorResult[] results = getTimeFrameResults(Long
					.parseLong(parts[1]), Long.parseLong(parts[2]), parts[0]);
			if (results == null || results.length == 0)
				return null;
			return results[0];
		} catch (Exception e) {
			log.error("Failed to get result from key", e);
			return null;
		}
	}

	
	  /**
	   * Per-unit holder kept in framesUnitsMap; framesResults keeps frames in the order they were
	   * added.
	   */
	  public static class UnitFrameAggregatorResults implements Serializable{
		     
		   
			 private static final long serialVersionUID = -5400082841675718602L;
			 
		   public String unit;
		   public ArrayList framesResults = new ArrayList();
		   public HashMap resultsTimeMap = new HashMap();
	  }
	
	  

}
