/*
 * Builds a span term query that keeps an ordered list of terms and positions in one field and,
 * when searched, hands out scorers that read record-level matches. createWeight returns a
 * RecordWeight, which swaps in RecordSimilarity and, in scorer, picks one of two paths: a
 * SimpleTermDocScorer over the term's plain document list, or a RecordScorer paired with an inner
 * RecordScorer built from the inner query. The simple path needs simple scoring allowed, no
 * columns, a positive configured threshold and a count of term occurrences reaching it. The mask,
 * columns, negation flag, operation type and date results are read when each scorer is built, so
 * they must be set before searching.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.Explanation.IDFExplanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.payloads.AveragePayloadFunction;
import org.apache.lucene.search.payloads.PayloadFunction;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.SpanWeight;
import org.apache.lucene.search.spans.TermSpans;
import org.apache.lucene.util.ReaderUtil;
import org.apache.lucene.util.ToStringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

public class RecordQuery extends SpanTermQuery implements ZalmerioRecordQuery
{
	private static final long serialVersionUID = 982183035732316273L;

	/**
	 * Field shared by every added term, taken from the first term added; later terms from another
	 * field are rejected.
	 */
	protected String field;

	/**
	 * Terms in insertion order, parallel to positions: entry i of positions is the position of
	 * term i.
	 */
	protected ArrayList termsList = new ArrayList(4);
	
	protected ArrayList positions = new ArrayList(4);
	
	/**
	 * Highest position added so far; toString sizes its slot array as maxPosition + 1.
	 */
	protected int maxPosition = 0;

	protected PayloadFunction function;

	protected boolean includeSpanScore;
	
	protected RecordMask recordMask;
	
	protected int[] columns;
	
	/**
	 * isNot and opType are passed unchanged into every RecordScorer built by the weight.
	 */
	protected boolean isNot = false;
	
	protected int opType = 0;
	
	protected boolean exactMatch = false; 
	
	/**
	 * Bounds counting in SimpleRecordScorer and is handed to both scorer types.
	 */
	protected DateSearchResults dateSearchResults;

	/**
	 * Off by default, so the RecordScorer path is used unless this is enabled.
	 */
	protected boolean allowSimpleRecordScorer = false;
	
	/**
	 * Sticky: once the hit count reaches the threshold it stays true, and later scorer calls that
	 * pass the same checks skip the counting.
	 */
	protected boolean useSimpleTermDocScorer = false;
	
	/**
	 * scorer reads this query's term and spans, so it has to be set before searching.
	 */
	protected RecordQuery innerQuery;

	public RecordQuery(Term term)
	{
		this(term, new AveragePayloadFunction(), true);
	}

	public RecordQuery(Term term, PayloadFunction function)
	{
		this(term, function, true);
	}

	public RecordQuery(Term term, PayloadFunction function, boolean includeSpanScore)
	{
		// super(term) followed by add(term) makes the query's own term the first entry, at
		// position 0, and fixes the field.
		super(term);
		add(term);
		this.function = function;
		this.includeSpanScore = includeSpanScore;
	}

	public void add(Term term)
	{
		// Places the term one past the last added position; with positions [0, 2] the new term
		// goes to 3.
		int position = 0;
		if (positions.size() > 0)
			position = ((Integer) positions.get(positions.size() - 1)).intValue() + 1;

		add(term, position);
	}

	/**
	 * Positions may repeat or leave gaps; toString joins terms sharing a slot with '|' and prints
	 * '?' for empty slots.
	 */
	public void add(Term term, int position)
	{
		if (termsList.size() == 0)
			field = term.field();
		else if (term.field() != field)
			throw new IllegalArgumentException("All phrase terms must be in the same field: " + term);

		termsList.add(term);
		positions.add(new Integer(position));
		if (position > maxPosition)
			maxPosition = position;
	}

	public Term[] getTermsList()
	{
		return (Term[]) termsList.toArray(new Term[termsList.size()]);
	}

	public int[] getPositions()
	{
		int[] result = new int[positions.size()];
		for (int i = 0; i < positions.size(); i++)
			result[i] = ((Integer) positions.get(i)).intValue();
		return result;
	}

	private class RecordWeight extends SpanWeight
	{
		private static final long serialVersionUID = -2893762098670494629L;

		protected IDFExplanation rsIdfExp;

		protected IndexReader reader;

		protected Searcher searcher;
		
		protected int minNumberOfHitsForSimpleRecordScorer = 
				Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minNumberOfHitsForSimpleRecordScorer", -1);

		public RecordWeight(RecordQuery query, Searcher searcher) throws IOException
		{
			super(query, searcher);
			// Computed while similarity is still the one SpanWeight set up, before
			// RecordSimilarity replaces it for scoring.
			rsIdfExp = similarity.idfExplain(termsList, searcher);
			// use record similarity!
			similarity = new RecordSimilarity();
			// Only an IndexSearcher supplies a reader; hasMinimumMatches gathers its sub-readers
			// from this reader.
			if (searcher instanceof IndexSearcher)
				reader = ((IndexSearcher) searcher).getIndexReader();
			this.searcher = searcher;
		}

		public String toString()
		{
			return "weight(" + RecordQuery.this + ")";
		}

		public Query getQuery()
		{
			return RecordQuery.this;
		}

		public float getValue()
		{
			return value;
		}

		public float sumOfSquaredWeights()
		{
			// With idf 2 and boost 1.5, queryWeight is 3 and 9 is returned.
			queryWeight = idf * RecordQuery.this.getBoost(); // compute query weight
			return queryWeight * queryWeight; // square it
		}

		public void normalize(float queryNorm)
		{
			// Continuing the example, a queryNorm of 0.5 gives queryWeight 1.5 and value 1.5 * 2 =
			// 3.
			this.queryNorm = queryNorm;
			queryWeight *= queryNorm; // normalize query weight
			value = queryWeight * idf; // idf for document
		}

		public Scorer scorer(IndexReader reader, boolean scoreDocsInOrder, boolean topScorer) throws IOException
		{
			if (RecordQuery.this.termsList.size() == 0) // optimize zero-term case
				return null;
			
			// If at least minNumberOfHitsForSimpleRecordScorer hits are evaluated by this query, use SimpleTermDocScorer.
			if (allowSimpleRecordScorer && 
					(columns == null || columns.length == 0)&&
					minNumberOfHitsForSimpleRecordScorer > 0) {
				SimpleRecordScorer simpleRecordScorer = new SimpleRecordScorer(dateSearchResults);
				// The || short-circuits, so once the flag is set the counting pass does not run
				// again.
				useSimpleTermDocScorer = useSimpleTermDocScorer || simpleRecordScorer.hasMinimumMatches(minNumberOfHitsForSimpleRecordScorer);
				if (useSimpleTermDocScorer) {
					// Counting used the weight's top-level reader, while this scorer reads the
					// term's documents from the reader passed to scorer.
					return new SimpleTermDocScorer(reader.termDocs(((SpanTermQuery) RecordQuery.this).getTerm()), similarity, reader, dateSearchResults);
				}
			}
			
			// The outer scorer walks the query term's spans; every setting stored on the query is
			// passed in here.
			RecordScorer scorer = new RecordScorer((TermSpans) query.getSpans(reader), 
					((SpanTermQuery) RecordQuery.this).getTerm(), this, similarity, reader.norms(query
					.getField()), includeSpanScore, function, recordMask, 
					columns, isNot, opType, dateSearchResults);
			
			RecordQuery innerQuery = ((RecordQuery)query).getInnerQuery();
			Term innerTerm = innerQuery.getTerm();
			// The inner scorer gets the same weight, similarity, payload function and filters, but
			// the inner query's term, spans and norms.
			RecordScorer innerScorer = new RecordScorer((TermSpans) innerQuery.getSpans(reader), innerTerm, 
					this, similarity, reader.norms(innerQuery.getField()), includeSpanScore,
					function, recordMask, columns, isNot, opType, dateSearchResults);
			innerScorer.setReader(reader);
			innerScorer.setRecordsFetcher(true); // the inner scorer fetches the matched records
			scorer.setInnerScorer(innerScorer);
			scorer.setReader(reader);
			return scorer;
		}
		
		// Simple wrapper for SimpleTermDocScorer - just checks the number of matches
		class SimpleRecordScorer {
			/**
			 * Shared cursor state: pointer and pointerMax start at 0, so the first increment
			 * triggers a read into the buffers.
			 */
			private TermDocs termDocs;

			private int doc = -1;

			private final int[] docs = new int[32]; // buffered doc numbers

			private final int[] freqs = new int[32]; // buffered term freqs.

			private int pointer;

			private int pointerMax; // number of valid elements in the buffers
			
			protected DateSearchResults dateSearchResults; 
			
			/**
			 * The doc-base bounds are absolute, while the min and max doc fields are made local to
			 * a sub-reader by subtracting its doc base.
			 */
			protected int dateSearchResultsMinDocBase = -1;
			
			protected int dateSearchResultsMaxDocBase = -1;
			
			protected int minDateSearchResultDoc = -1;
			
			protected int maxDateSearchResultDoc = -1;
			
			public static final int NO_MORE_DOCS = java.lang.Integer.MAX_VALUE;
			
			public SimpleRecordScorer(DateSearchResults dateSearchResults) {
				this.dateSearchResults = dateSearchResults;
			}

			// Returns true if at least 'maxTotalMatches' hits are found  
			protected boolean hasMinimumMatches(int maxTotalMatches) throws IOException
			{
				// Sums term frequencies, not documents, across sub-readers; with a threshold of
				// 100 and documents holding 40, 35 and 30 occurrences it stops after the third at
				// 105.
				int totalMatches = 0;
				List subReadersList = new ArrayList();
				ReaderUtil.gatherSubReaders(subReadersList, RecordWeight.this.reader);
				IndexReader[] subReaders = (IndexReader[]) subReadersList.toArray(new IndexReader[subReadersList.size()]);
				// Starting doc of each sub-reader in the combined numbering; maxDocs 10, 20 and 5
				// give starts 0, 10 and 30.
				int[] docStarts = new int[subReaders.length];
				int maxDoc = 0;
				for (int i = 0; i < subReaders.length; i++) {
					docStarts[i] = maxDoc;
					maxDoc += subReaders[i].maxDoc();
				}

				int docBase = -1;
				boolean stop = false;
				for( int i=0; i<subReaders.length && !stop; i++ ) {
					termDocs = subReaders[i].termDocs(term);
					if( termDocs == null )
						continue;
					
					docBase = docStarts[i];
					
					// Move to the "first" matched document 
					if( docBase >= 0 && dateSearchResults != null && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
						dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
						dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
						// Sub-readers whose start lies outside the date results' doc-base range
						// are skipped without counting.
						if( dateSearchResultsMinDocBase > docBase || docBase > dateSearchResultsMaxDocBase ) {
							// No results for this sub-reader
							continue;
						}
						// An absolute bound of 1234 in a sub-reader starting at 1000 becomes local
						// doc 234.
						minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc()-docBase;
						maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc()-docBase;
						if( minDateSearchResultDoc > 0 ) {
							doc = advance(minDateSearchResultDoc);
							// Only the sub-reader at the maximum doc base is cut off by the upper
							// bound.
							if( docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) {
								// No results for this sub-reader
								continue;
							}
						}
					}
					
					for(;;) {
						// Without an upper bound (-1) the loop reads until the term's documents
						// run out.
						if( maxDateSearchResultDoc == -1 || doc < maxDateSearchResultDoc ) {
							++pointer;
							if (pointer >= pointerMax) {
								pointerMax = termDocs.read(docs, freqs); // refill
								// buffer
								if (pointerMax != 0) {
									pointer = 0;
								} else {
									termDocs.close(); // close stream
									// The sentinel plus break moves counting on to the next
									// sub-reader.
									doc = java.lang.Integer.MAX_VALUE; // set to sentinel value
									break;
								}
							}
							doc = docs[pointer];
							// Passing the upper bound in the last sub-reader of the range ends
							// counting everywhere, since later sub-readers lie beyond it.
							if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) {
								stop = true;
								break;
							}
						} else {
							// No results for current subReader - got out of the range.
							break;
						}
						
						totalMatches += freqs[pointer];
						if (totalMatches >= maxTotalMatches) {
							stop = true;
							break;
						}
					}
				}

				// Also covers the case where every sub-reader ran out before the threshold was
				// reached.
				boolean hasMinimumMatches = totalMatches >= maxTotalMatches;
				if (hasMinimumMatches) System.out.println(totalMatches + " found. Using simple scorer");

				return hasMinimumMatches;
			}

			protected int advance(int target) throws IOException {
				// Scans the rest of the buffered entries first; if none reaches the target, skipTo
				// jumps in the stream and the buffer is reset to that single entry.
				++pointer;
				while (pointer < pointerMax) {
					if (docs[pointer] >= target) {
						return (doc = docs[pointer]);
					}
					pointer++;
				}
				boolean result = termDocs.skipTo(target);
				if (result) {
					pointerMax = 1;
					pointer = 0;
					docs[pointer] = doc = termDocs.doc();
					freqs[pointer] = termDocs.freq();
				} else {
					// MAX_VALUE marks the stream as exhausted.
					doc = java.lang.Integer.MAX_VALUE;
				}
				return doc;
			}
			
		}

	} // RecordWeight

	// RecordWeight must be created here, otherwise the weight of SpanTermQuery is used.
	public Weight createWeight(Searcher searcher) throws IOException
	{
		return new RecordWeight(this, searcher);
	}

	public void extractTerms(Set queryTerms)
	{
		queryTerms.addAll(termsList);
	}

	/**
	 * Terms a@0, b@1, c@1 and d@3 print as "a b|c ? d"; the field prefix is added only when it
	 * differs from f.
	 */
	public String toString(String f)
	{
		StringBuffer buffer = new StringBuffer();
		if (field != null && field.equals(f) == false)
		{
			buffer.append(field);
			buffer.append(":");
		}

		buffer.append("\"");
		String[] pieces = new String[maxPosition + 1];
		for (int i = 0; i < termsList.size(); i++)
		{
			int pos = ((Integer) positions.get(i)).intValue();
			String s = pieces[pos];
			if (s == null)
				s = ((Term) termsList.get(i)).text();
			else
				s = s + "|" + ((Term) termsList.get(i)).text();

			pieces[pos] = s;
		}
		for (int i = 0; i < pieces.length; i++)
		{
			if (i > 0)
				buffer.append(' ');
			String s = pieces[i];
			if (s == null)
				buffer.append('?');
			else
				buffer.append(s);
		}
		buffer.append("\"");
		buffer.append(ToStringUtils.boost(getBoost()));

		return buffer.toString();
	}

	public boolean equals(Object o)
	{
		// Only boost, terms and positions are compared, and hashCode mixes the same three, so
		// queries differing in mask, columns or inner query are equal.
		if (!(o instanceof RecordQuery))
			return false;
		RecordQuery other = (RecordQuery) o;
		return (this.getBoost() == other.getBoost()) && this.termsList.equals(other.termsList)
				&& this.positions.equals(other.positions);
	}

	public int hashCode()
	{
		return Float.floatToIntBits(getBoost()) ^ termsList.hashCode() ^ positions.hashCode();
	}
	
	public Object deepClone() {
		return clone();
	}
	
	public Object clone() {
		// The mask and columns set on the copy are the same instances this query holds.
		RecordQuery recordQuery = (RecordQuery) super.clone();
		recordQuery.setRecordMask(recordMask);
		recordQuery.setColumns(columns);
		recordQuery.setNot(isNot);
		recordQuery.setOpType(opType);
		return recordQuery;
	}

	public RecordMask getRecordMask()
	{
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask)
	{
		this.recordMask = recordMask;
	}

	public int[] getColumns()
	{
		return columns;
	}

	public void setColumns(int[] columns)
	{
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

	public RecordQuery getInnerQuery()
	{
		return innerQuery;
	}

	public void setInnerQuery(RecordQuery innerQuery)
	{
		this.innerQuery = innerQuery;
	}

	public boolean isExactMatch()
	{
		return exactMatch;
	}

	public void setExactMatch(boolean exactMatch)
	{
		this.exactMatch = exactMatch;
	}

	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}

	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}
	
	public boolean isAllowSimpleRecordScorer() {
		return allowSimpleRecordScorer;
	}

	public void setAllowSimpleRecordScorer(boolean allowSimpleRecordScorer) {
		this.allowSimpleRecordScorer = allowSimpleRecordScorer;
	}
	
}
