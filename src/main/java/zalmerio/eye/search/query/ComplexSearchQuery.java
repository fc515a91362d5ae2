/*
 * Holds a parsed complex search: the raw query string, the plain data search, an ordered list of
 * computation queries, error details and a result type code. Caching decisions use the first
 * computation query. The over-time step for display comes from the last one.
 */
package zalmerio.eye.search.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComplexSearchQuery {
	public static final int UNKNOWN=0;	
	
	public static final int COMPLEX_RECORDS_RESULT_TYPE=1;	
	public static final int COMPLEX_TABLE_RESULT_TYPE=2;	
	public static final int COMPLEX_OVERTIME_RESULT_TYPE=4;
	
	/**
	 * Maps each result type code to its display label. UNKNOWN (0) has no entry, so looking it up
	 * yields null.
	 */
	public static final HashMap RESULT_TYPE_NAMES=new HashMap();
	static{
		RESULT_TYPE_NAMES.put(new Integer(COMPLEX_RECORDS_RESULT_TYPE),"Events");
		RESULT_TYPE_NAMES.put(new Integer(COMPLEX_TABLE_RESULT_TYPE),"Table");
		RESULT_TYPE_NAMES.put(new Integer(COMPLEX_OVERTIME_RESULT_TYPE),"Over Time");
	}
	
	protected String queryString="";
	protected DataSearchQuery searchQuery=null;
	
	/**
	 * Expected to contain only ComputationComplexQuery objects, because the methods below cast
	 * every element to that type.
	 */
	protected List computationQueries=new ArrayList();
	
	protected String errorTitle=null;
	protected String errorMessage=null;
	protected String errorQuery=null;
	
	protected int resultType=UNKNOWN;
	
	public String getQueryString() {
		return queryString;
	}
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}
	public DataSearchQuery getSearchQuery() {
		return searchQuery;
	}
	public void setSearchQuery(DataSearchQuery searchQuery) {
		this.searchQuery = searchQuery;
	}
	public List getComputationQueries() {
		return computationQueries;
	}
	public void setComputationQueries(List computationQueries) {
		this.computationQueries = computationQueries;
	}
	public void addComputationComplexQuery(ComputationComplexQuery computationQuery){
		computationQueries.add(computationQuery);
	}
	public String getErrorTitle() {
		return errorTitle;
	}
	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorQuery() {
		return errorQuery;
	}
	public void setErrorQuery(String errorQuery) {
		this.errorQuery = errorQuery;
	}
	public int getResultType() {
		return resultType;
	}
	public void setResultType(int resultType) {
		this.resultType = resultType;
	}
	
	/**
	 * True when the first computation query is optimized-cached. Otherwise later queries are tried
	 * in turn, but only while the query just checked is view-changes-only. Example: if A is not
	 * cached but view-only and B is cached, the result is true. If A is not view-only, B is never
	 * checked and the result is false.
	 */
	public boolean isComplexOptimizedCached() {
		if(computationQueries!=null && computationQueries.size()>0){

			ComputationComplexQuery complexQuery=(ComputationComplexQuery)computationQueries.get(0);
			
			boolean result=complexQuery.isOptimizedCached();
			
			for(int i=1;!result && i<computationQueries.size() && complexQuery.isViewChangesOnly();i++){
				complexQuery=(ComputationComplexQuery)computationQueries.get(i);
				result=complexQuery.isOptimizedCached();
			}
			
			return result;
		}
		return false;
	}
	
	
	//to cache first overtime
	public long getCacheOverTimeStep(){
		if(computationQueries!=null && computationQueries.size()>0){
			ComputationComplexQuery complexQuery=(ComputationComplexQuery)computationQueries.get(0);
			return complexQuery.getOveTimeStep();
		}	
		return -1;
	}
	
	//to only get the last overtime step
	public long getOverTimeStep(){
		if(computationQueries!=null && computationQueries.size()>0){
			ComputationComplexQuery complexQuery=(ComputationComplexQuery)computationQueries.get(computationQueries.size()-1);
			return complexQuery.getOveTimeStep();
		}	
		return -1;
	}
	
}
