/*
 * Splits events into fixed-length time slots and runs a separate clone of a delegate computation
 * function for each slot, plus one more clone over all events, so a result can be shown as a
 * series with a total. initModel fixes the slot length, the start and end, and which delegate
 * columns are reported. processEvent routes each event to its slot function and to the total, and
 * doFinal turns every slot into a slot event in the over-time result model. mergeFunction and
 * updateFromFunctionSerialiaze fold in slot maps from other instances or from serialized form and
 * keep the total function in step.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelOverTimeMeta;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeComparator;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation;
import zalmerio.eye.util.DateUtil;

public class SearchDataOverTimeComputationFunction extends SearchDataComputationFunction {

	private static final long serialVersionUID = 1017571658715814800L;
	
	/**
	 * Orders the slot events before doFinal adds them to the model.
	 */
	public static final SearchResultOverTimeComparator SLOTS_COMPARATOR = new SearchResultOverTimeComparator();
	
	/**
	 * Multiplied by stepUnit to give step when both are positive.
	 */
	protected long unitCount = -1;	
	protected long stepUnit = -1;
	/**
	 * Slot length; the fallback 5*60*1000 is five minutes in milliseconds.
	 */
	protected long step = -1;
	protected long startTime = -1;
	protected long endTime = -1;
	
	/**
	 * Positions of the delegate's numeric function columns; only these values are copied into slot
	 * events.
	 */
	protected int[] resultIndexes = null; 
	
	/**
	 * Maps each slot's start time, as a Long, to the delegate clone that computes that slot.
	 */
	protected HashMap timesToFunctions = new HashMap();
	
	/**
	 * Start of the slot that currFunction belongs to, or -1 before any slot is chosen.
	 */
	protected long currentTimeSlot = -1;
	
	/**
	 * These fields are transient, so a deserialized copy starts without a current slot or total
	 * until events, merges or updateFromFunctionSerialiaze rebuild them.
	 */
	protected transient SearchDataComputationFunction currFunction = null;
	protected transient SearchDataComputationFunction totalFunction = null;
	
	public SearchDataOverTimeComputationFunction() {
		// Counts this function itself; processEvent adds each new slot and the growth of the
		// delegate clones on top.
		setNumberOfInstances(1);
	}
	public long getUnitCount() {
		
		return unitCount;
	}
	public void setUnitCount(long unitCount) {
		this.unitCount = unitCount;
	}
	public long getStepUnit() {
		return stepUnit;
	}
	public void setStepUnit(long stepUnit) {
		this.stepUnit = stepUnit;
	}
	
	public void init() {
		super.init();
		initModel();
	}
	
	protected void initModel() {
		
		// A fresh model and slot map are built on each call, so earlier slots are dropped.
		SearchResultOverTimeDataModel overTimeModel = new SearchResultOverTimeDataModel();
		resultModel = overTimeModel;
		if (resultModel != null) {
			
			resultModel.setCpuLimit(getCpuLimit());
		}
		
		timesToFunctions = new HashMap();
		
		SearchDataModelOverTimeMeta meta = new SearchDataModelOverTimeMeta();
		SearchDataModelMeta delegateMeta = (delegateFunction == null ? null : delegateFunction.getMeta());
		
		ArrayList list = new ArrayList();
		ArrayList indexes = new ArrayList();
		if (delegateMeta != null) {
			SearchDataMetaColumnInfo[] functionColumns = delegateMeta.getColumns();
			if (functionColumns != null) {
				for (int i = 0; i < functionColumns.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = functionColumns[i];
					
					
					// Only function columns typed "number", in any case, are reported; for
					// example, a text key column 0 and a number function column 1 give
					// resultIndexes {1}.
					if (searchDataMetaColumnInfo.getColumnType().equalsIgnoreCase(
							"number") && 
							searchDataMetaColumnInfo.isFunctionColumn()) {
						list.add(searchDataMetaColumnInfo);
						indexes.add(new Integer(i));
					}
				}
			}
		}
		
		
		
		startTime = (dataResult == null ? -1 : dataResult.getResultStartTime());
		
		// AUTO takes the data result's step; otherwise stepUnit 60000 with unitCount 5 gives step
		// 300000, and any other combination, including a positive stepUnit without a positive
		// unitCount, gets the five-minute default.
		if (stepUnit == OverTimeSearchComputationOperation.AUTO) {
			
			step = (dataResult == null ? -1 : dataResult.getResultStep());
		}
		else if (stepUnit > 0 && unitCount > 0) {
			
			step = stepUnit*unitCount;
		}
		else {

			step = 5*60*1000; 
		}
		
		
		meta.setColumns((SearchDataMetaColumnInfo[]) list.toArray(new SearchDataMetaColumnInfo[list.size()]));
		resultIndexes = new int[indexes.size()];
		for (int i = 0; i < indexes.size(); i++) {
			Integer intValue = (Integer)indexes.get(i);
			resultIndexes[i] = intValue.intValue();
		}
		
		endTime = (dataResult == null ? -1 : dataResult.getResultEndTime());
		
		// The meta carries the same start, step and end that the slots are built with.
		meta.setStartTime(startTime);
		meta.setStep(step);
		meta.setEndTime(endTime);
		
		overTimeModel.setMeta(meta);
	}
	
	public void processEvent(
			SearchDataComputationFunctionQuery query) throws Exception {
		
		if (query != null && 
			query.getEvent() != null) {
						
			updateEventData(query.getEvent());
			
			
			// Until initModel or initCache sets resultIndexes, no slot is chosen, so events reach
			// only an existing currFunction and the total.
			if (resultIndexes != null) {
								
				SearchDataModelEvent event = query.getEvent();
				
				long time = event.getTime();
				
				boolean createSlot = false;
				// An event without a time (-1) joins the current slot, or the slot at startTime
				// when there is none yet.
				if (time == -1) {
					
					if (currFunction == null) {
						
						createSlot = true;
					}
				}
				else {
					
					// A timed event stays in the current slot only inside [currentTimeSlot,
					// currentTimeSlot+step); for example, slot 600000 with step 300000 keeps times
					// 600000 to 899999, and any other time looks up or creates its own slot.
					if (currFunction == null || currentTimeSlot == -1 || time < currentTimeSlot || time >= (currentTimeSlot+step)) {
						
						createSlot = true;
					}
				}				
				
				if (createSlot) {
										
					long slotStartTime = time == -1 ? DateUtil.getStartTimeByStep(startTime, step) : DateUtil.getStartTimeByStep(startTime, time, step);					
										
					// An existing slot is reused, so events that return to an earlier time rejoin
					// that slot's function.
					currFunction = (SearchDataComputationFunction)timesToFunctions.get(new Long(slotStartTime));
					if (currFunction == null && delegateFunction != null) {
						
						currFunction = (SearchDataComputationFunction)delegateFunction.clone();
						// Slot clones ignore empty data, so, for example, a sum slot with no
						// values reports null rather than 0.
						currFunction.setIgnoreEmptyData(true);
						timesToFunctions.put(new Long(slotStartTime), currFunction);
						
						// Each new slot counts as one instance.
						numberOfInstances++;
					}
					
					if (currFunction != null) {
						
						// currentTimeSlot stays unchanged when no function exists for the slot, as
						// happens with no delegate.
						currentTimeSlot = slotStartTime;
					}
				}
				
				
			}
			
			if (currFunction != null) {
				
				long funcNumOfOccurence = currFunction.getNumberOfInstances();				
				currFunction.processEvent(query);
				// Adds only the growth of the delegate's count; for example, 3 before and 5 after
				// adds 2.
				numberOfInstances += (currFunction.getNumberOfInstances()-funcNumOfOccurence);
			}
			// The total sees every event, whatever slot it falls in.
			if (totalFunction == null) {
				totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
				totalFunction.setIgnoreEmptyData(true);
			}
			if (totalFunction != null) {
				
				long funcNumOfOccurence = totalFunction.getNumberOfInstances();
				totalFunction.processEvent(query);
				numberOfInstances += (totalFunction.getNumberOfInstances()-funcNumOfOccurence);
			}
		}
	}
	
	/**
	 * Truncates the total function, handing it every slot function as a dependency, then recounts
	 * instances as the total's count plus each slot's count; nothing happens before a total
	 * exists.
	 */
	public void truncate(SearchDataTruncateRequest truncateRequest) {
		
		if (totalFunction == null) {
			
			return;
		}
		
		try {
			// The copy keeps setDependencyFunctions below from altering the caller's request; if
			// cloning fails, the error is logged and the caller's request is used instead.
			truncateRequest = (SearchDataTruncateRequest)truncateRequest.clone();
		}		
		catch(Exception e) {
			
			log.error("Failed to clone truncate request",e);
		}
		
		LinkedList list = new LinkedList();

		
		if (timesToFunctions != null) {
			
			Iterator iterator = timesToFunctions.values().iterator();
			while (iterator.hasNext()) {
				
				SearchDataComputationFunction func  = (SearchDataComputationFunction)iterator.next();
				list.add(func);
			}
		}		
		truncateRequest.setDependencyFunctions(list);
		
		totalFunction.truncate(truncateRequest);
		
		numberOfInstances = totalFunction.getNumberOfInstances();
	
		if (timesToFunctions != null) {
			
			Iterator iterator = timesToFunctions.values().iterator();
			
			while (iterator.hasNext()) {
				SearchDataComputationFunction func  = (SearchDataComputationFunction)iterator.next();
				numberOfInstances += func.getNumberOfInstances();
			}
		}
	}
	
	/**
	 * Finalizes every slot and the total and fills the over-time model, adding the slots in
	 * SLOTS_COMPARATOR order and the total as its total slot event.
	 */
	public void doFinal() {
		super.doFinal();
		
		SearchResultOverTimeDataModel overTimeModel = (SearchResultOverTimeDataModel)getResultModel();
		
		ArrayList slots = new ArrayList();
		if (timesToFunctions != null && overTimeModel != null) {
			
			Iterator iterator = timesToFunctions.entrySet().iterator();
			
			while (iterator.hasNext()) {
				SearchDataModelSlotEvent slotEvent = null;				
				
				Map.Entry entry = (Map.Entry)iterator.next();
				// This local startTime shadows the field, so each slot spans from its key to key
				// plus step, while the total below uses the fields startTime and endTime.
				long startTime = ((Long)entry.getKey()).longValue();				
				SearchDataComputationFunction func  = (SearchDataComputationFunction)entry.getValue();				
				
				slotEvent = getSlotEvent(func, startTime, startTime+step);
				// Slots without a readable row are left out.
				if (slotEvent != null) {
					slotEvent.updateRowsDataTime();
					slots.add(slotEvent);
				}
			}		
		}

		SearchDataModelSlotEvent[] events = (SearchDataModelSlotEvent[])slots.toArray(new SearchDataModelSlotEvent[slots.size()]);
		if (events.length > 1) {
			
			Arrays.sort(events, SLOTS_COMPARATOR);
		}
		
		for (int i = 0; i < events.length; i++) {
			SearchDataModelSlotEvent searchDataModelSlotEvent = events[i];
			overTimeModel.addSlot(searchDataModelSlotEvent);
		}
		
		if (totalFunction != null) {
			SearchDataModelSlotEvent slotEvent = getSlotEvent(totalFunction, startTime, endTime);
			if (slotEvent != null) {
				
				slotEvent.updateRowsDataTime();
				overTimeModel.setTotalSlotEvent(slotEvent);
			}
		}
	}
	
	/**
	 * Finalizes func and turns its result row into a slot event holding only the resultIndexes
	 * columns; returns null when func is null, its model is not a table, or it has no row.
	 */
	protected SearchDataModelSlotEvent getSlotEvent(SearchDataComputationFunction func, 
			long startTime, long endTime) {
		if (func == null) return null;
		
		func.doFinal();
		SearchResultDataModel functionModel = func.getResultModel();
		if (functionModel != null && functionModel instanceof SearchResultTableDataModel) {
			
			SearchResultTableDataModel tableModel = (SearchResultTableDataModel)functionModel;
			
			// Prefers the table's totals row and falls back to its first row.
			SearchResultTableDataRow rowEvent = tableModel.getTotalRowsEvent();
			
			if (rowEvent == null) {
				
				
				// Rewinds the model before reading the first row.
				functionModel.goStart();
				SearchDataModelEvent event = null;
				if ((event = functionModel.nextEvent()) != null) {
							
					rowEvent = (SearchResultTableDataRow)event;
					
					
				}
			}
											
			int colsCount = resultIndexes.length;
			Object[] data = new Object[colsCount];
			
			if (rowEvent != null) {

				for (int i = 0; i < data.length; i++) {
					data[i] = rowEvent.getValueAt(resultIndexes[i]);
				}
							
				SearchDataModelSlotEvent slotEvent = new SearchDataModelSlotEvent();
				slotEvent.setStartTime(startTime);
				
				slotEvent.setEndTime(endTime);
				slotEvent.setData(data);
				
				
				// For a group-by delegate the whole table is kept, so the slot can show its rows.
				if (delegateFunction != null && delegateFunction instanceof SearchResultGroupByFunction) {
					
					slotEvent.setRowsModel(tableModel);
				}
				
				return slotEvent;	
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds the slot map from the map that getFunctionSerialiaze produces, keeping only slots
	 * whose start lies between startTime and endTime inclusive, and merges each kept slot into the
	 * total; input of any other type leaves the function unchanged.
	 */
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {

		
		if (ser instanceof SearchDataOverTimeComputationFunction) {
			
			SearchDataOverTimeComputationFunction overTimeSer = (SearchDataOverTimeComputationFunction)ser;
			
			timesToFunctions = new HashMap();
			
			HashMap map = overTimeSer.timesToFunctions;
			
			if (map != null) {
				
				Iterator iterator = map.entrySet().iterator();
				
				while (iterator.hasNext()) {
					
					Map.Entry entry = (Map.Entry)iterator.next();
					Long key = (Long)entry.getKey();
					Serializable funcSer = (Serializable)entry.getValue();
					
					
					if (key.longValue() >= startTime && key.longValue() <= endTime) {
						
						// Each serialized slot is restored into a fresh delegate clone.
						SearchDataComputationFunction func = (SearchDataComputationFunction)delegateFunction.clone();
						func.updateFromFunctionSerialiaze(funcSer);
						timesToFunctions.put(key, func);
						
						// An existing total is kept and added to, not reset.
						if (totalFunction == null) {
							totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
							totalFunction.setIgnoreEmptyData(true);
						}
						totalFunction.mergeFunction(func);
					}
				}
				
			}
		}
	}
	
	
	/**
	 * Adds another over-time function's slots into this one: equal start times are merged, new
	 * ones are inserted, and every incoming slot is also merged into the total.
	 */
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		
		
		mergeEventData(func);
				
		if (func instanceof SearchDataOverTimeComputationFunction) {
			
			SearchDataOverTimeComputationFunction overTimeFunc = (SearchDataOverTimeComputationFunction)func;
			
			HashMap map = overTimeFunc.timesToFunctions;
			if (map != null) {
				
				Iterator iterator = map.entrySet().iterator();
				
				while (iterator.hasNext()) {
					
					Map.Entry entry = (Map.Entry)iterator.next();
					Object key = entry.getKey();
					// Incoming slots are cloned, so this function never shares slot objects with
					// func.
					SearchDataComputationFunction timeFunc = (SearchDataComputationFunction)((SearchDataComputationFunction)entry.getValue()).clone();					
					SearchDataComputationFunction currentTimeFunc = (SearchDataComputationFunction)timesToFunctions.get(key);

					if (currentTimeFunc != null) {
						
						currentTimeFunc.mergeFunction(timeFunc);
					}
					else {
						
						timesToFunctions.put(key, timeFunc);
					}
					
					if (totalFunction == null) {
						totalFunction = (SearchDataComputationFunction)delegateFunction.clone();
						totalFunction.setIgnoreEmptyData(true);
					}
					totalFunction.mergeFunction(timeFunc);
				}
			}
		}
	}	
	
	/**
	 * Clones every slot function, so the copy can process events without touching this function's
	 * slots.
	 */
	public Object clone() throws CloneNotSupportedException {
		
		SearchDataOverTimeComputationFunction result = (SearchDataOverTimeComputationFunction)super.clone();
		
		
		result.timesToFunctions = new HashMap();
		result.currFunction = null;
		if (totalFunction != null) {
			result.totalFunction = (SearchDataComputationFunction)totalFunction.clone();
		}
		Iterator iterator = timesToFunctions.entrySet().iterator();
		while (iterator.hasNext()) {
			
			Map.Entry entry = (Map.Entry)iterator.next();
			Object key = entry.getKey();
			
			SearchDataComputationFunction timeFunc = (SearchDataComputationFunction)((SearchDataComputationFunction)entry.getValue()).clone();
			result.timesToFunctions.put(key, timeFunc);
			// Points the copy's currFunction at the clone of the current slot, found by identity.
			if (entry.getValue() == currFunction) {
				result.currFunction = timeFunc;
			}
		}
		
		return result;
	}
	
	public String toString() {
		
		return new StringBuilder("over time ")
			.append(super.toString())
			.append(" - ")
			.append(timesToFunctions)
			.toString();
	}
}
