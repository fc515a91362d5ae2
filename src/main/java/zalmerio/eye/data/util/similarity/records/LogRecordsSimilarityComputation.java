/*
 * Compares log records of one record mask column by column and groups them into buckets.
 * computeSimilarity turns each chosen column into text, compares the two texts with the strings
 * computation, and the result's updateSimilarity derives the record similarity from the column
 * results. The add methods compare a new record with the pattern record of every bucket and put it
 * in the best one, or start a new bucket. Computations made with the default constructor share one
 * dictionary, but each has its own strings computation, which is reset before every column.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.Set;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.util.similarity.admin.SimilarityComputation;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;
import zalmerio.eye.data.util.similarity.admin.SimilarityQueryInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;
import zalmerio.eye.data.util.similarity.result.SimilarityResults;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.data.util.similarity.strings.LanguageDictionary;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputation;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityQuery;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResult;

/**
 * Compares log records column by column: each text column (see checkColumn) is compared as a
 * string, and the record similarity is that of all compared columns together.
 */
public class LogRecordsSimilarityComputation extends SimilarityComputation {

	/** one dictionary for all computations (it is read from a file) */
	private static LanguageDictionary sharedDictionary;

	/**
	 * Given both to the strings computation and to every result, so both use the same word list.
	 */
	protected LanguageDictionary dictionary;
	/**
	 * Holds state between calls, so calls on one instance must not run at the same time.
	 */
	protected StringsSimilarityComputation stringsComputation;

	public LogRecordsSimilarityComputation() {
		this(getSharedDictionary());
	}

	public LogRecordsSimilarityComputation(LanguageDictionary dictionary) {
		this.dictionary = dictionary;
		this.stringsComputation = new StringsSimilarityComputation(dictionary);
	}

	protected static synchronized LanguageDictionary getSharedDictionary() {
		// Created on first use; the method is synchronized so two threads never create two
		// dictionaries.
		if (sharedDictionary == null)
			sharedDictionary = new LanguageDictionary();
		return sharedDictionary;
	}

	/**
	 * @return whether the column takes part in the comparison: a text column (not a date or a
	 *         number), in the included columns (all when none) and not in the excluded ones
	 */
	public static boolean checkColumn(MaskColumn col, int index, Set includeColumns, Set excludeColumns) {
		// Both the mask class and the type name are checked, so a date or number column is skipped
		// either way.
		if (col == null || col instanceof DateMask || col instanceof NumberMask)
			return false;
		if ("date".equals(col.getType()) || "number".equals(col.getType()))
			return false;
		Integer key = new Integer(index);
		// Exclusion wins: with include {2} and exclude {2}, column 2 is skipped; with include {2},
		// column 3 is skipped; with include empty or null, every text column that is not excluded
		// takes part.
		if (includeColumns != null && !includeColumns.isEmpty() && !includeColumns.contains(key))
			return false;
		if (excludeColumns != null && excludeColumns.contains(key))
			return false;
		return true;
	}

	public SimilarityResult computeSimilarity(SimilarityQuery query) {
		LogRecordsSimilarityQuery q = (LogRecordsSimilarityQuery) query;
		LogRecord rec1 = q.getRecord1();
		LogRecord rec2 = q.getRecord2();
		RecordMask mask = q.getRecordMask();
		if (rec1 == null || rec2 == null || mask == null)
			return null;
		// Slots of skipped columns stay null, so the indexes of fieldsResults stay the column
		// indexes of the mask.
		int count = mask.getCulomnsNumber();
		StringsSimilarityResult[] fieldsResults = new StringsSimilarityResult[count];
		for (int i = 0; i < count; i++) {
			MaskColumn col = mask.getMaskColumn(i);
			if (!checkColumn(col, i, q.getIncludeColumns(), q.getExcludeColumns()))
				continue;
			String s1 = asString(col, rec1.getFieldAt(i));
			String s2 = asString(col, rec2.getFieldAt(i));
			StringsSimilarityQuery sq = new StringsSimilarityQuery();
			sq.setObj1(s1);
			sq.setObj2(s2);
			// the blocks of every column are needed to weigh the record as a whole
			sq.setCheckTokensMatch(false);
			// Cleared before each column so nothing carries over from the previous comparison.
			stringsComputation.reset();
			fieldsResults[i] = (StringsSimilarityResult) stringsComputation.computeSimilarity(sq);
		}
		LogRecordsSimilarityResult result = new LogRecordsSimilarityResult();
		result.setQuery(q);
		result.setDictionary(dictionary);
		result.setFieldsResults(fieldsResults);
		result.setObj1(new LogRecordsSimilarityResultObject(rec1, mask, q.getIncludeColumns(), q.getExcludeColumns()));
		result.setObj2(new LogRecordsSimilarityResultObject(rec2, mask, q.getIncludeColumns(), q.getExcludeColumns()));
		// Called last, once the records, the mask and the column results it may read are all set.
		result.updateSimilarity();
		return result;
	}

	protected static String asString(MaskColumn col, Object value) {
		// A missing field and a column format that gives null both compare as the empty string.
		if (value == null)
			return "";
		Object formatted = col.format(value);
		return formatted == null ? "" : formatted.toString();
	}

	/**
	 * Compares every record the query gives (getNextObject) with the buckets found so far.
	 */
	public SimilarityResults computeSimilarities(SimilarityQuery query) {
		LogRecordsSimilarityQuery q = (LogRecordsSimilarityQuery) query;
		SimilarityResults results = new SimilarityResults();
		// Every run starts from an empty results set with the default threshold of
		// SimilarityManager.
		results.setThreshold(zalmerio.eye.data.util.similarity.admin.SimilarityManager.DEFAULT_THRESHOLD);
		Object obj;
		// getNextObject of the query supplies records until it returns null; with a query that
		// does not override it, nothing is added and the results stay empty.
		while ((obj = q.getNextObject()) != null) {
			addToSimilarityResults(obj, results, q.getRecordMask(), q.getIncludeColumns(), q.getExcludeColumns());
		}
		return results;
	}

	public SimilarityResultsBucket[] addToSimilarityResults(Object obj, SimilarityResults results, SimilarityQueryInfo queryInfo) {
		LogRecordsSimilarityQueryInfo info = (LogRecordsSimilarityQueryInfo) queryInfo;
		// Without a log browsing manager there is no record mask, so nothing is added and null is
		// returned.
		if (info == null || info.getLbm() == null)
			return null;
		return addToSimilarityResults(obj, results, info.getLbm().getRecordMask(), info.getIncludeColumns(), info.getExcludeColumns());
	}

	/**
	 * Puts the record in the bucket of the most similar pattern when the similarity reaches the
	 * threshold of the results, else in a bucket of its own.
	 * 
	 * @return the buckets of SimilarityResults.addResult: the record's bucket first
	 */
	protected SimilarityResultsBucket[] addToSimilarityResults(Object obj, SimilarityResults results, RecordMask mask,
			Set includeColumns, Set excludeColumns) {
		if (!(obj instanceof Record) || mask == null)
			return null;
		// A plain Record is wrapped as a LogRecord built from all of its fields.
		LogRecord record = obj instanceof LogRecord ? (LogRecord) obj : new LogRecord(((Record) obj).getAllFields());
		SimilarityResult best = null;
		SimilarityResultsBucket[] buckets = results.getBuckets();
		// Each record costs one comparison with the pattern of every bucket found so far.
		for (int i = 0; i < buckets.length; i++) {
			SimilarityResultObject pattern = buckets[i].getSimilarityObject();
			if (!(pattern instanceof LogRecordsSimilarityResultObject))
				continue;
			LogRecord patternRecord = ((LogRecordsSimilarityResultObject) pattern).getRecord();
			SimilarityResult result = computeSimilarity(new LogRecordsSimilarityQuery(record, patternRecord, mask,
					includeColumns, excludeColumns));
			// The comparison is strict, so among equal similarities the earliest bucket wins.
			if (result != null && (best == null || result.getSimilarity() > best.getSimilarity()))
				best = result;
		}
		// The first record always comes here, as there are no buckets to compare it with yet.
		if (best == null || best.getSimilarity() < results.getThreshold()) {
			// a pattern of its own: the record compared with itself
			best = computeSimilarity(new LogRecordsSimilarityQuery(record, record, mask, includeColumns, excludeColumns));
			if (best == null)
				return null;
			// With a threshold of 0.8, a self similarity of 0.6 becomes 0.8 and one of 1.0 stays
			// 1.0, so a new bucket never scores below the threshold.
			best.setSimilarity(Math.max(best.getSimilarity(), results.getThreshold()));
		}
		return results.addResult(best, true, false);
	}

	public String getType() {
		return LogRecordsSimilarityQuery.LOG_RECORDS_TYPE;
	}

	public void reset() {
		stringsComputation.reset();
	}
}
