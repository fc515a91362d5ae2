/*
 * Holds search results as an in-memory list of rows that share one column meta, and serves them
 * through a cursor: next and prev copy batches of rows starting at currentIndex and move it, while
 * refs capture and restore that position. Every read path first calls checkForInit, which runs the
 * overridable init once so subclasses can fill rows lazily. Separate view steps reshape the table:
 * projecting to a subset of columns with a new meta, formatting cell values, sorting with a
 * comparator and trimming to a row limit from the front or back. A total row is kept outside the
 * row list and exposed as the total event.
 */
package zalmerio.eye.search.data.impl.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.util.CPULimitation;

/**
 * Represents a simple table of events
 */
public class SearchResultTableDataModel extends SearchResultDataModel {
	private static final long serialVersionUID = -6644429163688303662L;
	
	/**
	 * Rows in display order; sort rewrites this list in place while limit replaces the list
	 * object, so a list taken earlier from getRows may no longer be the model's.
	 */
	protected ArrayList rows=new ArrayList();	
	protected SearchResultTableDataRow totalRowsEvent=null;
	
	/**
	 * Position of the row next would return first; values run from 0 to the row count, the latter
	 * meaning the end.
	 */
	protected long currentIndex=0;
	/**
	 * Transient cache used only when reuse is on, so repeated getRef calls hand out the same
	 * object.
	 */
	protected transient SearchTableDataModelRef reuseRef=null;
	protected SearchDataModelTableMeta meta=new SearchDataModelTableMeta();
	/**
	 * Set by init; while false, each read re-enters init through checkForInit.
	 */
	protected boolean isInititliaze=false;
	
	/**
	 * Check For Init call
	 * @return
	 */
	protected boolean checkForInit(){
		// Overrides of init must call super.init, otherwise the flag stays false and init repeats
		// on every next, prev or goToRef.
		if(!isInititliaze()){
			init();
		}			
		return isInititliaze();
	}

	/**
	 * Init Data Model
	 */
	protected void init() {
		isInititliaze=true;
	}	

	/**
	 * Cancel implementation
	 */
	public void cancel() {		
	}

	/**
	 * close
	 */
	public void close() {		
	}

	/**
	 * dispose
	 */
	public void dispose() {		
	}

	public long eventsCount() {
		return rows.size();
	}

	/**
	 * Get Ref
	 */
	public SearchDataModelRef getRef() {
		SearchTableDataModelRef ref=null;
		// With reuse on, every call returns the same ref object with its index overwritten, so a
		// caller that kept an earlier ref sees it move to the new position.
		if(isReuseRef()){
			if(reuseRef==null){
				reuseRef=new SearchTableDataModelRef();
			}
			ref=reuseRef;					
		}
		else{
			ref=new SearchTableDataModelRef();
		}
		ref.setIndex(getCurrentIndex());
		return ref;
	}

	public String getType() {
		return "table";
	}

	public void goEnd() {
		// Moving past the last row makes next return nothing and prev start from the last row.
		currentIndex=rows.size();
	}

	public void goStart() {
		this.currentIndex=0;
	}

	public boolean goToRef(SearchDataModelRef ref) {
		checkForInit();		
		// A null ref or a ref of another type leaves the position unchanged; the result is true
		// either way, and the index is not checked against the row count.
		if(ref!=null && ref instanceof SearchTableDataModelRef){
			setCurrentIndex(((SearchTableDataModelRef)ref).getIndex());
		}
		return true;
	}	

	@Override
	public SearchDataModelEvent getTotalEvent() {
		// The total row lives outside rows, so it is not counted by eventsCount nor returned by
		// next or prev.
		return getTotalRowsEvent();
	}	
	
	
	
	/**
	 * Return NextEvent
	 */
	public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
		checkForInit();
		SearchDataModelOperationResponse result=new SearchDataModelOperationResponse();
		doOp(request, result, true);
		return result;
	}
	/**
	 * Return Prev Events
	 */
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		checkForInit();
		SearchDataModelOperationResponse result=new SearchDataModelOperationResponse();
		doOp(request, result, false);
		return result;
	}
	
	/**
	 * Do next/prev events
	 * @param request
	 * @param result
	 */
    protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result, boolean forward) {
        ArrayList list=new ArrayList();
        // A request for zero or fewer events returns an empty array in either direction.
        int numOfEvents=request.getNumberOfEvents();
        if(forward){
	        // Forward reads from currentIndex and leaves it just after the last row copied; e.g.
	        // with 5 rows, index 3 and 4 requested, rows 3 and 4 are returned and the index
	        // becomes 5.
	        while(currentIndex<rows.size()&&list.size()<numOfEvents){
	            list.add(rows.get((int)currentIndex));	            
	            currentIndex++;	            
	        }
        }
        else{
        	// Backward steps back before each read, so the row at currentIndex itself is excluded
        	// and rows come in descending order; e.g. index 3 with 2 requested returns rows 2 then
        	// 1 and leaves the index at 1.
        	while(list.size()<numOfEvents){
        		currentIndex--;	            
        		if(currentIndex>=0){
        			list.add(rows.get((int)currentIndex));
        		}
        		else{
        			// Running past the start clamps the index to 0 and returns whatever was
        			// collected.
        			currentIndex=0;
        			break;
        		}
        	}
        }
        result.setDataEvents((SearchDataModelEvent[])list.toArray(new SearchDataModelEvent[list.size()]));
    }
	
	
	
	/**
	 * Add Row
	 * @param row
	 */
	public void addRow(SearchResultTableDataRow row){
		rows.add(row);
		// The row gets the meta current at insertion, so columns should be set before rows are
		// added.
		row.setMeta(getMetaData());
	}
	
    /**
     * Get Row By Index
     * @param rowIndex
     * @return
     */
    public SearchResultTableDataRow getRowAt(int rowIndex){
    	if(rowIndex>=0&&rowIndex<rows.size()){
    		return (SearchResultTableDataRow)rows.get(rowIndex);
    	}
    	return null;
    }
	
	/*
	 * Getter Setters
	 */
	public ArrayList getRows() {
		return rows;
	}
	public void setRows(ArrayList rows) {
		this.rows = rows;
	}
	public long getCurrentIndex() {
		return currentIndex;
	}
	public void setCurrentIndex(long currentIndex) {
		this.currentIndex = currentIndex;
	}	
	
	public SearchDataModelMeta getMetaData(){
	    return meta;
	}
	public void setMeta(SearchDataModelTableMeta meta) {
		this.meta = meta;
	}
	public void setMeta(SearchDataMetaColumnInfo[] columns) {
		// Replaces only the column array of the existing meta object, so rows that were given this
		// object also see the new columns.
		if(meta==null){
			meta=new SearchDataModelTableMeta();
		}
		meta.setColumns(columns);
	}
	public boolean isInititliaze() {
		return isInititliaze;
	}
	public void setInititliaze(boolean isInititliaze) {
		this.isInititliaze = isInititliaze;
	}
	
	
	protected void updateViewOnlyColumns(ViewInfo info) {
		// Projects every row onto the view-only columns in the order listed; e.g. with columns
		// Host, Apps, Log, Log ID, Total and view-only Total then Host, the indexes are 4 and 0
		// and each row becomes [Total, Host].
		SearchComputationColumnInfo[] viewOnlyColumns = info.viewOnlyColumns;	
        if(viewOnlyColumns==null){
        	return;
        }
        
		//Init New Meta
		SearchDataModelTableMeta newMeta = new SearchDataModelTableMeta();
		ArrayList newColumnsIndexes = new ArrayList();
		ArrayList newColumns = new ArrayList();
		for(int i=0;i<viewOnlyColumns.length;i++){
			SearchComputationColumnInfo searchComputationColumnInfo = viewOnlyColumns[i]; 
		    // View-only columns not found in the current meta are dropped, so the new table may
		    // have fewer columns than requested, or none.
		    int index = meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
            if( index>= 0) {
        					                
                newColumnsIndexes.add(new Integer(index));
                SearchDataMetaColumnInfo colInfo=meta.getColumnInfoAt(index);
                // The matched column info is updated from the view column before it is reused in
                // the new meta.
                searchComputationColumnInfo.updateSearchMetaColumn(colInfo);
                newColumns.add(colInfo);
            }            
		}	
		
		SearchDataMetaColumnInfo[] cols=new SearchDataMetaColumnInfo[newColumnsIndexes.size()];
		int[] indexes=new int[newColumnsIndexes.size()];			
        for(int i=0;i<newColumns.size();i++){
            cols[i]=(SearchDataMetaColumnInfo)newColumns.get(i);
            indexes[i]=((Integer)newColumnsIndexes.get(i)).intValue();
        }
        
        //Update New Meta
		newMeta.setColumns(cols);
                
        try {
        	// Cancellation or an InterruptedException stops the row pass early, leaving later rows
        	// with their old data and meta, while the new meta is still installed below.
        	CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
		    for(int i=0;!isCancel()&&i<rows.size();i++){
		    	cpuLimitation.processCPU();
			    SearchResultTableDataRow row=(SearchResultTableDataRow)rows.get(i);
			    Object[] newData=new Object[indexes.length];
			    for(int j=0;j<indexes.length;j++){             
		            // Values are read from their old positions and formatted with the row as
		            // context before the row receives its new array and meta.
		            newData[j]=row.getValueAt(indexes[j]);
		            if(cols[j].getColumnFormat()!=null){
			            newData[j]=cols[j].getColumnFormat().format(newData[j], row);            
		            }
		        }
			    row.setData(newData);
			    row.setMeta(newMeta);
		    }
        } catch (InterruptedException e) {			
		}
        
		//Update Meta
		setMeta(newMeta);	
	}
	
	
	protected void updateViewColumns(ViewInfo info) {
		// The local meta is the current model meta; updateColumns changes it in place, and the
		// same view columns are then applied as formats to the row values.
		SearchDataModelMeta meta=getMetaData();
		SearchComputationColumnInfo[] viewColumns = info.viewColumns;
		if(viewColumns==null||viewColumns.length==0){
			//META is the same
			return;
		}		
		meta.updateColumns(viewColumns);		
		updateFormatColumns(viewColumns);		
	}
	
	protected void updateFormatColumns(ViewInfo viewInfo){
		SearchComputationColumnInfo[] formatColumns = viewInfo.formatColumns;		
		updateFormatColumns(formatColumns);
	}
	

	protected void updateFormatColumns(SearchComputationColumnInfo[] formatColumns) {
		// Unlike the view-only pass, this keeps the column layout and meta: each matched column's
		// format is applied in place to the row's own data array.
		if(formatColumns==null){
			return;
		}
        
        ArrayList columnsIndexes = new ArrayList();
        ArrayList columns = new ArrayList();
        for(int i=0;i<formatColumns.length;i++){
        	SearchComputationColumnInfo searchComputationColumnInfo = formatColumns[i];
            int index=meta.getColumnIndexByMeta(searchComputationColumnInfo.getMetaQuery());
            if(index>=0){
            	columnsIndexes.add(new Integer(index));
            	// A new column info is created from the view column only to obtain its format; it
            	// is not put into the meta.
            	SearchDataMetaColumnInfo colInfo = searchComputationColumnInfo.createSearchMetaColumn();
            	columns.add(colInfo);
            }            
        }
        
        SearchDataMetaColumnInfo[] cols = new SearchDataMetaColumnInfo[columnsIndexes.size()];
        int[] indexes = new int[columnsIndexes.size()];
        for(int i=0;i<columnsIndexes.size();i++){
            cols[i]=(SearchDataMetaColumnInfo)columns.get(i); 
            indexes[i]=((Integer)columnsIndexes.get(i)).intValue();                
        }
        
        try {
	        CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
		    for(int i=0;!isCancel()&&i<rows.size();i++){
		    	cpuLimitation.processCPU();
			    SearchResultTableDataRow row=(SearchResultTableDataRow)rows.get(i);
			    Object[] data=row.getRealData();
			    	for(int j=0;j<indexes.length;j++){
			    		int index=indexes[j];
				    	SearchDataFormat format=cols[j].getColumnFormat();
				        if(format!=null){
				            // Formatting writes back into the array returned by getRealData, so
				            // the row's stored values change directly; columns without a format
				            // keep their value.
				            Object obj=format.format(data[index], row);	            
				            data[index]=obj;
				        }
				    } 
		    }
        } catch (InterruptedException e) {			
		}
	}


	/**
	 * Sort data
	 */
	protected void sort(ViewInfo viewInfo) {
		Comparator comp=viewInfo.viewSortComparator;
		if(comp==null){
			return ;
		}		
		// Sorted on an array copy and written back position by position, so the rows list object
		// stays the same; Arrays.sort on objects keeps equal rows in their original order.
		SearchResultTableDataRow[] rowsArr=(SearchResultTableDataRow[])rows.toArray(new SearchResultTableDataRow[rows.size()]);
		if(rowsArr.length>1){
			Arrays.sort(rowsArr, comp);	
			for(int i=0;i<rowsArr.length;i++){
				SearchResultTableDataRow searchResultTableDataRow = rowsArr[i];
				rows.set(i, searchResultTableDataRow);
			}
		}
	}

	protected void limit(ViewInfo viewInfo) {
		// A limit of -1 means no limit.
		if(viewInfo.viewRowsLimit==-1){
			return;
		}
		if(rows.size()>viewInfo.viewRowsLimit){
			//cut Last or First 
			ArrayList newArr = new ArrayList();
			int limit=(int)viewInfo.viewRowsLimit;
			// Forward keeps the first rows and backward keeps the last; e.g. 10 rows with limit 3
			// keep indexes 0-2 forward and 7-9 backward.
			if(viewInfo.viewForward){
				for(int i=0;i<limit;i++){
					newArr.add(rows.get(i));
				}
			}
			else{				
				for(int i=(rows.size()-limit);i<rows.size();i++){
					newArr.add(rows.get(i));
				}
			}
			// Replaces the list object; the cursor position is left as it was.
			rows=newArr;			
		}		
	}

	public SearchResultTableDataRow getTotalRowsEvent() {
		return totalRowsEvent;
	}

	public void setTotalRowsEvent(SearchResultTableDataRow totalRowsEvent) {
		this.totalRowsEvent = totalRowsEvent;
	}
	
	
}
