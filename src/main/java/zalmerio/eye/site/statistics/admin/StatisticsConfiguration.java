/*
 * Loads the statistics settings once per process. The first getInstance call builds the single
 * instance, whose constructor reads the configuration file, and later calls return that same
 * object without rereading the file. Loading turns each logic element into an object through
 * Configurator.createInstance and hands it its own element. It keeps the logics that were created
 * in file order, and lookups then pick a logic by id. When the file is absent or cannot be parsed,
 * the defaults stay: no logics and a one hour minimum frame.
 */
package zalmerio.eye.site.statistics.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * The statistics configuration, read from conf/general/statistics.xml: the statistics computation
 * logics (the "StatisticsComputationLogic" elements, each created from its classKey) and the
 * shortest time frame a statistics execution needs (minTimeFrameForExecution, in ms, one hour by
 * default).
 */
public class StatisticsConfiguration {

	private static Logger log = Logger.getLogger(StatisticsConfiguration.class);

	public static final String STATISTICS_CONFIGURATION_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/statistics.xml";
	public static final String MIN_TIME_FRAME_FOR_EXECUTION_ATT = "minTimeFrameForExecution";

	private static StatisticsConfiguration current = null;

	protected StatisticsComputationLogic[] statisticsComputationLogics = new StatisticsComputationLogic[0];
	protected long minTimeFrameForExecution = 3600000L;

	protected StatisticsConfiguration() {
		load(new File(STATISTICS_CONFIGURATION_FILE));
	}

	/**
	 * Synchronized so two first callers cannot each build and load their own instance.
	 */
	public static synchronized StatisticsConfiguration getInstance() {
		if (current == null) {
			current = new StatisticsConfiguration();
		}
		return current;
	}

	/**
	 * Reads the configuration file; a missing file leaves no logics
	 */
	protected void load(File file) {
		if (!file.exists()) {
			log.warn("Statistics configuration file " + file + " does not exist");
			return;
		}
		Document doc = XMLUtil.parseXML(file);
		if (doc == null) {
			return;
		}
		Element root = doc.getDocumentElement();
		minTimeFrameForExecution = XMLUtil.getAttribute(root, MIN_TIME_FRAME_FOR_EXECUTION_ATT, 3600000L);
		List list = XMLUtil.getChildsElementsByTagName(root, StatisticsComputationLogic.STATISTICS_COMPUTATION_LOGIC_TAG);
		List logics = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			// Each element is created inside its own try, so a failing class or a bad element is
			// logged and skipped while the other logics still load.
			try {
				StatisticsComputationLogic logic = (StatisticsComputationLogic)Configurator.createInstance(e);
				if (logic != null) {
					logic.setConfiguration(e);
					logics.add(logic);
				}
			} catch (Exception ex) {
				log.error("Failed to create statistics computation logic", ex);
			}
		}
		statisticsComputationLogics = (StatisticsComputationLogic[])logics.toArray(new StatisticsComputationLogic[logics.size()]);
	}

	public StatisticsComputationLogic[] getStatisticsComputationLogics() {
		return statisticsComputationLogics;
	}

	/**
	 * Returns the logic of the given id (time frame type); an empty or null key gives the first
	 * logic. Null when none.
	 */
	public StatisticsComputationLogic getStatisticsComputationLogic(String key) {
		// An exact id match is tried before any fallback. Example with ids day and week: key week
		// gives the second logic, a null key gives day, and key month gives null rather than a
		// default.
		for (int i = 0; i < statisticsComputationLogics.length; i++) {
			if (key != null && key.equals(statisticsComputationLogics[i].getId())) {
				return statisticsComputationLogics[i];
			}
		}
		if ((key == null || key.length() == 0) && statisticsComputationLogics.length > 0) {
			return statisticsComputationLogics[0];
		}
		return null;
	}

	public long getMinTimeFrameForExecution() {
		return minTimeFrameForExecution;
	}
}
