/*
 * Merges several logs like a k-way merge with one read-ahead slot per log. Each call reads the
 * next record of every log that has none waiting, gives the earliest (or, going backward, the
 * latest), and keeps the rest waiting. pending, pendingRefs and pendingDirection are the shared
 * state that every move clears and every direction change unwinds. Positions are
 * MultiLogBrowingDataReference objects pairing each log id with that log's own reference, so
 * goToByRef, getMedianRef and the comparator work log by log. setConfiguration ends with init, so
 * the logs are opened from the configured ids before any read.
 */
package zalmerio.eye.merge;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.util.XMLUtil;

/**
 * The data source of a merged log: the records of several logs (one LogBrowsingDataSource each)
 * interleaved by their date column, forward and backward. Each record is given in the merged
 * columns (MergeIndexing maps a merged column to each log's own column) and with a
 * MultiLogBrowingDataReference that holds the position of every log, the record's own log being
 * the selected one. Dates are compared in the default time zone (each log's time zone gap added).
 */
public class MultiLogBrowsingDataSource extends LogDataSource {

	static final long serialVersionUID = 2217394616101867025L;

	protected static final Logger log = Logger.getLogger(MultiLogBrowsingDataSource.class);

	public static final String DATE_INDEX_ATT = "dateIndex";

	protected MergeBrowsingInfo mergeBrowsingInfo = new MergeBrowsingInfo();

	protected MergeIndexing mergeIndexing;

	/**
	 * With -1 every record's time is Long.MIN_VALUE, so each read takes the lowest-index log still
	 * holding a record, giving the logs one after another in list order rather than interleaved.
	 */
	protected int dateIndex = -1;

	/**
	 * Set by the merged records builder while it reads with no filter active.
	 */
	protected boolean workInCoorlateMode = false;

	/**
	 * Transient: rebuilt by init from the merge browsing info, one entry per manager that opened.
	 */
	protected transient List sources = new ArrayList();

	/**
	 * Per log, the result read ahead (forward or backward) but not given yet, and the log's
	 * position before that read.
	 */
	protected transient LogDataSourceResult[] pending;

	protected transient DataReference[] pendingRefs;

	/**
	 * 0 before any read or after clear, 1 forward, -1 backward.
	 */
	protected transient int pendingDirection = 0;

	public MultiLogBrowsingDataSource() {
	}

	/**
	 * Opens the logs of the merge browsing info (unless their managers are given already) and
	 * makes a data source of each.
	 */
	public void init() {
		String[] ids = mergeBrowsingInfo.getLogBrowsingIds();
		LogBrowsingManager[] lbms = mergeBrowsingInfo.getLogBrowsingManagers();
		// Cached managers are reused only when there is one per id; otherwise all are reopened.
		if (lbms == null || lbms.length != ids.length) {
			lbms = new LogBrowsingManager[ids.length];
			for (int i = 0; i < ids.length; i++) {
				lbms[i] = SiteManagment.getInstance().getLogBrowserManager(ids[i]);
				if (lbms[i] == null) {
					log.error("Failed to open log " + ids[i] + " of a merged log");
				}
			}
			mergeBrowsingInfo.setLogBrowsingManagers(lbms);
		}
		sources = new ArrayList();
		for (int i = 0; i < lbms.length; i++) {
			// A log that failed to open is left out, so source indexes stop matching the id
			// indexes from that point.
			if (lbms[i] != null) {
				sources.add(new LogBrowsingDataSource(lbms[i]));
			}
		}
		// The read-ahead arrays are resized to the new source count.
		clear();
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String dateIndexStr = elem.getAttribute(DATE_INDEX_ATT);
		if (dateIndexStr != null && dateIndexStr.length() > 0) {
			try {
				dateIndex = Integer.parseInt(dateIndexStr);
			} catch (NumberFormatException e) {
				log.error("Wrong date index " + dateIndexStr);
			}
		}
		Element infoElem = XMLUtil.getFirstElementByTagName(elem, mergeBrowsingInfo.getTagName());
		if (infoElem != null) {
			mergeBrowsingInfo.setConfiguration(infoElem);
		}
		Element indexingElem = XMLUtil.getFirstElementByTagName(elem, MergeIndexing.MERGE_INDEX_ELE);
		if (indexingElem != null) {
			MergeIndexing indexing = new MergeIndexing();
			indexing.setConfiguration(indexingElem);
			setMergeColumns(indexing);
		}
		// setConfiguration always reopens the logs, after the ids and columns are read.
		init();
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(DATE_INDEX_ATT, String.valueOf(dateIndex));
		elem.appendChild(mergeBrowsingInfo.getConfiguration(doc));
		if (mergeIndexing != null) {
			elem.appendChild(mergeIndexing.getConfiguration(doc));
		}
		return elem;
	}

	public String getID() {
		return "MultiLogBrowsingDataSource";
	}

	public String getName() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sources.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(getLogBrowsingDataSource(i).getName());
		}
		return sb.toString();
	}

	public MergeBrowsingInfo getMergeBrowsingInfo() {
		return mergeBrowsingInfo;
	}

	public void setMergeBrowsingInfo(MergeBrowsingInfo mergeBrowsingInfo) {
		this.mergeBrowsingInfo = mergeBrowsingInfo;
	}

	public MergeIndexing getMergeIndexing() {
		return mergeIndexing;
	}

	public void setMergeColumns(MergeIndexing mergeIndexing) {
		this.mergeIndexing = mergeIndexing;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}

	public void setWorkInCoorlateMode(boolean workInCoorlateMode) {
		this.workInCoorlateMode = workInCoorlateMode;
	}

	public int getLogBrowingDataSourceCount() {
		return sources.size();
	}

	public LogBrowsingDataSource getLogBrowsingDataSource(int index) {
		return (LogBrowsingDataSource) sources.get(index);
	}

	public LogBrowsingDataSource getLogBrowsingDataSourceAt(int index) {
		return getLogBrowsingDataSource(index);
	}

	/**
	 * @return the data source of the log with the id, null when it is not merged here
	 */
	public LogBrowsingDataSource getLogBrowsingDataSourceAt(String id) {
		for (int i = 0; i < sources.size(); i++) {
			if (getLogBrowsingDataSource(i).getID().equals(id)) {
				return getLogBrowsingDataSource(i);
			}
		}
		return null;
	}

	/**
	 * Drops what was read ahead, so each log reads on from where its data source stands.
	 */
	public void clear() {
		pending = new LogDataSourceResult[sources.size()];
		pendingRefs = new DataReference[sources.size()];
		pendingDirection = 0;
	}

	/**
	 * Puts back the logs whose record read ahead in the other direction was not given.
	 */
	protected void setDirection(int direction) throws Exception {
		// If the source count has changed since the arrays were sized, all read-ahead is dropped.
		if (pending == null || pending.length != sources.size()) {
			clear();
		}
		if (pendingDirection != direction) {
			for (int i = 0; i < pending.length; i++) {
				// Each waiting record was read in the old direction, so its log is put back to
				// before that read. Example: going forward, log A gave a1 and holds a2 waiting at
				// the ref between a1 and a2; turning backward puts A back there, so its next
				// backward read gives a1.
				if (pending[i] != null && pendingRefs[i] != null) {
					getLogBrowsingDataSource(i).goToByRef(pendingRefs[i]);
				}
				pending[i] = null;
				pendingRefs[i] = null;
			}
			pendingDirection = direction;
		}
	}

	public LogDataSourceResult nextLogResult() throws Exception {
		return readResult(1);
	}

	public LogDataSourceResult prevLogResult() throws Exception {
		return readResult(-1);
	}

	/**
	 * Reads ahead one record of each log in the direction, and gives the earliest (forward) or the
	 * latest (backward) of them. Null when no log has a record left.
	 */
	protected LogDataSourceResult readResult(int direction) throws Exception {
		setDirection(direction);
		int selected = -1;
		long selectedTime = 0;
		// isCancel stops the loop early; the logs not visited keep empty slots and are read on the
		// next call.
		for (int i = 0; i < pending.length && !isCancel; i++) {
			LogBrowsingDataSource lds = getLogBrowsingDataSource(i);
			if (pending[i] == null) {
				// The position is taken before the read so setDirection, getPosition and update
				// can put the log back to it.
				pendingRefs[i] = lds.getRef();
				pending[i] = direction > 0 ? lds.nextLogResult() : lds.prevLogResult();
			}
			// An empty result stays in its slot, so an exhausted log is not read again until
			// clear, a direction change or update.
			if (pending[i].getValue() == null) {
				continue;
			}
			long time = getTime(i, (Record) pending[i].getValue());
			// The comparisons are strict, so ties go to the lower index. Example: going forward
			// with log 0 and log 1 both at 1000 picks log 0, and log 1's record stays waiting for
			// a later call.
			if (selected == -1 || (direction > 0 ? time < selectedTime : time > selectedTime)) {
				selected = i;
				selectedTime = time;
			}
		}
		if (selected == -1) {
			return null;
		}
		LogDataSourceResult result = pending[selected];
		// Only the chosen slot is emptied; the other logs keep their read-ahead for the next call.
		pending[selected] = null;
		pendingRefs[selected] = null;
		return createMergedResult(selected, result);
	}

	/**
	 * @return the record's time in the default time zone, Long.MIN_VALUE when it has none (so it
	 *         comes first)
	 */
	protected long getTime(int index, Record rec) {
		LogBrowsingDataSource lds = getLogBrowsingDataSource(index);
		Object o = null;
		if (dateIndex >= 0) {
			// dateIndex is a merged column and MergeIndexing turns it into this log's own column;
			// a negative result leaves the record without a time.
			int realIndex = mergeIndexing == null ? dateIndex : mergeIndexing.getRealIndex(lds.getID(), dateIndex);
			if (realIndex >= 0) {
				o = rec.getFieldAt(realIndex);
			}
		}
		if (!(o instanceof Date)) {
			return Long.MIN_VALUE;
		}
		// Example: a record at 36000000 ms in a log with a gap of 3600000 is compared as 39600000.
		return ((Date) o).getTime() + lds.getGapTimeZone();
	}

	/**
	 * The result in the merged columns, with the position of every log.
	 */
	protected LogDataSourceResult createMergedResult(int selected, LogDataSourceResult result) throws Exception {
		LogBrowsingDataSource lds = getLogBrowsingDataSource(selected);
		LogRecord rec = (LogRecord) result.getValue();
		LogRecord merged;
		if (rec instanceof MultiLogRecord) {
			MultiLogRecord multi = new MultiLogRecord();
			// A MultiLogRecord is rebuilt part by part, so every part is in the merged columns
			// too.
			multi.setAllFields(toMergedFields(lds.getID(), rec.getAllFields()));
			LogRecord[] recs = ((MultiLogRecord) rec).getRecords();
			for (int i = 0; i < recs.length; i++) {
				LogRecord part = new LogRecord(toMergedFields(lds.getID(), recs[i].getAllFields()));
				multi.addRecord(part);
			}
			merged = multi;
		} else {
			merged = new LogRecord(toMergedFields(lds.getID(), rec.getAllFields()));
		}
		if (rec.isSpecialType(2)) {
			merged.setSpecialType(2);
		}
		merged.setOriginalData(rec.getOriginalData());
		LogDataSourceResult mergedResult = new LogDataSourceResult();
		mergedResult.setID(lds.getID());
		mergedResult.setValue(merged);
		mergedResult.setLineNumber(result.getLineNumber());
		mergedResult.setMetaDataProp(result.getMetaDataProp());
		mergedResult.setTotalLength(getSize());
		DataReference[] refs = new DataReference[sources.size()];
		String[] ids = new String[sources.size()];
		for (int i = 0; i < refs.length; i++) {
			ids[i] = getLogBrowsingDataSource(i).getID();
			// The other logs are given their position before their waiting record, so going to
			// this reference resumes with the same records still to come.
			refs[i] = i == selected ? result.getDataReference() : getPosition(i);
		}
		// selected marks which log the record came from.
		mergedResult.setDataReference(new MultiLogBrowingDataReference(refs, ids, selected));
		return mergedResult;
	}

	protected Object[] toMergedFields(String id, Object[] fields) {
		if (mergeIndexing == null || fields == null) {
			return fields;
		}
		return mergeIndexing.transformVirtualDataToReal(fields, id, null);
	}

	/**
	 * @return where the log stands for the merge (before the record it read ahead)
	 */
	protected DataReference getPosition(int index) throws Exception {
		if (pending != null && pending[index] != null && pendingRefs[index] != null) {
			return pendingRefs[index];
		}
		return getLogBrowsingDataSource(index).getRef();
	}

	public DataReference getRef() throws Exception {
		DataReference[] refs = new DataReference[sources.size()];
		String[] ids = new String[sources.size()];
		for (int i = 0; i < refs.length; i++) {
			ids[i] = getLogBrowsingDataSource(i).getID();
			refs[i] = getPosition(i);
		}
		// -1: a plain position, with no log selected.
		return new MultiLogBrowingDataReference(refs, ids, -1);
	}

	/**
	 * Places each log at its position in the reference (found by id). A log with no position is
	 * placed at the time of the first log that has one.
	 */
	public void goToByRef(DataReference ref) throws Exception {
		if (!(ref instanceof MultiLogBrowingDataReference)) {
			return;
		}
		clear();
		MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference) ref;
		HashMap refsById = new HashMap();
		// Ids and references are paired up to the shorter count; null references are left out, so
		// those logs count as having no position.
		for (int i = 0; i < multiRef.getIDsCount() && i < multiRef.getDataReferenceCount(); i++) {
			if (multiRef.getDataReferenceAt(i) != null) {
				refsById.put(multiRef.getIDAt(i), multiRef.getDataReferenceAt(i));
			}
		}
		Date refDate = null;
		for (int i = 0; i < sources.size(); i++) {
			LogBrowsingDataSource lds = getLogBrowsingDataSource(i);
			DataReference dataRef = (DataReference) refsById.get(lds.getID());
			if (dataRef != null) {
				lds.goToByRef(dataRef);
				if (refDate == null) {
					// The first positioned log's next record gives the date used for the logs
					// without a position; the record is read, then the log is put back with
					// goToByRef.
					LogDataSourceResult next = lds.nextLogResult();
					if (next.getValue() != null) {
						long time = getTime(i, (Record) next.getValue());
						// A record with no date leaves refDate null, so the next positioned log is
						// tried.
						refDate = time == Long.MIN_VALUE ? null : new Date(time);
					}
					lds.goToByRef(dataRef);
				}
			}
		}
		for (int i = 0; i < sources.size(); i++) {
			LogBrowsingDataSource lds = getLogBrowsingDataSource(i);
			if (refsById.get(lds.getID()) == null) {
				if (refDate != null) {
					goToByDate(i, refDate, false);
				} else {
					// Without any date to align on, an unpositioned log starts from its beginning.
					lds.goStart();
				}
			}
		}
	}

	/**
	 * Places every log before its first record at the date (after the records of the date when
	 * afterDate is set).
	 *
	 * @return the position reached
	 */
	public DataReference goToByDate(Date date, boolean afterDate) throws Exception {
		if (date == null) {
			return null;
		}
		clear();
		for (int i = 0; i < sources.size() && !isCancel; i++) {
			goToByDate(i, date, afterDate);
		}
		return getRef();
	}

	protected void goToByDate(int index, Date date, boolean afterDate) throws Exception {
		LogBrowsingDataSource lds = getLogBrowsingDataSource(index);
		long time = date.getTime();
		// A linear scan from the start, one record at a time; records with no date never stop it,
		// and a log with nothing at or past the date is left at its end. Example: for 12:00 with
		// records at 11:59 and 12:00, afterDate false stops before 12:00, while true moves past
		// it.
		lds.goStart();
		while (!isCancel) {
			DataReference before = lds.getRef();
			LogDataSourceResult result = lds.nextLogResult();
			if (result.getValue() == null) {
				break;
			}
			long recTime = getTime(index, (Record) result.getValue());
			if (recTime != Long.MIN_VALUE && (afterDate ? recTime > time : recTime >= time)) {
				lds.goToByRef(before);
				break;
			}
		}
	}

	public void goStart() throws Exception {
		clear();
		for (int i = 0; i < sources.size(); i++) {
			getLogBrowsingDataSource(i).goStart();
		}
	}

	public void goEnd() throws Exception {
		clear();
		for (int i = 0; i < sources.size(); i++) {
			getLogBrowsingDataSource(i).goEnd();
		}
	}

	/**
	 * The median of each log between its positions in the two references.
	 */
	public DataReference getMedianRef(DataReference dataRef1, DataReference dataRef2) throws Exception {
		if (!(dataRef1 instanceof MultiLogBrowingDataReference) || !(dataRef2 instanceof MultiLogBrowingDataReference)) {
			return null;
		}
		MultiLogBrowingDataReference ref1 = (MultiLogBrowingDataReference) dataRef1;
		MultiLogBrowingDataReference ref2 = (MultiLogBrowingDataReference) dataRef2;
		// The result follows ref1's ids; a log not merged here or missing from ref2 keeps ref1's
		// position.
		DataReference[] refs = new DataReference[ref1.getIDsCount()];
		for (int i = 0; i < refs.length; i++) {
			LogBrowsingDataSource lds = getLogBrowsingDataSourceAt(ref1.getIDAt(i));
			DataReference from = ref1.getDataReferenceAt(i);
			DataReference to = null;
			for (int j = 0; j < ref2.getIDsCount(); j++) {
				// If an id appears twice in ref2, the last match is used.
				if (ref2.getIDAt(j).equals(ref1.getIDAt(i))) {
					to = ref2.getDataReferenceAt(j);
				}
			}
			refs[i] = lds == null || from == null || to == null ? from : lds.getMedianRef(from, to);
		}
		return new MultiLogBrowingDataReference(refs, ref1.getIDs(), -1);
	}

	/**
	 * Compares merged references log by log, each with its log's comparator.
	 */
	public Comparator getDataRefComparator() {
		HashMap map = new HashMap();
		for (int i = 0; i < sources.size(); i++) {
			LogBrowsingDataSource lds = getLogBrowsingDataSource(i);
			map.put(lds.getID(), lds.getDataRefComparator());
		}
		return new MergeDataSourceComparator(map);
	}

	public int compare(DataReference ref1, DataReference ref2) {
		return getDataRefComparator().compare(ref1, ref2);
	}

	public void setDataViewMode(int dataViewMode) {
		super.setDataViewMode(dataViewMode);
		for (int i = 0; i < sources.size(); i++) {
			getLogBrowsingDataSource(i).setDataViewMode(dataViewMode);
		}
	}

	public void cancel() {
		super.cancel();
		for (int i = 0; i < sources.size(); i++) {
			getLogBrowsingDataSource(i).cancel();
		}
	}

	public void update() throws Exception {
		for (int i = 0; i < sources.size(); i++) {
			getLogBrowsingDataSource(i).update();
			// A log that had reached its end is put back and its empty slot dropped, so new data
			// can be read; logs with a real waiting record keep it.
			if (pending != null && i < pending.length && pending[i] != null && pending[i].getValue() == null) {
				if (pendingRefs[i] != null) {
					getLogBrowsingDataSource(i).goToByRef(pendingRefs[i]);
				}
				pending[i] = null;
				pendingRefs[i] = null;
			}
		}
	}

	public File[] getDataAsFiles() {
		ArrayList files = new ArrayList();
		for (int i = 0; i < sources.size(); i++) {
			File[] f = getLogBrowsingDataSource(i).getDataAsFiles();
			for (int j = 0; f != null && j < f.length; j++) {
				files.add(f[j]);
			}
		}
		return (File[]) files.toArray(new File[files.size()]);
	}

	public DataReferenceBuilder getDataReferenceBuilder() {
		return null;
	}

	public JobStatus getJobStatus() {
		return null;
	}

	/**
	 * The sum of the logs' sizes, also given as each merged result's total length.
	 */
	public long getSize() {
		long size = 0;
		for (int i = 0; i < sources.size(); i++) {
			size += getLogBrowsingDataSource(i).getSize();
		}
		return size;
	}

	public void dispose() {
		for (int i = 0; i < sources.size(); i++) {
			// Each source only forgets its goToByRef position; the managers are disposed once,
			// through the merge browsing info.
			getLogBrowsingDataSource(i).dispose();
		}
		mergeBrowsingInfo.dispose();
	}
}
