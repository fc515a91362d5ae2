/*
 * Keeps one statistics computation's summary (id, name, type, steps, time span), its global
 * ComputationResults and a map of per-dimension aggregate results, and moves them to and from a
 * directory on disk. save writes the summary into totals.xml through getConfiguration and the
 * global over-time data beside it, while load reads totals.xml back through setConfiguration and
 * can then pull in over-time data for the global results and for each dimension. Dimension time
 * frames are read from per-dimension log files under the agg subdirectory by pointing the shared
 * "aggCaseTimeFrames" log browsing manager at each file in turn. merge combines two results into a
 * shallow copy, widening the time span and uniting the dimension maps by id.
 */
package zalmerio.eye.site.statistics.computation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationResultsBuilder;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggCaseResultBuilder;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggTimeCaseResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class StatisticsComputationResult implements Cloneable{

	/**
	 * Root element name used by getConfiguration and returned by getTagName.
	 */
	public static final String STATISTICS_COMPUTATION_RESULTS_TAG = "StatisticsComputationResults";

	public static final String STATISTICS_DIR = "Statistics";
	public static final String AGG_DIMS_DIR = "agg";

	public static final String STATISTICS_TOTALS_FILE = "totals.xml";

	/**
	 * Attribute names of the root element; getConfiguration writes them and setConfiguration reads
	 * them back with "" or 0 as defaults.
	 */
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	public static final String STEPS_ATT = "steps";

	/**
	 * Wrapper element holding one basic entry per dimension result inside totals.xml.
	 */
	public static final String AGG_DIMS_TAG = "AggDims";

	// The time at which the statistics computation results were computed first
	protected long startTime = 0;

	// The time at which the statistics computation results were computed last
	protected long endTime = 0;

	protected String id;

	protected String name = "";

	protected String type;

	protected long steps;



	/**
	 * Directory that relative dimension paths are resolved against and that the no-argument load
	 * methods read from.
	 */
	protected File baseFile;

	protected long executionTime;

	/**
	 * Boolean flag indicating whether these statistics results should be used
	 * for statistics purposes.
	 */
	protected boolean usedForStatistics = false;

	/**
	 * Boolean flag indicating whether these statistics results should be used
	 * for anomaly purposes.
	 */
	protected boolean usedForAnomaly = false;

	/**
	 * Globally aggregated information from the statistics result
	 */
	protected ComputationResults compResults;

	/**
	 * Dimension results keyed by their id; adding a result with an id already present replaces the
	 * earlier one.
	 */
	protected HashMap aggDimsResults = new HashMap();

	/**
	 * When false, the next getAggDimsResults call re-reads every entry from its file; it starts as
	 * true.
	 */
	protected boolean dimsUpdated = true;


	protected static final Logger log = Logger.getLogger(StatisticsComputationResult.class);

	/**
	 * A null result is ignored rather than stored under a null key.
	 */
	public void addDimsResult(AggDimsResult result) {
		if(result == null){
			return;
		}
		aggDimsResults.put(result.getId(), result);
	}


	/**
	 * Writes totals.xml first, then the global over-time data into the same directory.
	 */
	public void save(File baseFile){
		saveTotals(baseFile);
		//save the over time data of the computation results
		writeCompResultsToLog(baseFile);
	}

	/**
	 * Creates the directory when needed; a failed mkdirs or any exception during building or
	 * writing is logged and swallowed, so callers get no signal that nothing was written.
	 */
	protected void saveTotals(File baseFile){
		try{
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			if (!baseFile.exists()) {
				if (!baseFile.mkdirs()) {
					log.error("Failed to save statistics totals for " + getName());
					return;
				}
			}
			XMLUtil.saveXml(doc, new File(baseFile, STATISTICS_TOTALS_FILE));
		} catch (Exception e){
			log.error("Failed to save statistics totals for " + getName());
		}
	}

	/**
	 * Reads <baseFile>/agg/<dimId>.xml into a new object, so for dimId "cpu" the file is
	 * agg/cpu.xml; returns null when the file is absent, has no root element or fails to parse,
	 * and never touches the in-memory map.
	 */
	public AggDimsResult getAggDimsResultFromXML(String dimId){
		AggDimsResult result = new AggDimsResult();
		File aggDir = new File(getBaseFile(), AGG_DIMS_DIR);
		File f = new File(aggDir, dimId + ".xml");
		if(!f.exists()){
			return null;
		}
		try{
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			Element e = doc == null ? null : doc.getDocumentElement();
			if(e != null){
				result.setConfiguration(e);
				return result;
			}
		} catch (Exception e){
			log.error("Failed to load file for result " + result.getId());
		}
		return null;
	}

	public AggDimsResult getAggDimsResult(String dimId){
		return (AggDimsResult)aggDimsResults.get(dimId);
	}

	/**
	 * Configures the map's own entries in place from the file at each entry's path, skipping
	 * entries with no path or no file; a parse failure is logged and the loop goes on to the next
	 * entry.
	 */
	protected void updateDimsMap(){
		if(dimsUpdated){
			return;
		}
		Iterator it = aggDimsResults.values().iterator();
		while(it.hasNext()){
			AggDimsResult result = (AggDimsResult)it.next();
			if(result.getPath() == null){
				continue;
			}
			// Paths are taken relative to baseFile when one is set, otherwise relative to the
			// working directory.
			File f = getBaseFile() != null ? new File(getBaseFile(), result.getPath()) : new File(result.getPath());
			if(!f.exists()){
				continue;
			}
			try{
				Document doc = XMLUtil.parseXML(f.getAbsolutePath());
				Element e = doc == null ? null : doc.getDocumentElement();
				if(e != null){
					result.setConfiguration(e);
				}
			} catch (Exception e){
				log.error("Failed to load file for result " + result.getId());
			}

		}
		// Set even when some entries failed, so a second call does not retry them.
		dimsUpdated = true;
	}

	/**
	 * Unlike updateDimsMap, builds a fresh object from the entry's file and leaves the map entry
	 * unchanged; null when the id is unknown, has no path, the file is missing or parsing fails.
	 */
	protected AggDimsResult getAggDimsResultFile(String id){
		AggDimsResult r = (AggDimsResult)aggDimsResults.get(id);
		if(r == null || r.getPath() == null){
			return null;
		}
		File f = getBaseFile() != null ? new File(getBaseFile(), r.getPath()) : new File(r.getPath());
		if(!f.exists()){
			return null;
		}
		try{
			AggDimsResult result = new AggDimsResult();
			Document doc = XMLUtil.parseXML(f.getAbsolutePath());
			Element e = doc == null ? null : doc.getDocumentElement();
			if(e != null){
				result.setConfiguration(e);
				return result;
			}
		} catch (Exception e){
			log.error("Failed to load file for result " + r.getId());
		}
		return null;
	}

	public void load(boolean loadCompResults, boolean loadAggDims){
		load(getBaseFile(), loadCompResults, loadAggDims);
	}

	public void load(){
		load(getBaseFile(), false, false);
	}

	/**
	 * When parsing yields no document, setConfiguration gets null and the current state is kept
	 * unchanged.
	 */
	public void load(File logBaseFile, boolean loadCompResults, boolean loadAggDims){
		File file = new File(logBaseFile, STATISTICS_TOTALS_FILE);
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		Element elem = doc == null ? null : doc.getDocumentElement();
		setConfiguration(elem);

		// The two optional loads run only after setConfiguration, because they work on the
		// compResults and dimension map it has just rebuilt.
		if(loadCompResults){
			loadComputationResults(logBaseFile);
		}
		if(loadAggDims){
			loadAggDimsTimeResults(logBaseFile);
		}
	}

	/**
	 * Does nothing when the totals held no ComputationResults, or already held their over-time slots.
	 */
	protected void loadComputationResults(File logBaseFile){
		if(compResults == null || compResults.getResultsOverTime().length > 0){
			return;
		}
		// The builder is rooted at the compResults read from totals.xml, and loadOverTimeData
		// reads the over-time data from logBaseFile through it.
		ComputationResultsBuilder builder = new ComputationResultsBuilder();
		builder.setRoot(compResults);
		ComputationResults.loadOverTimeData(logBaseFile, builder, null);
	}

	/**
	 * Needs an existing directory that has a parent, plus at least one dimension entry; otherwise
	 * it returns without loading anything.
	 */
	protected void loadAggDimsTimeResults(File logBaseFile){
		if(logBaseFile == null || logBaseFile.getParentFile() == null || !logBaseFile.exists()){
			return;
		}
		if(aggDimsResults == null || aggDimsResults.isEmpty()){
			return;
		}
		// One builder, holding the whole dimension map, is reused for every dimension, with
		// dispose called after each load.
		AggCaseResultBuilder builder = new AggCaseResultBuilder();
		builder.setAggCaseResultsMap(aggDimsResults);
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager resultsLbm = null;
		try {
			Iterator it = aggDimsResults.keySet().iterator();
			resultsLbm = mgmt.getLogBrowserManager("aggCaseTimeFrames");
			while(it.hasNext()) {
				String dim = (String) it.next();
				AggDimsResult aggDimsResult = (AggDimsResult) aggDimsResults.get(dim);
				builder.setDefaultFrameKey(aggDimsResult.getDefaultFrameKey());

				String logName = dim + ".log";
				// Repoints the shared manager at the current dimension's log, so dimensions "cpu"
				// and "mem" are read from <base>/agg/cpu.log and then <base>/agg/mem.log, one
				// after the other.
				LogAdminHelper.updateLogDirectory(resultsLbm, logBaseFile.getAbsolutePath() + "/" + AGG_DIMS_DIR, logName);
				builder.setLbm(resultsLbm);
				builder.loadTimeCaseResultsFromLbm();
				builder.dispose();
			}
		} catch (Exception e){
			log.error("Failed to load agg dims results results log browsing manager from " + logBaseFile.getAbsolutePath(), e);
		}

	}

	/**
	 * Loads time frames for a single dimension from <baseFile>/agg/<dim>.log, giving the builder a
	 * map holding only that dimension so no other entries are involved.
	 */
	public AggDimsResult loadAggDimTimeResults(String dim){
		if(getBaseFile() == null || !getBaseFile().exists()){
			return null;
		}
		if(aggDimsResults == null || aggDimsResults.isEmpty()){
			return null;
		}
		AggCaseResultBuilder builder = new AggCaseResultBuilder();
		HashMap dimResultMap = new HashMap();
		dimResultMap.put(dim, aggDimsResults.get(dim));
		builder.setAggCaseResultsMap(dimResultMap);
		SiteManagment mgmt = SiteManagment.getInstance();
		LogBrowsingManager resultsLbm = null;
		try {
			resultsLbm = mgmt.getLogBrowserManager("aggCaseTimeFrames");
		} catch (Exception e){
			log.error("Failed to load agg dims results log browsing manager from " + getBaseFile().getAbsolutePath(), e);
			// A manager lookup failure is logged and null returned before any log directory is
			// changed.
			return null;
		}
		String logName = dim + ".log";
		LogAdminHelper.updateLogDirectory(resultsLbm, getBaseFile().getAbsolutePath() + "/" + AGG_DIMS_DIR, logName);
		builder.setLbm(resultsLbm);
		AggDimsResult aggDimsResult = (AggDimsResult)aggDimsResults.get(dim);
		builder.setDefaultFrameKey(aggDimsResult.getDefaultFrameKey());
		builder.loadTimeCaseResultsFromLbm();
		AggCaseResult result = builder.getAggCaseResultById(dim);
		builder.dispose();
		// The builder's result is returned only when it is a dimension result; any other case type
		// yields null.
		if(result instanceof AggDimsResult){
			return (AggDimsResult)result;
		}
		return null;
	}

	/**
	 * Builds the totals element: the summary attributes, the global results, and only the basic
	 * configuration of each dimension, since their time frames are saved to separate logs.
	 */
	public Element getConfiguration(Document doc) {

		Element elem = doc.createElement(STATISTICS_COMPUTATION_RESULTS_TAG);

		elem.setAttribute(ID_ATT, getId());
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(TYPE_ATT, getType());
		elem.setAttribute(STEPS_ATT, String.valueOf(getSteps()));
		elem.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		elem.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));

		if (compResults != null) {
			// The saved-data flag on compResults is cleared before it is serialised, and it is
			// left false afterwards.
			compResults.setSavedData(false);
			Element totalsElement = compResults.getConfiguration(doc);
			if (totalsElement != null) {
				elem.appendChild(totalsElement);
			}
		}
		// The AggDims wrapper is written even when the map is empty, so it appears with no
		// children.
		if(aggDimsResults != null){
			Element dimsElement = doc.createElement(AGG_DIMS_TAG);
			Iterator it = aggDimsResults.values().iterator();
			AggDimsResult aggDimsResult = null;
			while(it.hasNext()){
				aggDimsResult = (AggDimsResult) it.next();
				Element e = aggDimsResult.getBasicConfiguration(doc);
				dimsElement.appendChild(e);
			}
			elem.appendChild(dimsElement);
		}

		return elem;
	}

	protected void writeCompResultsToLog(File baseFile) {
		if (compResults != null) {
			compResults.saveOverTimeData(baseFile);
		}

	}

	/**
	 * Writes every dimension result one after another into a single aggCaseResult.log under
	 * baseFile, replacing any earlier file; a failure stops the writing and is logged.
	 */
	protected void writeAggDimsResultsToLog_(File baseFile) {
		if (!baseFile.exists()) {
			if (!baseFile.mkdirs()) {
				log.error("Failed to save statistics totals for " + getName());
				return;
			}
		}
		File resultFile = new File(baseFile, "aggCaseResult.log");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(resultFile);
			if (aggDimsResults != null) {
				Iterator it = aggDimsResults.values().iterator();
				AggDimsResult aggDimsResult = null;
				while (it.hasNext()) {
					aggDimsResult = (AggDimsResult)it.next();
					aggDimsResult.write(fos);
				}
			}
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + getName());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
		}
	}

	/**
	 * Creates baseFile and its agg subdirectory as needed, then lets each dimension save its own
	 * over-time data there; a failed mkdirs stops the method before any dimension is saved.
	 */
	protected void writeAggDimsResultsToLog(File baseFile) {
		if(aggDimsResults != null){
			if(!baseFile.exists()){
				if(!baseFile.mkdirs()){
					log.error("Failed to save statistics dimension results for " + getName());
					return;
				}
			}
			File aggsDir = new File(baseFile, AGG_DIMS_DIR);
			if (!aggsDir.exists()) {
				if (!aggsDir.mkdirs()) {
					log.error("Failed to save statistics dimension results for " + getName());
					return;
				}
			}
			Iterator it = aggDimsResults.values().iterator();
			AggDimsResult aggDimsResult = null;
			while (it.hasNext()) {
				aggDimsResult = (AggDimsResult)it.next();
				aggDimsResult.saveOverTimeData(aggsDir);
			}
		}
	}



	/**
	 * Writes the time frames of all dimensions into <baseFile>/<id>/aggCaseTimeFrames.log as one
	 * list ordered by aggTimeCaseComp.
	 */
	protected void writeAggDimsTimeResultsToLog(File baseFile) {
		File resultDir = new File(baseFile, id);
		if (!resultDir.exists()) {
			if (!resultDir.mkdirs()) {
				log.error("Failed to save statistics dimension results for " + getName());
				return;
			}
		}
		File resultFile = new File(resultDir, "aggCaseTimeFrames.log");
		FileOutputStream fos = null;
		// Maps each frame object to its dimension id, so after sorting mixes frames from different
		// dimensions, each written frame still carries its parent; with dim A frames a1, a2 and
		// dim B frame b1, a sorted order a1, b1, a2 is written as a1/A, b1/B, a2/A.
		HashMap map = new HashMap();
		try {
			fos = new FileOutputStream(resultFile);
			if (aggDimsResults != null) {
				Iterator it = aggDimsResults.values().iterator();
				AggDimsResult aggDimsResult = null;
				List allFrames = new LinkedList();

				while (it.hasNext()) {
					aggDimsResult = (AggDimsResult)it.next();
					List framesList = aggDimsResult.getFramesList();
					for(int i=0;i<framesList.size();i++){
						AggTimeCaseResult result = (AggTimeCaseResult)framesList.get(i);
						allFrames.add(result);
						map.put(result,aggDimsResult.getId());
					}
				}
				// Sort the aggregation time frames
				AggTimeCaseResult[] timeResults = (AggTimeCaseResult[])allFrames.toArray(new AggTimeCaseResult[allFrames.size()]);
				Arrays.sort(timeResults,AggTimeCaseResult.aggTimeCaseComp);
				for(int i=0;i<timeResults.length;i++){
					String parentId = (String)map.get(timeResults[i]);
					timeResults[i].write(fos, parentId);
				}
			}
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + getName());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + id, e);
				}
			}
		}
	}

	/**
	 * A null element leaves every field unchanged; otherwise missing attributes fall back to "" or
	 * 0.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setSteps(XMLUtil.getAttribute(elem, STEPS_ATT, 0L));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, (long)0));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, (long)0));

		// The map is cleared even when there is no AggDims element, so older entries never outlive
		// a reload; only CaseResult children are read, and a repeated id keeps the later one.
		aggDimsResults.clear();
		Element dimsElement = XMLUtil.getElementByTagName(elem, AGG_DIMS_TAG);
		if(dimsElement != null){
			List list = XMLUtil.getChildsElementsByTagName(dimsElement,
					"CaseResult");
			for (int i = 0; list != null && i < list.size(); i++) {
				Element e = (Element)list.get(i);
				AggDimsResult aggDimsResult = new AggDimsResult();
				aggDimsResult.setBasicConfiguration(e);
				aggDimsResults.put(aggDimsResult.getId(), aggDimsResult);
			}
		}

		// compResults is replaced only when a ComputationResults element is present, so without
		// one the previous instance is kept.
		Element totalsElement = XMLUtil.getElementByTagName(elem,"ComputationResults");
		if(totalsElement != null){
			compResults = (ComputationResults)Configurator.createInstance(totalsElement);
			if(compResults != null){
				compResults.setConfiguration(totalsElement);
			}
		}
	}

	public String getTagName() {
		return STATISTICS_COMPUTATION_RESULTS_TAG;
	}


	/**
	 * Groups agg subdirectory entries from several statistics directories by the name before the
	 * last dot: "cpu.1" and "cpu.2" both go under "cpu", "a.b.c" goes under "a.b", and "mem" stays
	 * "mem".
	 */
	public static HashMap getDimDirs(File[] statisticsDirs){
		HashMap map = new HashMap();
		for(int i=0;i<statisticsDirs.length;i++){

			File aggDir = new File(statisticsDirs[i], AGG_DIMS_DIR);
			File[] dimDirs = aggDir.listFiles(
					new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return dir.isDirectory();
						}
					}
			);
			// listFiles returns null when the agg directory does not exist
			if(dimDirs == null){
				continue;
			}
			for(int j=0;j<dimDirs.length;j++){
				String name = dimDirs[j].getName();
				int ind = name.lastIndexOf(".");
				String id = null;
				if(ind == -1){
					id = name;
				} else {
					id = name.substring(0, ind);
				}
				List dimDirList = (LinkedList)map.get(id);
				if(dimDirList == null){
					dimDirList = new LinkedList();
					map.put(id, dimDirList);
				}
				dimDirList.add(dimDirs[j]);
			}
		}
		return map;
	}

	/**
	 * Without global results an empty execution result is returned; otherwise it carries the
	 * global results' id, name, type and execution status.
	 */
	public ComputationExecutionResult createExecutionResult(){
		if(compResults == null){
			return new ComputationExecutionResult();
		}
		return new ComputationExecutionResult(compResults.getId(), compResults.getName(),
				compResults.getType(), compResults.getExecStatus());
	}

	/**
	 * Works on a shallow clone of this result, so the copy starts out sharing compResults, the
	 * dimension map and baseFile with this instance; a null argument returns that clone unchanged.
	 */
	public StatisticsComputationResult merge(StatisticsComputationResult resultToMerge){
		StatisticsComputationResult mergedResult = (StatisticsComputationResult)clone();
		if(resultToMerge == null){
			return mergedResult;
		}

		// Start takes the minimum, end and execution time the maximum: merging 100..200 (exec 5)
		// with 50..180 (exec 9) gives 50..200 (exec 9). A start time left at 0 stays the minimum.
		if(resultToMerge.getStartTime() < mergedResult.getStartTime()){
			mergedResult.setStartTime(resultToMerge.getStartTime());
		}
		if(resultToMerge.getEndTime() > mergedResult.getEndTime()){
			mergedResult.setEndTime(resultToMerge.getEndTime());
		}
		if(resultToMerge.getExecutionTime() > mergedResult.getExecutionTime()){
			mergedResult.setExecutionTime(resultToMerge.getExecutionTime());
		}


		ComputationResults compResultsToMerge = resultToMerge.getCompResults();
		ComputationResults mergedCompResult = mergedResult.getCompResults();
		mergedCompResult = mergedCompResult.mergeResults(new ComputationResults[]{compResultsToMerge});
		mergedResult.setCompResults(mergedCompResult);

		// The dimension map is rebuilt from the clone, which shares this instance's map, and then
		// set on the copy.
		HashMap mergedAggDimsResult = mergedResult.mergeAggDimsResults(resultToMerge);
		mergedResult.setAggDimsResults(mergedAggDimsResult);
		return mergedResult;
	}

	/**
	 * Unites both maps by id: ids present on both sides are merged into the objects held in this
	 * map, and ids only on the other side are added as the other side's own objects.
	 */
	protected HashMap mergeAggDimsResults(StatisticsComputationResult resultToMerge){
		HashMap mergedAggDimsResults = new HashMap();
		Iterator it = aggDimsResults.values().iterator();
		while(it.hasNext()){
			AggDimsResult mergedAggDimsResult = (AggDimsResult)it.next();
			if(resultToMerge != null){
				AggDimsResult aggDimsResultToMerge = resultToMerge.getAggDimsResult(mergedAggDimsResult.getId());
				if(aggDimsResultToMerge != null){
					mergedAggDimsResult.mergeResults(aggDimsResultToMerge);
				}
			}
			mergedAggDimsResults.put(mergedAggDimsResult.getId(), mergedAggDimsResult);
		}
		if(resultToMerge != null){
			// The other side's map is read through getAggDimsResults, which can reload its entries
			// from disk first.
			it = resultToMerge.getAggDimsResults().values().iterator();
			while(it.hasNext()){
				AggDimsResult aggDimsResultToMerge = (AggDimsResult)it.next();
				if(!mergedAggDimsResults.containsKey(aggDimsResultToMerge.getId())){
					mergedAggDimsResults.put(aggDimsResultToMerge.getId(), aggDimsResultToMerge);
				}
			}
		}
		return mergedAggDimsResults;
	}

	/**
	 * Object.clone copies fields only, so the copy shares its map and results objects with the
	 * original; the catch branch cannot run because the class implements Cloneable.
	 */
	public Object clone(){
		StatisticsComputationResult result = null;
		try {
			result = (StatisticsComputationResult) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone statistics computation result", e);
		}
		return result;
	}

	public long getEndTime() {
		return endTime;
	}


	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public long getStartTime() {
		return startTime;
	}


	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}


	public long getSteps() {
		return steps;
	}


	public void setSteps(long steps) {
		this.steps = steps;
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public HashMap getAggDimsResults() {
		// Entries may be re-read from their files here before the map itself, not a copy, is
		// returned.
		updateDimsMap();
		return aggDimsResults;
	}


	public void setAggDimsResults(HashMap aggDimsResults) {
		this.aggDimsResults = aggDimsResults;
	}


	public ComputationResults getCompResults() {
		return compResults;
	}


	public void setCompResults(ComputationResults compResults) {
		this.compResults = compResults;
	}


	public File getBaseFile() {
		return baseFile;
	}


	public void setBaseFile(File baseFile) {
		this.baseFile = baseFile;
	}


	public long getExecutionTime() {
		return executionTime;
	}


	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	/**
	 * Boolean flag indicating whether these statistics results should be used
	 * for anomaly purposes.
	 * @return true if these statistics results should be used for anomaly
	 *         purposes otherwise false.
	 */
	public boolean isUsedForAnomaly() {
		return usedForAnomaly;
	}

	/**
	 * Set boolean flag indicating whether these statistics results should be used
	 * for anomaly purposes.
	 *
	 * @param usedForAnomaly true if these statistics results should be used for anomaly
	 *         purposes otherwise false.
	 */
	public void setUsedForAnomaly(boolean usedForAnomaly) {
		this.usedForAnomaly = usedForAnomaly;
	}

	/**
	 * Boolean flag indicating whether these statistics results should be used
	 * for statistics purposes.
	 * @return true if these statistics results should be used for statistics
	 *         purposes otherwise false.
	 */
	public boolean isUsedForStatistics() {
		return usedForStatistics;
	}

	/**
	 * Set boolean flag indicating whether these statistics results should be used
	 * for statistics purposes.
	 *
	 * @param usedForStatistics true if these statistics results should be used for statistics
	 *         purposes otherwise false.
	 */
	public void setUsedForStatistics(boolean usedForStatistics) {
		this.usedForStatistics = usedForStatistics;
	}




}
