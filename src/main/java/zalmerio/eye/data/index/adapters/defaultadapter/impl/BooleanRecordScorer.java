/*
 * Walks the clause scorers of a boolean record query in step and keeps, for each document, the set
 * of record numbers the combination leaves. nextDoc and advance first set up the date window once.
 * They then call nextDoc(int), which asks nextMatch for the next document the clauses agree on and
 * copies its records into matchedRecords, or, with NOT, walks every live document and reverts the
 * match. Each clause's current document sits in a parallel int array and is moved only through
 * skip, so clauses only move forward. score feeds the documents to a collector, with the record
 * count as hit value and score.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Similarity;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;
import zalmerio.eye.data.index.adapters.defaultadapter.RecordsMatcher;

/**
 * Scorer of a BooleanRecordQuery that combines its clauses record by record: the matched records
 * of a document are those of all the required clauses (or, with no required clause, of any
 * optional clause), less the records the prohibited clauses match in it. A document is returned
 * only when some record is left. With NOT, every document is returned with the records that are
 * not matched.
 */
public class BooleanRecordScorer extends MatchedRecordsScorer {

	protected static final Logger log = Logger.getLogger(BooleanRecordScorer.class);

	/**
	 * How many optional clauses must be on the candidate document. With required clauses and a
	 * value above zero, the records must also fall in the union of the matching optional clauses'
	 * records. With only optional clauses it is the least number of them that must match.
	 */
	protected int minNrShouldMatch;

	protected Scorer[] required;

	protected Scorer[] prohibited;

	protected Scorer[] optional;

	/**
	 * Current document of each clause scorer (-1 before the first move).
	 */
	protected int[] requiredDocs;

	protected int[] prohibitedDocs;

	protected int[] optionalDocs;

	/**
	 * Current document of this scorer: -1 before the first move and NO_MORE_DOCS once exhausted,
	 * after which nextDoc and advance return at once.
	 */
	protected int doc = -1;

	/**
	 * Last document the clauses matched, and its records (for NOT).
	 */
	protected int matchDoc = -1;

	/**
	 * Set by nextMatch. nextDoc(int) only hands out copies of it, so reverting matchedRecords for
	 * NOT leaves it intact while the same matched document is reused by the walk.
	 */
	protected HashSet matchRecords = new HashSet();

	/**
	 * The lists must hold Scorer objects. maxDoc is only set when a reader is given, and the NOT
	 * walk stops at it.
	 */
	public BooleanRecordScorer(Similarity similarity, int minNrShouldMatch, List required, List prohibited, List optional, IndexReader reader,
			boolean isNot, DateSearchResults dateSearchResults) {
		super(similarity);
		this.minNrShouldMatch = minNrShouldMatch;
		this.required = (Scorer[]) required.toArray(new Scorer[required.size()]);
		this.prohibited = (Scorer[]) prohibited.toArray(new Scorer[prohibited.size()]);
		this.optional = (Scorer[]) optional.toArray(new Scorer[optional.size()]);
		requiredDocs = initDocs(this.required.length);
		prohibitedDocs = initDocs(this.prohibited.length);
		optionalDocs = initDocs(this.optional.length);
		this.reader = reader;
		this.isNot = isNot;
		this.dateSearchResults = dateSearchResults;
		if (reader != null) {
			maxDoc = reader.maxDoc();
		}
	}

	/**
	 * -1 marks a clause that has not moved yet, which skip answers with nextDoc rather than
	 * advance.
	 */
	protected static int[] initDocs(int size) {
		int[] docs = new int[size];
		for (int i = 0; i < size; i++) {
			docs[i] = -1;
		}
		return docs;
	}

	/**
	 * Hands the document base on to the clause scorers, which use it for the date window.
	 */
	public void setDocBase(int docBase) {
		super.setDocBase(docBase);
		setDocBase(required, docBase);
		setDocBase(prohibited, docBase);
		setDocBase(optional, docBase);
	}

	/**
	 * Only clauses that are a MatchedRecordsScorer or a RecordScorer get the base; other scorers
	 * are left as they are.
	 */
	protected static void setDocBase(Scorer[] scorers, int docBase) {
		for (int i = 0; i < scorers.length; i++) {
			if (scorers[i] instanceof MatchedRecordsScorer) {
				((MatchedRecordsScorer) scorers[i]).setDocBase(docBase);
			} else if (scorers[i] instanceof RecordScorer) {
				((RecordScorer) scorers[i]).setDocBase(docBase);
			}
		}
	}

	public void score(Collector collector) throws IOException {
		// Registering this scorer first lets the collector read score() for each document it
		// collects.
		collector.setScorer(this);
		// Only a DefaultHitCollector gives a doc base; with other collectors the base stays as set
		// before.
		if (collector instanceof DefaultSearcher.DefaultHitCollector) {
			setDocBase(((DefaultSearcher.DefaultHitCollector) collector).getDocBase());
		}
		int d;
		while ((d = nextDoc()) != NO_MORE_DOCS) {
			// A DefaultHitCollector gets only documents with some matched record, and the record
			// count as hit value; any other collector gets every document nextDoc returns.
			if (collector instanceof DefaultSearcher.DefaultHitCollector) {
				if (matchedRecords.size() > 0) {
					((DefaultSearcher.DefaultHitCollector) collector).collect(d, matchedRecords.size());
				}
			} else {
				collector.collect(d);
			}
		}
	}

	/**
	 * Sets up the date window of this reader once: returns false when no document of the reader
	 * is in it.
	 */
	protected boolean initDateWindow() {
		// There is nothing to set up when this was already done, when no doc base is known, or
		// when date search results are absent or switched off; every document then counts as
		// inside the window.
		if (dateSearchResultsInitialized || docBase < 0 || dateSearchResults == null || !DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
			return true;
		}
		dateSearchResultsInitialized = true;
		dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
		dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
		// The reader lies wholly outside the window when its base is before the window's first
		// base or after its last, so the scorer ends at once.
		if (dateSearchResultsMinDocBase > docBase || docBase > dateSearchResultsMaxDocBase) {
			return false;
		}
		// The window bounds are global; subtracting the base makes them local. For example, global
		// doc 1050 with base 1000 gives 50.
		minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
		maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;
		return true;
	}

	protected boolean isPastDateWindow(int d) {
		// Only the reader holding the window's last document has an end inside it; for an earlier
		// reader this is always false.
		return docBase >= 0 && docBase == dateSearchResultsMaxDocBase && d > maxDateSearchResultDoc;
	}

	public int nextDoc() throws IOException {
		if (doc == NO_MORE_DOCS) {
			return doc;
		}
		// This is read before initDateWindow sets the flag, so the jump to the window's first
		// document happens on the first call only. For example, with the window starting at local
		// doc 40, the first call looks from 40 rather than 0.
		boolean firstCall = !dateSearchResultsInitialized;
		if (!initDateWindow()) {
			return doc = NO_MORE_DOCS;
		}
		int target = doc + 1;
		if (firstCall && minDateSearchResultDoc > target) {
			target = minDateSearchResultDoc;
		}
		return doc = nextDoc(target);
	}

	public int advance(int target) throws IOException {
		if (doc == NO_MORE_DOCS) {
			return doc;
		}
		if (!initDateWindow()) {
			return doc = NO_MORE_DOCS;
		}
		// A target at or before the current document moves one on, so advance never stays put or
		// goes back.
		if (target <= doc) {
			target = doc + 1;
		}
		return doc = nextDoc(target);
	}

	/**
	 * @return the first document at or after the target that has matched records
	 */
	protected int nextDoc(int target) throws IOException {
		// Without NOT, the clause match itself is the result, cut off when it lies past the date
		// window.
		if (!isNot) {
			int d = nextMatch(target);
			if (d == NO_MORE_DOCS || isPastDateWindow(d)) {
				return NO_MORE_DOCS;
			}
			matchedRecords = new HashSet(matchRecords);
			return d;
		}
		// NOT: every document of the reader, with the records the clauses did not match
		for (int d = target; maxDoc >= 0 && d < maxDoc; d++) {
			// Once past the window, nothing later can be returned.
			if (isPastDateWindow(d)) {
				break;
			}
			if (reader.isDeleted(d)) {
				continue;
			}
			// The clauses are moved only when they are behind d, so each document of the walk
			// either is the last match or has none, and no clause is moved backward.
			if (matchDoc != NO_MORE_DOCS && matchDoc < d) {
				matchDoc = nextMatch(d);
			}
			// A document the clauses did not match starts with no records. revertResult is handed
			// the document's record count, and a document left with no records after it, such as
			// one where the clauses matched every record, is passed over.
			matchedRecords = matchDoc == d ? new HashSet(matchRecords) : new HashSet();
			revertResult(getNumberOfRecords(d));
			if (!matchedRecords.isEmpty()) {
				return d;
			}
		}
		return NO_MORE_DOCS;
	}

	/**
	 * Moves the clauses to the first document at or after the target where they match some
	 * record, and keeps its records in matchRecords.
	 */
	protected int nextMatch(int target) throws IOException {
		// Loops until a candidate passes every clause test; each failed candidate moves the target
		// one past it.
		while (true) {
			int candidate = NO_MORE_DOCS;
			HashSet records = null;
			// Required clauses leapfrog until all sit on one document. For example, with clause A
			// on {3, 7} and B on {5, 7}, starting from target 0: A gives 3, B gives 5, the next
			// round moves A to 7 and B to 7, and a full round then agrees on 7.
			if (required.length > 0) {
				candidate = target;
				boolean agreed = false;
				while (!agreed) {
					agreed = true;
					for (int i = 0; i < required.length; i++) {
						int d = skip(required, requiredDocs, i, candidate);
						if (d == NO_MORE_DOCS) {
							// Any required clause running out ends the whole search.
							return matchDoc = NO_MORE_DOCS;
						}
						if (d > candidate) {
							candidate = d;
							agreed = false;
						}
					}
				}
				// The records are the intersection over all required clauses. It starts from a
				// copy of the first clause's set, so the clause's own set is not changed.
				for (int i = 0; i < required.length; i++) {
					HashSet clauseRecords = getRecords(required[i], candidate);
					if (records == null) {
						records = new HashSet(clauseRecords);
					} else {
						records.retainAll(clauseRecords);
					}
				}
				// With a minimum set, at least that many optional clauses must be on the
				// candidate, and only records some of them matched are kept.
				if (minNrShouldMatch > 0) {
					HashSet optionalRecords = new HashSet();
					int count = 0;
					for (int i = 0; i < optional.length; i++) {
						if (skip(optional, optionalDocs, i, candidate) == candidate) {
							optionalRecords.addAll(getRecords(optional[i], candidate));
							count++;
						}
					}
					if (count < minNrShouldMatch) {
						target = candidate + 1;
						continue;
					}
					records.retainAll(optionalRecords);
				}
			} else {
				// With only optional clauses, the candidate is the least document any of them is
				// on at or after the target. With no optional clause it stays NO_MORE_DOCS and the
				// search ends.
				for (int i = 0; i < optional.length; i++) {
					int d = skip(optional, optionalDocs, i, target);
					if (d < candidate) {
						candidate = d;
					}
				}
				if (candidate == NO_MORE_DOCS) {
					return matchDoc = NO_MORE_DOCS;
				}
				records = new HashSet();
				int count = 0;
				// The records are the union over the optional clauses on the candidate. With
				// minNrShouldMatch 2, a document only one clause is on is passed over.
				for (int i = 0; i < optional.length; i++) {
					if (optionalDocs[i] == candidate) {
						records.addAll(getRecords(optional[i], candidate));
						count++;
					}
				}
				if (count < minNrShouldMatch) {
					target = candidate + 1;
					continue;
				}
			}
			// Prohibited clauses on the candidate remove their records, and checking stops once
			// nothing is left. For example, required records {0, 2} less prohibited {2} leaves
			// {0}.
			for (int i = 0; i < prohibited.length && !records.isEmpty(); i++) {
				if (skip(prohibited, prohibitedDocs, i, candidate) == candidate) {
					records.removeAll(getRecords(prohibited[i], candidate));
				}
			}
			if (!records.isEmpty()) {
				matchRecords = records;
				return matchDoc = candidate;
			}
			target = candidate + 1;
		}
	}

	/**
	 * Moves the clause scorer to its first document at or after the target. It steps with nextDoc
	 * when the target is its next document (its first move included), and skips with advance
	 * otherwise.
	 */
	protected int skip(Scorer[] scorers, int[] docs, int i, int target) throws IOException {
		// A clause already at or past the target is left there, since several callers ask about
		// the same candidate.
		if (docs[i] >= target) {
			return docs[i];
		}
		// For example, a clause on doc 4 asked for 5 steps with nextDoc, while one asked for 9
		// goes to advance(9). An unmoved clause asked for 10 steps once and then advances if it
		// landed short.
		if (docs[i] == -1 || docs[i] == target - 1) {
			docs[i] = scorers[i].nextDoc();
		}
		if (docs[i] < target) {
			docs[i] = scorers[i].advance(target);
		}
		return docs[i];
	}

	/**
	 * @return the records the clause scorer matched in its current document; all the records of
	 *         the document for a scorer that does not tell records
	 */
	protected HashSet getRecords(Scorer scorer, int d) throws IOException {
		// Callers either copy the returned set or only read it.
		if (scorer instanceof RecordsMatcher) {
			HashSet records = ((RecordsMatcher) scorer).getMatchedRecords();
			return records != null ? records : new HashSet();
		}
		// For example, a document with numRecords 3 gives {0, 1, 2}; with no stored count the set
		// is empty.
		HashSet all = new HashSet();
		int numRecords = getNumberOfRecords(d);
		for (int i = 0; i < numRecords; i++) {
			all.add(new Integer(i));
		}
		return all;
	}

	/**
	 * @return the stored number of records of the document, 0 when it has none
	 */
	protected int getNumberOfRecords(int d) {
		try {
			// Only the numRecords field is loaded. Any failure, a non-numeric value included, is
			// logged and the document counts as having 0 records.
			Document document = reader.document(d, new MapFieldSelector(new String[] {"numRecords"}));
			String numRecordsStr = document == null ? null : document.get("numRecords");
			if (numRecordsStr != null && numRecordsStr.length() > 0) {
				return Integer.parseInt(numRecordsStr);
			}
		} catch (Throwable t) {
			log.error("Faild to read numRecords of document " + d, t);
		}
		return 0;
	}

	/**
	 * docID and doc, like next and skipTo, serve both the old and new Lucene Scorer iteration
	 * calls from the same state.
	 */
	public int docID() {
		return doc;
	}

	public int doc() {
		return doc;
	}

	public boolean next() throws IOException {
		return nextDoc() != NO_MORE_DOCS;
	}

	public boolean skipTo(int target) throws IOException {
		return advance(target) != NO_MORE_DOCS;
	}

	/**
	 * The score is the number of records matched in the current document.
	 */
	public float score() throws IOException {
		return matchedRecords.size();
	}

	public Explanation explain(int d) throws IOException {
		Explanation explanation = new Explanation();
		// This works by moving the scorer to d, so it changes the scorer's position. A document
		// not matched, or one already passed, explains as 0.
		explanation.setValue(advance(d) == d ? matchedRecords.size() : 0);
		explanation.setDescription("records matched");
		return explanation;
	}
}
