package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.MatchedRecordsScorer;

final class RecordPhraseScorer extends MatchedRecordsScorer {

  private Weight weight;

  protected byte[] norms;

  protected float value;

  private boolean firstTime = true;

  private boolean more = true;

  protected RecordPhraseQueue pq;

  protected RecordPhrasePositions first;

  protected RecordPhrasePositions last;

  protected int phraseLength = -1;

  protected int doc;

  private float freq;

  protected final static Logger log = Logger.getLogger(RecordPhraseScorer.class);

  RecordPhraseScorer(Weight weight, TermPositions[] tps,
      RecordPhrasePositions[] rpqps, int[] offsets, Similarity similarity,
      byte[] norms, RecordMask recordMask, int[] columns, boolean isNot, int opType,
      DateSearchResults dateSearchResults) {
    super(similarity);
    this.norms = norms;
    this.weight = weight;
    this.value = weight.getValue();
    this.recordMask = recordMask;
    this.recordLen = recordMask.getCulomnsNumber();
    if (columns != null) {
      updateColumns(columns);
    } 
    this.isNot = isNot;
    this.opType = opType;
    this.dateSearchResults = dateSearchResults;
    // build the linked list of positions

    for (int i = 0; i < tps.length; i++) {
      RecordPhrasePositions pp = null;
      if(tps[i] != null){
        pp = new RecordPhrasePositions(tps[i], offsets[i]);
      } else {
        if(rpqps[i] == null) continue; 
        pp = rpqps[i];
      }  
      if (pp != null && pp.isAll()) {
        // positions marked as "all" are not linked into the list

      } else {
        if (last != null) { // add next to end of list

          last.next = pp;
        } else {
          first = pp;
        }

        last = pp;
      }
    }
    // phraseLength counts every input entry, including skipped and "all" entries. It is compared
    // against column token counts in phraseFreq.
    phraseLength = tps.length;
    pq = new RecordPhraseQueue(tps.length);

    // At least one entry must be linked, since first is read here. A doc of -1 means not yet
    // positioned.
    first.doc = -1;
  }

  public int doc() {
    // The current doc is the unmatched lastDoc when it lies before the next phrase candidate, or
    // once the scan is exhausted (Integer.MAX_VALUE).
    if (isNot() && (lastDoc != -1 && lastDoc < first.doc || lastDoc == Integer.MAX_VALUE))
      return lastDoc;
    return first.doc;
  }
  public int docID() {
    if (isNot() && (lastDoc != -1 && lastDoc < first.doc || lastDoc == Integer.MAX_VALUE))
      return lastDoc;
    return first.doc;
  }
  public boolean next() throws IOException {
    if(nextDoc() != Integer.MAX_VALUE) return true;
    return false;
  }

  public int nextDoc() throws IOException {
    if (firstTime) {
      init();
      firstTime = false;
    } else if (more && (!isNot() || lastDoc >= last.doc)) {
      more = last.next(); // trigger further scanning
    }
    
    // initialize date search results on first next
    // if scorers belongs to local reader - initialize only once per reader
    if(innerScorer != null && docBase >= 0
        && ! dateSearchResultsInitialized
        && dateSearchResults != null 
        && DateSearchResults.USE_DATE_SEARCH_RESULTS_IN_SCORERS) {
      dateSearchResultsMinDocBase = dateSearchResults.getMinDateSearchResultDocBase();
      dateSearchResultsMaxDocBase = dateSearchResults.getMaxDateSearchResultDocBase();
      // When this reader's docBase is outside the docBase range holding date results, none of its
      // docs can match, so the scan ends at once.
      if (dateSearchResultsMinDocBase > docBase 
          || docBase > dateSearchResultsMaxDocBase) {
        first.doc = Integer.MAX_VALUE;
        return first.doc;
      }
      // Global date-result doc ids are made reader-local. For example, global 1500 with docBase
      // 1000 gives 500. The value is negative when the range starts in an earlier reader, and then
      // no initial skip is done.
      minDateSearchResultDoc = dateSearchResults.getMinDateSearchResultDoc() - docBase;
      maxDateSearchResultDoc = dateSearchResults.getMaxDateSearchResultDoc() - docBase;
      dateSearchResultsInitialized = true;
      // minDateSearchResultDoc can be negative
      if(minDateSearchResultDoc > 0) {
        return advance(minDateSearchResultDoc);
      }
    }
    
    if (!doNext()) {
      first.doc = Integer.MAX_VALUE;
    }
    int doc = -1;
    if (isNot() && (lastDoc != -1 && lastDoc < first.doc || lastDoc == Integer.MAX_VALUE)) {
      doc = lastDoc;
    } else {
      doc = first.doc;
    }

    // Only the reader holding the last date result cuts off docs past maxDateSearchResultDoc.
    if (docBase >= 0 && docBase == dateSearchResultsMaxDocBase && doc > maxDateSearchResultDoc) {
      first.doc = Integer.MAX_VALUE;
      return first.doc;
    }
    return doc;
  }
  protected boolean firstMatchAttemp = true;
  private boolean doNext() throws IOException {
    int currentDoc = first.doc;
    boolean getNextDoc = ! isNot;
    if (isNot()) {
      // On the first NOT-mode attempt all positions are aligned here, so the loop below skips
      // alignment once (getNextDoc is false).
      if (firstMatchAttemp) {
        // advance the first postion the first time 
        while (more && first.doc < last.doc) {
          more = first.skipTo(last.doc); // skip first upto last
          firstToLast(); // and move it to the end
        }
        firstMatchAttemp = false;
        currentDoc = first.doc;
        if (currentDoc == Integer.MAX_VALUE) maxDoc = reader.maxDoc();
      } else {
        getNextDoc = true;
      }

      // In NOT mode a gap between lastDoc + 1 and the next phrase candidate means lastDoc + 1 has
      // no phrase match, so it is emitted as an unmatched doc. After the phrase scan ends,
      // scanMoreForUnmatchedDocuments keeps emitting the remaining docs up to maxDoc - 1.
      if (currentDoc > lastDoc + 1 || scanMoreForUnmatchedDocuments) { // found new unmatched doc 
        // The stop is at the reader's last doc id. The Integer.MAX_VALUE - 1 bound keeps ++lastDoc
        // from reaching the exhausted marker or overflowing.
        if (lastDoc != maxDoc - 1 && lastDoc < Integer.MAX_VALUE - 1) { // found new unmatched doc 
          // This doc has no phrase occurrence, so matchedRecords is emptied before revertResult
          // receives its record count.
          matchedRecords.clear();
          doc = ++lastDoc;
          // a deleted document has no records, so it is no hit
          Document document = reader.isDeleted(doc) ? null : reader.document(doc, new MapFieldSelector(new String[]{"numRecords"}));
          if (document != null) {              
            String numRecordsStr = document.get("numRecords");
            if (numRecordsStr != null && numRecordsStr.length() > 0) {                
              try {
                int numRecords = Integer.parseInt(numRecordsStr);
                revertResult(numRecords);
              } catch (Throwable t) {
                log.error("Faild to parse numRecords " + numRecordsStr, t);
              }
            }
          }

          return true;
        } else {
          lastDoc = Integer.MAX_VALUE;
          scanMoreForUnmatchedDocuments = false;
          return false;
        }
      } else if (currentDoc == lastDoc + 1) {
        lastDoc = currentDoc;
      }
    }

    while (more) {
      if (getNextDoc) {
        // normalize all term positions to phrase start
        while (more && first.doc < last.doc) {
          more = first.skipTo(last.doc); // skip first upto last
          firstToLast(); // and move it to the end
        }
      } else {getNextDoc= true;}; 

      if (more) {
        try {
          // found a doc with all of the terms 
          freq = phraseFreq(); // check for phrase
        } catch(Exception e) {
          e.printStackTrace();
        }
        if (freq == 0.0f && !isNot()) { // no match
          more = last.next(); // trigger further scanning
          continue;
        } else if (isNot()) {
          more = last.next(); // trigger further scanning
          
          // skip first to last again
          // normalize all term positions to phrase start
          while (more && first.doc < last.doc) {
            more = first.skipTo(last.doc); // skip first upto last
            firstToLast(); // and move it to the end
          }
          // Once the phrase docs run out, any docs after the current one still have to be emitted
          // as unmatched.
          if (! more) {
            maxDoc = reader.maxDoc();
            if (doc < maxDoc - 1) {
              scanMoreForUnmatchedDocuments = true;
            }
          }

          Document document = reader.document(doc, new MapFieldSelector(new String[]{"numRecords"}));
          if (document != null) {              
            String numRecordsStr = document.get("numRecords");
            if (numRecordsStr != null && numRecordsStr.length() > 0) {                
              try {
                int numRecords = Integer.parseInt(numRecordsStr);
                revertResult(numRecords);
              } catch (Throwable t) {
                log.error("Faild to parse numRecords " + numRecordsStr, t);
              }
            }
          }

        }
        return more;
      }
    }

    maxDoc = reader.maxDoc();
    if (doc < maxDoc - 1) {
      scanMoreForUnmatchedDocuments = true;
    }
    return false;
  }

  public void score(Collector collector) throws IOException {
    collector.setScorer(this);
    if (collector instanceof DefaultSearcher.DefaultHitCollector){
      setDocBase(((DefaultSearcher.DefaultHitCollector) collector).getDocBase());
    }
    while ((doc = nextDoc()) != Integer.MAX_VALUE && 
        (docBase < 0  || docBase != dateSearchResultsMaxDocBase || doc <= maxDateSearchResultDoc)) {
      // DefaultHitCollector receives a per-doc record count, and docs with no matched record are
      // not collected.
      if (collector instanceof DefaultSearcher.DefaultHitCollector) {
        if (getNumberOfRecordsMatched() > 0) {
          ((DefaultSearcher.DefaultHitCollector) collector).collect(doc, getNumberOfRecordsMatched());
        }
      } else {
        collector.collect(doc);
      }
    }
  }
  
  protected int getNumberOfRecordsMatched() {
    return matchedRecords.size();
  }

  public float score() throws IOException {

    return 1.0f;
  }

  public boolean skipTo(int target) throws IOException {
    if (advance(target) != Integer.MAX_VALUE) return true;
    return false;
  }

  public int advance(int target) throws IOException {
    firstTime = false;
    if (!isNot()) {
      firstTime = false;
      for (RecordPhrasePositions pp = first; more && pp != null; pp = pp.next) {
        if (pp.doc < target) {
          more = pp.skipTo(target); // trigger further scanning
        }
      }
      if (more) {
        sort(); // re-sort
      }
      if (!doNext()) {
        first.doc = Integer.MAX_VALUE;
      }
      return first.doc;
    } else {

      if (target > first.doc) {
        for (RecordPhrasePositions pp = first; more && pp != null; pp = pp.next) {
          more = pp.skipTo(target); // trigger further scanning
        }
        if (more) {
          sort(); // re-sort
        }
        
        // normalize all term positions to phrase start
        while (more && first.doc < last.doc) {
          more = first.skipTo(last.doc); // skip first upto last
          firstToLast(); // and move it to the end
        }
        // although advance is not used when score the not by actual request
        // it is used when intersect the result set as optimization
        if (! more) {
          maxDoc = reader.maxDoc();
          if (doc < maxDoc - 1) {
            scanMoreForUnmatchedDocuments = true;
          }
        }

        
        if (more) {
          sort(); // re-sort
        } else {
          first.doc = Integer.MAX_VALUE;
        }

      }

      if (target < first.doc) {
        // If target lies before the next phrase candidate, lastDoc is set one below it so doNext
        // emits target itself as unmatched. For example, target 5 and first.doc 9 give lastDoc 4,
        // and doNext returns doc 5.
        lastDoc = target - 1;
      } else {
        lastDoc = target;
      }
      // more is reset so doNext can still emit unmatched docs after the phrase positions are
      // exhausted.
      more = true;
      if (!doNext()) {
        first.doc = Integer.MAX_VALUE;
      }
      int doc = -1;
      if (lastDoc != -1 && lastDoc < first.doc || lastDoc == Integer.MAX_VALUE) {
            doc = lastDoc;
        } else {
          doc = first.doc;
        }
        return doc;
    }

  }

  protected float phraseFreq() throws IOException {
    matchedRecords.clear();

    pq.clear();

    for (RecordPhrasePositions pp = first; pp != null; pp = pp.next) {
      pp.firstPosition();
      pq.add(pp); // build pq from list
      // All linked entries are on the same doc here, so doc becomes the current doc.
      doc = pp.doc;
    }
    pqToList(); // rebuild list from pq
    // for counting how many positions
    int freq = 0;

    int recordNumber = -1;
    int columnNumber = -1;
    int columnStart = -1;
    int columnLength = -1;
    boolean alreadyAdvance = false;
    int lastRecordPos = -1;
    // found a match (loop through positions and see if there is a matched phrase appeared)
    // the positions of all the tf objects in the same order even if the terms repeat
    while (true) {
      // check if current doc at the position follows the immediate previous one
      RecordPhrasePositions pos = first.next;
      while (pos != null) {
        
        // check if current doc has next consequtive position
        while (pos.position < first.position) {
          if (! pos.nextPosition()) {
            // no more positions for this term
            return freq;
          }
        }

        // An occurrence requires every linked entry to report the same position as first.
        if (pos.position == first.position) {
          pos = pos.next;
        } else {
          // not consequtive - check if another position has next consequtive position
          if (! first.nextPosition()) {
            // consequtive positions not found
            return freq;
          }
          pos = first.next;
        }
      }
      // found consequtive positions:
      if (! alreadyAdvance) {
        // advance inner scorer to the current doc
        RecordScorer innerScorer = getInnerScorer();
        if (innerScorer != null) {
          // The inner scorer is advanced once per doc so that positions can be mapped to records.
          innerScorer.advance(doc);
        }
        alreadyAdvance = true;
      }
      freq++;
      int position = first.position;
      recordNumber = -1;
      columnNumber = -1;
      columnStart = -1;
      columnLength = -1;
      if(innerScorer != null) {
        RecordScorer.RecordPosition recordPosition = innerScorer.getRecordPosition(position);
        if(recordPosition != null) {
          recordNumber = recordPosition.getRecordNumber();
          columnNumber = recordPosition.getColumnNumber();
          columnStart = recordPosition.getColumnStart();
          columnLength = recordPosition.getColumnTokens();
        }
      }
      
      // positions without a record mapping leave recordNumber at -1
      if (recordNumber != -1 && 
        (columns == null || columns.contains(new Integer(columnNumber)))
        && (recordNumber != lastRecordPos)
        && ( opType == 3 
          || ((opType == 1) || (opType >= 4 && opType <= 8))
                && columnStart == position && columnLength == phraseLength)
            ) {
        // freq is raised once per occurrence and again per accepted record, so it is not the
        // record count; getNumberOfRecordsMatched uses matchedRecords instead.
        freq++;
        lastRecordPos = recordNumber;
        matchedRecords.add(new Integer(recordNumber));
      }

      if (! first.nextPosition()) {
        // next position not found - back to the fisrt term
        return freq;
      }
    }
  }

  private void init() throws IOException {
    for (RecordPhrasePositions pp = first; more && pp != null; pp = pp.next) {
      more = pp.next();
    }
    if (more) {
      sort();
    }
  }

  private void sort() {
    pq.clear();
    for (RecordPhrasePositions pp = first; pp != null; pp = pp.next) {
      pq.add(pp);
    }
    pqToList();
  }

  // Rebuild the linked list from the queue, updating first and last
  protected final void pqToList() {
    last = first = null;
    // updateTop re-heapifies, since the top entry's doc may have moved since it was added.
    for (pq.updateTop(); pq.top() != null;) {
      RecordPhrasePositions pp = (RecordPhrasePositions) pq.pop();
      if (last != null) { // add next to end of list
        last.next = pp;
      } else
        first = pp;
      last = pp;
      // Clearing next stops stale links from extending the rebuilt list.
      pp.next = null;
    }
  }

  // Move the first element to the end of the list
  protected final void firstToLast() {
    // This works with a single entry too: first and last stay that entry, and next ends up null.
    last.next = first; // move first to end of list
    last = first;
    first = first.next;
    last.next = null;
  }

  public Explanation explain(int doc) throws IOException {
    Explanation tfExplanation = new Explanation();

    int d = advance(doc);
    // freq holds the value from the last phraseFreq run, so it is used only when advance lands
    // exactly on doc.
    float phraseFreq = (d == doc) ? freq : 0.0f;
    tfExplanation.setValue(getSimilarity().tf(phraseFreq));
    tfExplanation.setDescription("tf(phraseFreq=" + phraseFreq + ")");

    return tfExplanation;
  }

  @Override
  public String toString() {
    return "scorer(" + weight + ")";
  }
}
