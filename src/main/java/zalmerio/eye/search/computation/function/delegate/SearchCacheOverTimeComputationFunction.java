/*
 * Prepares the over-time slots from the data result and can collapse or serialize them. initCache
 * derives stepUnit, unitCount and step from the result's range and step. getMergeCacheFunction
 * folds every slot into one clone of the delegate. getFunctionSerialiaze yields a copy whose slot
 * map holds each slot's serialized form, which is the form the parent's
 * updateFromFunctionSerialiaze reads back.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation;
import zalmerio.eye.util.DateUtil;

public class SearchCacheOverTimeComputationFunction extends SearchDataOverTimeComputationFunction {

	private static final long serialVersionUID = 505596725060832837L;
	
	public void initCache() {
		
		startTime = (dataResult == null ? -1 : dataResult.getResultStartTime());
		endTime = (dataResult == null ? -1 : dataResult.getResultEndTime());
		stepUnit = (dataResult == null ? -1 : dataResult.getResultStep());
				
		// no usable step: pick day, hour or five-minute slots from the time range
		if (stepUnit <= 0 || unitCount <= 0) {
			
			// A positive stepUnit is classified instead of the range; for example, a range over
			// DateUtil.HOUR_UNIT but not over DAY_UNIT gives stepUnit HOUR_UNIT with unitCount 1.
			long diff = (endTime - startTime);
			if (stepUnit > 0) {
				
				diff = stepUnit;
			}
			
			unitCount = 1; 
			// A range of zero or less keeps the old stepUnit, leaving the choice of step to the
			// checks below.
			if (diff > 0) {
				
				if (diff > DateUtil.DAY_UNIT) {
					
					stepUnit = DateUtil.DAY_UNIT;
				}
				else if (diff > DateUtil.HOUR_UNIT) {
					
					stepUnit = DateUtil.HOUR_UNIT;
				}
				else {
					
					stepUnit = 300000;
				}
			}
		}
		
		
		startTime = (dataResult == null ? -1 : dataResult.getResultStartTime());
		
		// AUTO takes the step straight from the data result.
		if (stepUnit == OverTimeSearchComputationOperation.AUTO) {
			
			step = (dataResult == null ? -1 : dataResult.getResultStep());
		}
		else if (stepUnit > 0 && unitCount > 0) {
			
			step = stepUnit*unitCount;
		}
		else if (stepUnit > 0) {
			
			step = stepUnit;
		}
		else {

			step = 5*60*1000; 

		}
		// The array is empty but not null, so processEvent still creates slots, while slot events
		// carry no column values.
		resultIndexes = new int[0];
	}
	
	public SearchDataComputationFunction getMergeCacheFunction() throws Exception {
		
		// Every slot is merged into a fresh clone of the delegate, giving one function for the
		// whole cached range.
		SearchDataComputationFunction result = (SearchDataComputationFunction)delegateFunction.clone();
		
		if (timesToFunctions != null) {

			
			Iterator iterator = timesToFunctions.entrySet().iterator();			
			while (iterator.hasNext()) {
								
				Map.Entry entry = (Map.Entry)iterator.next();
				SearchDataComputationFunction func  = (SearchDataComputationFunction)entry.getValue();				
				result.mergeFunction(func);
			}
		}
		
		return result;
	}

	public long getNumberOfInstances() {
		
		// Uses the inherited count until an event or merge creates totalFunction.
		if (totalFunction == null) return super.getNumberOfInstances();

		
		return totalFunction.getNumberOfInstances();
	}
	
	public Serializable getFunctionSerialiaze() throws Exception {
		
		SearchDataOverTimeComputationFunction result = (SearchDataOverTimeComputationFunction)clone();
		if (timesToFunctions != null) {

			
			HashMap newTimeToFunctions = new HashMap();
			
			Iterator iterator = timesToFunctions.entrySet().iterator();
			
			while (iterator.hasNext()) {
								
				Map.Entry entry = (Map.Entry)iterator.next();				
				SearchDataComputationFunction func  = (SearchDataComputationFunction)entry.getValue();
				Object obj = func.getFunctionSerialiaze();
				// Slots whose serialized form is null are left out.
				if (obj != null) {
					
					newTimeToFunctions.put(entry.getKey(), obj);
				}
			}
			
			result.timesToFunctions = newTimeToFunctions;
		}
		
		return result;
	}
}
