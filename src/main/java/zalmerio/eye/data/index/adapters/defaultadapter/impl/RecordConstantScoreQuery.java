/*
 * Runs a Lucene query whose hits come from a filter, gives every hit the same score (boost times
 * query norm), and records which records of each hit document matched. The weight computes that
 * constant through sumOfSquaredWeights and then normalize, and this must happen before scorer,
 * because each scorer copies the value once when it is built. The scorer walks the filter's
 * document iterator. When the filter's set carries token positions and an inner span scorer is
 * attached, it maps each position to a record and column, and it keeps the records that pass the
 * column and opType checks. When isNot() is true, it also yields the documents the filter skipped
 * and reverts record results using each document's stored numRecords field.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ComplexExplanation;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.spans.TermSpans;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

/**
 * Constant-score query over a filter that also tracks the matched records of each document.
 *
 */
public class RecordConstantScoreQuery extends MatchedRecordsQuery {

    /**
     * Source of the matching documents; each scorer asks it for a DocIdSet for its own reader, and
     * equals, hashCode and toString are based on it.
     */
    protected final Filter filter;

    /**
     * Shared logger, used when a document's numRecords value can't be parsed as an int.
     */
    protected static final Logger log = Logger.getLogger(RecordConstantScoreQuery.class);

    private static final long serialVersionUID = -5561730878332617821L;

    /**
	 * Constructs a query for which the score of each matching document is the
	 * same as the boost of this query.
	 *
	 * @param filter
	 *            A Filter whose matching documents are assigned a score equal
	 *            to the boost of this query.
	 */
    public RecordConstantScoreQuery(Filter filter) {
        this.filter = filter;
    }

    /** Returns the encapsulated filter */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Returns itself unchanged, so the filter and inner query are used as given when scorers are
     * built.
     */
    @Override
	public Query rewrite(IndexReader reader) throws IOException {
        return this;
    }

    /**
     * Leaves the set untouched: no terms from the filter or the inner query are reported.
     */
    @Override
	public void extractTerms(Set terms) {
    }

    /**
     * Weight whose value is the constant score handed to every hit; Lucene calls
     * sumOfSquaredWeights, then normalize, then scorer, and that order is what makes getValue hold
     * boost times norm.
     */
    protected class RecordConstantWeight extends Weight {
        private static final long serialVersionUID = -8649823932040856881L;
        private Similarity similarity;
        private float queryNorm;
        /**
         * Holds the raw boost after sumOfSquaredWeights and boost times queryNorm after normalize.
         */
        private float queryWeight;

        public RecordConstantWeight(Searcher searcher){
            this.similarity = getSimilarity(searcher);
        }

        @Override
		public Query getQuery() {
            return RecordConstantScoreQuery.this;
        }

        @Override
		public float getValue() {
            return queryWeight;
        }

        @Override
		public float sumOfSquaredWeights() throws IOException {
            // Resets to the raw boost, so each normalization starts again from it instead of
            // compounding; a boost of 2 gives 4 back to the searcher.
            queryWeight = getBoost();
            return queryWeight * queryWeight;
        }

        @Override
		public void normalize(float norm) {
            // Kept for explain; with boost 2 and norm 0.5, queryWeight becomes 1.0, the score of
            // every hit.
            this.queryNorm = norm;
            queryWeight *= this.queryNorm;
        }

        @Override
		public Scorer scorer(IndexReader reader, boolean scoreDocsInOrder, boolean topScorer) throws IOException {
            // Built with the query's inherited columns, isNot, opType and date results; the scorer
            // reads getValue in its constructor, so normalize must already have run.
            RecordConstantScorer scorer = new RecordConstantScorer(similarity, reader, this, columns, isNot, opType, dateSearchResults);

            // Without an inner query no inner scorer is attached, and unless the filter's iterator
            // is itself a record scorer, nextDoc then reports no more documents.
            if(innerQuery != null) {
                Term iqTerm = innerQuery.getTerm();
                // The inner query's spans are cast to TermSpans and scored with its field norms;
                // setFreqCurrentDoc later asks this scorer to turn token positions into record and
                // column numbers.
                RecordScorer iqScorer = new RecordScorer((TermSpans)innerQuery.getSpans(reader), iqTerm, this, similarity, reader.norms(innerQuery.getField()), innerQuery.includeSpanScore, innerQuery.function, recordMask, columns, isNot, opType, dateSearchResults);

                iqScorer.setReader(reader);
                iqScorer.setRecordsFetcher(true);
                scorer.setInnerScorer(iqScorer);
            }

            return scorer;
        }

        @Override
		public Explanation explain(IndexReader reader, int doc) throws IOException {
            // A fresh scorer is built only to probe the filter; advance lands exactly on doc only
            // when the filter contains it.
            RecordConstantScorer cs = new RecordConstantScorer(similarity, reader, this, columns, isNot, opType, dateSearchResults);
            boolean exists = cs.docIdSetIterator.advance(doc) == doc;

            ComplexExplanation result = new ComplexExplanation();
            if (exists) {
                result.setDescription("ConstantScoreQuery(" + filter
						+ "), product of:");
                // The value equals boost times queryNorm, which are listed as the two details
                // below.
                result.setValue(queryWeight);
                result.setMatch(Boolean.TRUE);
                result.addDetail(new Explanation(getBoost(), "boost"));
                result.addDetail(new Explanation(queryNorm, "queryNorm"));
            } else {
                result.setDescription("ConstantScoreQuery(" + filter
						+ ") doesn't match id " + doc);
                result.setValue(0);
                result.setMatch(Boolean.FALSE);
            }
            return result;
        }
    }

    /**
     * Scorer over one reader that returns the filter's documents with a fixed score and fills
     * matchedRecords with the record numbers hit in the current document.
     */
    protected class RecordConstantScorer extends MatchedRecordsScorer {
        final DocIdSetIterator docIdSetIterator;
        final float theScore;
        /**
         * Is -1 before the first nextDoc or advance, and Integer.MAX_VALUE, which equals
         * NO_MORE_DOCS, once the scorer is exhausted.
         */
        int doc = -1;
        IndexReader reader;
        String field;
        /**
         * Maps a Long document number to the int array of its matching token positions; set only
         * when the filter's set is a RecordOpenBitSet, otherwise null.
         */
        HashMap positions;
        HashSet columnsSet;

        public RecordConstantScorer(Similarity similarity, IndexReader reader, Weight w, int[] columns, boolean isNot, int type, DateSearchResults dateSearchResults) throws IOException {
            super(similarity);
            this.reader = reader;
            // Copied once here, so the weight must be normalized before any scorer is made.
            theScore = w.getValue();
            updateColumns(columns);

            this.isNot = isNot;
            opType = type;
            this.dateSearchResults = dateSearchResults;
            // A null set and a null iterator both become an empty iterator, so the scorer then
            // simply finds no documents.
            DocIdSet docIdSet = filter.getDocIdSet(reader);
            if (docIdSet == null) {
                docIdSetIterator = DocIdSet.EMPTY_DOCIDSET.iterator();
            } else {
                DocIdSetIterator iter = docIdSet.iterator();
                if (iter == null) {
                    docIdSetIterator = DocIdSet.EMPTY_DOCIDSET.iterator();
                } else {
                    docIdSetIterator = iter;
                    if (docIdSet instanceof RecordOpenBitSet) {
                        RecordOpenBitSet recOpenBitSet = (RecordOpenBitSet) docIdSet;
                        recOpenBitSet.init();
                        positions = recOpenBitSet.getDocPositions();
                    }
                }
            }
        }

                // DefaultHitCollector receives the number of matched records per document
                public void score(Collector collector)
                                throws IOException
                {
                	// The doc base is passed on before the loop because nextDoc uses it to map the
                	// date search bounds into this reader's numbering.
                	collector.setScorer(this);
                	if(collector instanceof DefaultSearcher.DefaultHitCollector)
                		setDocBase(((DefaultSearcher.DefaultHitCollector)collector).getDocBase());

                	int doc;
                	// Loops until nextDoc returns Integer.MAX_VALUE, its end marker. A
                	// DefaultHitCollector gets only documents with at least one matched record,
                	// together with the count, e.g. collect(doc, 2) when records 0 and 3 matched;
                	// any other collector gets every document.
                	while ((doc=nextDoc()) != Integer.MAX_VALUE) {
                		if(collector instanceof DefaultSearcher.DefaultHitCollector) {
	                		if(matchedRecords.size()>0){
            					((DefaultSearcher.DefaultHitCollector)collector).collect(doc, matchedRecords.size());
	                		}
                		}
                		else {
                			collector.collect(doc);
                		}
                	}
                }
        @Override
		public boolean next() throws IOException {
            // Moves only the filter iterator; doc and matchedRecords keep their values.
            if (docIdSetIterator.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
                return true;
            }
            return false;
        }

            /**
             * True when nextDoc must pull a new document from the filter iterator; false when the
             * iterator already sits on a document not yet returned, as after emitting a skipped
             * document with isNot true or after advance.
             */
            boolean docIdSetUsed = true;
            @Override
			public int nextDoc() throws IOException {
	                 int currentDoc = docIdSetUsed ? docIdSetIterator.nextDoc() : docIdSetIterator.docID();
	                 // Runs once per scorer, after the doc base is known. If this reader's base
	                 // lies outside the date results' range of bases, the reader has no
	                 // candidates; otherwise the global first and last date documents become local
	                 // by subtracting the base. E.g. base 1000 and first date document 1250 give
	                 // 250, and the scorer jumps there with advance.
	                 if(docBase >=0 && !dateSearchResultsInitialized && dateSearchResults!=null
	                		 && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
		                 int dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
		                 int dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();

		                 if(dateSearchResultsMinDocBase>docBase || docBase>dateSearchResultsMaxDocBase) {
		                 	// no more docs
		                 	doc = Integer.MAX_VALUE;
		                 	return doc;
		                 }

		                 minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
		                 maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;
		                 dateSearchResultsInitialized = true;

	                 if(minDateSearchResultDoc>0)
	                	 return advance(minDateSearchResultDoc);
	                 }

                     // When the filter iterator is itself a record scorer, it already holds the
                     // matched records of its current document, so they are taken over directly.
                     if(docIdSetIterator instanceof MatchedRecordsScorer){
                           	matchedRecords = ((MatchedRecordsScorer)docIdSetIterator).getMatchedRecords();
                            doc = currentDoc;
                     }
                     else if(docIdSetIterator instanceof RecordScorer) {
                     		matchedRecords = ((RecordScorer)docIdSetIterator).getMatchedRecords();
                            doc = currentDoc;
                     }

                     else {
                    	 // Once the scorer has ended, it stays ended unless more unmatched
                    	 // documents are to be scanned.
                    	 if(doc==Integer.MAX_VALUE && !scanMoreForUnmatchedDocuments) {
                    		 return Integer.MAX_VALUE;
                    	 }
                    	 // This branch needs both the position map and the inner scorer to find
                    	 // records; without either, it reports no more documents.
                    	 if(positions==null || innerScorer==null){
                    		 return doc = Integer.MAX_VALUE;
                    	 }
                    	 // With isNot true, documents the filter skipped are hits too, and each
                    	 // call returns the one after lastDoc while the filter's current document
                    	 // lies beyond it. E.g. lastDoc 3 with the filter at 7 gives 4, 5 and 6 on
                    	 // three calls, and 7 itself on the fourth through the path below.
                    	 if(isNot()
                    			 && (currentDoc>lastDoc+1 || scanMoreForUnmatchedDocuments)){
                    		 // Stops at the reader's last document, and before lastDoc+1 could
                    		 // overflow. maxDoc is read here as well: a filter that matches no
                    		 // document never sets it below.
                    		 maxDoc = reader.maxDoc();
                    		 if(lastDoc==maxDoc-1 || lastDoc>=Integer.MAX_VALUE-1) {
	                    		 scanMoreForUnmatchedDocuments = false;
	                    		 return doc = Integer.MAX_VALUE;
	                    	 }

                    		 // Earlier records are dropped so that revertResult starts from no
                    		 // matched records for this document.
                    		 matchedRecords.clear();
                    		 doc = ++lastDoc;

                    		 // we need to revert matched records
 	                         // fetch number of records; a deleted document has none, so it is no hit
                    	     Document document = reader.isDeleted(doc) ? null : reader.document(doc, new MapFieldSelector(new String[]{"numRecords"}));
	                         if(document!=null) {
	                             String numRecordsStr = document.get("numRecords");
	                             if(numRecordsStr!=null && numRecordsStr.length()>0) {
	                                 try {
	                                      int numRecords= Integer.parseInt(numRecordsStr);
						  	          	  revertResult(numRecords);

	                                 }catch(Throwable t) {
	                                	 log.error("Faild to parse numRecords " +numRecordsStr, t);
	                                 }
	                             }
	                         }
	                         // The filter iterator has not been consumed, so the next call reads
	                         // its current document again instead of moving past it.
	                         docIdSetUsed = false;

	                         // A document past the last date search result ends the scan.
	                         if(maxDateSearchResultDoc!=-1 && doc>maxDateSearchResultDoc) {
			                 	doc = Integer.MAX_VALUE;
			                }

	                         return doc;
                    	 }
                    	 // The filter's own document is reached and consumed, so the next call
                    	 // advances the iterator.
                    	 doc = currentDoc;
                    	 docIdSetUsed = true;

                    	 if(maxDateSearchResultDoc!=-1 && doc>maxDateSearchResultDoc) {
 		                 	doc = Integer.MAX_VALUE;
 		                 	return doc;
 		                 }

                    	 // Fills matchedRecords from this document's positions; with isNot true
                    	 // they are then reverted below.
                    	 setFreqCurrentDoc(doc);
                     }

                     // With isNot true, a document reached through the filter or a wrapped scorer
                     // has its records reverted against its stored numRecords count.
                     if(isNot() && reader!=null) {
                         // fetch number of records
                    	 Document document = reader.document(doc, new MapFieldSelector(new String[]{"numRecords"}));
                         if(document!=null) {
                             String numRecordsStr = document.get("numRecords");
                             if(numRecordsStr!=null && numRecordsStr.length()>0) {
		                         try {
		                              int numRecords= Integer.parseInt(numRecordsStr);
					  	          	  revertResult(numRecords);
		                         }catch(Throwable t) {
		                        	 log.error("Faild to parse numRecords " +numRecordsStr, t);
		                         }
                             }
                         }

                         // maxDoc is refreshed for the check that stops the skipped-document scan
                         // at the reader's last document.
                         maxDoc = reader.maxDoc();
                     }

                    if(maxDateSearchResultDoc!=-1 && doc>maxDateSearchResultDoc) {
  		                 	doc = Integer.MAX_VALUE;
                    }

                    // lastDoc is where the next scan for skipped documents starts when isNot() is
                    // true.
                    lastDoc = doc;
                    return doc;
            }

        	/**
        	 * Fills matchedRecords for one document from the filter's token positions; the inner
        	 * scorer is advanced to doc first, so getRecordPosition describes this document.
        	 */
        	protected void setFreqCurrentDoc(int doc) throws IOException {
            	 matchedRecords.clear();

            	 if(doc==Integer.MAX_VALUE)
            		 return;
            	 if(innerScorer!=null)
            	 {
            		 innerScorer.advance(doc);
            	 }
                 if (positions != null) {
                     // Keys are Long, so the doc number is boxed for the lookup; a document with
                     // no entry leaves matchedRecords empty.
                     int[] termPos= (int[])positions.get(new Long(doc));
                     int freq = 0;
                     int lastRecordPos = -1;
                     if (termPos != null) {
                         int recordNumber = -1;
                         int columnNumber = -1;
                         int columnStart = -1;
                         int columnLength = -1;
	                     for (int i=0; i<termPos.length; i++) {
	                     		// A null result keeps the record and column values of the previous
	                     		// position.
	                     		RecordScorer.RecordPosition recordPosition = innerScorer.getRecordPosition(termPos[i]);
	                     		if(recordPosition!=null) {
	                     			recordNumber = recordPosition.getRecordNumber();
	                     			columnNumber = recordPosition.getColumnNumber();
	                     			columnStart = recordPosition.getColumnStart();
	                     			columnLength = recordPosition.getColumnTokens();
	                     		}
	                     		// A position counts when its record is known, its column is
	                     		// allowed (null columns allow all), and its record differs from
	                     		// the one counted just before. opType 3 accepts any position, 4 to
	                     		// 8 need the position to be the column's first token, and 1 also
	                     		// needs the column to be one token long. E.g. positions 10 and 12
	                     		// in record 0 and 20 in record 1 with opType 3 give records 0 and
	                     		// 1.
	                     		if(recordNumber!=-1 &&
	                                (columns==null || columns.contains(new Integer(columnNumber)))
	                                 &&
								recordNumber !=lastRecordPos &&
	                                   (
	                                    (opType==3)

	                                    ||

	                                    (opType>=4
	                                     &&
	                                     opType<=8
	                                     &&
	                                    	columnStart==termPos[i]
	                                    )
	                                    ||
	                                    (opType==1
					                     &&
						                    columnStart==termPos[i]
					                     &&
						                    	columnLength==1)
	                                   )
	                            ) {
	                                    freq++;
	                                    lastRecordPos = recordNumber;
	                                    matchedRecords.add(new Integer(recordNumber));
	                         }
                     }
                 }
                 return;
            	 }
            }

        @Override
		public int doc() {
            return doc;
        }
        @Override
		public int docID() {
            return doc;
        }

        @Override
		public float score() throws IOException {
            // Every document gets the same score, the weight's value when this scorer was built.
            return theScore;
        }

        @Override
		public boolean skipTo(int target) throws IOException {
            // Moves only the filter iterator, as next does.
            if (docIdSetIterator.advance(target) != DocIdSetIterator.NO_MORE_DOCS) {
                return true;
            }
            return false;
        }

        @Override
		public int advance(int target) throws IOException {
        	int doc = docIdSetIterator.docID();
        	 // Without isNot the filter iterator is moved to target, and the matched records are
        	 // either taken from it or computed from positions.
        	 if(!isNot()) {
        		 doc = docIdSetIterator.advance(target);

        		 if(docIdSetIterator instanceof MatchedRecordsScorer){
                   	matchedRecords = ((MatchedRecordsScorer)docIdSetIterator).getMatchedRecords();
                 }
                 else if(docIdSetIterator instanceof RecordScorer) {
               		matchedRecords = ((RecordScorer)docIdSetIterator).getMatchedRecords();
                 }

        		 else {
                	 setFreqCurrentDoc(doc);
        		 }
        		 return this.doc = doc;
        	 }

             // With isNot true, a wrapped record scorer performs the move itself.
             if(docIdSetIterator instanceof MatchedRecordsScorer){
            	 doc = ((MatchedRecordsScorer)docIdSetIterator).advance(target);
               	 matchedRecords = ((MatchedRecordsScorer)docIdSetIterator).getMatchedRecords();
             }
             else if(docIdSetIterator instanceof RecordScorer) {
               	doc = ((RecordScorer)docIdSetIterator).advance(target);
               	matchedRecords = ((RecordScorer)docIdSetIterator).getMatchedRecords();
             }
             else {
            	 // DocIdSetIterator.advance expects a target beyond the current document, so the
            	 // iterator is moved only forward.
            	 if(target>docIdSetIterator.docID())
            		 doc = docIdSetIterator.advance(target);

            	 // lastDoc is set so that the following nextDoc starts its skipped-document scan
            	 // at target. E.g. target 5 with the filter landing on 9 gives lastDoc 4, so 5 is
            	 // returned as an unmatched document; if the filter lands on target itself,
            	 // lastDoc equals target and the filter's document is returned.
            	 if(target<doc) {
            		 lastDoc = target-1;
            	 }
            	 else {
            		 lastDoc = target;
            	 }

            	 // Setting this to false makes nextDoc reuse the iterator's current document
            	 // instead of moving past it.
            	 docIdSetUsed = false;
            	 doc = nextDoc();
             }

            return this.doc = doc;
        }

        @Override
		public Explanation explain(int i) throws IOException {
            // Scorer-level explanations are not supported; the weight's explain covers this query.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Weight createWeight(Searcher searcher) {
        return new RecordConstantWeight(searcher);
    }

    @Override
	public String toString(String field) {
        // The boost is shown after a caret only when it differs from 1.0.
        return "ConstantScore(" + filter.toString()
				+ (getBoost() == 1.0 ? ")" : "^" + getBoost());
    }

    /**
	 * Returns true if <code>o</code> is equal to this instance.
	 * <p>
	 * Two instances are equal if their boosts are equal, and their
	 * filters are equal to each other.
	 * </p>
	 */
    @Override
	public boolean equals(Object o) {
        if (this == o) {
			return true;
		}
        if (!(o instanceof RecordConstantScoreQuery)) {
			return false;
		}
        RecordConstantScoreQuery other = (RecordConstantScoreQuery) o;
        return this.getBoost() == other.getBoost() && filter.equals(other.filter);
    }

    /**
	 * Returns a hash code value for this object.
	 */
    @Override
	public int hashCode() {
        // Equal filters and equal boosts give equal sums, which keeps this consistent with equals.
        return filter.hashCode() + Float.floatToIntBits(getBoost());
    }

}
