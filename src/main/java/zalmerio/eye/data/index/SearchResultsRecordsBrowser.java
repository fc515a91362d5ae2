/*
 * Pages through the records behind a set of log search results, merging several logs into one
 * table model per page. The constructor flattens the results, optionally with their inner data
 * sources, into an array sorted by block start time. It then builds a string filter from the
 * user's search string and starts a background thread. That thread opens one browsing manager per
 * log, installs the filters, positions each manager at its result's start reference and buffers a
 * first batch of rows. Until the thread ends, lockFlag holds the page getters in a sleep loop.
 * Each page call then goes through BuildMergedModel, which tops up or rereads each log's buffer,
 * sorts all buffered rows by date, turns the first defLeap rows into a new
 * MultiRecordsMaskTableModel and removes them from the buffers.
 */
package zalmerio.eye.data.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.logic.MultiRecordsMaskTableModel;
import zalmerio.eye.site.UserSearch;
import zalmerio.eye.util.BlockingStack;

public class SearchResultsRecordsBrowser
{
    protected LogSearchResults results = null;	
    /**
     * Flattened results in order of block start time, set once by initResultBrowser; the loader
     * and BuildMergedModel both walk it in this order.
     */
    protected LogSearchResult [] resultSortedTimeArr = null; 
    /**
     * When true, the data sources nested under each top-level result are browsed as well.
     */
    protected boolean sortInnerResult = true;
    protected UserSearch userSearch = null;  
    protected FilterCollection timeRules = null;  
    protected FilterCollection dataFilter = null;
    protected FilterCollection dataAndTimeFilter = null;
    public static final int REC_LEAP = 5;
    public static final int DEF_NUM_WINDOWS_RESULT = 1;
    /**
     * Rows per page and per initial buffer fill; REC_LEAP makes this 5 unless changed.
     */
    protected int defLeap = REC_LEAP;
    protected int defNumWindowsResult = DEF_NUM_WINDOWS_RESULT; 
    protected MultiRecordsMaskTableModel currentModel;
    protected BlockingStack nextModelsQ;
    protected BlockingStack prevModelsQ;
    /**
     * Maps an id to the InnerMergeStruct that holds that log's browsing manager and its buffered
     * rows; initResultModels fills it and BuildMergedModel reads it.
     */
    protected HashMap resultsAndLbms; 
    protected BuildMergedModel builder = new BuildMergedModel();
    protected static Logger log   = Logger.getLogger(SearchResultsRecordsBrowser.class); 
    /**
     * Starts true, so a getter called before the loader thread runs still waits.
     */
    protected boolean lockFlag = true;
    
    
	public SearchResultsRecordsBrowser(LogSearchResults _results, UserSearch _userSearch)
	{
	    this(_results, _userSearch, true);
	}		
	
	public SearchResultsRecordsBrowser(LogSearchResults _results, UserSearch _userSearch, boolean _sortInnerResult)
	{
		results = _results;
		sortInnerResult = _sortInnerResult;
		userSearch = _userSearch;		
		nextModelsQ = new BlockingStack();
		prevModelsQ = new BlockingStack();
		resultsAndLbms = new HashMap();
		// Initialisation errors are logged and rethrown, as the page getters would wait for a
		// loader that never started.
		try
		{
		    initResultBrowser();
		}
		catch(Exception e)
		{
		    log.error("Failed to init result browser", e);
		    throw e;
		}
	}
	
	protected void initResultBrowser()
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < results.length(); i++)
		{	    
			if (results.getResult(i) != null) list.add(results.getResult(i));
			if (sortInnerResult)
			{
				LogSearchResult res = (LogSearchResult)results.getResult(i);		
				LogSearchResult [] moreResults = res.getDataSources();
				if (moreResults != null && moreResults.length > 0)
				{
					for (int j = 0; j < moreResults.length; j++)
		    			if (moreResults[j] != null) list.add(moreResults[j]);
				}
			}  
		}		
		LogSearchResultTimeComparator comp = new LogSearchResultTimeComparator();
		resultSortedTimeArr = (LogSearchResult[])list.toArray(new LogSearchResult[list.size()]);
		if (resultSortedTimeArr == null) resultSortedTimeArr = new LogSearchResult[0];
		// Ascending start time, so logs are opened and merged earliest first.
		Arrays.sort(resultSortedTimeArr, comp);
		initDataAndTimeRules();
		// Opening managers and the first reads happen off the caller's thread; the getters below
		// block on lockFlag until this work finishes.
		new Thread(new Runnable()
		{
		    public void run()
		    {
		        lockFlag = true;
		        try
		        {
		            initResultModels();
		        }
		        catch(Exception e)
		        {
		            log.error("Failed to run init result models", e);
		        }
		        // Cleared even after a failure, so waiting getters are released and page over
		        // whatever buffers were built.
		        lockFlag = false;
		    }
		}).start();
	}    
	
	/**
	 * Polls every 350 ms until loading ends, ignoring interrupts, then advances one page.
	 */
	public MultiRecordsMaskTableModel getNextRecords()
	{
	    while (lockFlag) 
        {
        	try 
        	{
        		Thread.sleep(350);
        	} catch (InterruptedException ex) {
        	}	
        }
	    updateNextModel();	    
	    return currentModel;
	}
	
	/**
	 * Same wait as getNextRecords, polling every 250 ms, then moves one page back.
	 */
	public MultiRecordsMaskTableModel getPrevRecords()
	{
	    while (lockFlag) 
        {
        	try 
        	{
        		Thread.sleep(250);
        	} catch (InterruptedException ex) {
        	}	
        }
	    updatePrevModel();	    
	    return currentModel;
	}
	
	/**
	 * Waits for loading but builds no page, so it returns null until getNextRecords or
	 * getPrevRecords has run once.
	 */
	public MultiRecordsMaskTableModel getCurrentRecords()
	{
	    while (lockFlag) 
        {
        	try 
        	{
        		Thread.sleep(250);
        	} catch (InterruptedException ex) {
        	    log.error("Failed to get current records", ex);
        	}	
        }
	    return currentModel;
	}
	
	public void updateNextModel()
	{
	    // The page size passed is defLeap, 5 by default.
	    currentModel = builder.getNext(defLeap);    
	}
	
	public void updatePrevModel()
	{
	    currentModel = builder.getPrev(defLeap);
	}
	
	
	public void initDataAndTimeRules()
	{
		dataAndTimeFilter = new FilterCollection();
		dataAndTimeFilter.setId("dataAndTimeFilter");
		dataFilter = new FilterCollection();
		dataFilter.setId("dataFilter");
		StringFilter strf = new StringFilter();					
		FilterField fld = new FilterField(userSearch.getSearchString(),false, false);
		strf.addField(fld);
		dataFilter.addFilter(strf);
		// Without time rules the combined filter is the data filter object itself, not a copy.
		if (timeRules == null) dataAndTimeFilter = dataFilter;
		else
		{		    
		    timeRules.setId("timeRules");
			// With time rules, a MultiFilter ANDs the two collections, naming them by their ids.
			MultiFilter time = new MultiFilter();
			time.addFilteCollection(dataFilter.getId());
			time.addFilteCollection(timeRules.getId());
			time.setBooleanOpAsAND();
			dataAndTimeFilter.addFilter(time);
		}		
	}
	
	public void initResultModels()
	{
		ArrayList models = new ArrayList();           
		for (int i = 0; i < resultSortedTimeArr.length; i++)
		{
	        try
	        {
	            InnerMergeStruct nmrg = null;
                String logId = resultSortedTimeArr[i].getLogId();             
	            // Results from the same log share one manager and one buffer, so only the first
	            // result seen for a log opens and positions it.
	            nmrg = (InnerMergeStruct)resultsAndLbms.get(logId);
				LogBrowsingManager lbm = null;
				if (nmrg != null) lbm = nmrg.lbm;
				if (lbm == null)
				{   
					lbm = SiteManagment.getInstance().getLogBrowserManager( logId);
					lbm.setUsingProxy(false);
					nmrg = new InnerMergeStruct(lbm, resultSortedTimeArr[i]);
					resultsAndLbms.put(nmrg.getId(),nmrg);						
					// Clones are installed so each manager holds its own filter collection
					// objects.
					if (timeRules != null) lbm.getFilterManager().addFilterCollection((FilterCollection)timeRules.clone());
					if (dataFilter != null) lbm.getFilterManager().addFilterCollection((FilterCollection)dataFilter.clone());
					if (dataAndTimeFilter != null) lbm.getFilterManager().addFilterCollection((FilterCollection)dataAndTimeFilter.clone());
					// Moves the log's read position to the start reference of the result that
					// opened it, the earliest for that log because results are visited by start
					// time.
					lbm.getLinearDataBuilder().getLinearDataSource().goToByRef(resultSortedTimeArr[i].getStartRef());
					if (nmrg != null)
					{   
					    // Pre-buffers defLeap rows so the first getNext only reads what is
					    // missing; these rows use the two-argument LogSearchRecord constructor,
					    // without the date column index.
					    RecordsMaskTableModel model = lbm.getNextEntries(defLeap);
						for (int j = 0; j < model.getRowCount(); j++)
						    nmrg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j),resultSortedTimeArr[i]));						
					}
				}
	        }
	        catch(Exception e)
	        {
	            // A failure is logged per result and the loop goes on with the next one.
	            log.error("Failed to init resault models", e);
	        }
		
		}	
	}
	
	
	public static class LogSearchResultTimeComparator
		implements Comparator
	{
		/**
		 * Orders by block start time ascending; comparing Long values avoids the overflow that
		 * subtracting two longs could give.
		 */
		public int compare(Object o1, Object o2)
		{
			LogSearchResult ls1 = (LogSearchResult)o1;
			LogSearchResult ls2 = (LogSearchResult)o2;
			long l1 = ls1.getStartTimeOfBlockLong();
		    long l2 = ls2.getStartTimeOfBlockLong();		    
			Long ln1 = new Long(l1);
			Long ln2 = new Long(l2);
			return (ln1.compareTo(ln2));
		}
	}
		
	/**
	 * Per-log state: the browsing manager, the result that opened it, and the rows read but not
	 * yet shown.
	 */
	public class InnerMergeStruct
	{
	    public LogBrowsingManager lbm;
	    public LogSearchResult result;
	    public ArrayList records = new ArrayList();
	    
	    public InnerMergeStruct(LogBrowsingManager _lbm, LogSearchResult _result)
	    {
	        result = _result;
			lbm = _lbm;
	    }
	    
	    public String getId()
	    {
	       // Without a manager the id is empty.
	       if (lbm != null) return lbm.getId(); 
	       return "";
	    }
	}
	
	public class BuildMergedModel
	{
	    /**
	     * Direction of the last page. It starts true, so the first getNext tops up the buffers
	     * instead of rereading them.
	     */
	    public boolean lastMoveNext = true;
	    
	    public MultiRecordsMaskTableModel getNext(int number)
	    {
	        ArrayList records = new ArrayList();
	        ArrayList seen = new ArrayList();
	        boolean reread = !lastMoveNext;
	        lastMoveNext = true;
	        for (int i = 0; i < resultSortedTimeArr.length; i++)
	        {
	            String logId = resultSortedTimeArr[i].getLogId();
	            InnerMergeStruct mg = (InnerMergeStruct)resultsAndLbms.get(logId);
	            // The seen list keeps a shared buffer from being added twice when several results
	            // point at the same log.
	            if (mg == null || seen.contains(mg)) continue;
	            seen.add(mg);
	            // On a direction change the buffered rows were read the other way. This reads
	            // inRecords + number entries, skips the first inRecords and keeps the next
	            // number. With 2 buffered and number 5, it reads 7 and keeps rows 2 to 6.
	            if (reread)
	            {
	                int inRecords = mg.records.size();
	                RecordsMaskTableModel model = mg.lbm.getNextEntries(inRecords + number);
	                mg.records.clear();
	                int j = inRecords;
	                int dateIndex = mg.lbm.getRecordMask().getDateColumnIndex();
	                for (;j < inRecords + number && j < model.getRowCount(); j++)
	                    mg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j), mg.result,dateIndex));
	            }
	            else
	            {
	                // Only the shortfall is read: with number 5 and 2 rows buffered, 3 more are
	                // fetched, and a full buffer causes no read at all.
	                int num = number - mg.records.size();
	                if (num > 0)
	                {
	                    RecordsMaskTableModel model = mg.lbm.getNextEntries(num);
	                    int dateIndex = mg.lbm.getRecordMask().getDateColumnIndex();
	                    for (int j = 0; j < model.getRowCount(); j++)
	                        mg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j), mg.result,dateIndex));
	                }
	            }
	            records.addAll(mg.records);
	        }
	        
	        LogSearchRecord [] recArr = (LogSearchRecord [])records.toArray(new LogSearchRecord [records.size()]);
	        // Oldest first when paging forward, so buildModelFromAll keeps the earliest number rows
	        // of all logs together.
	        Arrays.sort(recArr, LogSearchRecord.getLogSearchRecordDateAscendingComparator());
	        return buildModelFromAll(number, recArr);
	    }
	    
	    public MultiRecordsMaskTableModel getPrev(int number)
	    {
	        ArrayList records = new ArrayList();
	        ArrayList seen = new ArrayList();
	        // Rereads when the previous page went forward; as in getNext, getPrevEntries is asked
	        // for inRecords + number rows, the first inRecords are skipped and the next number are
	        // kept.
	        boolean reread = lastMoveNext;
	        lastMoveNext = false;
	        for (int i = 0; i < resultSortedTimeArr.length; i++)
	        {
	            String logId = resultSortedTimeArr[i].getLogId();
	            InnerMergeStruct mg = (InnerMergeStruct)resultsAndLbms.get(logId);
	            if (mg == null || seen.contains(mg)) continue;
	            seen.add(mg);
	            if (reread)
	            {
	                int inRecords = mg.records.size();
	                RecordsMaskTableModel model = mg.lbm.getPrevEntries(inRecords + number);
	                mg.records.clear();
	                int j = inRecords;
	                int dateIndex = mg.lbm.getRecordMask().getDateColumnIndex();
	                for (;j < inRecords + number && j < model.getRowCount(); j++)
	                    mg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j), mg.result,dateIndex));
	            }
	            else
	            {
	                int num = number - mg.records.size();
	                if (num > 0)
	                {
	                    RecordsMaskTableModel model = mg.lbm.getPrevEntries(num);
	                    int dateIndex = mg.lbm.getRecordMask().getDateColumnIndex();
	                    for (int j = 0; j < model.getRowCount(); j++)
	                        mg.records.add(new LogSearchRecord((LogRecord)model.getRecordAt(j), mg.result,dateIndex));
	                }
	            }
	            records.addAll(mg.records);
	        }
	        
	        LogSearchRecord [] recArr = (LogSearchRecord [])records.toArray(new LogSearchRecord [records.size()]);
	        // Sorted ascending here too, so buildModelFromAll takes the earliest number rows of
	        // the merged set.
	        Arrays.sort(recArr, LogSearchRecord.getLogSearchRecordDateAscendingComparator());
	        return buildModelFromAll(number, recArr);
	    }
	    
	    private MultiRecordsMaskTableModel buildModelFromAll(int number, LogSearchRecord [] records)
	    {
	        // Both callers pass a non-null array, so this branch only guards direct misuse.
	        if (records == null) return null;
	        HashMap masks = new HashMap();
	        HashMap custom  = new HashMap();
	        HashMap filterMgr = new HashMap();
	        HashMap bgcColors = new HashMap();
	        ArrayList recList = new ArrayList();
	        RecordsResult result = new RecordsResult();
	        // At most number rows are taken and the rest stay in their logs' buffers. With two
	        // logs buffering 5 rows each and number 5, the 5 earliest of the 10 are shown and the
	        // other 5 remain.
	        for (int i = 0; i < number && i < records.length; i++)
	        {
	            InnerMergeStruct mg = (InnerMergeStruct)resultsAndLbms.get(records[i].getLogId());
	            recList.add(records[i]);	        	
	        	// Masks, filter managers and customization managers are keyed by each row's source
	        	// id; bgcColors is passed empty.
	        	masks.put(records[i].getSourceID(), mg.lbm.getRecordMask());	        	
	        	filterMgr.put(records[i].getSourceID(), mg.lbm.getFilterManager());
	        	custom.put(records[i].getSourceID(), mg.lbm.getCustomizationManager());
	            // Removing shown rows from the buffer is what lets the next top-up read only the
	            // shortfall.
	            mg.records.remove(records[i]); 
	            
	        }
	        
	        result.setRecords(recList);
	        return new MultiRecordsMaskTableModel(result, masks, custom, filterMgr, bgcColors);
	    }
	}
}
