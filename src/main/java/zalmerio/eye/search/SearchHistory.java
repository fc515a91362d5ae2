/*
 * Records one search term with the time it last ran and how many times it ran, and offers three
 * shared comparators for listing such records. Equality and hashing use the exact term, while the
 * term comparator ignores case, so "Error" and "error" are unequal yet sort as equal. All three
 * comparators place null elements last.
 */
package zalmerio.eye.search;

import java.io.Serializable;
import java.util.Comparator;

public class SearchHistory implements Serializable {

	private static final long serialVersionUID = -4091060038818973596L;

	public static SearchHistorySearchTermComparator searchHistorySearchTermComparator = new SearchHistorySearchTermComparator();
	public static SearchHistoryTimestampComparator searchHistoryTimestampComparator = new SearchHistoryTimestampComparator();
	public static SearchHistoryExecutionsComparator searchHistoryExecutionsComparator = new SearchHistoryExecutionsComparator();
	
	public static final String SORT_BY_TIMESTAMP = "timestamp";
	public static final String SORT_BY_EXECUTIONS = "executions";
	
	protected String searchTerm;
	protected long lastExecutionTimestamp;
	protected long numberOfExecutions;
	
	public String getSearchTerm() {
		return searchTerm;
	}
	
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	
	public long getLastExecutionTimestamp() {
		return lastExecutionTimestamp;
	}
	
	public void setLastExecutionTimestamp(long lastExecutionTimestamp) {
		this.lastExecutionTimestamp = lastExecutionTimestamp;
	}
	
	public long getNumberOfExecutions() {
		return numberOfExecutions;
	}
	
	public void setNumberOfExecutions(long numberOfExecutions) {
		this.numberOfExecutions = numberOfExecutions;
	}
	
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		
		SearchHistory other = (SearchHistory)o;
		return this.searchTerm.equals(other.getSearchTerm());
	}
	
	public int hashCode() {
		return this.searchTerm.hashCode();
	}
	
	/**
	 * Ascending, case-insensitive order of the terms.
	 */
	static class SearchHistorySearchTermComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			if(arg0 == null && arg1 == null) {
				return 0;
			}
			
			if(arg0 == null) {
				return 1;
			}
			
			if(arg1 == null) {
				return -1;
			}
			
			SearchHistory s0 = (SearchHistory)arg0;
			SearchHistory s1 = (SearchHistory)arg1;
			
			return s0.getSearchTerm().toLowerCase().compareTo(s1.getSearchTerm().toLowerCase());			
		}
	}	
	
	/**
	 * Puts the newest run first, and on equal timestamps the record with more executions first.
	 * Example: A last run at 200 with 1 execution and B at 100 with 5 give A before B.
	 */
	static class SearchHistoryTimestampComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			if(arg0 == null && arg1 == null) {
				return 0;
			}
			
			if(arg0 == null) {
				return 1;
			}
			
			if(arg1 == null) {
				return -1;
			}
			
			SearchHistory s0 = (SearchHistory)arg0;
			SearchHistory s1 = (SearchHistory)arg1;
			
			long l0 = s0.getLastExecutionTimestamp();
			long l1 = s1.getLastExecutionTimestamp();
			
			if(l0 < l1) {
				return 1;
			}
			
			if(l0 > l1) {
				return -1;
			}
			
			long n0 = s0.getNumberOfExecutions();
			long n1 = s1.getNumberOfExecutions();
			
			return n0 < n1 ? 1 : (n0 > n1 ? -1 : 0);
		}
	}
	
	/**
	 * Puts the most executions first, with ties broken by the newer timestamp. Example: A last run
	 * at 200 with 1 execution and B at 100 with 5 give B before A.
	 */
	static class SearchHistoryExecutionsComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			if(arg0 == null && arg1 == null) {
				return 0;
			}
			
			if(arg0 == null) {
				return 1;
			}
			
			if(arg1 == null) {
				return -1;
			}
			
			SearchHistory s0 = (SearchHistory)arg0;
			SearchHistory s1 = (SearchHistory)arg1;
			
			long n0 = s0.getNumberOfExecutions();
			long n1 = s1.getNumberOfExecutions();
			
			if(n0 < n1) {
				return 1;
			}
			
			if(n0 > n1) {
				return -1;
			}
			
			long l0 = s0.getLastExecutionTimestamp();
			long l1 = s1.getLastExecutionTimestamp();
			
			return l0 < l1 ? 1 : (l0 > l1 ? -1 : 0);
		}
	}
}
