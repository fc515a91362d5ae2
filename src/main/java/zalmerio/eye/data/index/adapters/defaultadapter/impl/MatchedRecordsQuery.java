/*
 * Holds the record filters shared by phrase and multi-term record queries and passes them on.
 * copyRecordProperties moves them, with the boost, into the query a rewrite produces.
 * setDateSearchResults reaches only the inner query present at the time of the call.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

import org.apache.lucene.search.Query;

/**
 * Base of the record queries whose scorers collect matched records themselves (phrase, multi-term
 * and constant-score queries). It holds the record filters handed to those scorers: the mask,
 * the columns, the negation, the op type and the date search results, plus the inner query on the
 * record end term that tells where each record ends.
 */
public abstract class MatchedRecordsQuery extends Query implements ZalmerioRecordQuery {

	private static final long serialVersionUID = 4187203942571356128L;

	protected RecordMask recordMask;

	protected int[] columns;

	protected boolean isNot = false;

	/**
	 * 3 (contains) unless set: the term may be anywhere in the record.
	 */
	protected int opType = 3;

	/**
	 * When set, RecordPhraseQuery reads "*" and "?" in a term as plain characters instead of
	 * wildcards.
	 */
	protected boolean exactMatch = false;

	protected DateSearchResults dateSearchResults;

	protected RecordQuery innerQuery;

	/**
	 * Copies the record filters of this query to the other one.
	 */
	protected void copyRecordProperties(MatchedRecordsQuery other) {
		other.setRecordMask(recordMask);
		other.setColumns(columns);
		other.setNot(isNot);
		other.setOpType(opType);
		other.setExactMatch(exactMatch);
		other.setDateSearchResults(dateSearchResults);
		other.setInnerQuery(innerQuery);
		other.setBoost(getBoost());
	}

	public Object deepClone() {
		// Returns what clone gives; RecordPhraseQuery's clone gives the copy its own term and
		// position lists.
		return clone();
	}

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public int[] getColumns() {
		return columns;
	}

	public void setColumns(int[] columns) {
		this.columns = columns;
	}

	public boolean isNot() {
		return isNot;
	}

	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

	public boolean isExactMatch() {
		return exactMatch;
	}

	public void setExactMatch(boolean exactMatch) {
		this.exactMatch = exactMatch;
	}

	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}

	/**
	 * The inner query gets the date search results too.
	 */
	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		// Without an inner query the results are only kept here; an inner query set later does not
		// get them from this method.
		this.dateSearchResults = dateSearchResults;
		if (innerQuery != null) {
			innerQuery.setDateSearchResults(dateSearchResults);
		}
	}

	public RecordQuery getInnerQuery() {
		return innerQuery;
	}

	public void setInnerQuery(RecordQuery innerQuery) {
		this.innerQuery = innerQuery;
	}
}
