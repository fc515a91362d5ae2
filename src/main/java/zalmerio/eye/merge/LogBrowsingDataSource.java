/*
 * Adapts one log's browsing manager to the LogDataSource calls the merge makes. Reads go through
 * the manager's record builder, while moves, sizes, comparators and files go to the builder's
 * linear data source. Every result carries the log's id, which is how the merge tells the logs
 * apart. goToByRef remembers the requested position in lastRef, so getRef reports it exactly until
 * the next read or move.
 */
package zalmerio.eye.merge;

import java.io.File;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecord;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.LinearDataSource;

/**
 * One log of a merged log: reads the records of the log's browsing manager, one record a result,
 * forward and backward. A position is the reference between two records. At either end a result
 * is still given, with no value.
 */
public class LogBrowsingDataSource extends LogDataSource {

	static final long serialVersionUID = -3320128405624125316L;

	protected static final Logger log = Logger.getLogger(LogBrowsingDataSource.class);

	/**
	 * Transient, so it is not serialized; getName falls back to the id when it is null.
	 */
	protected transient LogBrowsingManager lbm;

	protected String id;

	/**
	 * The position set by goToByRef, until the next read.
	 */
	protected DataReference lastRef;

	public LogBrowsingDataSource(LogBrowsingManager lbm) {
		this.lbm = lbm;
		// The id is copied now so it outlives the transient manager; the constructor needs a
		// non-null manager.
		this.id = lbm.getId();
	}

	public LogBrowsingManager getLogBrowsingManager() {
		return lbm;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return lbm == null ? id : lbm.getName();
	}

	/**
	 * The record builder of the log, which reads its records from the log's data source.
	 */
	protected LinearRecordBuilder getRecordBuilder() {
		LinearDataBuilder builder = lbm.getDefaultLinearDataBuilder();
		// Null unless the log's builder is a DefaultLinearDataBuilder holding a records builder.
		// The read and move methods need it non-null; only setAddOrigDataToResult checks for null.
		if (builder instanceof DefaultLinearDataBuilder && ((DefaultLinearDataBuilder) builder).getLinearRecordsBuilder() != null) {
			return ((DefaultLinearDataBuilder) builder).getLinearRecordsBuilder().getLinearRecordBuilder();
		}
		return null;
	}

	protected LinearDataSource getLogDataSource() {
		LinearDataBuilder builder = lbm.getDefaultLinearDataBuilder();
		return builder == null ? null : builder.getLinearDataSource();
	}

	/**
	 * Milliseconds to add to the log's times to have them in the default time zone, e.g. 3600000
	 * for a log an hour behind it.
	 */
	public long getGapTimeZone() {
		TimeZone tz = lbm.getTimeZone();
		if (tz == null) {
			return 0;
		}
		// Only ZONE_OFFSET is compared, so daylight saving is left out. Example: a default zone at
		// +7200000 and a log zone at +3600000 give 7200000 - 3600000 = 3600000.
		int defaultOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
		int logOffset = Calendar.getInstance(tz).get(Calendar.ZONE_OFFSET);
		return defaultOffset - logOffset;
	}

	public LogDataSourceResult nextLogResult() throws Exception {
		// A read moves the log, so a position kept from goToByRef no longer holds and getRef must
		// ask the builder.
		lastRef = null;
		return createResult(getRecordBuilder().buildNextRecord());
	}

	public LogDataSourceResult prevLogResult() throws Exception {
		lastRef = null;
		return createResult(getRecordBuilder().buildPrevRecord());
	}

	protected LogDataSourceResult createResult(Record rec) {
		LogDataSourceResult result = new LogDataSourceResult();
		result.setID(id);
		// At either end rec is null and the result has only the id; the merge treats a null value
		// as the log being exhausted in that direction.
		if (rec != null) {
			result.setValue(rec);
			result.setMetaDataProp(rec.getMetaDataProp());
			if (rec instanceof LinearRecord) {
				result.setDataReference(((LinearRecord) rec).getDataReference());
			}
			if (rec instanceof LogRecord) {
				result.setLineNumber(((LogRecord) rec).getLineNumber());
			}
		}
		return result;
	}

	public void goToByRef(DataReference ref) throws Exception {
		if (ref == null) {
			return;
		}
		LinearRecordBuilder builder = getRecordBuilder();
		builder.reset();
		builder.getLinearDataSource().goToByRef(ref);
		// Kept so getRef returns exactly this reference, not the builder's view of it, until the
		// next read or move.
		lastRef = ref;
	}

	public DataReference getRef() throws Exception {
		if (lastRef != null) {
			return lastRef;
		}
		return getRecordBuilder().getCurrentReference();
	}

	/**
	 * Forgets the position set by goToByRef, so the position is asked from the log again.
	 */
	public void clearLastRef() {
		lastRef = null;
	}

	public void goStart() throws Exception {
		LinearRecordBuilder builder = getRecordBuilder();
		builder.reset();
		builder.getLinearDataSource().goStart();
		lastRef = null;
	}

	public void goEnd() throws Exception {
		LinearRecordBuilder builder = getRecordBuilder();
		builder.reset();
		builder.getLinearDataSource().goEnd();
		lastRef = null;
	}

	public DataReference getMedianRef(DataReference dataRef1, DataReference dataRef2) throws Exception {
		return getLogDataSource().getMedianRef(dataRef1, dataRef2);
	}

	public Comparator getDataRefComparator() {
		LinearDataSource lds = getLogDataSource();
		return lds == null ? null : lds.getDataRefComparator();
	}

	public void setAddOrigDataToResult(boolean addOrigDataToResult) {
		LinearRecordBuilder builder = getRecordBuilder();
		if (builder != null) {
			builder.setAddOrigDataToResult(addOrigDataToResult);
		}
	}

	public void setDataViewMode(int dataViewMode) {
		// The view mode is set on this object and passed on to the log's own source, so both read
		// alike.
		super.setDataViewMode(dataViewMode);
		LinearDataSource lds = getLogDataSource();
		if (lds != null) {
			lds.setDataViewMode(dataViewMode);
		}
	}

	public void cancel() {
		super.cancel();
		// Sets this source's cancel flag and also cancels the manager's running operation.
		lbm.cancelOperation();
	}

	public File[] getDataAsFiles() {
		LinearDataSource lds = getLogDataSource();
		// An empty array, never null, when the log has no data source, so callers can loop over
		// it.
		return lds == null ? new File[0] : lds.getDataAsFiles();
	}

	public DataReferenceBuilder getDataReferenceBuilder() {
		LinearDataSource lds = getLogDataSource();
		return lds == null ? null : lds.getDataReferenceBuilder();
	}

	public JobStatus getJobStatus() {
		LinearDataSource lds = getLogDataSource();
		return lds == null ? null : lds.getJobStatus();
	}

	public long getSize() {
		LinearDataSource lds = getLogDataSource();
		return lds == null ? 0 : lds.getSize();
	}

	public void update() throws Exception {
		LinearDataSource lds = getLogDataSource();
		if (lds != null) {
			lds.update();
		}
	}

	/**
	 * The browsing manager is the merge browsing info's, which disposes it.
	 */
	public void dispose() {
		lastRef = null;
	}
}
