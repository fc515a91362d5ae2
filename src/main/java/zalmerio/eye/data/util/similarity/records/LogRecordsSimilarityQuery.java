/*
 * Adds to the pair of records the mask that tells how to read their columns and the column sets
 * passed to checkColumn; the similarity type is always set to LogRecords.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.Set;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

/**
 * Compares two log records of a log (its record mask), over the columns included and not
 * excluded (sets of column indexes; empty means all text columns).
 */
public class LogRecordsSimilarityQuery extends SimilarityQuery {
	public static final String LOG_RECORDS_TYPE = "LogRecords";

	protected RecordMask recordMask;
	protected Set includeColumns;
	protected Set excludeColumns;

	public LogRecordsSimilarityQuery() {
		// A query made here has no records or mask until they are set, and until then
		// computeSimilarity returns null for it.
		setSimilarityType(LOG_RECORDS_TYPE);
	}

	public LogRecordsSimilarityQuery(LogRecord rec1, LogRecord rec2, RecordMask recordMask, Set includeColumns,
			Set excludeColumns) {
		super(rec1, rec2);
		setSimilarityType(LOG_RECORDS_TYPE);
		this.recordMask = recordMask;
		// The sets are stored as given, not copied, so later changes the caller makes to them show
		// up here.
		this.includeColumns = includeColumns;
		this.excludeColumns = excludeColumns;
	}

	public LogRecord getRecord1() {
		// Throws ClassCastException when obj1 holds something other than a LogRecord.
		return (LogRecord) getObj1();
	}

	public LogRecord getRecord2() {
		return (LogRecord) getObj2();
	}

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public Set getIncludeColumns() {
		return includeColumns;
	}

	public void setIncludeColumns(Set includeColumns) {
		this.includeColumns = includeColumns;
	}

	public Set getExcludeColumns() {
		return excludeColumns;
	}

	public void setExcludeColumns(Set excludeColumns) {
		this.excludeColumns = excludeColumns;
	}
}
