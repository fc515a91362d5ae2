/*
 * Rebuilds similarity aggregation results from two record sources: resultsLbm gives one record per
 * bucket and lbm one record per bucket and time frame. getAggSimilarityResultsFromLbm parses the
 * bucket records into a map keyed by short key; loadTimeSimilarityResultsFromLbm then reads the
 * frame records, finds each bucket in that map and groups them into AggTimeSimilarityResult
 * frames, attaching frames and totals to the parent AggSimilarityResult registered under the
 * record's parent id. Both reads ask for leapSize records per page and stop once isCancel is set.
 */
package zalmerio.eye.reports.agg.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.similarity.admin.filters.SimilarityResultsBucketFilter;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.util.Configurator;

public class AggSimilarityResultBuilder {

	public static final String aggSimilarityResultsLbmId = "aggSimilarityResults";
	public static final String aggSimilarityTimeFramesLbmId = "aggSimilarityTimeFrames";
	protected static final int leapSize = 100;
	protected LogBrowsingManager lbm;
	protected LogBrowsingManager resultsLbm;
	/**
	 * Null until the bucket records are first read, which is how loading frames knows to read them
	 * first; a later record with the same short key replaces the earlier one.
	 */
	protected HashMap aggSimilarityResultsMap = null;
	/**
	 * Parent results by id; this class only reads it, so callers fill it through the getter or
	 * setter before frames are loaded, or no frame is attached.
	 */
	protected HashMap aggAllSimilarityResultsMap = new HashMap();
	/**
	 * Frames by bucket key, frame key and start time, kept across records so those sharing all
	 * three add to one frame.
	 */
	protected HashMap aggTimeSimilarityResultsMap = new HashMap();
	protected boolean isCancel = false;
	protected String defaultFrameKey;
	protected String mainColumnName = null;
	
	public AggSimilarityResultBuilder() {
		super();
	}

	/**
	 * Rewinds both sources; any failure, a null manager included, is swallowed.
	 */
	public AggSimilarityResultBuilder(LogBrowsingManager lbm,LogBrowsingManager resultsLbm) {
		this();
		this.lbm = lbm;
		this.resultsLbm = resultsLbm;
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			resultsLbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Starts a fresh map each call and reads until a page comes back empty or the run is
	 * cancelled. An exception from any record ends the read, and the map with the buckets parsed
	 * so far is still returned.
	 */
	public HashMap getAggSimilarityResultsFromLbm(){
		if (resultsLbm == null)
			return null;
		aggSimilarityResultsMap = new HashMap();
		try {
			resultsLbm.getLinearDataBuilder().getLinearDataSource().update();
			resultsLbm.getLinearDataBuilder().getLinearDataSource().goStart();
			resultsLbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = resultsLbm.getNextEntries(leapSize);
			int i =0;
			while (!isCancel && model.getRowCount() > 0) {
				updateFromModel(model);
				i+= model.getRowCount();
				model = resultsLbm.getNextEntries(leapSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aggSimilarityResultsMap;
	}
	
	public void updateFromModel(RecordsMaskTableModel model) {
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord) model.getRecordAt(i);
			getAggSimilarityResultFromRecord(record);
		}
	}
	
	/**
	 * The first field holds the whole line; its parts, split on "*;*" and trimmed, are class,
	 * short key, type, name, risk level, confidence level, similarity key and filters. The class
	 * "default" gives a plain SimilarityResultsBucket, otherwise Configurator creates the named
	 * class.
	 */
	protected SimilarityResultsBucket getAggSimilarityResultFromRecord(Record rec) {
		Object[] fields = rec.getAllFields();					
		SimilarityResultsBucket result = null;
		String fieldStr = (String)fields[0];
		if (fieldStr == null)
			return null;
		fieldStr = fieldStr.trim();
		String[] args = fieldStr.split("\\*;\\*");
		int i = 0;
		String cls = args[i++].trim();
		if ( cls == null )
			return null;		
		if (cls.equalsIgnoreCase("default"))
			result = new SimilarityResultsBucket();		
		else 
			result = (SimilarityResultsBucket) Configurator.createInstance(cls);
		if (result == null)
			return null;
		String key = args[i++].trim();
		String type = args[i++].trim();
		String name = args[i++].trim();
		String desc = null;
		String restDesc = null;
		// Splits off the description and, inside it, a rest after "[::]" and a leading
		// "[**column**] ", e.g. "Login@;@[**host**] failed[::]more" gives name "Login", main
		// column "host", description "failed" and rest "more".
		if (name.indexOf("@;@")!= -1) {
			int ind = name.indexOf("@;@");
			desc = name.substring(ind + 3);
			name = name.substring(0, ind);
			if (desc.indexOf("[::]") !=-1) {
				ind = desc.indexOf("[::]");
				restDesc = desc.substring(ind + 4);
				desc = desc.substring(0,ind);
				if (desc.startsWith("[**")) {
					ind = desc.indexOf("**] ");
					if (ind != -1 ) {
						mainColumnName = desc.substring(3,ind);
						desc = desc.substring(ind + 4);
					}					
				}
			}
			else  {// fallback!
				// Without "[::]" nothing else is split off; every "**" and " |" is removed from
				// the description.
				desc = desc.replaceAll("(\\*\\*)", "");
				desc = desc.replaceAll("( \\|)","");
			}
		}
		// risk level and confidence level are skipped
		i++;
		i++;
		String similarityKey = args[i++].trim();
		ArrayList filters = new ArrayList();
		// Filters come joined by "@;@"; those for which createFilter returns null are dropped.
		String filtersStr = args[i++].trim();
		if (filtersStr != null) {
			String[] filtersArr = filtersStr.split("@;@"); 
			for (int j = 0; j < filtersArr.length; j++) {
				SimilarityResultsBucketFilter filter = SimilarityResultsBucketFilter.createFilter(filtersArr[j]);
				if (filter != null)
					filters.add(filter);
			}
		} 
		result.setType(type);
		result.setShortKey(key);
		result.setName(name);
		result.setDescription(desc);
		result.setRestDescription(restDesc);
		result.setSimilarityKey(similarityKey);
		result.setFilters(filters);
		aggSimilarityResultsMap.put(key, result);
		return result;
	}
	
	public SimilarityResultsBucket getAggSimilarityResultByKey(String key) {
		return aggSimilarityResultsMap == null ? null: (SimilarityResultsBucket)aggSimilarityResultsMap.get(key);
	}

	/**
	 * Reads the bucket map first if it is still null, since frame records name buckets only by
	 * short key, then pages through lbm with the same handling of cancel and exceptions.
	 */
	public void loadTimeSimilarityResultsFromLbm(){
		if (lbm == null)
			return;
		if (aggSimilarityResultsMap == null) 
			getAggSimilarityResultsFromLbm();
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);
			int i =0;
			while (!isCancel && model.getRowCount() > 0) {
				updateTimeFramesFromModel(model);
				i+= model.getRowCount();
				model = lbm.getNextEntries(leapSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void updateTimeFramesFromModel(RecordsMaskTableModel model) {
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord) model.getRecordAt(i);
			getTimeSimilarityResultFromRecord(record);
		}
	}
	
	
	/**
	 * Fields are read by position: class key, parent id, start and end Date, frame key, total as
	 * text, two skipped fields, then the bucket's short key. A total that does not parse as a long
	 * throws and ends the whole load.
	 */
	protected AggTimeSimilarityResult getTimeSimilarityResultFromRecord(Record rec) {
		Object[] fields = rec.getAllFields();
		AggTimeSimilarityResult result  = null;
		int i = 0;
		String clsKey = (String)fields[i++];
		if (clsKey == null)
			return null;
		String cls = AggTimeSimilarityResult.getClassStringFromKey(clsKey);
		if (cls == null)
			cls = clsKey;
		result = (AggTimeSimilarityResult) Configurator.createInstance(cls);
		String parentId = (String)fields[i++];
		Date startTime = (Date)fields[i++];
		long startTimeLong = startTime == null ? 0 : startTime.getTime();
		Date endTime = (Date)fields[i++]; 
		String timeFrameKey = (String)fields[i++]; 
		String totalStr = (String)fields[i++]; 
		long total = Long.parseLong(totalStr);
		i++;
		i++;
		String key = (String)fields[i++];
		
		// "-" is handled as no bucket.
		if (key != null && key.equals("-"))
			key = null;
		AggSimilarityResult parent = (AggSimilarityResult) aggAllSimilarityResultsMap.get(parentId);
		SimilarityResultsBucket simResult = key == null ? null : getAggSimilarityResultByKey(key);
		// With a known bucket, the total is stored in a per-frame entry and, when the frame is in
		// use and the parent exists, added to the parent's entry for that bucket, created if
		// needed, so records with totals 3 and 4 raise it by 7. A frame is attached to the parent
		// only when first created, so it appears once however many records feed it.
		if (simResult != null) {
			AggSimilarityData similarityResult = new AggSimilarityData();				
			similarityResult.setSimilarityResult(simResult);
			similarityResult.setTotal(total);
			// Groups all records of one bucket, frame key and start time; for example key "k1" in
			// frame "f1" at 1000 ms gives "k1_f1_1000".
			String id = key + "_" + timeFrameKey + "_" + startTimeLong;
			AggTimeSimilarityResult aggTimeSimilarityResult = (AggTimeSimilarityResult) aggTimeSimilarityResultsMap.get(id);
			if (aggTimeSimilarityResult == null){
				aggTimeSimilarityResult = new AggTimeSimilarityResult();
				aggTimeSimilarityResult.setStartTime(startTime == null ? 0:startTime.getTime());
				aggTimeSimilarityResult.setEndTime(endTime == null ? 0:endTime.getTime());	
				aggTimeSimilarityResult.setFrameKey(timeFrameKey);
				aggTimeSimilarityResultsMap.put(id, aggTimeSimilarityResult);
				if (parent != null && isTimeFrameInUsed(timeFrameKey))
					parent.addFrameCaseResult(timeFrameKey, aggTimeSimilarityResult);
			}
			aggTimeSimilarityResult.addSimilarityResult(similarityResult);
			if (parent != null && isTimeFrameInUsed(timeFrameKey)) {
				AggSimilarityResult aggSimilarityResult = parent;
				AggSimilarityData data = aggSimilarityResult.getSimilarityResultByKey(key);
				if (data == null ) {
					data = new AggSimilarityData();
					data.setSimilarityResult(simResult);
					aggSimilarityResult.addSimilarityResult(data);
				}
				data.setTotal(data.getTotal() + total);	
			}
		} else {
			// Without a known bucket the instance Configurator created becomes the frame itself,
			// carrying the record's total.
			result.setStartTime(startTime == null ? 0:startTime.getTime());
			result.setEndTime(endTime == null ? 0:endTime.getTime());
			result.setTotal(total);	
			result.setFrameKey(timeFrameKey);	
			if (parent != null && isTimeFrameInUsed(timeFrameKey))
				parent.addFrameCaseResult(timeFrameKey, result);			
		}
		return result;
	}
	
	/**
	 * A non-empty default frame key limits attaching to that one frame, otherwise every frame
	 * counts; e.g. with default "day", records of frame "hour" are read but neither attached nor
	 * added to the parent's totals.
	 */
	protected boolean isTimeFrameInUsed(String timeFrameKey) {
		if (this.defaultFrameKey != null && this.defaultFrameKey.length() > 0)
			 return this.defaultFrameKey.equals(timeFrameKey);
		else 
			return true;
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	/**
	 * Rewinds the new source, ignoring any failure.
	 */
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
	}

	public void setResultsLbm(LogBrowsingManager resultsLbm) {
		this.resultsLbm = resultsLbm;
		try {
			this.resultsLbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}		
	}

	public HashMap getAggSimilarityResultsMap() {
		return aggSimilarityResultsMap;
	}

	public void setAggSimilarityResultsMap(HashMap aggSimilarityResultsMap) {
		this.aggSimilarityResultsMap = aggSimilarityResultsMap;
	}

	/**
	 * Releases both sources and clears the bucket and frame maps, keeping the parent map; the
	 * bucket lookup then returns null.
	 */
	public void dispose() {
		if (lbm != null)
			lbm.dispose();		
		if (resultsLbm != null)
			resultsLbm.dispose();		
		aggSimilarityResultsMap = null;
		aggTimeSimilarityResultsMap = null;
		
	}

	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}

	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}

	public HashMap getAggAllSimilarityResultsMap() {
		return aggAllSimilarityResultsMap;
	}

	public void setAggAllSimilarityResultsMap(HashMap aggAllSimilarityResultsMap) {
		this.aggAllSimilarityResultsMap = aggAllSimilarityResultsMap;
	}
	
	public AggSimilarityResult getAggSimilarityResultById(String id) {
		return (AggSimilarityResult)aggAllSimilarityResultsMap.get(id);
	}

	public String getMainColumnName() {
		return mainColumnName;
	}

	public void setMainColumnName(String mainColumnName) {
		this.mainColumnName = mainColumnName;
	}

}
