/*
 * Tracks one log source's search hits while several sources are browsed as a merged stream. It
 * holds the result list, a cursor position and a direction. After updateData it also holds the
 * current hit's record-aligned start and end references, plus a merged reference for the record
 * next to the hit. The expected order is to construct with a source, call setSearchResults, call
 * updateData and then updateRef, and call nextPosition to advance. The source and manager fields
 * are transient, so a deserialized helper has a null manager and updateData does nothing.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.merge.LogBrowsingDataSource;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;

public class MergeSearchHelper implements Serializable{
    static final long serialVersionUID = 4371188127016296590L;
	protected transient LogBrowsingDataSource lbds;
	protected transient LinearBrowsingManager  lbm;
    protected String id;
    protected LogSearchResults results;
    /**
     * Index into results; isEnd becomes true once this reaches results.length().
     */
    protected int position = 0;
    protected boolean isAscend = true;
    protected DataReference startRef;
    protected DataReference endRef;
    protected MultiLogBrowingDataReference mdf;
    
    public MergeSearchHelper(){	
    }
    /**
     * With a null source, lbm and id stay null, which makes updateData return at once.
     */
    public MergeSearchHelper(LogBrowsingDataSource lbds,boolean isAscend){
      this.lbds = lbds;
      if (lbds != null){
        lbm = lbds.getLogBrowsingManager();
        id = lbds.getID();
      }
      this.isAscend = isAscend;
    }
    
    public void setSearchResults(LogSearchResults results) throws Exception{    
      this.results =  results;
    }
    /**
     * Once the hits are used up, this moves the source to its end (ascending) or start
     * (descending) and keeps only that reference. Otherwise it aligns the hit to record starts and
     * places the merged source at a reference that carries only this source's slot. It then takes
     * the next result (ascending) or previous result (descending) as the merged neighbour.
     */
    public void updateData(MultiLogBrowsingDataSource ds,MergeSearchHelper []helpers) throws Exception{
      if (lbm == null)
    	return;
      
      LogDataSourceResult dsResult = null; 
      DataReference singleRef = null;
      lbds.getRef();
      if (this.isAscend){
        if (this.isEnd()){
          lbds.goEnd();
          startRef = lbds.getRef();
          endRef = null;
          mdf = null;
          return;
        }
        
        LogSearchResult result = results.getLogResult(position);
        updateLogResultWithBeginOfRecord(result);
        startRef = result.getStartRef();
        endRef = result.getEndRef();
        singleRef = createSingleMultiRef(helpers,this,endRef);
        //even that we have endRef of current data source in single data source ,the position in merge might change!!!
        ds.goToByRef(singleRef);
        dsResult = ds.nextLogResult();
        if (dsResult == null){
          //we should never get here just in case
          ds.goEnd();
          dsResult = ds.prevLogResult();
          dsResult = ds.nextLogResult();
        };
      }else{
        if (this.isEnd()){
          lbds.goStart();
          endRef = lbds.getRef();
          startRef = null;
          mdf = null;
          return;
        }
        LogSearchResult result = results.getLogResult(position);
        updateLogResultWithBeginOfRecord(result);
        endRef = result.getEndRef();
        startRef = result.getStartRef();
		singleRef = createSingleMultiRef(helpers, this, startRef);
        ds.goToByRef(singleRef);
        dsResult = ds.prevLogResult();
        if (dsResult == null){
          ds.goStart();
          dsResult = ds.nextLogResult();
          dsResult = ds.prevLogResult(); 
        };
         
      }        

      // The merged result's reference is cast, so it must be a MultiLogBrowingDataReference. Every
      // slot whose ID equals this source's ID is overwritten with this hit's end reference
      // (ascending) or start reference (descending).
      mdf = dsResult == null ? null :(MultiLogBrowingDataReference)dsResult.getDataReference();
      if (mdf != null){
    	  String id = lbds.getID();
    	  for(int i=0;i<mdf.getIDsCount();i++){
    		if (mdf.getIDAt(i).equals(id)){ // reference to current data source
    		  mdf.setDataReferenceAt(isAscend ? endRef : startRef , i);
    		}
    	  }
      	  mdf.setStartOfRecordDataReference(true);
      }      
    }    
    public DataReference getStartDF(){
      return startRef;
    }
    public DataReference getEndDF(){
      return endRef;
    }
    public void updateRef()throws Exception{   
      if (isEnd()){//we moved to the end
        return;
      }
      // Ascending moves the source back to the hit's start, and descending moves it to the hit's
      // end.
      DataReference df = isAscend? this.getStartDF() : this.getEndDF();  
      if (df != null){
        lbds.goToByRef(df);
      }
    }
    public void reset(){
	  mdf = null;
	  startRef = null;
	  endRef = null;
    }
    /**
     * Clears the references, so getStartDF and getEndDF return null until updateData runs again.
     */
    public void nextPosition(){
      position++;
      reset();
    }
    public boolean isEnd(){
      // A helper with no results counts as already at the end.
      return results == null ? true : position >= results.length();
    }
	/**
	 * For each non-null reference, this goes there and steps back one result. If that result has a
	 * value, it steps forward again. It then stores the position it reached back into the result,
	 * flagged as the start of a record. The source's earlier position is restored at the end.
	 */
	protected void updateLogResultWithBeginOfRecord(LogSearchResult result)throws Exception{
	  DataReference ref = lbds.getRef();
	  
      DataReference startRef = result.getStartRef();
      if (startRef != null){
        lbds.goToByRef(startRef);
        LogDataSourceResult prevResult = lbds.prevLogResult();
        if (prevResult.getValue() != null){
          //this means that we need to use next one to return to the beggining of the record
          lbds.nextLogResult();
        }
        startRef = lbds.getRef();
        result.setStartRef(startRef);
        startRef.setStartOfRecordDataReference(true);
      }
      
      DataReference endRef = result.getEndRef();
      if (endRef != null){
        lbds.goToByRef(endRef);
        LogDataSourceResult prevResult = lbds.prevLogResult();
        if (prevResult.getValue() != null){
          lbds.nextLogResult();
        }
        lbds.clearLastRef(); //clear last ref so it won't be picky due to the fact
        //that we did prevLogResult();nextLogResult() and it reset the lastRef
        endRef = lbds.getRef();
        result.setEndRef(endRef);
        endRef.setStartOfRecordDataReference(true);
      }
      lbds.goToByRef(ref);
	}
	/**
	 * Builds one slot per helper in array order, with df in the slot of the helper that is
	 * identical to helper and null in every other slot. For example, with three helpers and helper
	 * at index 1, the slots are [null, df, null]. A null df gives a reference with no slots and no
	 * IDs. Every helper in the array needs a non-null source.
	 */
	protected MultiLogBrowingDataReference createSingleMultiRef(MergeSearchHelper []helpers,MergeSearchHelper helper,DataReference df){
	  MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();
	  if (df != null){
	  	for(int i = 0;i<helpers.length;i++){
	  	  if (helper == helpers[i]){
	    	ref.addDataReference(df);
	  	  }
	  	  else
	  		ref.addDataReference(null);
	    
	  	  ref.addID(helpers[i].lbds.getID());
	  	}
	  }
	  ref.setSelectedIndex(-1); //update should be called on each dataSourceResult that was selected
	  return ref;
	}
}
