/*
 * Drives one detection run. runDetection clears the shared EventsRepository and reads every TXSrc
 * page by page, registering each accepted LogRecord under its key string. It then hands itself and
 * an empty TXDetectedResults to a DefaultDetectionAlgorithm, which builds the graph. JobStatus is
 * reset first, updated with the current step and the count of registered records, and marked
 * finished at the end. Sources and fallback key columns must be set before runDetection is called.
 */
package zalmerio.logic.detect;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.LogRecord;

/**
 * Reads the records of its sources, registers each record under the value of its key columns (the
 * id it carries), and has the detection algorithm build the graph of the kinds of events that
 * follow each other for the same id.
 */
public class TXDetector {

	protected static Logger log = Logger.getLogger(TXDetector.class);

	/**
	 * Number of records asked of the log per page; each page is handled completely before the next
	 * one is fetched.
	 */
	public static final int LEAP = 500;

	public static final String KEY_SEP = "|";

	protected TXSrc[] sources = new TXSrc[0];

	/**
	 * Fallback key columns per log id, used when a source gives none; the values must be int[]
	 * because readSource casts them.
	 */
	protected HashMap logsToKeyIndexs = new HashMap();

	protected EventsRepository repository = new EventsRepository();

	/**
	 * Result of the last run; null before the first run and after dispose.
	 */
	protected TXDetectedResults txresult;

	protected JobStatus jobStatus = new JobStatus();

	protected DetectionAlgorithm algorithm;

	public void setTXSources(TXSrc[] sources) {
		this.sources = sources == null ? new TXSrc[0] : sources;
	}

	/**
	 * @param logsToKeyIndexs log id to the key columns of its records
	 */
	public void setLogsToKeyIndexs(HashMap logsToKeyIndexs) {
		this.logsToKeyIndexs = logsToKeyIndexs == null ? new HashMap() : logsToKeyIndexs;
	}

	public EventsRepository getRepository() {
		return repository;
	}

	public TXDetectedResults getTxresult() {
		return txresult;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	/**
	 * Reads every source and builds the detected graph.
	 * 
	 * @param cleanNoise whether rare first level events without followers are dropped
	 * @return the detected graph
	 */
	public TXDetectedResults runDetection(boolean cleanNoise) {
		// Reset and clear come first so that results and progress from an earlier run do not mix
		// with this one.
		jobStatus.reset();
		repository.clear();
		for (int i = 0; i < sources.length; i++) {
			readSource(sources[i]);
		}
		// A new algorithm is made for each run and carries the cleanNoise choice for that run
		// only.
		DefaultDetectionAlgorithm defaultAlgorithm = new DefaultDetectionAlgorithm();
		defaultAlgorithm.cleanNoise = cleanNoise;
		algorithm = defaultAlgorithm;
		jobStatus.setCurrentStatus("Detecting transactions");
		// The algorithm receives this detector, through which it reaches the repository that was
		// just filled.
		txresult = algorithm.runDetection(this, new TXDetectedResults());
		jobStatus.setFinish(true);
		return txresult;
	}

	/**
	 * Registers each record of the source that passes its filter (the log's filter collection of
	 * the source's filter id) under its key.
	 */
	protected void readSource(TXSrc src) {
		LogBrowsingManager lbm = null;
		try {
			// A log that fails to load is logged and skipped, and the other sources are still
			// read.
			lbm = SiteManagment.getInstance().getLogBrowserManager(src.getLogId());
		} catch (Exception e) {
			log.error("Failed to load log " + src.getLogId(), e);
		}
		if (lbm == null) {
			return;
		}
		jobStatus.setCurrentStatus("Reading log " + lbm.getName());
		// The source's own key columns win. TXSrc's default empty array falls back to the per-log
		// map, and a source with neither is skipped entirely.
		int[] keys = src.getKeyIndex();
		if (keys == null || keys.length == 0) {
			keys = (int[]) logsToKeyIndexs.get(src.getLogId());
		}
		if (keys == null || keys.length == 0) {
			return;
		}
		FilterManager fman = lbm.getFilterManager();
		// A null filter, caused by a missing filter id, a missing filter manager or a null lookup,
		// means every record is taken.
		FilterCollection filter = src.getFilterId() == null || fman == null ? null : fman.getFilterCollectionById(src.getFilterId());
		long count = 0;
		RecordsMaskTableModel model = lbm.getFirstEntries(LEAP);
		// Paging stops at a null model or an empty page.
		while (model != null && model.getRowCount() > 0) {
			for (int i = 0; i < model.getRowCount(); i++) {
				Record rec = model.getRecordAt(i);
				// Records that are not LogRecord are skipped because EventWrapper needs a
				// LogRecord.
				if (!(rec instanceof LogRecord) || (filter != null && !filter.isRecordAccepted(rec))) {
					continue;
				}
				String key = getKey(rec, keys);
				// Records with a null or empty key column get no key and are not counted.
				if (key != null) {
					repository.addEvent(key, new EventWrapper(src.getLogId(), src.getFilterId(), keys, (LogRecord) rec));
					count++;
				}
			}
			// Progress counts registered records, not records read, and is updated once per page.
			jobStatus.setPosition(count);
			model = lbm.getNextEntries(LEAP);
		}
	}

	/**
	 * @return the values of the key columns joined by "|", null when one is empty
	 */
	protected String getKey(Record rec, int[] keys) {
		// Example: key columns {2, 5} holding "A7" and "42" give "A7|42"; if column 5 holds "",
		// the record gets null.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < keys.length; i++) {
			Object value = rec.getFieldAt(keys[i]);
			if (value == null || value.toString().length() == 0) {
				return null;
			}
			if (i > 0) {
				buf.append(KEY_SEP);
			}
			buf.append(value);
		}
		return buf.toString();
	}

	/**
	 * Releases the events and the graph. The detector can run again afterwards, since runDetection
	 * clears the repository itself.
	 */
	public void dispose() {
		repository.clear();
		txresult = null;
	}
}
