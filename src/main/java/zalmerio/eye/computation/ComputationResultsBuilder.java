/*
 * Rebuilds a tree of ComputationResults from stored computation executions of one log or one host,
 * and hands the finished tree to a parent result and a shared list. run() picks the target, splits
 * the query's time range into an aggregated middle and unaggregated edge pieces, and calls load()
 * for each piece. load() walks every stored execution, calls reset(), and either reads serialized
 * data or passes this builder to ComputationResults.loadData, after which the root is read back
 * from compResultsMap. Records are linked to parents through "type-id" keys, and per-execution
 * roots are combined with mergeResults. compResultsMap, rootId and bytes are instance state, so
 * one builder serves one load at a time, and reset() must come before each execution.
 */
package zalmerio.eye.computation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.impl.HostExecutionHelper;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.computation.impl.SubjectComputationResults;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * Runs as a ResourceConsumer job through run(); stop and updateResourceConsumptionInfo do nothing.
 */
public class ComputationResultsBuilder implements ResourceConsumer {

	/**
	 * Ids passed to SiteManagment.getLogBrowserManager in load(): the first for regular result
	 * records, the second for over-time records.
	 */
	public static final String compResultsLbmId = "computationResults";
	public static final String compResultsOverTimeLbmId = "computationResultsOverTime";
	
	/**
	 * Together with the suffix below, these name the per-execution file read by
	 * loadComputationExecutionResults; id "x" resolves to computationExecutions/xSer.gz under the
	 * entity's base directory.
	 */
	public static final String COMPUTATION_EXECUTIONS_SERIALIZED_RESULTS_DIR = "computationExecutions";
	public static final String COMPUTATION_EXECUTIONS_SERIALIZED_RESULTS_SUFFIX = "Ser.gz";
	
	/**
	 * Number of records requested per getNextEntries page in getComputationResultsFromLbm.
	 */
	protected static final int leapSize = 1000;
	protected LogBrowsingManager lbm;
	protected ComputationsResultFilter filter;

	/**
	 * Maps "type-id" to ComputationResults; a second result with the same key replaces the first,
	 * and a parent must already be here when a child record arrives or the child stays unattached.
	 */
	protected HashMap compResultsMap = new HashMap();

	/**
	 * Checked between pages and between records so a load can stop early; reset() clears it.
	 */
	protected boolean isCancel = false;

	/**
	 * Key into compResultsMap of the top result; taken from the first record read, or given
	 * through setRoot/setRootId.
	 */
	protected String rootId = null;
	
	/**
	 * Receives the finished result as a member in run(), and has its steps raised to match it.
	 */
	protected MultiComputationResults parentResults;
	protected ReportRuntimeQuery query;
	protected String logId;
	protected String hostId;
	protected String groupId;
	protected ComputationResults results;
	/**
	 * Shared collector of finished results; additions synchronize on the list itself.
	 */
	protected List resultsList;

	/**
	 * Type name to class name for buildComputationResults; any type not listed falls back to
	 * MultiComputationResults.
	 */
	protected static final HashMap compResultsTypesMap = new HashMap();
	protected static final Logger log = Logger.getLogger(ComputationResultsBuilder.class);
	
	static {
		compResultsTypesMap.put("Subject", SubjectComputationResults.class.getName());
	}

	public ComputationResultsBuilder() {
	}

	/**
	 * Rewinds the data source so the first getNextEntries call starts at the beginning; any
	 * exception from the rewind is ignored.
	 */
	public ComputationResultsBuilder(LogBrowsingManager lbm) {
		this();
		this.lbm = lbm;
		
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
	}

	/**
	 * Refreshes and rewinds the data source, then reads it in pages of leapSize records until a
	 * page comes back empty; 2500 records arrive as pages of 1000, 1000 and 500, then an empty
	 * page ends the loop. Returns the root result, or null with no lbm, no root or a root missing
	 * from the map.
	 */
	public ComputationResults getComputationResultsFromLbm() {
		if(lbm == null)
			return null;
		
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			// The view mode value is passed through unchanged.
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);
	
			// The first record of the first page names the root, unless setRoot or setRootId
			// already set one; it is built here and built again when updateFromModel reads row 0,
			// so the map ends up holding the second instance.
			if (rootId == null && model.getRowCount() > 0) {
				Record rec = model.getRecordAt(0);
				ComputationResults compResults = getComputationResultsFromRecord(rec);
				if (compResults != null)
					rootId = compResults.getType() + "-" + compResults.getId();
			}
			int i = 0;
			while (!isCancel && model.getRowCount() > 0) {
				updateFromModel(model);
				i += model.getRowCount();
	
				model = lbm.getNextEntries(leapSize);
			}
		} catch (Exception e) {
			log.error("Failed to load computation results for "+lbm.getName(), e);
		}
	
		ComputationResults result = null;
		if (rootId != null) {
			result = (ComputationResults) compResultsMap.get(rootId);
			// Log roots get their totals refreshed from the fixed aggregate entries ("Filter-all"
			// and the like) collected while reading.
			if(result != null && result instanceof LogComputationResults){
				updateFromAllTotalComputationResults((LogComputationResults) result);
			}
		}
		return result;
	}


	/**
	 * Looks up the current root without reading anything; null until a root id is set and its
	 * entry is in the map.
	 */
	public ComputationResults getRootComputationResults() {
		ComputationResults result = null;
		if (rootId != null) {
			result = (ComputationResults) compResultsMap.get(rootId);
		}
		return result;
	}

	/**
	 * Every row must be a LogRecord, or the cast throws ClassCastException; rows are handled in
	 * order so parents read earlier can take their children.
	 */
	public void updateFromModel(RecordsMaskTableModel model) {
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord) model.getRecordAt(i);
			getComputationResultsFromRecord(record);
		}
	}

	/**
	 * Registers under "type-id"; null is ignored.
	 */
	public void addComputationResults(ComputationResults compResults) {
		if(compResults != null)
			compResultsMap.put(compResults.getType() + "-"+ compResults.getId(), compResults);
	}

	/**
	 * Registers the result and makes it the root, so getComputationResultsFromLbm keeps it instead
	 * of the first record.
	 */
	public void setRoot(ComputationResults compResults) {
		if(compResults != null){
			addComputationResults(compResults);
			setRootId( compResults.getType() + "-"+ compResults.getId());
		}
	}

	
	/**
	 * Keeps the bytes of the last hex payload decoded by getComputationResultsFromRecord.
	 */
	byte [] bytes = null;
	/**
	 * Turns one stored record into a ComputationResults and links it into the tree. Field layout:
	 * 0 class key, 1 type, 2 id, 3 name, 4 parent type, 5 parent id, 6 steps, 7 start date, 8 end
	 * date, 9 saved-data flag, 10 total, 11 filtered totals, 13 payload, 15 extra data. Fields 12
	 * and 14 are not read.
	 */
	protected ComputationResults getComputationResultsFromRecord(Record rec) {

		Object[] fields = rec.getAllFields();
		ComputationResults result = null;
		
		String clsKey = (String) fields[0];
		// A record without a class key yields null and is neither built nor registered.
		if(clsKey == null)
			return null;
		// The key is translated to a class name; when no translation exists the key is used
		// directly as the class name.
		String cls = ComputationResults.getClassStringFromKey(clsKey);
		if(cls == null)
			cls = clsKey;
		
		result = (ComputationResults)Configurator.createInstance(cls);
		
		String type = (String)fields[1];
		if(type != null)
			type = type.intern();
		String id = (String) fields[2];
		String name = (String) fields[3];
		String parentType = (String)fields[4];
		if(parentType != null)
			parentType = parentType.intern();
		String parentId = (String)fields[5];
		String stepsStr = (String)fields[6];
		// Long.parseLong throws NumberFormatException on a null or non-numeric value, and the
		// exception leaves this method unhandled.
		long steps = Long.parseLong(stepsStr);
		// a record with zero steps holds an over-time result
		boolean isOverTimeResult = steps == 0;
		Date startTime = (Date)fields[7];
		Date endTime = (Date)fields[8];
		String savedDataStr = (String)fields[9];
		boolean savedData = savedDataStr != null && savedDataStr.equals("true");
		String totalStr = (String)fields[10];
		long total = Long.parseLong(totalStr);
		String totalFilteredStr = (String)fields[11];
	
		// the filtered total may also carry knowledge, analytics and anomaly totals, separated by ':'
		String totalKnowledgeStr = null;
		String totalAnalyticsStr = null;
		String totalAnomalyStr = null;
		// Example: "120:30:5:2" gives filtered 120, knowledge 30, analytics 5, anomaly 2; "120:30"
		// gives filtered 120, knowledge 30 and zero for the rest; "120" leaves all three extra
		// totals at zero.
		if(totalFilteredStr != null && totalFilteredStr.indexOf(":") != -1){
			String [] parts = totalFilteredStr.split(":");
			if(parts != null){
				if(parts.length >= 2){
					totalFilteredStr = parts[0];
					totalKnowledgeStr = parts[1];
				}
				if(parts.length >= 3){
					totalAnalyticsStr = parts[2];
				}
				if(parts.length == 4){
					totalAnomalyStr = parts[3];
				}
			}
		}
		long totalFiltered = Long.parseLong(totalFilteredStr);
		long totalKnowledge = totalKnowledgeStr != null ? Long.parseLong(totalKnowledgeStr) : 0;
		long totalAnalytics = totalAnalyticsStr != null ? Long.parseLong(totalAnalyticsStr) : 0;
		long totalAnomaly = totalAnomalyStr != null ? Long.parseLong(totalAnomalyStr) : 0;
		
		String resultsXML = (String)fields[13];

		ComputationResult compResult = null;
		Element dataElement = null;
		// An empty payload or "-" means none; otherwise text that does not start with '<' is hex
		// of a Java-serialized ComputationResult and text that does is XML. Decode or parse
		// failures are printed and the result is built without a payload.
		if(resultsXML != null && resultsXML.length() > 0 && !resultsXML.equals("-")){
			
			if(!resultsXML.startsWith("<")){
				try {
					bytes = ZalmerioUtil.hexToByteArray(resultsXML);
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					ObjectInputStream ois = new ObjectInputStream(bais);
					compResult = (ComputationResult)ois.readObject();
					if(compResult != null)
						compResult.postReadSerializable();
					bais.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}else if(resultsXML != null && resultsXML.length() > 0 && !resultsXML.equals("-")){
				try {
					dataElement = XMLUtil.parseString(resultsXML, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String extraData = (String)fields[15];

		
		result.setType(type);
		result.setId(id);
		result.setName(name);
		result.setSteps(steps);
		if(startTime != null)
			result.setStartTime(startTime.getTime());
		if(endTime != null)
			result.setEndTime(endTime.getTime());
		result.setSavedData(savedData);
		result.setTotal(total);
		result.setTotalFiltered(totalFiltered);
		result.setTotalKnowledgeEvents(totalKnowledge);
		result.setTotalAnalyticsEvents(totalAnalytics);
		result.setTotalAnomalyEvents(totalAnomaly);
		// Problems start equal to the record's total.
		result.setTotalProblems(total);
		// A serialized payload wins over XML; only one of the two can be set here anyway.
		if(compResult != null)
			result.addComputationResult(compResult);
		else if(dataElement != null)
			result.setDataConfiguration(dataElement);
			
		if(extraData != null && extraData.length() > 0 && !extraData.equals("-"))
			result.setExtraData(extraData);
		
		ComputationResults parent = null;
		// Regular results (non-zero steps) are registered and attached to the parent found under
		// "parentType-parentId". Under a log parent, the six aggregate ids are stored but not
		// added as members or top results; updateFromAllTotalComputationResults uses them later.
		if(!isOverTimeResult){
			compResultsMap.put(type + "-" +id, result);
			parent = (ComputationResults)compResultsMap.get(parentType + "-" +parentId);
			if(parent instanceof LogComputationResults){
				LogComputationResults logCompResults = (LogComputationResults) parent;
				boolean isDailyAll = id.equals("all");
				boolean isAllEvents = id.equals("allEvents");
				boolean isAllFilterEvents = id.equals("allFilterEvents");
				boolean isAllKnowledgeEvents = id.equals("allKnowledgeEvents");
				boolean isAllAnalyticsEvents = id.equals("allAnalyticsEvents");
				boolean isAllAnomalyEvents = id.equals("allAnomalyEvents");
				
				if(!isDailyAll && !isAllEvents && !isAllFilterEvents && !isAllKnowledgeEvents && !isAllAnalyticsEvents && !isAllAnomalyEvents){
					logCompResults.addMemeberResult(result);
					logCompResults.addTopResult(result.createTopComputationResult());
				}
			}else{
				if(parent != null && parent instanceof MultiComputationResults){
					((MultiComputationResults)parent).addMemeberResult(result);
				}
			}
		}else{
			parent = (ComputationResults)compResultsMap.get(type + "-" +id);
			if(parent == null)
				parent = (ComputationResults)compResultsMap.get(rootId);
			if(parent != null){
				parent.addComutationResultsOverTime(result);
			}
		}

		return result;
	}
	
	/**
	 * Folds the event, knowledge, analytics and anomaly aggregate entries into "Filter-all", then
	 * copies "Filter-all" totals onto the log result. Nothing changes when "Filter-all" is absent;
	 * "Filter-allFilterEvents" stands in when "Filter-allEvents" is missing.
	 */
	protected void updateFromAllTotalComputationResults(LogComputationResults logResults){
		ComputationResults all = (ComputationResults) compResultsMap.get("Filter-all");
		ComputationResults allEvents = (ComputationResults) compResultsMap.get("Filter-allEvents");
		if(allEvents == null)
			allEvents = (ComputationResults) compResultsMap.get("Filter-allFilterEvents");
		ComputationResults allKnowledgeEvents = (ComputationResults) compResultsMap.get("knowledge-allKnowledgeEvents");
		ComputationResults allAnalyticsEvents = (ComputationResults) compResultsMap.get("Analytics-allAnalyticsEvents");
		ComputationResults allAnomalyEvents = (ComputationResults) compResultsMap.get("Anomaly-allAnomalyEvents");
		
		if(all != null){
			if(allEvents != null){
				LogComputationUnit.updateAllResultWithAllEvents(all, allEvents);
			}
			if(allKnowledgeEvents != null){
				LogComputationUnit.updateAllResultWithAllKnowledgeEvents(all, allKnowledgeEvents);
			}
			if(allAnalyticsEvents != null){
				LogComputationUnit.updateAllResultWithAllAnalyticsEvents(all, allAnalyticsEvents);
			}
			if(allAnomalyEvents != null){
				LogComputationUnit.updateAllResultWithAllAnomalyEvents(all, allAnomalyEvents);
			}		
			LogComputationUnit.updateLogComputationResultsFromAllTotal(logResults, all);
		}	
	}
	
	
	/**
	 * Creates the result for "type-id" on the first call; later calls for the same key widen its
	 * time span and add to its totals. Example: an entry spanning 10:00–11:00 with total 5, called
	 * with 10:30–12:00 and total 3, ends up 10:00–12:00 with total 8. Name and steps from later
	 * calls are ignored, and startTime and endTime must not be null.
	 */
	protected ComputationResults buildComputationResults(String type, String id, String name, long steps, 
			Date startTime, Date endTime, long total, long totalFiltered, long totalKnowledge, long totalAnalytics, long totalAnomaly, ComputationResults parent){
		ComputationResults result = (ComputationResults) compResultsMap.get(type + "-" + id);
		if(result == null){
			String cls = (String)compResultsTypesMap.get(type);
			if(cls != null)
				result = (ComputationResults)Configurator.createInstance(cls);
			if(result == null)
				result = new MultiComputationResults();
			result.setType(type);
			result.setId(id);
			result.setName(name);
			result.setSteps(steps);
			result.setStartTime(startTime.getTime());
			result.setEndTime(endTime.getTime());
			result.setSavedData(false);
			result.setTotal(total);
			result.setTotalFiltered(totalFiltered);
			result.setTotalKnowledgeEvents(totalKnowledge);
			result.setTotalAnalyticsEvents(totalAnalytics);
			result.setTotalAnomalyEvents(totalAnomaly);
			result.setTotalProblems(total);

			compResultsMap.put(type + "-" +id, result);

			// Parents are linked only on creation, so a later call with a different parent does
			// not move the result.
			if(parent instanceof LogComputationResults){
				LogComputationResults logCompResults = (LogComputationResults) parent;
				logCompResults.addMemeberResult(result);
			}else{
				if(parent != null && parent instanceof MultiComputationResults){
					((MultiComputationResults)parent).addMemeberResult(result);
				}
			}
		}else{
			if(startTime.getTime() < result.getStartTime())
				result.setStartTime(startTime.getTime());
			if(endTime.getTime() > result.getEndTime())
				result.setEndTime(endTime.getTime());
			result.setTotal(result.getTotal() + total);
			result.setTotalFiltered(result.getTotalFiltered() + totalFiltered);
			result.setTotalKnowledgeEvents(result.getTotalKnowledgeEvents() + totalKnowledge);
			result.setTotalAnalyticsEvents(result.getTotalAnalyticsEvents() + totalAnalytics);
			result.setTotalAnomalyEvents(result.getTotalAnomalyEvents() + totalAnomaly);
		}

		return result;
	}
	
	protected LogBrowsingManager getLbm() {
		return lbm;
	}

	/**
	 * Rewinds the new manager's data source the same way as the constructor; lbm must not be null.
	 */
	protected void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception e) {
		}
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	/**
	 * Disposes the browsing manager owned by this builder and drops it and the filter.
	 */
	public void dispose(){
		if(lbm != null)
			lbm.dispose();
		lbm = null;
		filter = null;
	}
	
	
	/**
	 * Replaces the map rather than clearing it, so results already handed out keep their own
	 * references.
	 */
	protected void reset(){
		compResultsMap = new HashMap();
		isCancel = false;
		rootId = null;
		results = null;
	}
	
	/**
	 * Needs query plus logId or hostId; with logId set, hostId is ignored. Returns without
	 * publishing when there is no query, when the log is unknown or not used in the dashboard, or
	 * when a log has no execution info.
	 */
	public void run(ResourceConsumptionInfo info) throws Exception{
		if(query == null)
			return;
		
		ModuleMember mm = null;
		HostInfo host = null;
		if(logId != null){
			try {
				mm = SiteManagment.getInstance().getModuleMember(logId);
			} catch (IOException e) {
			}
		}else if(hostId != null){
			host = HostsManager.getInstance().getHostInfo(hostId);
		}
		// A host is accepted without the dashboard check that applies to logs.
		if((mm == null || !mm.isUseInDashboard()) && host == null){
			return;
		}

		String group = getGroupId();
		if(group == null)
			group = "cpu";
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		long step = query.getSteps();
		// The aggregation level follows the query step; query type 2 always reads unaggregated
		// data.
		String aggType = ComputationExecutionManager.getAggTypeByTimeInterval(step);
		if(query.getType() == 2)
			aggType = null;
		
		// Each bound is aligned to its aggregation interval. When an aligned interval begins
		// before the bound, that edge piece is cut off into its own cloned query with a finer
		// step, and the main date filter is narrowed to the aligned part.
		long [] intervalStart = ComputationExecutionManager.getAggStartEndTimes(query.getStartTime(), query.getStartTime(), aggType, true);
		long [] intervalEnd = ComputationExecutionManager.getAggStartEndTimes(query.getEndTime(), query.getEndTime(), aggType, true);
		long start = query.getStartTime();
		long end = query.getEndTime();
		
		ReportRuntimeQuery qStart = null;
		ReportRuntimeQuery qEnd = null;
		String aggTypeStart = null;
		String aggTypeEnd = null;
		DateFilter df = query.getDateFilter();
		boolean truncate = false;
		boolean createEmptyResult = false;
		StringFilter stringFilter = query.getStringFilter();
		if(query instanceof HealthReportRuntimeQuery){
			HealthReportRuntimeQuery healthQuery = (HealthReportRuntimeQuery)query;
			truncate = healthQuery.isTruncate();
			createEmptyResult = healthQuery.isCreateEmptyResult();
		}
		
		if(df != null){
			if(intervalStart != null && intervalStart.length == 2 && intervalStart[0] < start){
				long stepStart = ComputationExecutionManager.getStepByStartAndEndTime(intervalStart[0], start);
				aggTypeStart = ComputationExecutionManager.getAggTypeByTimeInterval(stepStart);
				// The filter changed here and below is the one returned by query.getDateFilter(),
				// so the main range shrinks on that filter object.
				qStart = (ReportRuntimeQuery)query.clone();
				DateFilter dfStart = qStart.getDateFilter();
				dfStart.setMaxDate(new Date(intervalStart[1]));
				qStart.setSteps(stepStart);
				
				df.setMinDate(new Date(intervalStart[1]));
			}
			if(intervalEnd != null && intervalEnd.length == 2 && intervalEnd[0] < end){
				long stepEnd = ComputationExecutionManager.getStepByStartAndEndTime(intervalEnd[0], end);
				aggTypeEnd = ComputationExecutionManager.getAggTypeByTimeInterval(stepEnd);
				qEnd = (ReportRuntimeQuery)query.clone();
				DateFilter dfEnd = qEnd.getDateFilter();
				dfEnd.setMinDate(new Date(intervalEnd[0]));
				qEnd.setSteps(stepEnd);
				
				df.setMaxDate(new Date(intervalEnd[0]));
			}
		}

		String entId = (logId == null) ? hostId : logId;

		// Reads unaggregated execution info first; it becomes the info attached to the final
		// result. Hosts use HostExecutionHelper and their group.
		ComputationExecutionQuery execQuery = createComputationExecutionQuery(null);
		if(hostId != null){
			execQuery.setGroup(group);
		}
		ExecutionInfo logExecutionInfo = (logId != null) ? compExecMgr.getExecutionInfo(execQuery) : HostExecutionHelper.getExecutionInfo(execQuery);
		
		execQuery.setAggType(aggType);
		ExecutionInfo executionInfo = compExecMgr.getExecutionInfo(execQuery);
		// When no aggregated executions exist, the main range falls back to the unaggregated ones.
		if(executionInfo == null && aggType != null){
			executionInfo = logExecutionInfo;
			aggType = null;
		}
		// Hosts go on without execution info here because load() checks each group on its own.
		if(hostId == null && executionInfo == null){
			return;
		}
		
		long startTime = query.getStartTime();
		// load() receives end minus one millisecond, the same as the edge loads below.
		long endTime = query.getEndTime() - 1;

		boolean loadOverTimeData = true;
		if(query instanceof HealthReportRuntimeQuery)
			loadOverTimeData = ((HealthReportRuntimeQuery)query).isLoadOverTimeData();
		// Over-time results are updated inside load() only when the range was not split; otherwise
		// they are updated once after the pieces are merged.
		boolean updateOverTimeResults = qStart == null && qEnd == null;
		ComputationResults logResults = load(startTime, endTime, aggType, loadOverTimeData, truncate, updateOverTimeResults, stringFilter);
		if(query instanceof HealthReportRuntimeQuery){
			String computationExecutionId = ((HealthReportRuntimeQuery)query).getComputationExecutionId();
			// A computation execution id means load() returned one serialized execution, which is
			// published as is, without edge pieces or any post-processing.
			if(computationExecutionId != null && computationExecutionId.length() > 0){
				if(logResults != null){
					results = logResults;
					if (resultsList != null && results != null) {
						synchronized (resultsList) {
							resultsList.add(results);
						}
					}
				}
				return;
			}
		}

		// Each edge piece uses its own aggregation type and is merged into the main result, or
		// stands alone if the main range found nothing.
		if(qStart != null){
			ComputationResults tmp = load(qStart.getStartTime(), qStart.getEndTime() - 1, aggTypeStart, loadOverTimeData, truncate, false, stringFilter);
			if(tmp != null){
				if(logResults != null)
					logResults = logResults.mergeResults(new ComputationResults[]{tmp});
				else
					logResults = tmp;
			}
		}
		if(qEnd != null){
			ComputationResults tmp = load(qEnd.getStartTime(), qEnd.getEndTime() - 1, aggTypeEnd, loadOverTimeData, truncate, false, stringFilter);
			if(tmp != null){
				if(logResults != null)
					logResults = logResults.mergeResults(new ComputationResults[]{tmp});
				else
					logResults = tmp;
			}
		}
		
		boolean isEmpty = false;
		// With no data at all, an empty Log or Host result covering the query span is published
		// only when the health query asks for one.
		if(logResults == null){
			if(!createEmptyResult)
				return;
			logResults = (logId != null) ? new ComputationResults() : new MultiHostComputationResults();
			logResults.setId(entId);
			if(mm != null)
				logResults.setName(mm.getName());
			else if(host != null)
				logResults.setName(host.getName());
			logResults.setStartTime(start);
			logResults.setEndTime(end);
			logResults.setSteps(step);
			logResults.setType( (logId != null) ? "Log" : "Host");
			isEmpty = true;
		}else{
			if(!updateOverTimeResults){
				logResults.setDeepStartTime(start);
				logResults.setDeepEndTime(end);
				logResults.updateResultsOverTime(step);
			}
		}

		if(logResults != null){
			logResults.setExecutionInfo(logExecutionInfo);
			if(query instanceof HealthReportRuntimeQuery){
				// Truncation copies totals into a plain ComputationResults; otherwise, with
				// over-time data, the result is cropped to the query span.
				if(truncate){
					ComputationResults compResults = new ComputationResults();
					compResults.updateFromComputationResults(logResults);
					logResults = compResults;
				}else if(loadOverTimeData && !isEmpty){
					logResults = logResults.getResultsByTime(start, end);
				}
			}
			if(parentResults != null){
				parentResults.addMemeberResult(logResults);
				// The parent's step grows to its coarsest member's step.
				if(parentResults.getSteps() < logResults.getSteps())
					parentResults.setSynchronizedSteps(logResults.getSteps());
			}
			results = logResults;
			// Other users of resultsList must synchronize on the same list object.
			if (resultsList != null && results != null) {
				synchronized (resultsList) {
					resultsList.add(results);
				}
			}
		}
	}

	
	protected ComputationExecutionQuery createComputationExecutionQuery(String aggType){
		return createComputationExecutionQuery(aggType, null, query.getType());
	}
	
	/**
	 * Builds the execution query with target type "Log" when logId is set and "Host" otherwise;
	 * the group is applied only to hosts.
	 */
	protected ComputationExecutionQuery createComputationExecutionQuery(
			String aggType, String group, int queryType){
		String entId = (logId == null) ? hostId : logId;
		ComputationExecutionQuery execQuery = new ComputationExecutionQuery(queryType, (logId != null) ? "Log" : "Host",
				entId, aggType);
		if(hostId != null && group != null)
			execQuery.setGroup(group);
		return execQuery;
	}
	
	protected ComputationResults load(long startTime, long endTime, String aggType){
		return load(startTime, endTime, aggType, true, false, false, null);
	}

	/**
	 * For a host, loads each enabled group separately and gathers the non-null ones under a
	 * MultiHostComputationResults whose steps and times come from the first group that returned
	 * data. Returns null when no group has data or the base directory is missing.
	 */
	protected ComputationResults load(long startTime, long endTime, String aggType, boolean loadOverTimeData, boolean truncate, boolean updateResultsOverTime, StringFilter stringFilter){
		if(hostId != null){
			String [] groups = getHostGroups(aggType);
			MultiHostComputationResults multiHostCompResult = null;
			ComputationResults tmp = null;
			for(int i=0; groups != null && i < groups.length; i++){
				tmp = load(startTime, endTime, aggType, loadOverTimeData, truncate, updateResultsOverTime, stringFilter, groups[i]);
				if(tmp != null){
					if(multiHostCompResult == null){
						multiHostCompResult = new MultiHostComputationResults();
						multiHostCompResult.setId(hostId);
						multiHostCompResult.setName(hostId);
						multiHostCompResult.setType("Host");
						multiHostCompResult.setSteps(tmp.getSteps());
						multiHostCompResult.setStartTime(tmp.getStartTime());
						multiHostCompResult.setEndTime(tmp.getEndTime());
					}
					multiHostCompResult.addMemeberResult(tmp);
				}
			}
			if(multiHostCompResult != null)
				multiHostCompResult.updateData();
			return multiHostCompResult;
		}
		
		return load(startTime, endTime, aggType, loadOverTimeData, truncate, updateResultsOverTime, stringFilter, null);
	}
	
	/**
	 * Group names are the subdirectory names under the host's base directory; a group is kept only
	 * if it has an enabled measurement configuration. Returns null without a base directory and an
	 * empty array when nothing qualifies.
	 */
	protected String [] getHostGroups(String aggType){
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionQuery execQuery =
			createComputationExecutionQuery(null, null, -1 /*the query type is not needed - get the base dir*/);
		File baseDir = compExecMgr.getBaseDir(execQuery);
		HostsManager hostsMgr = HostsManager.getInstance();
		if(baseDir != null){
			File [] dirs = baseDir.listFiles(new FileFilter(){
				public boolean accept(File pathname) {
					if(pathname != null && pathname.isDirectory() && pathname.exists())
						return true;
					return false;
				}
			});
			List groups = new LinkedList();
			if(dirs != null){
				for(int i=0; i < dirs.length; i++){
					String group = dirs[i].getName();
					HostMeasurementConfiguration hostMeasurementConf =
						hostsMgr.getHostMeasurementConfiguration(hostId, group);
					if(hostMeasurementConf != null && hostMeasurementConf.isEnabled())
						groups.add(group);
				}
			}
			return (String [])groups.toArray(new String[groups.size()]);
		}
		return null;
	}
	
	/**
	 * Loads one log, or one host group, over [startTime, endTime]. Execution info for the given
	 * aggType must exist even for the single serialized execution path below.
	 */
	protected ComputationResults load(long startTime, long endTime, String aggType,
			boolean loadOverTimeData, boolean truncate, boolean updateResultsOverTime, StringFilter stringFilter, String group){
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		String entId = (logId == null) ? hostId : logId;
		ComputationExecutionQuery execQuery =
			createComputationExecutionQuery(aggType, group, query.getType());
		ExecutionInfo executionInfo = compExecMgr.getExecutionInfo(execQuery);
		if(executionInfo == null){
			return null;
		}
		ExecutionResult [] execResults = (ExecutionResult [])null;
		String computationExecutionId = null;
		if(query instanceof HealthReportRuntimeQuery){
			computationExecutionId = ((HealthReportRuntimeQuery)query).getComputationExecutionId();
		}
		// A requested computation execution is read from its serialized file under the
		// unaggregated base directory, and the time range is not used.
		if(computationExecutionId != null && computationExecutionId.length() > 0){
			ComputationExecutionQuery tmpQuery = createComputationExecutionQuery(null, group, query.getType());
			File logComputationBaseDir = compExecMgr.getBaseDir(tmpQuery);
			return loadComputationExecutionResults(logComputationBaseDir, computationExecutionId);
		}
		
		execResults = executionInfo.getExecutionResultsByTime(startTime, endTime);
		if(execResults == null || execResults.length == 0){
			return null;
		}
		ExecutionResult execResult = null;
		String executionId = null;
		ComputationResults logResults = null;
		ComputationResults tmp = null;
		
		SiteManagment mgmt = SiteManagment.getInstance();
		
		// Each execution is built from a cleared map and root, so only its own records link
		// together; its root is then merged into logResults.
		for(int i=0; i < execResults.length; i++){
			tmp = null;
			reset();
			execResult = execResults[i];
			executionId = execResult.getExecutionId();
			File logComputationBaseDir = compExecMgr.getBaseDir(execQuery);
			File logBaseFile = new File(logComputationBaseDir, executionId);
			if(logBaseFile.exists()){
				// The filter is cloned so per-execution start and end defaults never change
				// this.filter; a time of zero or less counts as unset.
				ComputationsResultFilter resultFilter = null;
				if(filter != null){
					resultFilter = (ComputationsResultFilter)this.filter.clone();
				}else{
					resultFilter = new ComputationsResultFilter();
				}
				
				if(resultFilter.getStartTime() <= 0)
					resultFilter.setStartTime(startTime);
				if(resultFilter.getEndTime() <= 0)
					resultFilter.setEndTime(endTime);
				
				resultFilter.setStringFilter(stringFilter);
				
				// Truncated loads without a string filter try the serialized data first; a failure
				// is logged, computationResultsSer.gz is deleted, and the records are read
				// instead.
				if(truncate && stringFilter == null){
					try{
						tmp = ComputationResults.loadSerializedData(logBaseFile, resultFilter);
					}catch(Throwable e){
						log.error("Failed to load serialized computation results data for  "+entId, e);
						File serializedFile = new File(logBaseFile, "computationResultsSer.gz");
						try {
							FileUtil.deleteFile(serializedFile);
						} catch (IOException e1) {
							log.error("Failed to remove serialized computation results file "+serializedFile.getAbsolutePath(), e1);
						}
					}
				}
				
				LogBrowsingManager resultsLbm = null;
				LogBrowsingManager resultsLbmOverTime = null;

				if(tmp == null){
					if(resultsLbm == null){
						try {
							resultsLbm = mgmt.getLogBrowserManager(compResultsLbmId);
						} catch (Exception e) {
							log.error("Failed to load computation results builder log browsing manager", e);
						}
					}
					ComputationResults.loadData(logBaseFile, this, resultFilter, resultsLbm);
					if(loadOverTimeData){
						if(resultsLbmOverTime == null){
							try {
								resultsLbmOverTime = mgmt.getLogBrowserManager(compResultsOverTimeLbmId);
							} catch (Exception e) {
								log.error("Failed to load computation results builder log browsing manager", e);
							}
						}
						ComputationResults.loadOverTimeData(logBaseFile, this, resultFilter, resultsLbmOverTime);
					}
					// loadData and loadOverTimeData fill compResultsMap through this builder, so
					// the root is taken from the map afterwards.
					tmp = getRootComputationResults();
					if(tmp != null && truncate){
						// With a string filter, problems are recomputed from the filtered members
						// during updateData; the flag is reset afterwards and the totals are
						// copied into a plain result.
						if(stringFilter != null && tmp instanceof LogComputationResults)
							((LogComputationResults)tmp).setUpdateProblemsFromMembers(true);
						tmp.updateData();
						if(stringFilter != null && tmp instanceof LogComputationResults)
							((LogComputationResults)tmp).setUpdateProblemsFromMembers(false);
						ComputationResults compResults = new ComputationResults();
						compResults.updateFromComputationResults(tmp);
						tmp = compResults;
					}
				}

				// Results without an id are skipped, even when other executions merge.
				if(tmp != null && tmp.getId() != null){
					if(logResults == null)
						logResults = tmp;
					else
						logResults = logResults.mergeResults(new ComputationResults [] {tmp});
				}
			}
		}

		if(logResults != null){
			logResults.updateData();
			logResults.setDeepStartTime(startTime);
			logResults.setDeepEndTime(endTime);
			// Over-time data is regrouped to the query's step when a string filter applies, or
			// when the query step is larger than the loaded one (for example 60 against 10) and
			// the caller asked for the update.
			if ((query != null && stringFilter != null) || 
					(logResults != null && query.getSteps() > logResults.getSteps() && loadOverTimeData && updateResultsOverTime)) {
				logResults.updateResultsOverTime(query.getSteps());
			}

			String name = logResults.getName();
			// Ids ending in "_STORAGE" get " (Storage)" added to the display name.
			if(logResults.getId().endsWith("_STORAGE"))
				name += " (Storage)";
			logResults.setName(name);
		}
		return logResults;
	
	}

	
	/**
	 * Example: id "abc" reads computationExecutions/abcSer.gz under baseDir, with no filter.
	 */
	protected ComputationResults loadComputationExecutionResults(File baseDir,String computationExecutionId){
		File resultBaseDir = new File(baseDir, COMPUTATION_EXECUTIONS_SERIALIZED_RESULTS_DIR);
		String resultFileName = computationExecutionId+COMPUTATION_EXECUTIONS_SERIALIZED_RESULTS_SUFFIX;
		return ComputationResults.loadSerializedData(resultBaseDir, resultFileName, null);
	}
	
	
	/**
	 * Does not set isCancel, so a load in progress keeps running.
	 */
	public void stop() {
	}
	public void updateResourceConsumptionInfo(ResourceConsumptionInfo info) {
	}


	public ComputationResults getParentResults() {
		return parentResults;
	}

	/**
	 * Only MultiComputationResults can collect members, so the setter takes that type while the
	 * getter returns the base type.
	 */
	public void setParentResults(MultiComputationResults parentResults) {
		this.parentResults = parentResults;
	}

	public ReportRuntimeQuery getQuery() {
		return query;
	}

	public void setQuery(ReportRuntimeQuery query) {
		this.query = query;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public ComputationResults getResults() {
		return results;
	}

	public void setResultsList(List resultsList) {
		this.resultsList = resultsList;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
}
