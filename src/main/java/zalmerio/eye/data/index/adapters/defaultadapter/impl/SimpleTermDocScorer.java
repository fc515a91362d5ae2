package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Similarity;

import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

/**
 * Used when at least minNumberOfHitsForSimpleRecordScorer hits are found.
 */
public class SimpleTermDocScorer extends MatchedRecordsScorer {
	
	private TermDocs termDocs;
		
	private IndexReader reader;

	private int doc = -1;

	private int freq = -1;

	private final int[] docs = new int[32]; // buffered doc numbers

	private final int[] freqs = new int[32]; // buffered term freqs.

	private int pointer;

	private int pointerMax; // number of valid elements in the buffers
	
	protected static final Logger log = Logger.getLogger(SimpleTermDocScorer.class);
	
    /** Construct a <code>SimpleTermDocScorer</code>.
     * @param td An iterator over the documents matching the <code>Term</code>.
     * @param similarity The <code>Similarity</code> implementation to be used.
     * @param reader The reader used to read the number of records of a document.
     * @param dateSearchResults The date search results (not used).
     */	
	public SimpleTermDocScorer(TermDocs td, Similarity similarity, IndexReader reader, DateSearchResults dateSearchResults) {
		// The dateSearchResults argument is not kept by this constructor.
		super(similarity);
		termDocs = td;
		this.reader = reader;
	}

	
	// -------- Overridden methods
	
	public void score(Collector collector) throws IOException {
		collector.setScorer(this);
		// Only DefaultHitCollector supplies a doc base. For other collectors docBase keeps its
		// current value.
		if( collector instanceof DefaultSearcher.DefaultHitCollector)		
			setDocBase(((DefaultSearcher.DefaultHitCollector)collector).getDocBase());
			
		// Move to the "first" matched document 
		if( docBase >= 0 && dateSearchResults != null && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS ) {
			dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
			dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
			// When this reader's base is outside the date range, doc becomes the sentinel and
			// nothing is collected.
			if( dateSearchResultsMinDocBase > docBase || docBase > dateSearchResultsMaxDocBase ) {
				// No results for this sub-reader
				doc = java.lang.Integer.MAX_VALUE;
				return;
			}
			// The global date bounds become local to this reader by subtracting docBase.
			minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc()-docBase;
			maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc()-docBase;
			if( minDateSearchResultDoc > 0 ) {
				doc = advance(minDateSearchResultDoc);
				if( docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) {
					// No results for this sub-reader
					doc = java.lang.Integer.MAX_VALUE;
					return;
				}
			}
		}
				
		while( maxDateSearchResultDoc == -1 || doc <= maxDateSearchResultDoc ) {
			if( collector instanceof DefaultSearcher.DefaultHitCollector) {
				// freq is -1 until the first doc is read, so DefaultHitCollector only gets docs
				// with a positive, record-capped frequency.
				if( freq > 0)
					((DefaultSearcher.DefaultHitCollector)collector).collect(doc, freq);
			} else {
				if( doc >= 0 )
					collector.collect(doc);
			}
			
			++pointer;
			if (pointer >= pointerMax) {
				pointerMax = termDocs.read(docs, freqs); // refill
				// buffer
				if (pointerMax != 0) {
					pointer = 0;
				} else {
					termDocs.close(); // close stream
					doc = java.lang.Integer.MAX_VALUE; // set to sentinel value
					return;
				}
			}
			doc = docs[pointer];
			freq = freqs[pointer];
			// The frequency is capped here, before the doc is collected on the next pass of the
			// loop.
			updateFreq();
		}	
	}	
	
	public boolean next() throws IOException {
		return nextDoc() != NO_MORE_DOCS;
	} 


	public int nextDoc() throws IOException {
		++pointer;
		if (pointer >= pointerMax) {
			pointerMax = termDocs.read(docs, freqs); // refill
			// buffer
			if (pointerMax != 0) {
				pointer = 0;
			} else {
				termDocs.close(); // close stream
				doc = NO_MORE_DOCS; // set to sentinel value
				return doc;
			}
		}
		doc = docs[pointer];
		freq = freqs[pointer];
		// Past the upper date bound in the last reader of the range, iteration ends as if the term
		// were exhausted.
		if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) {
			doc = NO_MORE_DOCS;
			return doc;
		}
		updateFreq();			
		return doc;
	}



	public float score() {
		// Scores are not computed
		return 0;
	}


	/**
	 * Same buffering as SimpleRecordScorer.advance, but this one also loads and caps freq for the
	 * doc reached through skipTo.
	 */
	public int advance(int target) throws IOException {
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
			freqs[pointer] = freq = termDocs.freq();
			updateFreq();
		} else {
			doc = java.lang.Integer.MAX_VALUE;
		}
		return doc;
	}
	
	// Limits the frequency to the number of records stored in the document
	protected void updateFreq() {
		try {
			// Loads only the numRecords field. For example, freq 7 with numRecords 5 becomes 5,
			// while a missing or empty value leaves freq unchanged.
			Document document = reader.document(doc, new MapFieldSelector(new String[] {"numRecords"}));
			if( document != null ) {
				String numRecordsStr = document.get("numRecords");
				if( numRecordsStr != null && numRecordsStr.length()>0 ) {
					int numRecords = Integer.parseInt(numRecordsStr); 
					if( freq > numRecords ) {
						freq = numRecords;
					}
				}
			}
		} catch (Exception t) {
			// Any failure, including a non-numeric numRecords, is logged and leaves freq as read.
			log.error("Faild update frequency for document " + doc, t);
		} 
	}

}
