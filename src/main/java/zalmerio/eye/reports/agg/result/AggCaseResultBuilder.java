/*
 * Reads aggregated case rows, then time-frame rows, from a log browsing manager's linear data
 * source and turns each row into result objects. getAggCaseResultsFromLbm must run before
 * loadTimeCaseResultsFromLbm, because time-frame rows find their parent case in aggCaseResultsMap
 * by parent id, and rows with no parent are never attached. Both loaders refresh and rewind the
 * source, page through it leapSize rows at a time and hand each page to a per-row parser.
 * Time-frame and dimension results are merged across rows in aggTimeDimsResultsMap, and
 * defaultFrameKey limits which frames are attached to parents.
 */
package zalmerio.eye.reports.agg.result;

import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.Configurator;

/**
 * Builds agg case results and their time frames from the records of a log browsing manager.
 */
public class AggCaseResultBuilder {

	public static final String aggCaseResultsLbmId = "aggCaseResults";
	
	public static final String aggCaseTimeFramesLbmId = "aggCaseTimeFrames";
	
	/**
	 * Number of rows requested from the manager per page; the loaders keep fetching until a page
	 * comes back empty or the builder is cancelled.
	 */
	protected static final int leapSize = 100;
	
	protected LogBrowsingManager lbm;
	
	/**
	 * Case results keyed by their id; a later row with the same id replaces the earlier entry, and
	 * time rows look their parents up here.
	 */
	protected HashMap aggCaseResultsMap = new HashMap();
	
	/**
	 * Time-frame and dimension results keyed by "start_frame" or "dim_start_frame", so rows for
	 * the same slot add into one object.
	 */
	protected HashMap aggTimeDimsResultsMap = new HashMap();
	
	protected boolean isCancel = false;
	
	/**
	 * Frame key of the time frames to use. If 
	 * null or empty, all frames are used.
	 */
	protected String defaultFrameKey;
	
	public AggCaseResultBuilder() {
		   
	}
	
	/**
	 * Rewinds the manager's data source; any exception from that, including one raised by a null
	 * manager, is swallowed.
	 */
	public AggCaseResultBuilder (LogBrowsingManager lbm) {
		this();
		this.lbm = lbm;
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
			
		}
	}
	
	public HashMap getAggCaseResultsFromLbm () {
		if (lbm == null)
			return null;
		try {
			// Refreshes and rewinds before reading, so a repeat call starts again from the first
			// row while results keep accumulating in the same map.
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);
			int count = 0;
			// An exception from paging or parsing ends the loop, and the map still holds whatever
			// was parsed before it.
			while (!isCancel && model.getRowCount() > 0) {
				updateFromModel(model);
				count += model.getRowCount();
				model = lbm.getNextEntries(leapSize);
			}
		} catch (Exception e) {
			
		}
		return aggCaseResultsMap;
	}
	
	public void updateFromModel (RecordsMaskTableModel model) {
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord)model.getRecordAt(i);
			getAggCaseResultFromRecord (record);
		}
	}
	
	/**
	 * Row layout is class name, id, name, optional group and subgroup, parent id, start, end and
	 * total; a null class name yields null and stores nothing.
	 */
	protected AggCaseResult getAggCaseResultFromRecord (Record rec) {
		Object[] fields = rec.getAllFields();
		AggCaseResult result = null;
		int i = 0;
		String cls = (String)fields[i++];
		if (cls == null)
			return null;
		result = (AggCaseResult)Configurator.createInstance(cls);
		String id = (String)fields[i++];
		String name = (String)fields[i++];
		String group = "";
		String subgroup = "";
		// Group and subgroup are present only in longer rows: a 9-field row carries them, while a
		// 7-field row leaves both as empty strings.
		if (fields.length > 7) {
			group = (String)fields[i++]; 
			subgroup = (String)fields[i++];
		}
		String parentId = (String)fields[i++];
		Date startTime = (Date)fields[i++];
		Date endTime = (Date)fields[i++];
		String totalStr = (String)fields[i++];
		// The total arrives as text; a non-numeric value throws NumberFormatException, which the
		// paging loop catches, ending the load.
		long total = Long.parseLong(totalStr);
		result.setId(id);
		result.setName(name);
		result.setStartTime(startTime.getTime());
		result.setEndTime(endTime.getTime());
		result.setTotal(total);
		result.setGroup(group);
		result.setSubGroup(subgroup);
		aggCaseResultsMap.put(id, result);
		return result;
	}
	
	public AggCaseResult getAggCaseResultById (String id) {
		return (AggCaseResult)aggCaseResultsMap.get(id);
	}
	
	public void loadTimeCaseResultsFromLbm () {
		if (lbm == null)
			return;
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);
			int count = 0;
			while (!isCancel && model.getRowCount() > 0) {
				updateTimeFramesFromModel(model);
				count += model.getRowCount();
				model = lbm.getNextEntries(leapSize);
			}
		} catch (Exception e) {
			
		}
	}
	
	public void updateTimeFramesFromModel (RecordsMaskTableModel model) {
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord)model.getRecordAt(i);
			getTimeCaseResultFromRecord (record);
		}
	}
	
	/**
	 * Row layout is class key, parent id, start, end, frame key, total, dimension and context. The
	 * class key is resolved through AggTimeCaseResult and is used directly as a class name when
	 * that lookup gives null.
	 */
	protected AggTimeCaseResult getTimeCaseResultFromRecord (Record rec) {
		Object[] fields = rec.getAllFields();
		AggTimeCaseResult result = null;
		int i = 0;
		String clsKey = (String)fields[i++];
		if (clsKey == null)
			return null;
		String cls = AggTimeCaseResult.getClassStringFromKey(clsKey);
		if (cls == null)
			cls = clsKey;
		result = (AggTimeCaseResult)Configurator.createInstance(cls);
	    String parentId = (String)fields[i++];
		Date startTime = (Date)fields[i++];
		// A missing start time becomes -1, which still forms part of the lookup key.
		long startTimeLong = startTime == null ? -1 : startTime.getTime();
		Date endTime = (Date)fields[i++];
		String timeFrameKey = (String)fields[i++];
		String totalStr = (String)fields[i++];
		long total = Long.parseLong(totalStr);
		//dimension, context ("-" means none)
		String dim = (String)fields[i++];
		if (dim != null && dim.equals("-"))
			dim = null;
		String context = (String)fields[i++];
		if (context != null && context.equals("-"))
			context = null;
		AggCaseResult parent = (AggCaseResult)aggCaseResultsMap.get (parentId);
		
		// Rows lacking a dimension or a context are plain time frames. For example, start 1000 and
		// frame "h" give the key "1000_h"; with dimension "cpu" and no context the key becomes
		// "cpu_1000_h".
		if (dim == null || context == null) {
			
			String id = new StringBuilder().append(startTimeLong).append("_").append(timeFrameKey).toString();
			
			if (dim != null && dim.length() > 0)
				id = new StringBuilder().append(dim).append("_").append(id).toString();
		    AggTimeCaseResult aggTimeResult = (AggTimeCaseResult)aggTimeDimsResultsMap.get (id); 
			
			// The first row for a key fills the new result. It is attached and remembered only
			// when the parent exists and the frame passes isTimeFrameInUsed; otherwise the next
			// row for that key builds a fresh result.
			if (aggTimeResult == null) {
				result.setStartTime(startTimeLong);
				result.setEndTime(endTime.getTime());
				result.setTotal (total);
				result.setFrameKey(timeFrameKey);
				if (parent != null && isTimeFrameInUsed (timeFrameKey)) {
					parent.addFrameCaseResult(timeFrameKey, result);
					aggTimeDimsResultsMap.put (id, result);
				}
			} else {
				// Repeat rows for the same slot only add their total to the stored result.
				aggTimeResult.setTotal (aggTimeResult.getTotal() + total);
			}
			
		} else { //dimensions/contexts
			// Each dimension row contributes one context total, grouped under an AggTimeDimsResult
			// keyed "dim_start_frame".
			DimResult dimResult = new DimResult();
			dimResult.setContext(context);
			dimResult.setTotal (total);
			String id = new StringBuilder().append(dim).append("_").append(startTimeLong).append("_").append(timeFrameKey).toString();
		    AggTimeDimsResult aggTimeDimsResult = (AggTimeDimsResult)aggTimeDimsResultsMap.get(id);
			if (aggTimeDimsResult == null) { 
				aggTimeDimsResult = new AggTimeDimsResult();
				aggTimeDimsResult.setStartTime (startTime == null ? -1 : startTime.getTime());
				aggTimeDimsResult.setEndTime (endTime == null ? -1 : endTime.getTime());
				aggTimeDimsResult.setFrameKey (timeFrameKey);
				aggTimeDimsResult.setTotal (total);
				
				AggTimeDimsResult aggTimeDimsResultOld = (AggTimeDimsResult)aggTimeDimsResultsMap.get(id);
				if (aggTimeDimsResultOld != null) {
					aggTimeDimsResultOld.setTotal(aggTimeDimsResultOld.getTotal() + aggTimeDimsResult.getTotal());
				} else {
				    aggTimeDimsResultsMap.put(id, aggTimeDimsResult);
				}
				
				if (parent != null && isTimeFrameInUsed (timeFrameKey)) {
				    parent.addFrameCaseResult (timeFrameKey, aggTimeDimsResult);
				}
				aggTimeDimsResult.addDimResult (dimResult);				
			} else {
				aggTimeDimsResult.setTotal(aggTimeDimsResult.getTotal() + total);
				// Within an existing slot, a known context has its total increased and a new
				// context is appended.
				DimResult dResult = aggTimeDimsResult.getDimResultByContext(context);
				if (dResult != null) {
					dResult.setTotal(dResult.getTotal() + total);
				} else {
					aggTimeDimsResult.addDimResult (dimResult);				
				}
			}
			// When the parent is an AggDimsResult, its overall per-context totals are also kept,
			// summing row totals across every in-use frame.
			if (parent != null && (parent instanceof AggDimsResult) && isTimeFrameInUsed (timeFrameKey)) {
				AggDimsResult aggDimsResult = (AggDimsResult)parent;
				DimResult totalDimResult = aggDimsResult.getDimResultByContext(context);
				if (totalDimResult == null) {
					totalDimResult = new DimResult();
					totalDimResult.setContext(context);
					aggDimsResult.addDimResult(totalDimResult);
				}
				totalDimResult.setTotal(totalDimResult.getTotal() + total);
			}
		}
		// In the dimension branch the returned object is the configured-class instance left
		// unfilled, not the AggTimeDimsResult.
		return result;
	}
	
	/**
	 * With defaultFrameKey null or empty every frame counts; otherwise only an exact match does,
	 * so "h" accepts "h" but not "d".
	 */
	protected boolean isTimeFrameInUsed (String timeFrameKey) {
		if (defaultFrameKey != null && defaultFrameKey.length() > 0)
			return defaultFrameKey.equals(timeFrameKey);
		return true;
	}
	
	public LogBrowsingManager getLbm() {
		return lbm;
	}
	
	/**
	 * Rewinds the new manager's source just as the constructor does, swallowing any exception.
	 */
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
			
		}
	}
	
	public HashMap getAggCaseResultsMap() {
		return aggCaseResultsMap;
	}
	
	public void setAggCaseResultsMap(HashMap aggCaseResultsMap) {
		this.aggCaseResultsMap = aggCaseResultsMap;
	}
	
	/**
	 * Disposes the manager and drops both maps, so getAggCaseResultsMap returns null afterwards.
	 */
	public void dispose () {
		if (lbm != null)
		    lbm.dispose();
		aggCaseResultsMap = null;
		aggTimeDimsResultsMap = null;
	}

	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}

	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}
	
	
}
