/*
 * Represents one search hit in a log, located by start and end DataReferences and tagged with log
 * id, log name, source name and search term, with an optional time window and term frequency.
 * addLogSearchResultOverTime collects results for separate time blocks into a parent, widening the
 * parent's time span and summing frequencies. toXml and fromXml carry the log id, log name, data
 * source names and parent module name as attributes on top of the base element; the last two
 * travel as flat strings. equals and hashCode key on log id, source name, start reference and
 * search term, and ResultsTimeComparator orders results by start time.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.XMLUtil;

public class LogSearchResult extends SearchResult{

	private static final long serialVersionUID = -6989105376094863286L;

	public static final String LOG_NAME_ATT = "logName";
	
	public static final String LOG_ID_ATT = "logID";
	
	public static final String PARENT_MODULE_NAME_ATT = "parentModuleName";
	
	public static final String DS_ATT = "dataSources";

	private DataReference startRef;// start data reference
	
	private DataReference endRef; //end ref
	
	private String logId; // log id of the result
	
	private String logName; // log Name of the result
	
	/**
	 * Sub-results whose source names getDataSourcesAsString joins; fromXml does not restore this
	 * array, only the joined string.
	 */
	private LogSearchResult [] dataSources = null;
	
	/**
	 * Joined names read from XML; once set, getDataSourcesAsString returns it instead of
	 * rebuilding.
	 */
	protected String dataSourcesStr;
	
	
	
	/**
	 * Read from XML; while null, getParentModuleName looks the module up each time.
	 */
	protected String parentModuleName;
	
	protected long startTimeOfBlockLong = -1;
	
	protected String searchTerm = null;
	
	/**
	 * -1 means no frequency has been recorded.
	 */
	protected long searchTermFrequency = -1;
	
	protected long steps = -1;
	
	//time interval of block, when searching over time
	protected long startTime = -1, endTime = -1;

	/**
	 * Results for separate time blocks, appended by addLogSearchResultOverTime; starts empty, and
	 * getResultsOverTime copies it into an array.
	 */
	protected ArrayList resultsOverTime = new ArrayList();
	
	protected String docId;
	
	protected HashSet matchedRecord;
	
	public LogSearchResult(){
		
	}

	public LogSearchResult(DataReference startRef){
	
		setStartRef(startRef);
	}	

	/**
	 * sourceName is a field inherited from SearchResult.
	 */
	public LogSearchResult(String sourceName, DataReference startRef, DataReference endRef,
			 String logId, String logName){
		
		this(startRef, endRef);
		this.sourceName = sourceName;
		this.logId = logId;
		this.logName = logName;
	}
	
	public LogSearchResult(DataReference startRef, DataReference endRef){

		setStartRef(startRef);
		setEndRef(endRef);
	}
	
	
	/**
	 * Null is ignored. The start time keeps the smallest value, with -1 on this result treated as
	 * unset, and the end time keeps the largest. Frequencies above 0 are summed, replacing a
	 * non-positive current value: current -1 plus 5 gives 5, then plus 3 gives 8.
	 */
	public void addLogSearchResultOverTime(LogSearchResult result){
		
		if (result != null){
			
			resultsOverTime.add(result);
		
			if (getStartTime() == -1 || result.getStartTime() < getStartTime()){
				setStartTime(result.getStartTime());
			}
		
			if (result.getEndTime() > getEndTime() ){
				setEndTime(result.getEndTime());
			}
		
			if (result.getSearchTermFrequency() > 0){
			
				if (getSearchTermFrequency() > 0){
					setSearchTermFrequency(getSearchTermFrequency() + result.getSearchTermFrequency());
				}
				else{
					setSearchTermFrequency(result.getSearchTermFrequency());
				}
			}	
		}
		
	}
	
	/**
	 * Adds occurrences from other result
	 * @param result
	 */
	public void mergeLogSearchResult(LogSearchResult result){
		
		// Only the frequency is merged, with -1 on either side meaning no count: -1 with 4 gives
		// 4, 3 with -1 stays 3, and 3 with 4 gives 7.
		if (result != null){
			
			long freq = getSearchTermFrequency();

			if (result.getSearchTermFrequency() != -1)
				freq = (freq == -1 ? 0 : freq) + result.getSearchTermFrequency();

			setSearchTermFrequency(freq);
		}
	}
	
	/**
	 * Merges this log result with other results, which must be over block of time,
	 * and equal to this results.
	 * @param results
	 */
	public void mergeOverTimeResults(LogSearchResult [] results){

		List list = new ArrayList();
		
		LogSearchResult [] resultsOverTime = this.getResultsOverTime();
		if (resultsOverTime != null){
			for (int i = 0; i < resultsOverTime.length; i++)
				list.add(resultsOverTime [i]);
		}	
		
		for (int i = 0; i < results.length; i++){
			
			resultsOverTime = results[i].getResultsOverTime();
			for (int j = 0; j < resultsOverTime.length; j++)
				list.add(resultsOverTime [j]);
		}
		
	}
	

	/**
	 * A string read from XML takes precedence. Otherwise names are joined with ", ", and once the
	 * buffer passes 100 characters "..." is appended and the loop stops; the check runs after the
	 * separator, so the text ends ", ..." and can exceed 100 characters by the last name added.
	 */
	public  String getDataSourcesAsString(){
		
		if (dataSourcesStr != null)
			return dataSourcesStr;
		
		if (dataSources == null || dataSources.length == 0)
			return "";
		
		int maxCharLength = 100;
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataSources.length; i++){

			if (sb.length() != 0){
				sb.append(", ");
			}
			if (sb.length() > maxCharLength){
				sb.append("...");
				break;
			}
			else{
				sb.append(dataSources[i].getSourceName());
			}	
		}

		return sb.toString();
	}
	
	/**
	 * When XML supplied no name, asks SiteManagment for the module owning this log id on every
	 * call without storing the answer; a missing module or any exception yields null.
	 */
	public String getParentModuleName(){
		
		if (parentModuleName == null){
			
			try{
				Module mod  = SiteManagment.getInstance().getParentModule(getLogId());
				if (mod != null)
					return mod.getName();
			}
			catch(Exception r){
				// ignore if something is wrong
			}
		}
		 
		 return parentModuleName;
	}
	
	public Element toXml(Document doc){
		
		Element e = super.toXml(doc);
		
		if (logId != null)
			e.setAttribute(LOG_ID_ATT, logId);
		
		if (logName != null)
			e.setAttribute(LOG_NAME_ATT, logName);
		
		// The attribute is always written, possibly empty, because the method returns "" rather
		// than null when there are no data sources.
		String ds = getDataSourcesAsString();
		
		if (ds != null)			
			e.setAttribute(DS_ATT, ds);
		
		String parentModule = getParentModuleName();
		
		if (parentModule != null){
			e.setAttribute(PARENT_MODULE_NAME_ATT, parentModule);
		}
		
		return e;
	}
	
	public void fromXml(Element e){
		
		super.fromXml(e);
		
        // Missing attributes become null through the default argument, which clears any earlier
        // value.
        logId = XMLUtil.getAttribute(e, LOG_ID_ATT, null);
        
        logName = XMLUtil.getAttribute(e, LOG_NAME_ATT, null);
        
        dataSourcesStr = XMLUtil.getAttribute(e, DS_ATT, null);
        
        parentModuleName = XMLUtil.getAttribute(e, PARENT_MODULE_NAME_ATT, null);
	}
	
	/**
	 * A result whose logId, sourceName or startRef is null equals only itself. Search terms must
	 * match, and a null search term matches only null.
	 */
	public boolean equals(Object obj){
		
	    if (this == obj){
	      return true;
	    }
	    else if (!(obj instanceof LogSearchResult)){
	      return false;
	    }

	    LogSearchResult result = (LogSearchResult)obj;

	    // Start references are compared with equals while hashCode uses startRef.getKey(), so
	    // equal references need equal keys for the two methods to agree.
	    boolean equals = logId != null  && logId.equals(result.logId)  &&
	           sourceName != null && sourceName.equals(result.sourceName) && 
	           startRef != null  && result.startRef!= null &&
	    		startRef.equals(result.startRef);

	    if(equals){
	    	equals = getSearchTerm() == null ? result.getSearchTerm() == null : getSearchTerm().equals(result.getSearchTerm());
	    }
	    
	    return equals;
	}
	
	public int hashCode(){
		
		String lid  = logId != null ? logId : "";
		
		String st = getSearchTerm();
		st = st == null ? "" :st;
		
		String sourceName = getSourceName();
		sourceName = sourceName == null ? "" :sourceName;
		
		// The four parts are joined without separators, so log id "ab" with term "c" hashes the
		// same as log "a" with term "bc"; such inputs only collide.
		return (lid +st + sourceName + (startRef == null ? "" : startRef.getKey())).hashCode();
	}

	public DataReference getStartRef() {
	    return startRef;
	}
	public void setStartRef(DataReference startRef) {
	    this.startRef = startRef;
	}
	public DataReference getEndRef() {
	    return endRef;
	}
	public void setEndRef(DataReference endRef) {
	    this.endRef = endRef;
	}
	
	public String getLogName() {
		return logName;
	}
	public void setLogName(String logName) {
		this.logName = logName;
	}
	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	  /**
	   * A time of -1 prints as N/A, and any other value as a Date string in the default time zone.
	   */
	  public String toString(){
		    StringBuffer buffer = new StringBuffer();
		    
		    buffer.append(sourceName);
		    buffer.append("; startRef="); buffer.append(startRef);
		    
		    buffer.append("; startTime=");
		    buffer.append(startTime == -1 ? "N/A" : new Date(startTime).toString());
		    
		    buffer.append("; endTime="); 
		    buffer.append(endTime == -1 ? "N/A" : new Date(endTime).toString());

		    return buffer.toString();
		  }

	public LogSearchResult[] getDataSources() {
		return dataSources;
	}

	public void setDataSources(LogSearchResult[] dataSources) {
		this.dataSources = dataSources;
	}

	public long getStartTimeOfBlockLong() {
		return startTimeOfBlockLong;
	}
	
	public void setStartTimeOfBlockLong(long startTimeOfBlockLong) {
		this.startTimeOfBlockLong = startTimeOfBlockLong;
	}
	
	public String getSearchTerm() {
		return searchTerm;
	}
	
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	
	public long getSearchTermFrequency() {
		return searchTermFrequency;
	}
	
	public void setSearchTermFrequency(long searchTermFrequency) {
		this.searchTermFrequency = searchTermFrequency;
	}
	
	public long getSteps() {
		return steps;
	}
	
	public void setSteps(long steps) {
		this.steps = steps;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Builds a fresh array on each call; returns null only if setResultsOverTime stored null.
	 */
	public LogSearchResult[] getResultsOverTime() {
		
		if (resultsOverTime == null)
			return null;
		
		return (LogSearchResult[])resultsOverTime.toArray(new LogSearchResult [resultsOverTime.size()]);
	}
	
	public void setResultsOverTime(ArrayList resultsOverTime) {
		this.resultsOverTime = resultsOverTime;
	}
	
	/**
	 * Orders results by ascending start time, with nulls first.
	 */
	public static class ResultsTimeComparator implements Comparator, Serializable{

		private static final long serialVersionUID = -6871252400845709367L;

		public int compare(Object  o1, Object o2){
			
			return compare((LogSearchResult)o1,(LogSearchResult)o2);
		}
		/**
		 * The long difference is reduced to its sign rather than cast to int, which could flip the
		 * sign for large gaps; e.g. starts 5000 and 2000 give a difference of 3000, which returns
		 * 1.
		 */
		public int compare(LogSearchResult result1, LogSearchResult result2){

			if (result1 == result2)
				return 0;
			
			if (result1 == null)
				return -1;
			
			if (result2 == null)
				return 1;
			
			long diff = result1.getStartTime() - result2.getStartTime();
			
			return diff > 0 ? 1 : diff < 0 ? -1 : 0;
		}

	}

	/**
	 * @return the matchedRecord
	 */
	public HashSet getMatchedRecord() {
		return matchedRecord;
	}

	/**
	 * @param matchedRecord the matchedRecord to set
	 */
	public void setMatchedRecord(HashSet matchedRecord) {
		this.matchedRecord = matchedRecord;
	}

	/**
	 * @return the docId
	 */
	public String getDocId() {
		return docId;
	}

	/**
	 * @param docId the docId to set
	 */
	public void setDocId(String docId) {
		this.docId = docId;
	}	
}
