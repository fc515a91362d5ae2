package zalmerio.eye.reports.anomaly.result;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.anomaly.admin.AnomalyResultsBasicInfo;
import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.reports.anomaly.impl.MaxDeviationResultsLogic;
import zalmerio.eye.reports.anomaly.ui.AnomalyUIResult;
import zalmerio.eye.reports.anomaly.ui.MultiAnomalyUIResult;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Computation results for a specific element, identified by its ID.
 * 
 * The totals are kept as members: one AnomalyResult per time frame type, each
 * holding its AnomalyTimeFrameResult values.
 * 
 * The dimension details are kept as AnomalyDimResults, one per dimension id,
 * stored in their own files under the "dims" directory.
 * 
 * From both levels an AnomalyUIResult can be created, which is the format
 * consumed by the UI.
 */
public class AnomalyResults implements Cloneable {

	public static final String LOG_ANOMALY_FILE_NAME = "totals.xml";
	public static final String ANOMALY_RESULTS_TAG = "AnomalyResults";
	public static final String RESULTS_TAG = "Results";
	public static final String ANOMALY_DIMS_TAG = "AnomalyDims";
	public static final String DIMS_DIR = "dims";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";

	/**
	 * Used by updateDimTimeUnitResults; the logic parameter of mergeResults shadows this field.
	 */
	protected static AnomalyResultsLogic logic = new MaxDeviationResultsLogic();

	protected static Logger log = Logger.getLogger(AnomalyResults.class);

	// the step is defined in milliseconds. This default one is one hour.
	public static long DEFAULT_STEP = 3600000;

	protected String id;
	protected String type;

	protected String name;

	/**
	 * Keyed by String.valueOf of the time frame type, the form getResultByKey expects.
	 */
	protected HashMap members = new HashMap();
	/**
	 * Keyed by dim id; the same id names the dim file "<id>.xml" under the dims directory.
	 */
	protected HashMap dimsAnomalyResults = new HashMap();

	/**
	 * True while the in-memory dims are complete; setConfiguration sets it to false and
	 * loadAggDimsResults sets it back.
	 */
	protected boolean dimsUpdated = true;
	protected File baseFile;

	protected long startTime = 0;
	protected long endTime = 0;

	protected AnomalyUIResult anomalyUIResult;

	public AnomalyResults() {
		super();
	}

	public AnomalyResults(AnomalyResultsBasicInfo item) {
		super();
		if (item != null) {
			setId(item.getId());
			setName(item.getName());
			setType(item.getType());
		}
	}

	public void addAnomalyResult(AnomalyResult result) {
		// A second result with the same time frame type replaces the first.
		members.put(String.valueOf(result.getTimeFrameType()), result);
		result.setParent(this);

	}

	/**
	 * Accesses a specific AnomalyResult.
	 * 
	 * @param key
	 *            the time frame type key of the AnomalyResult
	 * 
	 * @return the AnomalyResult
	 */
	public AnomalyResult getResultByKey(String key) {
		return (AnomalyResult) members.get(key);
	}

	public AnomalyResult[] getMemberResults() {
		return (AnomalyResult[]) members.values().toArray(
				new AnomalyResult[members.size()]);
	}

	public void addDimAnomalyResults(AnomalyDimResults dimAnomalyResults) {
		this.dimsAnomalyResults.put(dimAnomalyResults.getId(),
				dimAnomalyResults);
	}

	public AnomalyDimResults getDimAnomalyResults(String id) {
		return (AnomalyDimResults) dimsAnomalyResults.get(id);
	}

	public AnomalyResults mergeResults(AnomalyResults baseResults) {
		return mergeResults(baseResults, null);
	}

	/**
	 * Merges these results into a clone of the given base results. The totals
	 * are merged per time frame key using the given logic, and each dim
	 * results is merged with the matching base dim results, which are read from
	 * file when the base dims are not loaded.
	 * 
	 * @param baseResults
	 * @param logic
	 */
	public AnomalyResults mergeResults(AnomalyResults baseResults, AnomalyResultsLogic logic) {
		// The merged results start from the base: time frame keys and dim ids found only in the
		// base are kept as they are, and every key of this object replaces the base entry.
		AnomalyResults anomalyResults = (AnomalyResults) baseResults.clone();

		// handle the merge of the totals, if any
		AnomalyResult statR;
		AnomalyResult baseR;
		Iterator it = members.keySet().iterator();
		String key;
		statR = null;
		baseR = null;
		while (it.hasNext()) {
			key = (String) it.next();
			statR = getResultByKey(key);
			baseR = baseResults.getResultByKey(key);
			if (baseR != null) {
				// When the base has no result for a key, this object's own result is added
				// unmerged. The one-argument overload passes a null logic through to merge.
				statR = statR.merge(baseR, logic);
			}
			anomalyResults.addAnomalyResult(statR);
		}

		// handle the merge of the anomalyDims, if any
		AnomalyDimResults dimsResults;
		AnomalyDimResults baseDimsResults;
		it = dimsAnomalyResults.keySet().iterator();
		String id;
		dimsResults = null;
		baseDimsResults = null;
		while (it.hasNext()) {
			id = (String) it.next();
			dimsResults = getDimAnomalyResults(id);
			// After setConfiguration the base dims hold only their basic info, so in that case the
			// full dim results are read from the dims directory instead.
			if (baseResults.dimsUpdated) {
				baseDimsResults = baseResults.getDimAnomalyResults(id);
			} else {
				baseDimsResults = baseResults.getDimAnomalyResultsFromFile(id);
			}
			if (baseDimsResults != null) {
				dimsResults = (AnomalyDimResults) dimsResults.mergeResults(baseDimsResults);
			}
			anomalyResults.addDimAnomalyResults(dimsResults);
		}
		return anomalyResults;
	}

	public AnomalyDimResults getDimAnomalyResultsFromFile(String id) {
		// Without a base file this falls back to the statistics data directory plus the id, the
		// same location the save methods use. An object is returned even when nothing is read.
		File baseDir = (getBaseFile() != null) ? getBaseFile() : new File(
				StatisticsManager.getStatisticsDataDir(), getId());
		File dimsDir = new File(baseDir, DIMS_DIR);
		AnomalyDimResults dimResults = new AnomalyDimResults();
		dimResults.loadFromFile(dimsDir, id);
		return dimResults;
	}

	/**
	 * Sets the basic info of the computation results, from the xml element that
	 * represents it.
	 */
	public void setBasicConfiguration(Element elem) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
	}

	/**
	 * Sets the configuration of the computation results, from the xml element
	 * that represents it. This involves loading the totals, creating an
	 * AnomalyResult for each time frame, and creating the dim results with
	 * their basic info only.
	 * 
	 * @param elem
	 */
	public void setConfiguration(Element elem) {
		// set the basic config
		setBasicConfiguration(elem);

		// create the result members children
		Element resultsElement = XMLUtil.getFirstElementByTagName(elem,
				RESULTS_TAG);
		List list = XMLUtil.getChildsElementsByTagName(resultsElement,
				"AnomalyResult");
		AnomalyResult member;
		Element e;
		for (int i = 0; i < list.size(); i++) {
			e = (Element) list.get(i);
			member = (AnomalyResult) Configurator.createInstance(e);
			if (member != null) {
				member.setConfiguration(e);
				addAnomalyResult(member);
			}
		}

		// create the dim results, not yet loaded
		dimsAnomalyResults.clear();
		Element dimsElement = XMLUtil.getElementByTagName(elem,
				ANOMALY_DIMS_TAG);
		if (dimsElement != null) {
			list = XMLUtil.getChildsElementsByTagName(dimsElement,
					ANOMALY_RESULTS_TAG);
			for (int i = 0; (list != null) && (i < list.size()); i++) {
				e = (Element) list.get(i);
				AnomalyDimResults anomalyResults = (AnomalyDimResults) Configurator
						.createInstance(e);
				anomalyResults.setBasicConfiguration(e);
				addDimAnomalyResults(anomalyResults);
			}
		}

		// dims section is not updated
		dimsUpdated = false;
	}

	public Element getBasicConfiguration(Document doc) {
		Element elem = doc.createElement(getTagName());
		updateElementWithClassKey(elem);
		if (id != null) {
			elem.setAttribute(ID_ATT, id);
		}
		if (name != null) {
			elem.setAttribute(NAME_ATT, name);
		}
		if (type != null) {
			elem.setAttribute(TYPE_ATT, type);
		}
		return elem;
	}

	public Element getConfiguration(Document doc) {
		Element elem = getBasicConfiguration(doc);

		// Writing the UI result is a side effect of building the configuration, so saveTotals also
		// saves it. The returned element carries only the class key, id, name and type.
		write();

		return elem;
	}

	protected File createResultFile() {
		return new File(getBaseFile(), "computationResults.gz");
	}

	protected void write() {
		if (getAnomalyUIResult() != null) {
			getAnomalyUIResult().save(getBaseFile());
		}
	}

	@Override
	public Object clone() {
		try {
			AnomalyResults result = (AnomalyResults) super.clone();
			result.members = (HashMap) members.clone();
			result.dimsAnomalyResults = (HashMap) dimsAnomalyResults.clone();
			return result;
		} catch (Exception e) {
			log.error("Failed to clone statistics computation results", e);
			return null;
		}
	}

	public void save() {
		saveTotals();
		saveAggDimsResults();
	}

	/**
	 * Saves the totals configuration to the totals file under the base
	 * directory.
	 */
	public void saveTotals() {
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			File f;

			f = (getBaseFile() != null) ? getBaseFile() : new File(
					StatisticsManager.getStatisticsDataDir(),
					getId());

			if (f.exists() == false)
				f.mkdirs();
			XMLUtil.saveXml(doc, new File(f, LOG_ANOMALY_FILE_NAME));

		} catch (Exception e) {
			log.error("Failed to save statistics for " + id, e);
		}
	}

	protected void saveAggDimsResults() {
		// create dims directory under the anomaly directory
		File baseDir = (getBaseFile() != null) ? getBaseFile() : new File(
				StatisticsManager.getStatisticsDataDir(), getId());
		File dimsDir = new File(baseDir, DIMS_DIR);
		if (dimsDir.exists() == false)
			dimsDir.mkdirs();

		// store each dim results as a member xml
		AnomalyDimResults anomalyDimResults = null;
		Iterator it = dimsAnomalyResults.values().iterator();
		while (it.hasNext()) {
			// Each dim is saved on its own, so one failure does not stop the others.
			try {
				anomalyDimResults = (AnomalyDimResults) it.next();
				Document doc = XMLUtil.buildXml();
				Element elem = anomalyDimResults.getConfiguration(doc);
				doc.appendChild(elem);
				String fileName = anomalyDimResults.getId() + ".xml";
				XMLUtil.saveXml(doc, new File(dimsDir, fileName));
			} catch (Exception e) {
				log.error("Failed to save statistics totals for " + getName());
			}
		}
	}

	/**
	 * Load this results from a file. This method loads the totals, and only
	 * sets that totals as the members of the totals results.
	 * 
	 * The agg dims members are only created with their basic info, and must be
	 * loaded using the method loadAggDimsResults
	 * 
	 * @param file
	 */
	public void load(File file) {
		// A missing or unparsable file leaves this object unchanged.
		if (file.exists() == false) {
			return;
		}
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());
		if (doc == null) {
			return;
		}
		Element elem = doc.getDocumentElement();
		setConfiguration(elem);
	}

	public void loadAggDimsResults() {
		File baseDir = getBaseFile();
		// Unlike the save methods there is no fallback directory, so without a base file the dims
		// stay unloaded and dimsUpdated keeps its value.
		if (baseDir == null)
			return;
		File dimsDir = new File(baseDir, DIMS_DIR);
		Iterator it = dimsAnomalyResults.values().iterator();
		AnomalyDimResults anomalyDimResults = null;
		File f;
		while (it.hasNext()) {
			anomalyDimResults = (AnomalyDimResults) it.next();
			f = new File(dimsDir, anomalyDimResults.getId() + ".xml");
			anomalyDimResults.load(f);
		}
		// From here on mergeResults uses the in-memory dims rather than reading files.
		dimsUpdated = true;
	}

	public void createAnomalyUIResult() {
		/*
		 * The totals are added to the multi result first. The additional
		 * dimensions (dimsAnomalyResults) are processed on their own: each dim
		 * results adds a column result for every time frame type of the
		 * members.
		 */
		MultiAnomalyUIResult uiResult = new MultiAnomalyUIResult();
		uiResult.setId(getId());
		uiResult.setType(getType());
		uiResult.setName(getName());
		uiResult.setStartTime(getStartTime());
		uiResult.setEndTime(getEndTime());
		// The step is always the one hour default, whatever the data range.
		uiResult.setSteps(DEFAULT_STEP);

		AnomalyResult[] results = getMemberResults();
		for (int i = 0; i < results.length; i++) {
			updateAnomalyUIResult(uiResult, results[i]);
		}

		// this is to process the AnomalyDims now. Each item is a column
		// and all the members are part of that specific dim
		// members.
		
		String[] timeFrameTypes = (String[]) members.keySet().toArray(
				new String[members.size()]);
		String dimKey;
		AnomalyDimResults dimResults;
		AnomalyDimResult dimResult;
		AnomalyUIResult dimUiResult;
		if (dimsAnomalyResults != null) {
			Iterator it = dimsAnomalyResults.keySet().iterator();
			while (it.hasNext()) {
				dimKey = (String) it.next();
				dimResults = (AnomalyDimResults) dimsAnomalyResults.get(dimKey);
				if (dimResults == null)
					continue;
				for (int j = 0; j < timeFrameTypes.length; j++) {
					dimResult = (AnomalyDimResult) dimResults
							.getResultByKey(timeFrameTypes[j]);
					// A column is created for every time frame type of the totals, even when this
					// dim has no result for that key, so such a dim still adds an empty column.
					dimUiResult = createColumnResult(dimResults);
					updateAnomalyUIResultFromDimResult(dimUiResult, dimResult);
					if (dimUiResult != null)
						uiResult.addMemberResult(dimUiResult);
				}
			}
		}

		setAnomalyUIResult(uiResult);
	}

	protected void updateAnomalyUIResult(AnomalyUIResult uiResult,
			AnomalyResult result) {
		if (result == null)
			return;
		HashMap timeFrames = result.getTimeFrameResults();
		if (timeFrames == null)
			return;
		Iterator it = timeFrames.keySet().iterator();
		String tfKey;
		AnomalyTimeFrameResult timeFrameResult;
		HashMap anomalyTimeUnitResults;
		while (it.hasNext()) {
			tfKey = (String) it.next();
			timeFrameResult = (AnomalyTimeFrameResult) timeFrames.get(tfKey);
			anomalyTimeUnitResults = timeFrameResult.getTimeUnitResults();
			if ((anomalyTimeUnitResults == null)
					|| (anomalyTimeUnitResults.size() == 0)) {
				continue;
			}
			String turKey;
			Iterator turIt = anomalyTimeUnitResults.keySet().iterator();
			String key;
			AnomalyTimeUnitResult atur;
			while (turIt.hasNext()) {
				turKey = (String) turIt.next();
				// The time frame key and the time unit key are joined by "*;*", e.g. "A" and "B"
				// give "A*;*B".
				key = tfKey + "*;*" + turKey;
				atur = (AnomalyTimeUnitResult) anomalyTimeUnitResults
						.get(turKey);
				// These are the objects held in the time frame map, so their result key, id, name
				// and type are overwritten in place.
				atur.setResultKey(key);
				atur.setId(uiResult.getId());
				atur.setName(uiResult.getName());
				atur.setType(uiResult.getType());
				// A zero start or end counts as unset, so the first time unit sets it and later
				// ones can only widen the range: starts 500 then 300 leave 300, ends 900 then 700
				// leave 900.
				if ((uiResult.getStartTime() == 0)
						|| (atur.getStartTime() < uiResult.getStartTime())) {
					uiResult.setStartTime(atur.getStartTime());
				}
				if ((uiResult.getEndTime() == 0)
						|| (atur.getEndTime() > uiResult.getEndTime())) {
					uiResult.setEndTime(atur.getEndTime());
				}
				uiResult.addTimeUnitResult(atur);
			}
		}
	}

	/**
	 * This creates a column AnomalyUIResult for the given dim results
	 * 
	 * @param results
	 * @return the column result, or null if no results were given
	 */
	protected AnomalyUIResult createColumnResult(AnomalyDimResults results) {
		if (results == null)
			return null;
		AnomalyUIResult uiResult = new AnomalyUIResult();
		uiResult.setId(results.getId());
		uiResult.setType("Column");
		uiResult.setName(results.getName());
		uiResult.setStartTime(getStartTime());
		uiResult.setEndTime(getEndTime());
		uiResult.setDim(results.getId());
		return uiResult;
	}

	/**
	 * Updates the given anomaly UI result with the AnomalyDimResult info.
	 * 
	 * @param uiResult
	 * @param result
	 */
	protected void updateAnomalyUIResultFromDimResult(AnomalyUIResult uiResult,
			AnomalyDimResult result) {
		if (result == null)
			return;
		HashMap timeFrames = result.getTimeFrameResults();
		if (timeFrames == null)
			return;
		Iterator it = timeFrames.keySet().iterator();
		String tfKey;
		AnomalyTimeFrameResult timeFrameResult;
		HashMap anomalyTimeUnitResults;
		while (it.hasNext()) {
			tfKey = (String) it.next();
			timeFrameResult = (AnomalyTimeFrameResult) timeFrames.get(tfKey);
			anomalyTimeUnitResults = timeFrameResult.getTimeUnitResults();
			if ((anomalyTimeUnitResults == null)
					|| (anomalyTimeUnitResults.size() == 0)) {
				continue;
			}
			String turKey;
			Iterator turIt = anomalyTimeUnitResults.keySet().iterator();
			String key;
			AnomalyDimTimeUnitResult adtur;
			AnomalyTimeUnitResult[] turArr;
			AnomalyTimeUnitResult atur;
			while (turIt.hasNext()) {
				turKey = (String) turIt.next();
				key = tfKey + "*;*" + turKey;
				adtur = (AnomalyDimTimeUnitResult) anomalyTimeUnitResults
						.get(turKey);
				turArr = adtur.createTimeUnitResultsFromContexts(result.getId());
				for (int i = 0; i < turArr.length; i++) {
					atur = turArr[i];
					atur.setResultKey(key);
					atur.setId(uiResult.getId());
					atur.setName(uiResult.getName());
					atur.setType(uiResult.getType());
					if ((uiResult.getStartTime() == 0)
							|| (atur.getStartTime() < uiResult.getStartTime())) {
						uiResult.setStartTime(atur.getStartTime());
					}
					if ((uiResult.getEndTime() == 0)
							|| (atur.getEndTime() > uiResult.getEndTime())) {
						uiResult.setEndTime(atur.getEndTime());
					}
					uiResult.addTimeUnitResult(atur);
					// Max values are kept only for dim columns; the totals path does not update
					// them.
					uiResult.updateUiResultMaxValues(atur);
				}

			}
		}
	}

	/**
	 * Keeps the time units that overlap [startTime, endTime], rekeys each by the "DOW:" token and
	 * merges the ones that end up with the same key.
	 */
	protected static HashMap updateDimTimeUnitResults(HashMap anomalyTimeUnitResults,
			long startTime, long endTime) {
		HashMap result = new HashMap();
		AnomalyDimTimeUnitResult adtur;
		HashSet dowKeys = new HashSet();
		dowKeys.add("DOW:");
		Iterator turIt = anomalyTimeUnitResults.keySet().iterator();
		String turKey;
		AnomalyDimTimeUnitResult tmp;
		String dowKey;
		while (turIt.hasNext()) {
			turKey = (String) turIt.next();
			adtur = (AnomalyDimTimeUnitResult) anomalyTimeUnitResults.get(turKey);
			// The bounds are inclusive, so a unit that ends exactly at startTime is still kept.
			if ((adtur == null) || (adtur.getStartTime() > endTime)
					|| (adtur.getEndTime() < startTime)) {
				continue;
			}
			dowKey = StatisticsTimeUnitResult.updateKeyByTokens(turKey, dowKeys);
			adtur.setResultKey(dowKey);
			tmp = (AnomalyDimTimeUnitResult) result.get(dowKey);
			if (tmp != null) {
				// Uses the shared static logic, not a logic passed by a caller.
				adtur = (AnomalyDimTimeUnitResult) logic.mergeResults(adtur, tmp);
			}
			result.put(dowKey, adtur);
		}
		return result;
	}

	public ExecutionResult createExecutionResult() {
		return new ExecutionResult(getId(), getName(), getType(), null);
	}

	/**
	 * sets the classKey for this anomalyResults
	 * 
	 * @param elem
	 */
	protected void updateElementWithClassKey(Element elem) {
		// This fixed class name is written for subclasses too unless they override this method.
		elem.setAttribute("classKey",
				"zalmerio.eye.reports.anomaly.result.AnomalyResults");
	}

	/**
	 * The main result tag
	 * 
	 * @return the tag name
	 */
	protected String getTagName() {
		return ANOMALY_RESULTS_TAG;
	}

	public File getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(File baseFile) {
		this.baseFile = baseFile;
	}

	public HashMap getDimsAnomalyResults() {
		return dimsAnomalyResults;
	}

	public void setDimsAnomalyResults(HashMap dimsAnomalyResults) {
		this.dimsAnomalyResults = dimsAnomalyResults;
	}

	public boolean isDimsUpdated() {
		return dimsUpdated;
	}

	public void setDimsUpdated(boolean dimsUpdated) {
		this.dimsUpdated = dimsUpdated;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public HashMap getMembers() {
		return members;
	}

	public void setMembers(HashMap members) {
		this.members = members;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public AnomalyUIResult getAnomalyUIResult() {
		return anomalyUIResult;
	}

	public void setAnomalyUIResult(AnomalyUIResult anomalyUIResult) {
		this.anomalyUIResult = anomalyUIResult;
	}

}
