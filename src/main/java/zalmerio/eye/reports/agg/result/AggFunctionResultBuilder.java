/*
 * Builds aggregate function results from rows read out of two LogBrowsingManager sources. Rows
 * from dataLbm become AggFunctionResult entries keyed by id, and rows from lbm become time-frame
 * results that are attached to those entries by parent id. getAggFunctionResultsFromLbm has to run
 * before loadTimeCaseResultsFromLbm, because time-frame rows look up their parent in
 * aggFunctionResultsMap, which is filled by the first pass or supplied through
 * setAggFunctionResultsMap. Both passes read pages of leapSize rows and stop early once isCancel
 * is set, and dispose releases both managers and drops both maps.
 */
package zalmerio.eye.reports.agg.result;

import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.Configurator;

public class AggFunctionResultBuilder {
	public final static String aggFunctionResultsLbmId = "aggFunctionResults";
	public final static String aggFunctionTimeFramesLbmId = "aggFunctionTimeFrames";
	/**
	 * Number of rows asked for per page in both loading passes.
	 */
	protected static final int leapSize = 100;
	
    protected LogBrowsingManager lbm;
    protected LogBrowsingManager dataLbm = null;
    /**
     * Per-case results keyed by each row's id field; a later row with the same id replaces the
     * earlier entry rather than merging into it.
     */
    protected HashMap<String, AggFunctionResult> aggFunctionResultsMap = new HashMap<String, AggFunctionResult>();
    /**
     * Time-frame results keyed by functionKey, start millis and frame key joined with underscores,
     * so every row sharing all three adds to one AggTimeFunctionResult.
     */
    protected HashMap<String, AggTimeFunctionResult> aggTimeFunctionResultsMap = new HashMap<String, AggTimeFunctionResult>();
	/**
	 * Checked before each page and each row, so setting it stops loading after the row in
	 * progress.
	 */
	protected boolean isCancel = false;
	/**
	 * When non-empty, only frames with this key are attached to their parent; null or empty lets
	 * every frame through.
	 */
	protected String defaultFrameKey;
    public AggFunctionResultBuilder(){
    	
    }
    /**
     * Rewinds both sources to their start. Any exception is ignored, so construction goes on, but
     * a failure on lbm skips rewinding dataLbm.
     */
    public AggFunctionResultBuilder(LogBrowsingManager lbm, LogBrowsingManager dataLbm){
		this();
		this.lbm = lbm;
		this.dataLbm = dataLbm;
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			dataLbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
    }
    
	/**
	 * Returns null when no data manager is set. Otherwise it refreshes and rewinds the source,
	 * sets view mode 6 and consumes pages until one comes back empty or isCancel is set. An
	 * exception ends reading, and the map built so far is returned.
	 */
	public HashMap<String, AggFunctionResult> getAggFunctionResultsFromLbm(){
		if(dataLbm==null){
			return null;
		}
		try {
			dataLbm.getLinearDataBuilder().getLinearDataSource().update();
			dataLbm.getLinearDataBuilder().getLinearDataSource().goStart();
    		dataLbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			// getNextEntries is used for the first page as well, right after goStart, whereas the
			// time-frame pass starts with getFirstEntries.
			RecordsMaskTableModel model = dataLbm.getNextEntries(leapSize); //First
			int total = 0;
			while(!this.isCancel && model.getRowCount() > 0){
				updateFromModel(model);
				total+= model.getRowCount();
				model = dataLbm.getNextEntries(leapSize); //Others
			}
		} catch (Exception e) {
		}
		return aggFunctionResultsMap;
	}
    public void updateFromModel(RecordsMaskTableModel model){
		for(int i=0; !this.isCancel && i < model.getRowCount(); i++){
			LogRecord record = (LogRecord) model.getRecordAt(i);
			getAggFunctionResultFromRecord(record);
		}
    }
    
    /**
     * Fields are read in order: class key, id and name, then group and subgroup only when the row
     * has more than nine fields, then parentId, start, end, functionKey, value and data. For an
     * 11-field row, group is fields[3] and start is fields[6]; for a 9-field row, start is
     * fields[4].
     */
    protected AggCaseResult getAggFunctionResultFromRecord(Record rec){
		Object[] fields = rec.getAllFields();
    	AggFunctionResult result = null;
		int i=0;
		String cls = (String) fields[i++];
		// A null class key skips the row: nothing is stored and null is returned.
		if(cls==null){
			return null;
		}
		// "default", in any case, picks AggFunctionResult; any other value is taken as a class
		// name, instantiated through Configurator and cast.
		if(cls.equalsIgnoreCase("default")){
			result = new AggFunctionResult();
		}
		else{
			result = (AggFunctionResult) Configurator.createInstance(cls);
		}
		
		String id = (String) fields[i++];
		String name = (String) fields[i++];

		String group = "";
		String subgroup = "";
		if(fields.length>9){
			group = (String) fields[i++];
			subgroup = (String) fields[i++];
		}
		
		String parentId = (String) fields[i++];
		Date startTime = (Date) fields[i++];
		Date endTime = (Date) fields[i++];
		String functionKey = (String) fields[i++];
		String value = (String) fields[i++];
		String data = (String) fields[i++];

		result.setId(id);
		result.setName(name);
		// Start and end must be non-null Dates, otherwise the NullPointerException ends the whole
		// pass in getAggFunctionResultsFromLbm.
		result.setStartTime(startTime.getTime());
		result.setEndTime(endTime.getTime());
		result.addFunctionResult(functionKey, value);
		result.setGroup(group);
		result.setSubGroup(subgroup);
		aggFunctionResultsMap.put(id, result);
		return result;
    }

	public AggFunctionResult getAggCaseResultById(String id){
		return aggFunctionResultsMap.get(id);
	}
	   
	/**
	 * Second pass: turns proxy use off on lbm, then refreshes, rewinds and pages through it like
	 * the first pass. It returns quietly on a null lbm or on any exception.
	 */
	public void loadTimeCaseResultsFromLbm(){
    	if(lbm==null){
    		return;
    	}
		try {
			lbm.setUsingProxy(false);
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
    		lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = lbm.getFirstEntries(leapSize); //First
			int total = 0;
			while(!this.isCancel && model.getRowCount() > 0){
				updateTimeFramesFromModel(model);
				total+= model.getRowCount();
				model = lbm.getNextEntries(leapSize); //Others
			}
		} catch (Exception e) {
		}
    }
	public void updateTimeFramesFromModel(RecordsMaskTableModel model){
		for(int i=0; !this.isCancel && i < model.getRowCount(); i++){
			LogRecord record = (LogRecord) model.getRecordAt(i);
			getTimeCaseResultFromRecord(record);
		}
	}
	/**
	 * Fields: class key, parentId, start, end, frameKey, functionKey, value, data. Rows with both
	 * functionKey and value merge into a shared AggTimeFunctionResult keyed by a composite id.
	 * Other rows fill the instance made from the class key and attach that instance directly. On
	 * the first path the returned object is that class-key instance, left unfilled and not stored.
	 */
	protected AggTimeCaseResult getTimeCaseResultFromRecord(Record rec){
		Object[] fields = rec.getAllFields();
		AggTimeFunctionResult result = null;
		int i =0 ;
		String clsKey = (String) fields[i++];
		if(clsKey==null){
			return null;
		}
		if(clsKey.equalsIgnoreCase("default")){
			result = new AggTimeFunctionResult();
		}
		else{
			result = (AggTimeFunctionResult) Configurator.createInstance(clsKey);
		}
		String parentId = (String) fields[i++];
		Date startTime = (Date) fields[i++];
		long startTimeLong = startTime.getTime();
		Date endTime = (Date) fields[i++];
		String timeFrameKey = (String) fields[i++];
		
		String functionKey = (String) fields[i++];
		String value = (String) fields[i++];
		String data = (String) fields[i++];
		AggFunctionResult parent = aggFunctionResultsMap.get(parentId);
		if(functionKey!=null && value!=null){
			FunctionResult functionResult = new FunctionResult();
			functionResult.setFunctionKey(functionKey);
			functionResult.setData(value);
			// For example, functionKey "avg", start 1000 ms and frame "day" give the key
			// "avg_1000_day".
			String id = functionKey + "_" + startTimeLong + "_" + timeFrameKey;
			AggTimeFunctionResult aggTimeFunctionResult = aggTimeFunctionResultsMap.get(id);
			// Only the first row for an id creates and attaches the result, so a parent receives
			// each shared frame result once, however many rows feed it.
			if(aggTimeFunctionResult==null){
				aggTimeFunctionResult = new AggTimeFunctionResult();
				aggTimeFunctionResult.setStartTime(startTime.getTime());
				aggTimeFunctionResult.setEndTime(endTime.getTime());
				aggTimeFunctionResult.setFrameKey(timeFrameKey);
				aggTimeFunctionResultsMap.put(id, aggTimeFunctionResult);
				// Attachment is skipped for an unknown parent id or a filtered-out frame key, but
				// the frame result still stays in aggTimeFunctionResultsMap.
				if(parent!=null && isTimeFrameInUsed(timeFrameKey)){
					parent.addFrameCaseResult(timeFrameKey, aggTimeFunctionResult);
				}
			}
			aggTimeFunctionResult.addFunctionResult(functionResult);
		}
		else{
			result.setStartTime(startTime.getTime());
			result.setEndTime(endTime.getTime());
			result.addFunctionResult(functionKey, value);
			result.setFrameKey(timeFrameKey);
			if(parent!=null && isTimeFrameInUsed(timeFrameKey)){
				parent.addFrameCaseResult(timeFrameKey, result);
			}
		}
		return result;
	}
	
	/**
	 * With defaultFrameKey "hour", only "hour" passes; with null or "", every key passes, null
	 * included.
	 */
	protected boolean isTimeFrameInUsed(String timeFrameKey){
		if(defaultFrameKey!=null && defaultFrameKey.length()>0){
			return defaultFrameKey.equals(timeFrameKey);
		}
		return true;
	}
	
    public LogBrowsingManager getLbm() {
        return lbm;
    }

    /**
     * Rewinds the new manager to its start; a null manager or a failure there is ignored.
     */
    public void setLbm(LogBrowsingManager lbm) {
        this.lbm = lbm;
        try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
    }
    public HashMap<String, AggFunctionResult> getAggFunctionResultsMap() {
        return aggFunctionResultsMap;
    }
    /**
     * Replaces the map in which the time-frame pass looks up parents, so frames can be attached to
     * results not built by this class.
     */
    public void setAggFunctionResultsMap(
            HashMap<String, AggFunctionResult> aggCaseResultsMap) {
        this.aggFunctionResultsMap = aggCaseResultsMap;
    }
	/**
	 * Afterwards both maps are null, so getAggCaseResultById throws and the map getter returns
	 * null.
	 */
	public void dispose() {
		if(lbm!=null){
			lbm.dispose();
		}
		if(dataLbm!=null){
			dataLbm.dispose();
		}
		this.aggFunctionResultsMap = null;
		this.aggTimeFunctionResultsMap = null;
	}
	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}
	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}
	public LogBrowsingManager getDataLbm() {
		return dataLbm;
	}
	public void setDataLbm(LogBrowsingManager dataLbm) {
		this.dataLbm = dataLbm;
	}
    
    
}
