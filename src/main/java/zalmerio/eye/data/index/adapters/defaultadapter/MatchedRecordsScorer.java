/*
 * Abstract Lucene Scorer base that holds the record-matching state its subclasses share: a set of
 * matched record numbers (boxed Integers), a column filter set, the index reader, the document
 * base, and date-search bounds. The matched set is exposed through
 * RecordsMatcher.getMatchedRecords. The class scores no documents itself. Subclasses fill the set,
 * and revertResult can replace it with its complement.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.util.HashSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Similarity;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.RecordScorer;

public abstract class MatchedRecordsScorer extends Scorer implements RecordsMatcher{
  protected boolean isNot = false;
  protected int  opType = 3; 
  protected IndexReader reader;
  /**
   * Holds Integer record indexes. Both revertResult and setMatchedRecords swap this reference
   * rather than changing the old set, so code holding the previous set won't see later updates.
   */
  protected HashSet matchedRecords = new HashSet();
  protected int lastRecordPosition = -1;
  
  protected int columnsCount =-0;  
  protected RecordMask recordMask;
  protected HashSet columns = null;

  protected int recordLen = -1;
  
  protected RecordScorer innerScorer; 
  protected DateSearchResults dateSearchResults; 
   
  protected int  docBase=-1;
  
  protected int lastDoc = -1;
  
  protected int maxDoc = -1;
  
  protected boolean dateSearchResultsInitialized = false;

  protected int dateSearchResultsMinDocBase = -1;
  
  protected int dateSearchResultsMaxDocBase = -1;
  
  protected int minDateSearchResultDoc = -1;

  protected int maxDateSearchResultDoc = -1;
  
  protected boolean scanMoreForUnmatchedDocuments = false;

  protected MatchedRecordsScorer(Similarity similarity){
    super(similarity);
    
  }
  
  /**
   * Replaces the matched set with every index in 0..numberOfRecords-1 that was not matched. For
   * example, 4 records with {1,3} matched become {0,2}. Matched indexes at or above
   * numberOfRecords are dropped, and zero records gives an empty set.
   */
  protected void revertResult(int numberOfRecords){  
    float fr = 0;
	HashSet revertedSet = new HashSet();
    for (int i=0;i<numberOfRecords;i++){
	  Integer rec = new Integer(i);
      if (!matchedRecords.contains(rec)){
    	fr +=1.0f;
    	revertedSet.add(rec);
      }      
    }
    matchedRecords = revertedSet;    
  }  
  /**
   * A null array leaves the current column set as it was. Duplicate column numbers collapse, so
   * [2,2,5] becomes {2,5}.
   */
  protected void updateColumns(int columns[]){
    if (columns == null) {
    	return;
    }
    HashSet colSet = new HashSet();
    for(int i=0;i<columns.length;i++){
        colSet.add(new Integer(columns[i]));
    }
    this.columns = colSet;         
  }

  protected int getNumberOfRecordsMatched(){
	  return matchedRecords.size();
  }
  
	/**
	 * Returns the live set, not a copy, so changes made by callers change this scorer's result.
	 */
	public HashSet getMatchedRecords() {
		return matchedRecords;
	}

	public void setMatchedRecords(HashSet matchedRecords) {
		this.matchedRecords = matchedRecords;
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
	
	public IndexReader getReader() {
		return reader;
	}

	public void setReader(IndexReader reader) {
		this.reader = reader;
	}

	public RecordScorer getInnerScorer() {
		return innerScorer;
	}

	public void setInnerScorer(RecordScorer innerScorer) {
		this.innerScorer = innerScorer;
	}

	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}

	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}

	public int getDocBase() {
		return docBase;
	}

	public void setDocBase(int docBase) {
		this.docBase = docBase;
	}
}
