/*
 * Counts, for one term, how many records inside each document contain it, where a document is laid
 * out as a run of records split into columns. An outer scorer walks the term's spans and, for each
 * occurrence, asks an inner scorer set up as a records fetcher which record and column hold that
 * token position. The inner scorer works this out lazily from the positions and payloads of its
 * own spans, plus the stored numColumns field. Occurrences are filtered by an allowed-column set
 * and an operation type, and the size of the resulting record-number set is the frequency handed
 * to the collector. In NOT mode that set is complemented against the stored numRecords field, and
 * documents lacking the term are also returned with all their records. An optional date result
 * range bounds iteration per sub-reader, which needs docBase set before the first nextDoc and a
 * reader set for NOT mode.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ComplexExplanation;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.payloads.PayloadFunction;
import org.apache.lucene.search.spans.SpanScorer;
import org.apache.lucene.search.spans.TermSpans;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.RecordsMatcher;

/**
 * An instance plays one of two roles: a term scorer that counts matching records, or, after
 * setRecordsFetcher(true), an inner scorer whose spans mark where each record ends and whose
 * per-doc state answers getRecordPosition calls.
 */
public class  RecordScorer  extends SpanScorer implements RecordsMatcher {

    /**
     * Reused buffer for payload reads; Lucene's getPayload returns a new, larger array when this
     * one is too small, and that array then replaces it.
     */
    protected byte[] payload = new byte[256];
    protected TermPositions positions;
    protected Term term;
    
    protected float payloadScore;
    protected int payloadsSeen;
    protected PayloadFunction function;
    
    protected boolean includeSpanScore;
    
    /**
     * Records fetcher that maps term positions to records; while null, every occurrence keeps
     * record -1 and is rejected.
     */
    protected RecordScorer innerScorer;
    
    protected boolean isRecordsFetcher = false;
    
    protected RecordMask recordMask;
    /**
     * Allowed column indexes as Integer objects; null accepts every column.
     */
    protected HashSet columns = null;
    /**
     * Column count from the mask; getRecordNumber divides a payload position by it.
     */
    protected int recordLen = -1;
    protected boolean isNot = false;
    /**
     * Selects the match rule in setFreqCurrentDoc: 3 accepts any position, while 1 and 4 to 8 need
     * a one-token column that begins at the term; any other value accepts nothing.
     */
    protected int opType = 0;
    protected IndexReader reader;
    
    protected DateSearchResults dateSearchResults;
    protected int docBase = -1;  //between readers
    protected int lastDoc = -1;  //inside current reader!!!
    /**
     * Document count of the reader, loaded only when NOT mode starts scanning docs beyond the last
     * span.
     */
    protected int maxDoc = -1;
    /**
     * Set by the first nextDoc or advance, so an advance before any iteration is not cut short by
     * the more flag alone.
     */
    protected boolean initialized = false;
    /**
     * True once a doc containing the term has been handled in NOT mode; until then, exhausted
     * spans trigger a scan over all docs.
     */
    protected boolean matchingDocFound = false;
    /**
     * When true, NOT mode walks the doc ids from lastDoc+1 onward that have no span and returns
     * each with all its records.
     */
    protected boolean scanMoreForUnmatchedDocuments = false;
    protected boolean dateSearchResultsInitialized = false;
    /**
     * The min/max doc bases name the sub-readers holding the first and last date result; the
     * min/max docs below are those bounds made local to this reader by subtracting docBase.
     */
    protected int dateSearchResultsMinDocBase = -1;  //docbase for the minimal searched doc
    protected int dateSearchResultsMaxDocBase = -1; 
    protected int minDateSearchResultDoc = -1;
    protected int maxDateSearchResultDoc = -1;
    
    /**
     * Record numbers matched in the current doc; it is cleared per doc and may be replaced by
     * revertResult, so a reference kept across docs can be empty or stale.
     */
    protected HashSet matchedRecords = new HashSet();
    /**
     * Fetcher-side cache, reset at each doc: the span position of the marker last reached, its
     * decoded RecordPosition, the absolute token positions where its columns start, the numColumns
     * count, and the marker-to-record map used by getRecordPosition0.
     */
    protected int lastRecordPosition = -1;
    protected RecordPosition lastRecordPositionInfo = null;
    protected int [] lastRecordColPositions = null;
    protected int columnsCount = 0;
    protected HashMap recordPositionToRecordNumber = null; 
    
    
    /**
     * Returned when a term position lies in no record of the current doc; its record number -1
     * makes setFreqCurrentDoc skip the occurrence.
     */
    protected RecordPosition EMPTY_RECORD_POSITION = new RecordPosition(-1, -1, -1,-1);

    protected final static Logger log = Logger.getLogger(RecordScorer.class);
    
	/**
	 * Positions come from the spans so that payloads of the current span can be read; recordMask
	 * must be non-null because its column count is read immediately, and a null columns array
	 * leaves every column allowed.
	 */
	public RecordScorer(TermSpans spans, Term term, Weight weight, Similarity similarity, byte[] norms, boolean includeSpanScore, PayloadFunction function, RecordMask recordMask, int [] columns, boolean isNot, int opType, DateSearchResults dateSearchResults) throws IOException {
        super(spans, weight, similarity, norms);
        this.term = term;
        this.positions = spans.getPositions();
        this.includeSpanScore = includeSpanScore;
        this.function = function;
        this.recordMask = recordMask;
        recordLen = recordMask.getCulomnsNumber();
        if (columns != null) updateColumns(columns);
        this.isNot = isNot;
        this.opType = opType;
        this.dateSearchResults = dateSearchResults;
    }

    /**
     * Boxes the ints so that the boxed contains checks in setFreqCurrentDoc match; duplicate
     * indexes collapse into one entry.
     */
    protected void updateColumns(int [] columns) {
        HashSet colSet = new HashSet();
        for (int i = 0; i < columns.length; i++) colSet.add(new Integer(columns[i]));
        this.columns = colSet;
    }
    
    /**
     * Drives iteration over one sub-reader. With the project's own collector, docBase is taken
     * from it first, because nextDoc reads docBase to apply the date range; a doc is then passed
     * on with its matched-record count only when that count is positive. Any other collector gets
     * every doc that nextDoc returns.
     */
    public void score(Collector collector) throws IOException {
        collector.setScorer(this);
        if (collector instanceof DefaultSearcher.DefaultHitCollector) setDocBase(((DefaultSearcher.DefaultHitCollector)collector).getDocBase());
        while ((doc = nextDoc()) != NO_MORE_DOCS) {
            if (collector instanceof DefaultSearcher.DefaultHitCollector) {
                if (getNumberOfRecordsMatched() > 0) 
                    // only docs with matched records are collected
                    ((DefaultSearcher.DefaultHitCollector)collector).collect(doc, getNumberOfRecordsMatched());
            }
            else collector.collect(doc);
        }
    }


    /**
     * Moves to the first doc at or after target. Spans are skipped only when they are behind;
     * lastDoc becomes target-1 so that NOT mode's scan, which pre-increments lastDoc, tries
     * exactly target first, e.g. advance(250) makes the scan test doc 250.
     */
    public int advance(int target) throws IOException {
        // Once the spans are exhausted and no NOT scan is pending, every further call ends at
        // once.
        if (!more && !scanMoreForUnmatchedDocuments && initialized) {   //next already returned false!
            doc =  NO_MORE_DOCS;
            return doc;
        }
        
        if (spans.doc() < target) more = spans.skipTo(target);
        lastDoc = target - 1;    //decrement, will be increased in setFreqCurrentDoc();

        initialized = true;
        
        if (!setFreqCurrentDoc ())
            doc = NO_MORE_DOCS;
        
        return doc;
    }

    /**
     * On the first call with an inner scorer, a known docBase, date results and the global switch
     * on, narrows iteration to the date range. A reader whose docBase lies outside the result doc
     * bases yields nothing; otherwise the global bounds are made local. E.g. docBase 1000 with
     * results from doc 1250 to 1400 gives local bounds 250 and 400 and starts with advance(250).
     */
    public int nextDoc() throws IOException {
        if (innerScorer != null && docBase >= 0 && !dateSearchResultsInitialized && dateSearchResults != null && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
            dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
            dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
            if (dateSearchResultsMinDocBase > docBase || docBase > dateSearchResultsMaxDocBase) {
                doc =  NO_MORE_DOCS;
                return doc;
            } else {  //skip beginning and end
                minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
                maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;
                dateSearchResultsInitialized = true;
                // A local minimum of zero or less means the range begins at this reader's first
                // doc or in an earlier reader, so plain iteration from the start is used.
                if(minDateSearchResultDoc > 0) {
                    doc= advance(minDateSearchResultDoc);
                    // Only the reader holding the last date result cuts off docs past the local
                    // maximum here.
                    if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) doc =  NO_MORE_DOCS;
                    return doc;
                }
            }
        }

        initialized = true;
        if (!setFreqCurrentDoc ())
            doc = NO_MORE_DOCS;
        
        if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) doc =  NO_MORE_DOCS;
        return doc;  
    }

    long count = 0;
    /**
     * Moves to the next doc, fills freq and matchedRecords for it, and returns false when
     * iteration is over. There are three paths: a NOT-mode step over a doc that lacks the term, a
     * records fetcher that only resets its per-doc cache, and the normal walk over every span of
     * the term in the doc, mapping each position to a record through the inner scorer.
     */
    protected boolean setFreqCurrentDoc() throws IOException {
        if (!isRecordsFetcher() && isNot() && !more && !matchingDocFound) { 
            //no doc with the terms was matched, so the remaining docs must be scanned for NOT
            scanMoreForUnmatchedDocuments = true;
            maxDoc = reader.maxDoc(); //+1 will be done before read
        }
        if (!more && !scanMoreForUnmatchedDocuments) return false;
        
        int currentDoc;

        freq = 0.0f;

        // Cleared before any path runs, so a doc with no accepted position reports zero records.
        matchedRecords.clear(); 
        Document document;
        
        currentDoc = spans.doc();
        // A gap between the last returned doc and the spans' doc means the docs in between lack
        // the term, so in NOT mode they are returned one at a time with all their records. E.g.
        // lastDoc 4 with spans on doc 7 returns docs 5 and 6 in turn before doc 7 is scored from
        // its spans.
        if (!isRecordsFetcher() && isNot() && (currentDoc > lastDoc + 1  || scanMoreForUnmatchedDocuments)) {
            if (lastDoc != maxDoc -1  && lastDoc < Integer.MAX_VALUE -1 ) {  //keeps ++lastDoc below NO_MORE_DOCS
                doc = ++lastDoc;
                // a deleted document has no records, so it is no hit
                document = reader.isDeleted(doc) ? null : reader.document(doc, new MapFieldSelector(new String[] {"numRecords"}));
                if (document != null) {
                    String numRecordsStr = document.get("numRecords");
                    if (numRecordsStr != null && numRecordsStr.length() > 0) {
                        try {
                            int numRecords = Integer.parseInt(numRecordsStr);
                            // matchedRecords is empty here, so every record is marked, e.g.
                            // numRecords 3 gives {0, 1, 2} and freq 3.
                            revertResult(numRecords);
    
                        }catch (Throwable t) {
                            log.error("Faild to parse numRecords " + numRecordsStr, t);
                        }
                    }
                }
                // Past the last date result, the scan stops for good.
                if (maxDateSearchResultDoc != -1 && doc > maxDateSearchResultDoc) {
                    doc = NO_MORE_DOCS;
                    return false;
                }
                return true;
            }
            else { scanMoreForUnmatchedDocuments = false; return false; } 
        }

        doc = currentDoc;

        // Per-doc inputs to getPayloadScore.
        payloadScore = 0;
        payloadsSeen = 0;
        int recordNumber = -1;
        int columnNumber = -1;
        int columnStart = -1;
        int columnLength = -1;
        
        // A records fetcher leaves its spans where they are, because getRecordPosition consumes
        // them lazily for this doc; only the cached record and column state of the previous doc is
        // dropped.
        if (isRecordsFetcher()) {
        	lastRecordPosition = -1;
        	lastRecordColPositions = null;
        	lastRecordPositionInfo = null;
        	if (recordPositionToRecordNumber != null ) recordPositionToRecordNumber.clear();
        	columnsCount = 0;
    		return true;
        }
        
        // The inner scorer may land on a later doc when no record marker lies in this one; its
        // docID then differs, so every occurrence here keeps record -1 and is rejected.
        if (innerScorer != null) innerScorer.advance(doc); //position the inner scorer on the current doc
        
        // Occurrences arrive in position order, so hits inside one record are adjacent and this
        // keeps only the first of them.
        int lastRecordPos = -1;
        while (more && doc == spans.doc()) {

        	recordNumber = -1;
            columnNumber = -1;
            columnStart = -1;
            columnLength = -1;
        	
            int termPos = spans.start();

            // getRecordPosition only moves the inner scorer's markers forward, which works because
            // termPos grows within the doc.
            if (innerScorer != null && innerScorer.docID() == doc) {
                //columns and records filter
                RecordPosition recordPosition = innerScorer.getRecordPosition(termPos);
                if (recordPosition != null) {
                    recordNumber = recordPosition.getRecordNumber();
                    columnNumber = recordPosition.getColumnNumber();
                    columnStart = recordPosition.getColumnStart();
                    columnLength = recordPosition.getColumnTokens();
                }
            }

            //op type 3 matches anywhere; 1 and 4..8 need a single-token column starting at the term
            if (recordNumber != -1 
                    && (columns == null || columns.contains(new Integer(columnNumber)))
                    && recordNumber != lastRecordPos // skip repeating
                    && (opType == 3
                            || ((opType == 1 || opType >= 4 && opType <= 8) 
                                    && columnStart == termPos && columnLength == 1)) ) 
            {
                // E.g. occurrences at positions 7, 9 and 15, with record markers at 5, 11 and 20,
                // map to records 1, 1 and 2; with op type 3 and no column filter, freq becomes 2
                // and matchedRecords {1, 2}.
                freq += 1.0f;   //get counter - recordsCount 
                lastRecordPos = recordNumber;
                addRecord(new Integer(recordNumber));
            }
              
            // This is also what moves to the next doc: the loop exits with the spans on the first
            // position of a later doc, or with more false.
            more = spans.next();
        }
        
        // In NOT mode, the records found are inverted against the stored record count, e.g.
        // numRecords 5 with records {1, 3} found leaves {0, 2, 4} and freq 3.
        if (!isRecordsFetcher() && isNot() && reader != null) {
            matchingDocFound = true;
            document = reader.document(doc, new MapFieldSelector(new String[] {"numRecords"}));
            if (document != null) {
                String numRecordsStr = document.get("numRecords");
                if (numRecordsStr != null && numRecordsStr.length() > 0) {
                    try {
                        int numRecords = Integer.parseInt(numRecordsStr);
                        revertResult(numRecords);
                        
                    }catch (Throwable t) {
                        log.error("Faild to parse numRecords " + numRecordsStr, t);
                    }
                }
            }
            // After the last span, the docs above this one still lack the term, so the scan over
            // them is switched on.
            if (!more) {
                maxDoc = reader.maxDoc(); //+1 will be done before read
                if (doc < maxDoc - 1) scanMoreForUnmatchedDocuments = true;
            }
        }
        // Recorded before the date check so that a later NOT gap is measured from this doc.
        lastDoc = doc;
        if (maxDateSearchResultDoc != -1 && doc > maxDateSearchResultDoc) {
            doc = NO_MORE_DOCS;
            return false;
        }
        // When nothing is left, a final doc with no accepted record ends iteration instead of
        // being returned; earlier docs with freq 0 are still returned, and score() filters them by
        // record count.
        if (!more && !scanMoreForUnmatchedDocuments && freq == 0) return false;
                    
        return true;
        
    }


    protected void createResultForNot() {

    }

    /**
     * Hook for recording a match; the set ignores duplicates.
     */
    protected void addRecord(Integer recordNumber) {
        matchedRecords.add(recordNumber);
    }

    /**
     * Size of the set after any NOT inversion; score() passes this count to the collector.
     */
    protected int getNumberOfRecordsMatched() {
        return matchedRecords.size();
    }
    
    /**
     * Interprets the current span's payload through the Similarity and truncates the float to an
     * int; returns -1 when the position has no payload.
     */
    protected int getPosition(Similarity similarity) throws IOException {
        if (positions.isPayloadAvailable()) {
            payload = positions.getPayload(payload, 0);
            float payloadF = similarity.scorePayload(doc, term.field(), spans.start(), spans.end(), payload, 0, positions.getPayloadLength());
            return (int)payloadF;
        }
        return -1;
    }

    /**
     * Decodes the payload as a width byte followed by fixed-width, big-endian unsigned values,
     * giving (length - 1) / width values. E.g. bytes 2, 0x01, 0x2C decode to one value, 300; a
     * width other than 1 to 4 yields -1 entries. Returns null without a payload.
     */
    protected int [] getColumnPositions() throws IOException {
        if (positions.isPayloadAvailable()) {
            payload = positions.getPayload(payload, 0);
            int index = 0;
            //payload - first byte defines how many bytes are used for positions
            int bytesToUse = payload[index++];
            int payloadLength = positions.getPayloadLength();

            int result[] = new int [(payloadLength - 1)/bytesToUse];
            for (int i = 0; i < result.length; i++) {
                if (bytesToUse == 1) {
                    result[i] = payload[index++];
                    if (result[i] < 0) result[i] = result[i] & 0xff;   //bytes are signed in java, but we need unsigned
                } else if (bytesToUse == 2) {
                    result[i] = (payload[index++] & 0xff)  << 8 | (payload[index++] & 0xff);
                } else if (bytesToUse == 3) {
                    result[i] = (payload[index++] & 0xff)  << 16 | (payload[index++] & 0xff) << 8 | (payload[index++] & 0xff);
                } else if (bytesToUse == 4) {
                    result[i] = (payload[index++] & 0xff) << 24 | (payload[index++] & 0xff) << 16 | (payload[index++] & 0xff) << 8 | (payload[index++] & 0xff);
                } else result[i] = -1;
            }
            return result;
        }
        return null;
    }
    
    /**
     * Turns the payload-derived token position into a record by integer division by the mask's
     * column count, e.g. position 23 with 5 columns gives record 4; returns null without a
     * payload.
     */
    protected Integer getRecordNumber(Similarity similarity) throws IOException {
        if (positions.isPayloadAvailable()) {
        	
            payload = positions.getPayload(payload, 0);
            float payloadF = similarity.scorePayload(doc, term.field(), spans.start(), spans.end(), payload, 0, positions.getPayloadLength());
            int pos = (int)payloadF;
            int recordNumber = pos / recordLen;
            return new Integer(recordNumber);
        }
        return null;
    }
    
    /**
     * Replaces matchedRecords with the numbers in 0..numberOfRecord-1 that were not matched, and
     * sets freq to their count; a zero or negative count leaves an empty set and freq 0.
     */
    protected void revertResult(int numberOfRecord) {
        float fr = 0.0f;
        HashSet revertedSet = new HashSet();
        for (int i = 0; i < numberOfRecord; i++) {
                Integer rec = new Integer(i);
                if (!matchedRecords.contains(rec)) {
                    fr += 1.0f;
                    revertedSet.add(rec);
                }
        }
        freq = fr;
        matchedRecords = revertedSet;
    }

    /**
     * The payload function's score, multiplied by the plain span score when includeSpanScore is
     * set.
     */
    public float score() throws IOException {
        return includeSpanScore ? getSpanScore() * getPayloadScore() : getPayloadScore();
    }

    /**
     * Returns the SpanScorer score only.
     *
     * @return the score for just the Span part w/o the payload
     * @throws IOException if there is a low-level I/O error
     */
    protected float getSpanScore() throws IOException {
        return super.score();
    }

    /**
     * The score for the payload
     *
     * @return The score, as calculated by {@link org.apache.lucene.search.payloads.PayloadFunction#docScore(int, String, int, float)}
     */
    protected float getPayloadScore() {
    	return function.docScore(doc, term.field(), payloadsSeen, payloadScore);
    }

    /**
     * Reports the span explanation and the payload score as two details, with their product as the
     * value; a zero span value marks the doc as no match.
     */
    public Explanation explain(int doc) throws IOException {
        ComplexExplanation result = new ComplexExplanation();
        Explanation nonPayloadExpl = super.explain(doc);
        result.addDetail(nonPayloadExpl);
        Explanation payloadBoost = new Explanation();
        result.addDetail(payloadBoost);

        float payloadScore = getPayloadScore();
        payloadBoost.setValue(payloadScore);
        payloadBoost.setDescription("scorePayload(...)");
        result.setValue(nonPayloadExpl.getValue() * payloadScore);
        result.setDescription("btq, product of:");
        result.setMatch(nonPayloadExpl.getValue() == 0 ? Boolean.FALSE : Boolean.TRUE);
        return result;		
    }
    
    /**
     * Locates a token: the record index within the doc, the column index, the token position where
     * that column starts, and the column's length in tokens; -1 marks an unknown value.
     */
    public static class RecordPosition {
        int recordNumber;
        int columnNumber;
        int columnStart;
        int columnTokens;
        
        public RecordPosition() {
            
        }
        public RecordPosition(int recordNumber, int columnNumber, int columnStart, int columnTokens) {
            this.recordNumber = recordNumber;
            this.columnNumber = columnNumber;
            this.columnStart = columnStart;
            this.columnTokens = columnTokens;
        }
        
        public int getRecordNumber() {
            return recordNumber;
        }
        public void setRecordNumber(int recordNumber) {
            this.recordNumber = recordNumber;
        }
        public int getColumnNumber() {
            return columnNumber;
        }
        public void setColumnNumber(int columnNumber) {
            this.columnNumber = columnNumber;
        }
        public int getColumnStart() {
            return columnStart;
        }
        public void setColumnStart(int columnStart) {
            this.columnStart = columnStart;
        }
        public int getColumnTokens() {
            return columnTokens;
        }
        public void setColumnTokens(int columnTokens) {
            this.columnTokens = columnTokens;
        }
        
    }
    
    /**
     * Called on a records fetcher with the outer term's positions in ascending order, and answers
     * which record and column hold termPos. A record ends at its marker and starts one past the
     * previous marker; the first marker beyond termPos picks the record, and the cached marker is
     * reused while termPos stays at or below it. The returned object is the shared
     * lastRecordPositionInfo, updated in place, so callers must read it before the next call.
     */
    protected RecordPosition getRecordPosition(int termPos) throws IOException {
        // Cache hit: termPos is still inside the record found last time, so only the column is
        // recomputed from the stored column starts.
        if (lastRecordPosition != -1 && lastRecordPosition >= termPos) {
            int column = -1;
            int columnStart = -1;
            int columnLength = -1;
            
            if (lastRecordColPositions != null && lastRecordColPositions.length > 0) {
                // The spans still sit on the cached marker, so this value matches it.
                lastRecordPosition = spans.start();
                // The column is the last one whose start is at or below termPos; its length runs
                // to the next column start, or to the marker for the final column. E.g. starts
                // {10, 12, 32} with marker 40 and termPos 35 give column 2, start 32, length 8.
                for (int i = 0; i < lastRecordColPositions.length && termPos >= lastRecordColPositions[i]; i++) {
                    column = i;
                    columnStart = lastRecordColPositions[i];
                    if (i < lastRecordColPositions.length - 1) {
                        columnLength = lastRecordColPositions[i + 1] - lastRecordColPositions[i];
                    } else {
                        columnLength = lastRecordPosition - lastRecordColPositions[i];
                    }
                }
                lastRecordPositionInfo.setColumnNumber(column);
                lastRecordPositionInfo.setColumnStart(columnStart);
                lastRecordPositionInfo.setColumnTokens(columnLength);
            }
            
            return lastRecordPositionInfo;
        }


        Document document;
        
        // Markers of a later document are left for that document.
        if (doc != spans.doc()) return EMPTY_RECORD_POSITION;
        
        // Continues numbering from the cached record; the first lookup in a doc starts at 0
        // because the cache is reset per doc.
        int recordNumber = lastRecordPositionInfo == null ? 0 : lastRecordPositionInfo.recordNumber;
        while (more && doc == spans.doc()) {

            int startPos = lastRecordPosition + 1;
            int currRecordPosition = spans.start();
            // The spans may still sit on the marker returned last time, so the count grows only
            // when a new marker position is reached. E.g. with markers 5, 11 and 20, termPos 7
            // passes 5 and stops at 11 as record 1; termPos 15 revisits 11 without counting, then
            // reaches 20 as record 2.
            if (lastRecordPosition != -1 && lastRecordPosition != currRecordPosition) {
                ++recordNumber;
            }
            lastRecordPosition = currRecordPosition;
            // This marker closes the record holding termPos; the spans are not advanced past it,
            // so later positions in the same record hit the cache.
            if (lastRecordPosition > termPos) {
                // Column starts are decoded only when this scorer has a column filter and the
                // marker carries a payload; otherwise lastRecordColPositions is left as it is.
                if (columns != null && !columns.isEmpty() && positions.isPayloadAvailable()) {
                    int len = positions.getPayloadLength();
                    if (len > 0) {
                        payload = positions.getPayload(payload, 0);
                         // The column count comes from the stored numColumns field and is loaded
                         // once per doc; an unparsable value leaves 0, which skips decoding.
                         if (columnsCount == 0) {
                            document = reader.document(doc);
                            String numColsStr = document.get("numColumns");
                            if (numColsStr != null  && numColsStr.length() > 0) {
                                try {
                                    columnsCount = Integer.parseInt(numColsStr);
                                } catch(Exception e) {
                                    columnsCount = 0;
                                }
                            }
                        }
                        if (columnsCount > 0) {
                            lastRecordColPositions = new int[columnsCount];
                            // Header: one 4-bit code per column, two per byte with the low nibble
                            // first, and an odd count pads the last byte. Codes up to 11 are the
                            // offset itself; codes 12 to 15 mean that 1 to 4 following big-endian
                            // bytes hold the offset.
                            int headerCount = 0;
                            for(int i=0; i < columnsCount; i++) {
                                if (i%2 == 0) {
                                    lastRecordColPositions[i] = payload[headerCount] & 0x0f;
                                } else {
                                    lastRecordColPositions[i] = (payload[headerCount] >> 4) & 0x0f;
                                    headerCount++;
                                }
                            }
                            if (columnsCount % 2 == 1) headerCount++;
                            // Offsets are cumulative from the record start, one past the previous
                            // marker. E.g. record start 10 with codes 0, 2 and 12 and a following
                            // byte of 20 gives column starts 10, 12 and 32.
                            int pos = startPos;
                            for(int i=0; i < lastRecordColPositions.length; i++) {
                                int bytesToUse = lastRecordColPositions[i] - 11;
                                if (bytesToUse > 0) {
                                    if (bytesToUse == 1) {
                                        lastRecordColPositions[i] = payload[headerCount++] & 0xff; 
                                    } else if (bytesToUse == 2) {
                                        lastRecordColPositions[i] = (payload[headerCount++] & 0xff)  << 8 | (payload[headerCount++] & 0xff);
                                    } else if (bytesToUse == 3) {
                                        lastRecordColPositions[i] = (payload[headerCount++] & 0xff)  << 16 | (payload[headerCount++] & 0xff) << 8 | (payload[headerCount++] & 0xff);
                                    } else if (bytesToUse == 4) {
                                        lastRecordColPositions[i] = (payload[headerCount++] & 0xff) << 24 | (payload[headerCount++] & 0xff) << 16 | (payload[headerCount++] & 0xff) << 8 | (payload[headerCount++] & 0xff);
                                    } else lastRecordColPositions[i] = 0;
                                }
                                lastRecordColPositions[i] = lastRecordColPositions[i] + pos; //relative to position
                                pos = lastRecordColPositions[i];
                            }
                        }
                    }
                }
                // Same column lookup as in the cache hit, run against the freshly decoded starts.
                int column = -1;
                int columnStart = -1;
                int columnLength = -1;
                if (lastRecordColPositions != null && lastRecordColPositions.length > 0) {
                    for (int i = 0; i < lastRecordColPositions.length && termPos >= lastRecordColPositions[i]; i++) {
                        column = i;
                        columnStart = lastRecordColPositions[i];
                        if (i < lastRecordColPositions.length - 1) {
                            columnLength = lastRecordColPositions[i + 1] - lastRecordColPositions[i];
                        } else {
                            columnLength = lastRecordPosition - lastRecordColPositions[i];
                        }
                    }
                }
                
                // Created once and then reused, so the cached record number survives for the next
                // lookup.
                if (lastRecordPositionInfo == null) lastRecordPositionInfo = new RecordPosition();
                lastRecordPositionInfo.setRecordNumber(recordNumber);
                lastRecordPositionInfo.setColumnNumber(column);
                lastRecordPositionInfo.setColumnStart(columnStart);
                lastRecordPositionInfo.setColumnTokens(columnLength);
                
                return lastRecordPositionInfo;
            }
            // The marker lies at or before termPos, so the term is in a later record.
            more = spans.next();
        }
        // The spans ran out or moved to the next doc, so termPos lies after the last record marker
        // of this doc.
        return EMPTY_RECORD_POSITION;
    }

    
    /**
     * Variant of getRecordPosition that numbers records in the order distinct marker positions are
     * first seen, through recordPositionToRecordNumber, and returns a new RecordPosition on each
     * call. Instead of returning early when the spans sit on another doc, it follows them into
     * that doc, and it gives record -1 once the spans are used up.
     */
    protected RecordPosition getRecordPosition0(int termPos) throws IOException {
        if (recordPositionToRecordNumber == null) {
            recordPositionToRecordNumber = new HashMap();
        }
        
        if (lastRecordPosition != -1 && lastRecordPosition >= termPos) {
            int column = -1;
            int columnStart = -1;
            int columnLength = -1;
            
            Integer recordNumber = new Integer(-1);

            if (lastRecordColPositions != null && lastRecordColPositions.length > 0) {
                lastRecordPosition = spans.start();
                for (int i = 0; i < lastRecordColPositions.length && termPos >= lastRecordColPositions[i]; i++) {
                    column = i;
                    columnStart = lastRecordColPositions[i];
                    if (i < lastRecordColPositions.length - 1) {
                        columnLength = lastRecordColPositions[i + 1] - lastRecordColPositions[i];
                    } else {
                        columnLength = lastRecordPosition - lastRecordColPositions[i];
                    }
                }
            }
            
            //find 
            recordNumber = (Integer)recordPositionToRecordNumber.get(new Integer(lastRecordPosition));
            if (recordNumber == null) {
                // The next number is the map size, so the first marker seen becomes 0, the next 1,
                // and so on.
                recordNumber = new Integer(recordPositionToRecordNumber.size());
                recordPositionToRecordNumber.put(new Integer(lastRecordPosition),recordNumber);
            }
            return new RecordPosition(recordNumber.intValue(), column, columnStart, columnLength);
        }


        Document document;
        
        // Follows the spans into whatever doc they are on, so the doc field may change here.
        doc = spans.doc();
        
        Integer recordNumber = new Integer(-1);
        
        while (more && doc == spans.doc()) {

            int startPos = lastRecordPosition + 1;
            lastRecordPosition = spans.start();
            //find 
            recordNumber = (Integer)recordPositionToRecordNumber.get(new Integer(lastRecordPosition));
            if (recordNumber == null) {
                recordNumber = new Integer(recordPositionToRecordNumber.size());
                recordPositionToRecordNumber.put(new Integer(lastRecordPosition),recordNumber);
            }
            
            // Decoding and column lookup below match those of getRecordPosition.
            if (lastRecordPosition > termPos) {
                if (columns != null && !columns.isEmpty() && positions.isPayloadAvailable()) {
                    int len = positions.getPayloadLength();
                    if (len > 0) {
                        payload = positions.getPayload(payload, 0);
                         if (columnsCount == 0) {
                            document = reader.document(doc);
                            String numColsStr = document.get("numColumns");
                            if (numColsStr != null  && numColsStr.length() > 0) {
                                try {
                                    columnsCount = Integer.parseInt(numColsStr);
                                } catch(Exception e) {
                                    columnsCount = 0;
                                }
                            }
                        }
                        if (columnsCount > 0) {
                            lastRecordColPositions = new int[columnsCount];
                            int headerCount = 0;
                            for(int i=0; i < columnsCount; i++) {
                                if (i%2 == 0) {
                                    lastRecordColPositions[i] = payload[headerCount] & 0x0f;
                                } else {
                                    lastRecordColPositions[i] = (payload[headerCount] >> 4) & 0x0f;
                                    headerCount++;
                                }
                            }
                            if (columnsCount % 2 == 1) headerCount++;
                            int pos = startPos;
                            for(int i=0; i < lastRecordColPositions.length; i++) {
                                int bytesToUse = lastRecordColPositions[i] - 11;
                                if (bytesToUse > 0) {
                                    if (bytesToUse == 1) {
                                        lastRecordColPositions[i] = payload[headerCount++] & 0xff; 
                                    } else if (bytesToUse == 2) {
                                        lastRecordColPositions[i] = (payload[headerCount++] & 0xff)  << 8 | (payload[headerCount++] & 0xff);
                                    } else if (bytesToUse == 3) {
                                        lastRecordColPositions[i] = (payload[headerCount++] & 0xff)  << 16 | (payload[headerCount++] & 0xff) << 8 | (payload[headerCount++] & 0xff);
                                    } else if (bytesToUse == 4) {
                                        lastRecordColPositions[i] = (payload[headerCount++] & 0xff) << 24 | (payload[headerCount++] & 0xff) << 16 | (payload[headerCount++] & 0xff) << 8 | (payload[headerCount++] & 0xff);
                                    } else lastRecordColPositions[i] = 0;
                                }
                                lastRecordColPositions[i] = lastRecordColPositions[i] + pos; //relative to position
                                pos = lastRecordColPositions[i];
                            }
                        }
                    }
                }
                int column = -1;
                int columnStart = -1;
                int columnLength = -1;
                if (lastRecordColPositions != null && lastRecordColPositions.length > 0) {
                    for (int i = 0; i < lastRecordColPositions.length && termPos >= lastRecordColPositions[i]; i++) {
                        column = i;
                        columnStart = lastRecordColPositions[i];
                        if (i < lastRecordColPositions.length - 1) {
                            columnLength = lastRecordColPositions[i + 1] - lastRecordColPositions[i];
                        } else {
                            columnLength = lastRecordPosition - lastRecordColPositions[i];
                        }
                    }
                }
                return new RecordPosition(recordNumber.intValue(), column, columnStart, columnLength);
            }
            more = spans.next();
        }
        return new RecordPosition(-1,-1,-1,-1);
    }

    /**
     * The live set for the current doc, not a copy.
     */
    public HashSet getMatchedRecords() {
        return matchedRecords;
    }
    public boolean isNot() {
        return isNot;
    }
    public void setNot(boolean isNot) {
        this.isNot = isNot;
    }
    /**
     * Needed in NOT mode for stored fields and maxDoc, and by a records fetcher for numColumns.
     */
    public void setReader(IndexReader reader) {
        this.reader = reader;
    }
    public RecordScorer getInnerScorer() {
        return innerScorer;
    }
    /**
     * The given scorer is advanced to each doc and queried through getRecordPosition from
     * setFreqCurrentDoc.
     */
    public void setInnerScorer(RecordScorer innerScorer) {
        this.innerScorer = innerScorer;
    }
    public boolean isRecordsFetcher() {
        return isRecordsFetcher;
    }
    /**
     * When set, setFreqCurrentDoc skips NOT handling and the span walk, and only resets the
     * per-doc record cache.
     */
    public void setRecordsFetcher(boolean isRecordsFetcher) {
        this.isRecordsFetcher = isRecordsFetcher;
    }
    public DateSearchResults getDateSearchResults() {
        return dateSearchResults;
    }
    /**
     * Takes effect only if set before the first nextDoc, since the range is read once.
     */
    public void setDateSearchResults(DateSearchResults dateSearchResults) {
        this.dateSearchResults = dateSearchResults;
    }

    public int getMinDateSearchResultDoc() {
        return minDateSearchResultDoc;
    }

    public void setMinDateSearchResultDoc(int minDateSearchResultDoc) {
        this.minDateSearchResultDoc = minDateSearchResultDoc;
    }

    public int getDocBase() {
        return docBase;
    }

    /**
     * Offset of this reader's docs within the whole index; score() sets it from the project's
     * collector, and -1 turns off the date range.
     */
    public void setDocBase(int docBase) {
        this.docBase = docBase;
    }
}
