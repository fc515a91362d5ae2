/*
 * A Lucene query that matches every non-deleted document whose stored "numRecords" field parses as
 * an integer, and gives each hit a score of zero. createWeight returns an AllRecordsWeight, and
 * that weight's scorer walks the documents of the segment reader it is given. The scorer can
 * narrow that walk to the document range held by the query's DateSearchResults. A
 * DefaultHitCollector receives each document together with its record count, while any other
 * collector gets a plain collect(i). setDateSearchResults has to be called before searching,
 * because the weight reads the field only when a scorer is created.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

public class AllRecordsQuery extends Query implements ZalmerioRecordQuery {
	private static final long serialVersionUID = -3861050062658793595L;

	public static final String ALL = "ALL";

	protected boolean isNot = false;

	protected int opType = 3;

	protected DateSearchResults dateSearchResults;
	
	protected final static Logger log = Logger.getLogger(AllRecordsQuery.class);

	
	@Override
	public String toString(String field) {
		return ALL;
	}

	@Override
	public Weight createWeight(Searcher searcher) throws IOException {
		return new AllRecordsWeight(this, searcher);
	}

	private class AllRecordsWeight extends Weight {
		private static final long serialVersionUID = 5834023658639472900L;

		protected AllRecordsQuery query;

		protected IndexReader reader;

		protected Similarity similarity;

		public AllRecordsWeight(AllRecordsQuery query, Searcher searcher) throws IOException {
			this.query = query;
			this.similarity = query.getSimilarity(searcher);

			if (searcher instanceof IndexSearcher) {
				this.reader = ((IndexSearcher) searcher).getIndexReader();
			}
		}

		public Explanation explain(IndexReader indexReader, int doc) throws IOException {
			return null;
		}

		public Query getQuery() {
			return this.query;
		}

		public float getValue() {
			return 0;
		}

		@Override
		public void normalize(float norm) {
		}

		@Override
		public Scorer scorer(IndexReader indexReader, boolean scoreDocsInOrder, boolean topScorer) throws IOException {
			// The per-segment reader passed in is used, not the reader held by the weight. The
			// enclosing query's dateSearchResults is read at this moment. scoreDocsInOrder and
			// topScorer are ignored.
			return new AllRecordsScorer(this.similarity, indexReader, dateSearchResults);
		}

		@Override
		public float sumOfSquaredWeights() throws IOException {
			return 0;
		}

		private class AllRecordsScorer extends MatchedRecordsScorer {
			protected IndexReader reader;
			
			public AllRecordsScorer(Similarity similarity, IndexReader indexReader, DateSearchResults dateSearchResults) {
				super(similarity);

				this.reader = indexReader;
				this.dateSearchResults = dateSearchResults;
			}

			public float score() throws IOException {
				return 0;
			}
			
			@Override
			public void score(Collector collector) throws IOException {
				// The scorer registers itself before any document is collected, so the collector
				// can ask it for the zero score.
				collector.setScorer(this);

				//Only the documents covered by the date search results are scored
				int minDoc = 0;
				int maxDoc = this.reader.maxDoc();

				// The docBase of a DefaultHitCollector is what allows the global document ids in
				// the date results to be turned into local ids of this segment.
				if(collector instanceof DefaultSearcher.DefaultHitCollector){
					int docBase = ((DefaultSearcher.DefaultHitCollector) collector).getDocBase();
					setDocBase(docBase);
				}
				
				// The date range is applied only when docBase is non-negative, results are present
				// and the global switch is on. It is applied at most once per scorer.
				if(this.docBase >= 0 && dateSearchResultsInitialized == false &&
					dateSearchResults != null && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS){
					dateSearchResultsMinDocBase = this.dateSearchResults.getMinDateSearchResultDocBase();
					dateSearchResultsMaxDocBase = this.dateSearchResults.getMaxDateSearchResultDocBase();
					// A segment whose docBase lies outside the date results' range of doc bases
					// collects nothing at all.
					if(dateSearchResultsMinDocBase > this.docBase || this.docBase > dateSearchResultsMaxDocBase){
						return;
					}
					// Global ids are converted to local ids here. For example, with a global min
					// of 1050 and a docBase of 1000, the local min is 50.
					minDateSearchResultDoc = this.dateSearchResults.getMinDateSearchResultDoc() - this.docBase;
					maxDateSearchResultDoc = this.dateSearchResults.getMaxDateSearchResultDoc() - this.docBase;
					dateSearchResultsInitialized = true;
					
					//Get the reduced coverage of the date results
					if(minDateSearchResultDoc > 0)
						minDoc = minDateSearchResultDoc;
					
					// maxDoc is an exclusive bound, which is why 1 is added. With a local max of
					// 120 and maxDoc 500, the loop stops after doc 120. A bound of 0 or less
					// leaves the default limit in place.
					if(maxDateSearchResultDoc > 0 && maxDateSearchResultDoc < maxDoc - 1) {
						maxDoc = maxDateSearchResultDoc + 1;
					}
				}
				
				Document doc = null;
				String numRecordsStr = null;
				int numRecords = -1;
				for (int i = minDoc; i < maxDoc ; i++) {
					if (this.reader.isDeleted(i))
						continue;
					
					numRecords = -1;
					// Only the numRecords field is loaded, which keeps each document read cheap.
					doc = reader.document(i, new MapFieldSelector(new String[] {"numRecords"}));
					numRecordsStr = doc.get("numRecords");
					// A document with a missing or empty numRecords field is never collected.
					if(numRecordsStr != null && numRecordsStr.length() > 0){
						try{
							numRecords = Integer.parseInt(numRecordsStr);

							// For a DefaultHitCollector, a document whose count is 0 or negative
							// is skipped, but any other collector still receives it.
							if(collector instanceof DefaultSearcher.DefaultHitCollector){
								if(numRecords > 0)
									((DefaultSearcher.DefaultHitCollector) collector).collect(i, numRecords);
							}
							else
								collector.collect(i);
						}
						catch(Throwable t){
							// Throwable covers both a parse failure and an error thrown by the
							// collector. Either one is logged, and the walk then goes on to the
							// next document.
							log.error("Faild to parse numRecords " + numRecordsStr, t);
						}
					}
				}
			}
		}
	}

	public boolean isNot() {
		return this.isNot;
	}

	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	/**
	 * Query.clone makes a shallow copy, so the copy shares the same DateSearchResults instance.
	 */
	public Object deepClone() {
		return this.clone();
	}

	public RecordMask getRecordMask() {
		return null;
	}

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

	public DateSearchResults getDateSearchResults() {
		return this.dateSearchResults;
	}

	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}

	public int[] getColumns() {
		return null;
	}
}
