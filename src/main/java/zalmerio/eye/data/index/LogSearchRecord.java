/*
 * Wraps a log record found by a search together with the search result it came from and the
 * position of its date field, and supplies shared comparators that order such records by that
 * date. Both comparators place records of special type 2 or 4 after all others and records without
 * a date position before dated ones; only the direction of the date order differs between them.
 */
package zalmerio.eye.data.index;

import java.util.Comparator;
import java.util.Date;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.log.LogRecord;

public class LogSearchRecord extends LogRecord {       
    private static LogSearchRecordDateAscendingComparator ascendComparator = new LogSearchRecordDateAscendingComparator();
    private static LogSearchRecordDateDecendingComparator decendComparator = new LogSearchRecordDateDecendingComparator();
    
    
    public static LogSearchRecordDateAscendingComparator getLogSearchRecordDateAscendingComparator(){
    	return ascendComparator;
    }
    
    public static LogSearchRecordDateDecendingComparator getLogSearchRecordDateDecendingComparator(){
    	return decendComparator;
    }
    
    
    
	/**
	 * Supplies the log id; getLogId throws a NullPointerException while this is null.
	 */
	protected LogSearchResult logSearch = null;
	/**
	 * Field position of the record's date; a value below 0 means no date, and the comparators sort
	 * such records first.
	 */
	protected int dateIndex = -1;
	protected LogRecord record;
	
	public LogSearchRecord(LogRecord record, LogSearchResult _logSearch){
      super(record);  	   
      logSearch = _logSearch;
	}
	
	public LogSearchRecord(LogRecord record, LogSearchResult _logSearch, int _dateIndex){
	      super(record);  	   
	      logSearch = _logSearch;
	      dateIndex = _dateIndex;
	}	

	
	public String getLogId(){
		return logSearch.getLogId();
	}
	
	public LogSearchResult getLogSearchResult(){
		return logSearch;
	}
	
	public void setLogSearchResult(LogSearchResult logSearch){
		this.logSearch = logSearch;
	}
	
	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateIndex(int dateIndex) {
		this.dateIndex = dateIndex;
	}

	public static class LogSearchRecordDateAscendingComparator implements Comparator{
		public int compare(Object o1, Object o2){
			//better would be to create general comparator for both LogSearchRecord and Record with access to
			//fields
			LogSearchRecord ls1 = (LogSearchRecord)o1;
			LogSearchRecord ls2 = (LogSearchRecord)o2;

			// special record types 2 and 4 are ordered before regular records
			if((ls1.isSpecialType(2) || ls1.isSpecialType(4)) && (ls2.isSpecialType(2) || ls2.isSpecialType(4)))
				return 0;
			if(ls2.isSpecialType(2) || ls2.isSpecialType(4)){
				System.out.println("ls2");
				return -1;
			}else if(ls1.isSpecialType(2) || ls1.isSpecialType(4)){
				System.out.println("ls1");
				return 1;
			}				

			int d1Ind = ls1.getDateIndex();
			int d2Ind = ls2.getDateIndex();
			
			// Two undated records are equal, and an undated record precedes a dated one in both
			// ascending and descending order.
			if(d1Ind<0 && d2Ind<0)
				return 0;
			
			if(d1Ind<0)
				return -1;
			
			if(d2Ind<0)
				return 1;
			
			// The field at the date position must be a Date; a null value or another type there
			// throws.
			Date d1 = (Date) ls1.getFieldAt(d1Ind);
			Date d2 = (Date) ls2.getFieldAt(d2Ind);
			return d1.compareTo(d2);
		}
	}
	
	public static class LogSearchRecordDateDecendingComparator implements Comparator{
		public int compare(Object o1, Object o2){
			//better would be to create general comparator for both LogSearchRecord and Record with access to
			//fields
			LogSearchRecord ls1 = (LogSearchRecord)o1;
			LogSearchRecord ls2 = (LogSearchRecord)o2;
			if((ls1.isSpecialType(2)|| ls1.isSpecialType(4)) && (ls2.isSpecialType(2)|| ls2.isSpecialType(4)))
				return 0;
			if(ls2.isSpecialType(2)|| ls2.isSpecialType(4)){
				System.out.println("ls2");
				return -1;
			}else if(ls1.isSpecialType(2)|| ls1.isSpecialType(4)){
				System.out.println("ls1");
				return 1;
			}				
			
			int d1Ind = ls1.getDateIndex();
			int d2Ind = ls2.getDateIndex();
			
			if(d1Ind<0 && d2Ind<0)
				return 0;
			
			if(d1Ind<0)
				return -1;
			
			if(d2Ind<0)
				return 1;
			
			
			Date d1 = (Date) ls1.getFieldAt(d1Ind);
			Date d2 = (Date) ls2.getFieldAt(d2Ind);
			// Swapping the arguments puts later dates first.
			return d2.compareTo(d1);
		}
	}
}
