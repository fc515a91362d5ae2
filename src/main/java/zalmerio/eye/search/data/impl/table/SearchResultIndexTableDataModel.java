/*
 * Builds a one-table summary of an index search: each log in the search results becomes a row of
 * host, application names, log name, log id and hit count. When over-time mode is on, each of that
 * log's time slots becomes a row instead. The hit counts are summed into a separate total row. The
 * results and the over-time flag are read only when the inherited lazy init runs, on the first
 * next, prev or goToRef call, so both setters must be called before then; later setter calls do
 * not rebuild the rows unless the init flag is reset.
 */
package zalmerio.eye.search.data.impl.table;

import java.util.HashMap;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchResultIndexTableDataModel extends  SearchResultTableDataModel {
	private static final long serialVersionUID = -7685018426296420806L;
    
	/**
	 * Transient, so it is not serialized with the model; a null value leaves the table with no
	 * rows and no total row.
	 */
	protected transient IndexSearchResults indexSearchResults=null;
	protected boolean isOverTime=false;
	
	public SearchResultIndexTableDataModel() {
		setName("searchSummary");
	}

	@Override
	protected void init() {
		// Sets the initialized flag first, so checkForInit will not call this method again.
		super.init();
		
		// Columns must be set before rows are added, because addRow attaches the current meta to
		// each row and updateLogResults sizes each row from the column count.
		updateMetaData();
		updateLogResults();
	}
	/**
	 * Update Meta Data
	 */
	protected void updateMetaData() {		SearchDataMetaColumnInfo[] columns=new SearchDataMetaColumnInfo[]{
			new SearchDataMetaColumnInfo("Host","string",""),
			new SearchDataMetaColumnInfo("Apps","string",""),		
			new SearchDataMetaColumnInfo("Log","string",""),
			new SearchDataMetaColumnInfo("Log ID","string",""),
			new SearchDataMetaColumnInfo("Total","number",""),
		};
        
		setMeta(columns);	
	}
	
	
	/**
	 * Build a row per log result (or per time slot when over time) and a total row
	 */
	protected void updateLogResults(){
	    if(indexSearchResults!=null){
		    HashMap logsToSearchInfo=indexSearchResults.getLogsToSearchInfo();
            LogSearchResult[] logResults=indexSearchResults.getLogsResults();            
            long total=0;
            if(logResults!=null){
		        for(int i=0;i<logResults.length;i++){
		        	// By default the log's own result is the single row; in over-time mode it is
		        	// replaced by the log's per-slot results, so one log may yield many rows.
		        	LogSearchResult[] logSearchResults = new LogSearchResult[]{logResults[i]};
		        	if(isOverTime()){
		        		logSearchResults = logResults[i].getResultsOverTime();
		        	}		        	
                    for(int j=0;j<logSearchResults.length;j++){
                    	LogSearchResult logSearchResult = logSearchResults[j];
			            // Sized from the column count, so slots 0 to 4 line up with Host, Apps,
			            // Log, Log ID and Total as set in updateMetaData.
			            Object[] data=new Object[meta.getColumnsCount()];
			            String hostName="";
			            String appNames="";
			            if(logsToSearchInfo!=null){
			                // Host and application names come from the per-log info map keyed by
			                // log id; a missing map or entry leaves them empty, and an empty or
			                // null host then becomes "localhost".
			                SearchResultLogInfo logInfo=(SearchResultLogInfo)logsToSearchInfo.get(logSearchResult.getLogId());
			                if(logInfo!=null){
			                    hostName=logInfo.getHostName();
			                    appNames=logInfo.getApplicationNamesStr();
			                }
			            }
			            if(hostName==null||hostName.length()==0){
			                hostName="localhost";
			            }
			            data[0]=hostName;
			            data[1]=appNames;
			            data[2]=logSearchResult.getLogName();
			            data[3]=logSearchResult.getLogId();
			            data[4]=new Long(logSearchResult.getSearchTermFrequency());
			            
			            // In over-time mode the total sums the slot frequencies, e.g. slots with 3
			            // and 4 hits add 7.
			            total+=logSearchResult.getSearchTermFrequency();
			            SearchResultTableDataRow row=new SearchResultTableDataRow();
			            row.setData(data);	 
			            
			            //Set Event TIme				            
			            row.setStartTime(logSearchResult.getStartTime());
			            addRow(row);    
                    }		            
		        }    
            }
            
			// The total row is built even when there are no log results, giving a total of 0. It
			// is stored apart from rows, so eventsCount and next/prev never return it, and only
			// its Total cell is filled.
			Object[] data=new Object[meta.getColumnsCount()];
            data[0]="";
            data[1]="";
            data[2]="";
            data[3]="";
            data[4]=new Long(total);            
            SearchResultTableDataRow row=new SearchResultTableDataRow();
            row.setData(data);
            setTotalRowsEvent(row);
        }
	}

	public IndexSearchResults getIndexSearchResults() {
		return indexSearchResults;
	}

	public void setIndexSearchResults(IndexSearchResults indexSearchResults) {
		this.indexSearchResults = indexSearchResults;
	}

	public boolean isOverTime() {
		return isOverTime;
	}

	public void setOverTime(boolean isOverTime) {
		this.isOverTime = isOverTime;
	}		
}
