package zalmerio.eye.computation;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.util.XMLUtil;

/**
 * ComputationInfo includes data and meta data required for computation: event
 * mark, heuristic parameters, etc.
 */
public class ComputationInfo {

	/**
	 * Stored in the object's computation-execution base directory.
	 */
	public static final String COMPUTATION_INFO_FILE_NAME = "computationInfo.xml";

	public static final String COMPUTATION_INFO_TAG = "ComputationInfo";

	// Atts
	public static final String LBM_ID_ATT = "lbmId";
	public static final String LAST_EVENT_ATT = "lastEvent";
	public static final String LAST_EVENT_REF_KEY_ATT = "lastEventRefKey";
	public static final String MAX_EVENT_DELAY_ATT = "maxEventDelay";
	public static final String MAX_EVENT_DELAY_UPDATE_INTERVAL_ATT = "maxEventDelayUpdateInterval";
	public static final String LAST_CLEAN_EXECUTION_ATT = "lastCleanExecution";
	public static final String LAST_DIRTY_EXECUTION_ATT = "lastDirtyExecution";

	protected String objectType;
	protected String objectId;
	protected String group;

	// Last event
	protected long lastEvent = -1; // The time seen by the logger of the last
	// event that it analyzed
	protected String lastEventRefKey = null; // lastEvent's event ref key

	// Event delay
	protected long maxEventDelay = -1; // The maximum seen event delay on this
	// log. The maximum value is computed for the
	// past maxEventDelayUpdateInterval update intervals
	// (see: maxEventDelayUpdateInterval)
	protected long maxEventDelayUpdateInterval = -1; // The interval between
	// updates of maxEventDelay

	// Last executions of this computation
	protected long lastCleanExecution = -1; // The time of the last execution of
	// this computation
	protected long lastDirtyExecution = -1; // The time of the last dirty
	// execution of this computation

	protected static final Logger log = Logger
			.getLogger(ComputationInfo.class);

	/* Constructors */

	/** Creates a new ComputationInfo */
	public ComputationInfo() {
	}

	/**
	 * Creates a new ComputationInfo
	 * 
	 * @param objectType
	 *            object type
	 * @param objectId
	 *            object id
	 */
	public ComputationInfo(String objectType, String objectId) {
		this.objectType = objectType;
		this.objectId = objectId;
	}

	/**
	 * Creates a new ComputationInfo
	 * 
	 * @param objectType
	 *            object type
	 * @param objectId
	 *            object id
	 * @param group
	 *            object group
	 */
	public ComputationInfo(String objectType, String objectId, String group) {
		this.objectType = objectType;
		this.objectId = objectId;
		this.group = group;
	}

	/* Static interface */

	/**
	 * Loads computational info of an object. An object is defined as the object
	 * that the computational info belongs. It consists of the object's type and
	 * the object's identifier.
	 * 
	 * @param objectType
	 *            the type of the object that the computational info belongs to
	 * @param objectId
	 *            the identifier of the object that the computational info
	 *            belongs to
	 * @return the object's computational info or null if there is no such
	 *         persisted info
	 */
	public static ComputationInfo loadComputationInfo(String objectType,
			String objectId) {
		// Computation type is fixed at 1 with no aggregation type.
		ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(
				1, objectType, objectId,
				null);
		return loadComputationInfo(compExecQuery);
	}

	/**
	 * Loads computational info of an object. An object is defined as the object
	 * that the computational info belongs. It consists of the object's type and
	 * the object's identifier.
	 * 
	 * @param compExecQuery
	 *            the execution query for retrieving the computation info
	 * @return the object's computational info or null if there is no such
	 *         persisted info
	 */
	public static ComputationInfo loadComputationInfo(
			ComputationExecutionQuery compExecQuery) {
		// Check that execution results exist
		ComputationExecutionManager compExecMgr = ComputationExecutionManager
				.getInstance();
		// No base directory means nothing was ever computed, so null is returned.
		File dir = compExecMgr.getBaseDir(compExecQuery);
		if (!dir.exists())
			return null;

		// Load from computation info file
		ComputationInfo info = new ComputationInfo(
				compExecQuery.getObjectType(), compExecQuery.getObjectId());
		File file = new File(dir, COMPUTATION_INFO_FILE_NAME);
		if (file.exists()) {
			try {
				Document doc = XMLUtil.parseXML(file.getAbsolutePath());
				NodeList nl = doc
						.getElementsByTagName(COMPUTATION_INFO_TAG);
				// Only the first ComputationInfo element is read.
				if (nl != null && nl.getLength() > 0) {
					Element elem = (Element) nl.item(0);
					if (elem != null)
						info.setConfiguration(elem);
				}
			} catch (Exception e) {
				// A parse failure returns null, the same as a missing directory.
				log.error("Failed to load computation info from file "
						+ file.getAbsolutePath(), e);
				return null;
			}
		}
		return info;
	}

	/* Public interface */

	/**
	 * Sets the computation info configuration as inidicated by the given XML
	 * element
	 * 
	 * @param elem
	 *            the XML element
	 */
	public void setConfiguration(Element elem) {
		// -1 is the default for each absent attribute, matching the field defaults.
		setLastEvent(XMLUtil.getAttribute(elem, LAST_EVENT_ATT, -1L));
		setMaxEventDelay(XMLUtil.getAttribute(elem, MAX_EVENT_DELAY_ATT, -1L));
		setMaxEventDelayUpdateInterval(XMLUtil.getAttribute(elem,
				MAX_EVENT_DELAY_UPDATE_INTERVAL_ATT, -1L));
		setLastCleanExecution(XMLUtil
				.getAttribute(elem, LAST_CLEAN_EXECUTION_ATT, -1L));
		setLastDirtyExecution(XMLUtil
				.getAttribute(elem, LAST_DIRTY_EXECUTION_ATT, -1L));
	}

	/**
	 * Exports the computation info configuration into an XML element
	 * 
	 * @param doc
	 *            the document that the returned element will belong
	 * @return the configuration XML element
	 */
	public Element getConfiguration(Document doc) {
		// Only the five long values are written; type, id, group and lastEventRefKey come from the
		// caller on load.
		Element elem = doc.createElement(COMPUTATION_INFO_TAG);
		elem.setAttribute(LAST_EVENT_ATT, String.valueOf(lastEvent));
		elem.setAttribute(MAX_EVENT_DELAY_ATT, String.valueOf(maxEventDelay));
		elem.setAttribute(MAX_EVENT_DELAY_UPDATE_INTERVAL_ATT, String
				.valueOf(maxEventDelayUpdateInterval));
		elem.setAttribute(LAST_CLEAN_EXECUTION_ATT, String
				.valueOf(lastCleanExecution));
		elem.setAttribute(LAST_DIRTY_EXECUTION_ATT, String
				.valueOf(lastDirtyExecution));
		return elem;
	}

	/**
	 * Saves computation info information. The computation info will be
	 * persisted to file.<br>
	 * A ComputationInfo of an object is saved under the base directory of the
	 * object's computationExecutions folder, under the name:
	 * COMPUTATION_INFO_FILE_NAME
	 */
	public void save() {
		// Make sure that base dir exists, create if required
		// The file will be saved under the base directory of the log's'
		// computationExecutions folder
		// under the name: COMPUTATION_INFO_FILE_NAME
		ComputationExecutionManager compExecMgr = ComputationExecutionManager
				.getInstance();
		// The directory is resolved from computation type 1 and objectId alone.
		File dir = compExecMgr
				.getBaseDir(1, objectId);
		// If the directory cannot be created, save logs and returns. Callers get no signal of
		// failure here or on write errors.
		if (!dir.exists() && !dir.mkdirs()) {
			log.error("Failed to save computation info for log " + objectId);
			return;
		}
		try {
			File file = new File(dir, COMPUTATION_INFO_FILE_NAME);
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			// The element becomes the document root.
			doc.appendChild(elem);
			// Persist
			XMLUtil.saveXml(doc, file);
		} catch (Exception e) {
			log.error("Failed to save computation info for log " + objectId, e);
		}
	}

	/* Getters and Setters */

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public long getLastEvent() {
		return lastEvent;
	}

	public void setLastEvent(long lastEvent) {
		this.lastEvent = lastEvent;
	}

	public long getMaxEventDelay() {
		return maxEventDelay;
	}

	public void setMaxEventDelay(long maxEventDelay) {
		this.maxEventDelay = maxEventDelay;
	}

	public long getMaxEventDelayUpdateInterval() {
		return maxEventDelayUpdateInterval;
	}

	public void setMaxEventDelayUpdateInterval(long maxEventDelayUpdateInterval) {
		this.maxEventDelayUpdateInterval = maxEventDelayUpdateInterval;
	}

	public long getLastCleanExecution() {
		return lastCleanExecution;
	}

	public void setLastCleanExecution(long lastCleanExecution) {
		this.lastCleanExecution = lastCleanExecution;
	}

	public long getLastDirtyExecution() {
		return lastDirtyExecution;
	}

	public void setLastDirtyExecution(long lastDirtyExecution) {
		this.lastDirtyExecution = lastDirtyExecution;
	}
}
