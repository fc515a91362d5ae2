package zalmerio.logic.detect;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;

/**
 * 	<code>TransactionDetectionQuery</code>
 * contains all the parameters of a transaction detection query.
 * Through this class we gather all the search list, time filter,
 * and module members in a single class, so we can pass it as a single
 * argument to a function.
 */
public class TransactionDetectionQuery implements XmlCofingFile{
	
	/**
	 * This is the XML configuration tag that this class represents
	 */
	public static final String TRANSACTION_DETECTION_QUERY_TAG = 
		"TransactionDetectionQuery";
	
	/**
	 * A time filter, used with the query. This
	 * filter defines the time boundaries within 
	 * which our log file search will be done
	 */
	private DateFilter timeFilter;
	
	/**
	 * Hold the queried modules
	 */
	public static final String MODULE_MEMBERS_ATT = "moduleMembers";
	private HashSet moduleMembers = new HashSet();
	
	/**
	 * Holds a map of log file
	 * name to its host name
	 */
	public static final String LOG_TO_HOST_ATT = "logToHost";
	private HashMap logToHost = new HashMap();
	

	/**
	 * Holds a map of log file
	 * name to its application name
	 */
	public static final String LOG_TO_APPLICATION_ATT = "logToApplication";
	private HashMap logToApplication = new HashMap();

	
	/**
	 * Holds a map of application
	 * name to the host it runs on
	 */
	public static final String APPLICATION_TO_HOST_ATT = "appToHost";
	private HashMap applicationToHost = new HashMap();

	
	/**
	 * The search list. This list
	 * represents the words we search
	 * in the log files
	 */
	public static final String SEARCH_LIST_ATT = "searchList";
	private List searchList = new ArrayList();	
	
	
	
	/**
	 * The date format, used for the getTimeString()
	 * function, to display the time filter of this
	 * query
	 */
	private DateFormat dateFormat = DateFormat.getDateTimeInstance();
	
	
	/**
	 * Comstructs a new, empty <code>TransactionDetectionQuery</code>
	 */
	public TransactionDetectionQuery(){
		
	}
	

	
	/**
	 * Gets the time filter
	 */
	public DateFilter getTimeFilter(){
		return timeFilter;
	}
	
	
	/**
	 * Gets the start time of this query
	 */
	public long getStartTime(){
		// Returns 0 when there is no filter or no minimum date. A date at exactly epoch 0
		// therefore reads as unbounded.
		if (timeFilter != null && timeFilter.getMinDate() != null){
			return timeFilter.getMinDate().getTime();
		}
		
		return 0;
	}
	
	
	/**
	 * Gets the end time of this query
	 */
	public long getEndTime(){
		// Returns 0 when there is no filter or no maximum date, with the same epoch 0 caveat as
		// getStartTime.
		if (timeFilter != null && timeFilter.getMaxDate() != null){
			return timeFilter.getMaxDate().getTime();
		}
		
		return 0;
	}
	
	
	/**
	 * Sets the time filter
	 */
	public void setTimeFilter(DateFilter timeFilter){
		this.timeFilter = timeFilter;
	}
	
	
	/**
	 * Sets the date format
	 */
	public void setDateFormat(DateFormat dateFormat){
		this.dateFormat = dateFormat;
	}
	
	
	/**
	 * Prints in a String format the time filter 
	 */
	public String getTimeString(){
		StringBuffer timeString = new StringBuffer();
		
		// we need to take care of all the ranges the time
		// filter may contain
		
		// handle the 'from' date
		if (getStartTime() > 0){
			if (getEndTime() > 0){
				timeString.append(dateFormat.format(new Date(getStartTime())));
			}else{
				timeString.append("From ");
				timeString.append(dateFormat.format(new Date(getStartTime())));
			}
		}
		
		// handle the 'to' date
		if (getEndTime() > 0){
			if (getStartTime() > 0){
				timeString.append(" - ");
			}else{
				timeString.append("Run Until ");
			}
			
			timeString.append(dateFormat.format(new Date(getEndTime())));
		}else{
			if (getStartTime() <= 0){
				timeString.append("Run without time limits");
			}
		}
		
		return timeString.toString();
	}
	
	
	/**
	 * Gets the modules to run this query 
	 * on
	 */
	public HashSet getModuleMembers(){
		return moduleMembers;
	}
	
	/**
	 * Sets the module members of this query
	 */
	public void setModuleMembers(HashSet moduleMembers){
		this.moduleMembers = moduleMembers;
	}


	/**
	 * Gets the log to host map
	 */
	public HashMap getLogToHost() {
		return logToHost;
	}
	
	/**
	 * Sets the log to host map
	 */
	public void setLogToHost(HashMap logToHost) {
		this.logToHost = logToHost;
	}
	
	
	/**
	 * Gets the log to application map
	 */
	public HashMap getLogToApplication() {
		return logToApplication;
	}
	
	/**
	 * Sets the log to application map
	 */
	public void setLogToApplication(HashMap logToApplication) {
		this.logToApplication = logToApplication;
	}
	
	
	/**
	 * Gets the application to host map
	 */
	public HashMap getApplicationToHost() {
		return applicationToHost;
	}
	
	/**
	 * Sets the application to host map
	 */
	public void setApplicationToHost(HashMap applicationToHost) {
		this.applicationToHost = applicationToHost;
	}
	
	
	/**
	 * Gets the search list
	 */
	public List getSearchList(){
		return searchList;
	}
	

	/**
	 * Sets the search list
	 */
	public void setSearchList(List searchList){
		this.searchList = searchList;
	}
	

	
	/**
	 * Returns a string that represents the searched phrases
	 * and words the user entered
	 */
	public String getSearchString(){
		StringBuffer searchString = new StringBuffer();
		
		// A null or empty list gives a readable placeholder instead of an empty string.
		if (getSearchList() == null || getSearchList().size() == 0){
			searchString.append("Run without search terms");
		}else{
			searchString.append(TransactionDetectionHelper.getListAsString(getSearchList()));
		}
		
		return searchString.toString();
	}
	
	
	/**
	 * Returns the logs string (members)
	 */
	public String getLogsString(){
		StringBuffer logString = new StringBuffer();
		
		Iterator it = moduleMembers.iterator();
		String id = null;
		int index = 0;
		for (int ind=0; it.hasNext(); ){
			id = (String) it.next();
			index = id.indexOf("-");
			// Only members of the form "Log-ID" are listed. The text before the first '-' must be
			// exactly "Log", and everything after that dash is printed, so "Log-17" prints as 17
			// and "X-3" is skipped. The order follows HashSet iteration, which is not fixed.
			if (index > -1 && id.substring(0, index).equals("Log")){
				id = id.substring(index+1); // take the ID from the moduleMemberString Log-ID
				// The counter grows only for printed members, so skipped members never leave a
				// stray comma.
				if (ind > 0){
					logString.append(", ");
				}
				logString.append(id);
				ind ++;
			}
		}
		
		return logString.toString();
	}
	
	
	/**
	 * Gets the query XML configuration
	 * @return the XML element containing the configuration values
	 * @see XmlCofingFile#getConfiguration(Document doc)
	 */
	public Element getConfiguration(Document doc){
		Element elem = null;
		Element e = null;

		elem = doc.createElement(TRANSACTION_DETECTION_QUERY_TAG);

		if (elem != null){
			// put the module members
			String moduleMembersString = TransactionDetectionHelper.getSetAsString(moduleMembers);
			elem.setAttribute(MODULE_MEMBERS_ATT, moduleMembersString);
			
			// put the log to host map
			String logToHostString = TransactionDetectionHelper.getMapAsString(logToHost);
			elem.setAttribute(LOG_TO_HOST_ATT, logToHostString);
			
			// put the application to host map
			String applicationToHostString = TransactionDetectionHelper.getMapAsString(applicationToHost);
			elem.setAttribute(APPLICATION_TO_HOST_ATT, applicationToHostString);
			
			// put the log to application map
			String logToApplicationString = TransactionDetectionHelper.getMapAsString(logToApplication);
			elem.setAttribute(LOG_TO_APPLICATION_ATT, logToApplicationString);
			
			// put the search map
			String searchListString = TransactionDetectionHelper.getListAsString(searchList);
			elem.setAttribute(SEARCH_LIST_ATT, searchListString);
			
			// put the time filter
			if (timeFilter != null)
			{
				e = this.timeFilter.getConfiguration(doc);
				if (e != null)
				{
					elem.appendChild(e);
				}
			}
			
		}
		
		return elem;		
	}
	
	
	
	/**
	 * Sets the query configuration gathered from the
	 * XML element
	 * @see XmlCofingFile#setConfiguration(Element elem)
	 */
	public void setConfiguration(Element elem){
		// populate the module members
		String moduleMembersString = elem.getAttribute(MODULE_MEMBERS_ATT);
		// Each helper fills the field collection in place, so a collection supplied earlier
		// through a setter is the one that receives the values.
		TransactionDetectionHelper.populateSetFromString(moduleMembersString, moduleMembers);
		
		// populate the log to host map
		String logsToHostsString = elem.getAttribute(LOG_TO_HOST_ATT);
		TransactionDetectionHelper.populateMapFromString(logsToHostsString, logToHost);

		// populate the application to host map
		String applicationToHostString = elem.getAttribute(APPLICATION_TO_HOST_ATT);
		TransactionDetectionHelper.populateMapFromString(applicationToHostString, applicationToHost);
		
		
		// populate the log to application map
		String logToApplicationString = elem.getAttribute(LOG_TO_APPLICATION_ATT);
		TransactionDetectionHelper.populateMapFromString(logToApplicationString, logToApplication);		
		
		// populate the search list
		String searchListString = elem.getAttribute(SEARCH_LIST_ATT);
		TransactionDetectionHelper.populateListFromString(searchListString, searchList);
		
		// now populate the timer filter
		List filterElements = XMLUtil.getElementsByTagName(elem, "Filter");
		Element filterElement = null;
		
		// Only the first "Filter" element is used. If there is none, timeFilter keeps whatever
		// value it had.
		if 	 (filterElements.size() > 0){
			filterElement = (Element)filterElements.get(0);
			// DateFilter.setConfiguration takes an Indexing. This one returns the virtual index
			// unchanged as the record index.
			Indexing indexing = new Indexing(){
				public int getRecordIndex(Record rec, int virtualIndex)
				{
					return virtualIndex;
				}	
			};

			FilterManager fman = new FilterManager();
			
			timeFilter = new DateFilter();
			timeFilter.setConfiguration(filterElement, indexing, fman);		
		}
				
	}
	
	
	/**
	 * Returns a String representation of this class
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("time filter is: ");
		buffer.append(getTimeString());
		
		buffer.append("; serarch list is: ");
		buffer.append(getSearchString());
		
		buffer.append("; folder members set is: ");
		buffer.append(getLogsString());

		buffer.append("; log to host map is: ");
		// The application maps are not included in this text.
		buffer.append(TransactionDetectionHelper.getMapAsString(logToHost));
		
		return buffer.toString();
	}
	

}
