/*
 * Holds one execution run (its identity, status, wall-clock span, data span and flags) and
 * converts it to and from an XML element. setConfiguration reads back the attributes that
 * getConfiguration writes, apart from the formatted start and end strings, which are only written.
 * accept tests the run against an ExecutionResultFilter, and complies tests it against an
 * ExecutionQuery. The static checkExecutions methods sort arrays of runs with the shared
 * comparator and chain them into sequences that cover a requested window, tolerating gaps up to
 * ALLOWED_GAP_BY_MERGE. merge joins two touching runs through clone.
 */
package zalmerio.eye.reports;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.analytics.AnalyticsUnit;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.analytics.common.AnalyticsRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class ExecutionResult implements Cloneable, Serializable {
	private static final long serialVersionUID = -788299315680119964L;
	
	  public final static String EXECUTION_RESULT_TAG = "ExecutionResult";
	  public final static String ID_ATT = "id";
	  public final static String NAME_ATT = "name";
	  public final static String TYPE_ATT = "type";
	  public final static String STATUS_ATT = "status";
	  public final static String STATUS_MESSAGE_ATT = "statusMessage";
	  public final static String SUB_STATUS_ATT = "subStatus";
	  public final static String START_TIME_ATT = "startTime";
	  public final static String END_TIME_ATT = "endTime";
	  public final static String EXECUTION_TIME_ATT = "executionTime";
	  public final static String EXECUTION_ID_ATT = "executionId";
	  
	  public final static String START_TIME_FORMATTED_ATT = "start";
	  public final static String END_TIME_FORMATTED_ATT = "end";
	  
	  public final static String DATA_START_TIME_ATT = "dataStartTime";
	  public final static String DATA_END_TIME_ATT = "dataEndTime";
	  
	  public final static String DIRTY_ATT = "dirty";
	  public final static String EMPTY_ATT = "empty";
	  public final static String MANUAL_ATT = "manual";
	  
	  public final static String ERROR_ATT = "error"; 
	 
	  protected final static Logger log = Logger.getLogger(ExecutionResult.class);
	  
	  protected String id;
	  /**
	   * Defaults to an empty string, but setName and setConfiguration can still make it null,
	   * which the comparator's null-name branches handle.
	   */
	  protected String name = "";
	  protected String type;
	  protected DataStatus executionStatus;
	  /**
	   * Times are epoch milliseconds, as toString and the formatted XML output treat them through
	   * new Date(long).
	   */
	  protected long startTime;
	  protected long endTime;
	  protected long executionTime;
	  protected String executionId;
	  
	  /**
	   * Neither flag is written to XML; saveFormattedDates only decides whether extended output
	   * also carries readable start and end strings.
	   */
	  protected boolean valid = true;
	  protected boolean saveFormattedDates = true;
	  
	  /**
	   * Zero means unset: accept only checks the data span when both values are positive.
	   */
	  protected long dataStartTime;
	  protected long dataEndTime;
	  
	  protected boolean isDirty = false;
	  protected boolean isEmpty = false;
	  protected boolean isManual = false;
	  
	  protected String errorMessage;
	  
	  /**
	   * Tolerance in milliseconds. It applies both to the gap between one run's end and the next
	   * run's start and to how close a run's end must come to the requested window end.
	   */
	  public final static int ALLOWED_GAP_BY_MERGE = 5*1000;  // 5 sec.
	  
	  /**
	   * Stateless and shared, so both checkExecutions variants use it to sort the caller's array
	   * in place.
	   */
	  public final static ExecutionResultComparator execResultComp = new ExecutionResultComparator();
	  
	  public ExecutionResult()
	  {
	  }
	  
	  public ExecutionResult(String id, String name, String type, DataStatus executionStatus)
	  {
	    // Both times start at 0 until set.
	    this(id, name, type, executionStatus, 0, 0);
	  }
	  
	  public ExecutionResult(String id, String name, String type, DataStatus executionStatus, long startTime, long endTime)
	  {
	    this.id = id;
	    this.name = name;
	    this.type = type;
	    this.executionStatus = executionStatus;
	    this.startTime = startTime;
	    this.endTime = endTime;
	  }

	  public DataStatus getExecutionStatus() {
	    return executionStatus;
	  }

	  public void setExecutionStatus(DataStatus executionStatus) {
	    this.executionStatus = executionStatus;
	  }
	  
	  public String getId() {
	    return id;
	  }
	  
	  public void setId(String id) {
	    this.id = id;
	  }
	  
	  public String getName() {
	    return name;
	  }
	  
	  public void setName(String name) {
	    this.name = name;
	  }
	  
	  public String getType() {
	    return type;
	  }
	  
	  public void setType(String type) {
	    this.type = type;
	  }
	  
	  public long getStartTime()
	  {
	    return startTime;
	  }
	  
	  public void setStartTime(long startTime)
	  {
	    this.startTime = startTime;
	  }

	  public long getEndTime()
	  {
	    return endTime;
	  }
	  
	  public void setEndTime(long endTime)
	  {
	    this.endTime = endTime;
	  }
	  
	  public long getDataStartTime()
	  {
	    return dataStartTime;
	  }
	  
	  public void setDataStartTime(long dataStartTime)
	  {
	    this.dataStartTime = dataStartTime;
	  }

	  public long getDataEndTime()
	  {
	    return dataEndTime;
	  }
	  
	  public void setDataEndTime(long dataEndTime)
	  {
	    this.dataEndTime = dataEndTime;
	  }
	  
	  @Override
	  public String toString()
	  {
	    Date start = new Date(startTime);
	    Date end = new Date(endTime);
	    
	    StringBuilder sb = new StringBuilder();
	    sb.append("id: ").append(id).append(", name: ").append(name).
	    	append(", type: ").append(type).
	    	append(", status: ").append(executionStatus).append(", start: ").append(start).
	    	append(", end: ").append(end).append(", empty: ").append(isEmpty).
	    	append(", dirty: ").append(isDirty);
	    
	    return sb.toString();
	  }
	  
	  public void setConfiguration(Element elem)
	  {
	    // Absent id, name or type take the null default, replacing any earlier value.
	    id = XMLUtil.getAttribute(elem, ID_ATT, null);
	    name = XMLUtil.getAttribute(elem, NAME_ATT, null);
	    type = XMLUtil.getAttribute(elem, TYPE_ATT, null);
	    String statStr = XMLUtil.getAttribute(elem, STATUS_ATT, null);
	    String subStatStr = XMLUtil.getAttribute(elem, SUB_STATUS_ATT, null);
	    String msg = XMLUtil.getAttribute(elem, STATUS_MESSAGE_ATT, "");
	    // The status is rebuilt only when the status attribute exists; otherwise executionStatus
	    // keeps its current value. A missing subStatus reads as 0, matching the writer, which
	    // omits 0. A non-numeric value makes Integer.parseInt throw NumberFormatException.
	    if (statStr != null) {
	      int stat = Integer.parseInt(statStr);
	      int subStat = subStatStr != null ? Integer.parseInt(subStatStr) : 0;
	      
	      executionStatus = new DataStatus(stat, msg, subStat);
	    }
	    // Missing times read as 0, which accept then treats as unset for the data span.
	    startTime = XMLUtil.getAttribute(elem, START_TIME_ATT, 0L);
	    endTime = XMLUtil.getAttribute(elem, END_TIME_ATT, 0L);
	    executionTime = XMLUtil.getAttribute(elem, EXECUTION_TIME_ATT, 0L);
	    executionId = XMLUtil.getAttribute(elem, EXECUTION_ID_ATT, null);
	    
	    dataStartTime = XMLUtil.getAttribute(elem, DATA_START_TIME_ATT, 0L);
	    dataEndTime = XMLUtil.getAttribute(elem, DATA_END_TIME_ATT, 0L);
	    
	    setDirty(XMLUtil.getAttribute(elem, DIRTY_ATT, false));
	    setEmpty(XMLUtil.getAttribute(elem, EMPTY_ATT, false));
	    setManual(XMLUtil.getAttribute(elem, MANUAL_ATT, false));
	    setErrorMessage(XMLUtil.getAttribute(elem, ERROR_ATT, null));
	    
	  }
	  
	  public Element getConfiguration(Document doc)
	  {
	    // Defaults to the extended form, which includes identity attributes and readable dates.
	    return getConfiguration(doc, true);
	  }
	  
	  /**
	   * The compact form (extended false) leaves out id, name, type and the formatted dates; the
	   * status, times, flags and error are written either way.
	   */
	  public Element getConfiguration(Document doc, boolean extended)
	  {
	    Element elem = doc.createElement("ExecutionResult");
	    
	    if (extended) {
		    if (getId() != null)
		      elem.setAttribute(ID_ATT, getId());
		      
		    if (getName() != null)
		      elem.setAttribute(NAME_ATT, getName());
		    
		    if (getType() != null)
		      elem.setAttribute(TYPE_ATT, getType());
	    }
	    
	    if (executionStatus != null) {
	      int stat = executionStatus.getStatus();
	      int subStat = executionStatus.getSubStatus();
	      String msg = executionStatus.getStatusMessage();
	      
	      elem.setAttribute(STATUS_ATT, String.valueOf(stat));
	      // A zero subStatus and an empty message are skipped; on reading they come back as 0 and
	      // "" respectively.
	      if (subStat != 0)
	    	  elem.setAttribute(SUB_STATUS_ATT, String.valueOf(subStat));
	      if (msg != null && msg.length() > 0)
	        elem.setAttribute(STATUS_MESSAGE_ATT, msg);
	    }
	    
	    elem.setAttribute(START_TIME_ATT, String.valueOf(startTime));
	    elem.setAttribute(END_TIME_ATT, String.valueOf(endTime));
	    elem.setAttribute(EXECUTION_TIME_ATT, String.valueOf(executionTime));
	    
	    if (executionId != null)
	    	elem.setAttribute(EXECUTION_ID_ATT, getExecutionId());
	    
	    // The format uses the default time zone and exists only for display, since
	    // setConfiguration never reads it.
	    if (isSaveFormattedDates() && extended) {
	    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		    elem.setAttribute(START_TIME_FORMATTED_ATT, sdf.format(new Date(startTime)));
		    elem.setAttribute(END_TIME_FORMATTED_ATT, sdf.format(new Date(endTime)));
	    }
	    
	    elem.setAttribute(DATA_START_TIME_ATT, String.valueOf(dataStartTime));
	    elem.setAttribute(DATA_END_TIME_ATT, String.valueOf(dataEndTime));
	    
	    elem.setAttribute(DIRTY_ATT, String.valueOf(isDirty()));
	    elem.setAttribute(EMPTY_ATT, String.valueOf(isEmpty()));
	    elem.setAttribute(MANUAL_ATT, String.valueOf(isManual()));
	    
	    // A null or empty error message produces no attribute, so it reads back as null.
	    if (getErrorMessage() != null && getErrorMessage().length() > 0)
	    	elem.setAttribute(ERROR_ATT, getErrorMessage());
	    
	    return elem;
	  }
	  
	    /**
	     * Orders by start time and breaks ties by name. A null argument or a null name sorts
	     * first. For example, two runs starting at 1000 named "b" and "a" put "a" first.
	     */
	    static class ExecutionResultComparator implements Comparator, Serializable
	    {
	      private static final long serialVersionUID = -4168209520647166991L;

		  public int compare(Object o1, Object o2)
		  {
		    if (o1 == null)
		    {
		      return -1;
		    }
		    if (o2 == null)
		    {
		      return 1;   
		    }
		    
		    // Any non-ExecutionResult argument fails here with ClassCastException.
		    ExecutionResult e1 = (ExecutionResult)o1;
		    ExecutionResult e2 = (ExecutionResult)o2;
		    long st1 = e1.getStartTime();
		    long st2 = e2.getStartTime();
		    if (st1 < st2)
		    {
		      return -1;
		    }
		    if (st1 > st2)
		    {
		      return 1;
		    }
		    
		    String n1 = e1.getName();
		    String n2 = e2.getName();
		    
		    if (n1 == null)
		    {
		      return -1;   
		    }
		    if (n2 == null)
		    {
		      return 1;   
		    }
		    
		    return n1.compareTo(n2);
		  }
	  }
	    
	  /**
	   * A null input yields a bare instance whose status is null and whose times are 0.
	   */
	  public static ExecutionResult generateFromComputationResults(ComputationResults compResults)
	  {
		  if (compResults == null)
			  return new ExecutionResult();
		  
		  ExecutionResult result = new ExecutionResult(compResults.getId(), compResults.getName(), compResults.getType(),
				  						compResults.getExecStatus());
		  return result;
	  }

	  public static ExecutionResult generateFromAnalyticsUnit(AnalyticsUnit analyticsUnit)
	  {
		  if (analyticsUnit == null)
			  return new ExecutionResult();
		  
		  // Only the first log id and name are used, so the request must list at least one of each
		  // or get(0) throws. The type is fixed to "Analytics", the status is null, and times stay
		  // 0 when a time-filter bound is null.
		  AnalyticsQuery query = analyticsUnit.getQuery();
		  AnalyticsRequest request = query.getRequest();
		  
		  String logId = (String)request.getLogIds().get(0);
		  String logName = (String)request.getLogNames().get(0);
		  
		  ExecutionResult result = new ExecutionResult(logId, logName, "Analytics", null);
		  
		  Date minDate = request.getTimeFilter().getMinDate();
		  if (minDate != null)
			  result.setStartTime(minDate.getTime());
		  
		  Date maxDate = request.getTimeFilter().getMaxDate();
		  if (maxDate != null)
			  result.setEndTime(maxDate.getTime());
		  
		  return result;
	  }
	  
	  public boolean accept(ExecutionResultFilter filter)
	  {
		  return accept(filter, false);
	  }
	  
	  /**
	   * A null filter accepts everything. Checks run in order, and each runs only while the result
	   * is still true: id, dirty mode, then (unless ignoreTimeConstraints) the time overlap, data
	   * overlap, step alignment, execution-time range and minimum span.
	   */
	  public boolean accept(ExecutionResultFilter filter, boolean ignoreTimeConstraints)
	  {
		  if (filter == null)
			  return true;
		  
		  boolean result = true;
		  
		  // A null filter id matches any id.
		  if (result && filter.getId() != null)
			  result = filter.getId().equals(getId());
		  
		  if (result) {
			  if (filter.isNonDirtyOnly())
				  result = !isDirty();
			  else if (filter.isDirtyOnly())
				  result = isDirty();
		  }
		  
		  // The run passes if it starts within [filterStart, filterEnd), or starts earlier and
		  // ends after filterStart; a filter end of 0 or less leaves the window open. With a
		  // filter of 1000–2000, a run of 500–1500 passes, 2000–2500 fails and 500–1000 fails.
		  if (result && !ignoreTimeConstraints) {
	          if (getStartTime() >= filter.getStartTime())
	          {
	            if ((filter.getEndTime() > 0) && (getStartTime() >= filter.getEndTime()))
	            {
	              result = false;
	            }
	            else
	            {
	              result = true;
	            }
	          }
	          else if (getEndTime() > filter.getStartTime())
	          {
	            result = true;
	          }
	          else
	          {
	            result = false;
	          }

	          // Uses the same overlap rule on data times, but only when both of the run's data
	          // times are positive. The filter defaults of -1 make the start test always pass and
	          // skip the end test.
	          if (result && (getDataStartTime() > 0) && (getDataEndTime() > 0))
	          {
	            if ((getDataStartTime() > 0) && (getDataStartTime() >= filter.getDataStartTime()))
	            {
	              if ((filter.getDataEndTime() > 0) && (getDataStartTime() >= filter.getDataEndTime()))
	              {
	                result = false;
	              }
	              else
	              {
	                result = true;
	              }
	            }
	            else if (getDataEndTime() > filter.getDataStartTime())
	            {
	              result = true;
	            }
	            else
	            {
	              result = false;
	            }
	          }

	          if (result) 
	          {
	            // A step of 0 or less skips this test. Otherwise the start must already sit on a
	            // step boundary, and DateUtil's step end may exceed the run end by at most 1 ms.
	            long step = filter.getStep();
	            if (step > 0)
	            {
	              long startByStep = DateUtil.getStartTimeByStep(getStartTime(), step);
	              long endByStep = DateUtil.getEndTimeByStep(getEndTime(), step);
	              
	              if (startByStep != getStartTime() || ((endByStep - getEndTime()) > 1)) {
	            	  result = false;
	              }
	            }
	          }
	          
	          if (result) 
	          {
	        	  // Both bounds are inclusive, and a value of 0 or less disables each one
	        	  // separately.
	        	  if (filter.getFromExecutionTime() > 0) {
	        		  result = getExecutionTime() >= filter.getFromExecutionTime();
	        	  }
	        	  if (result && filter.getToExecutionTime() > 0) {
	        		  result = getExecutionTime() <= filter.getToExecutionTime();
	        	  }
	          }

	          // The span must be at least minData - 1; for example, a minData of 60000 accepts a
	          // span of 59999. The filter default of -1 skips this test.
	          if (result && filter.getMinData() > 0) {
	        	  result = (getEndTime() - getStartTime()) >= filter.getMinData() - 1; 
	          }
		  }
		  
		  return result;
	  }
	  
	  /**
	   * Sorts the caller's array in place. Runs that end before start are ignored; the rest are
	   * grouped into chains where each run starts within the gap of the previous end. It returns
	   * null for empty input or when no run reaches within the gap of end. For example, with start
	   * 0, end 10000 and runs 0–3000 and 9000–12000, the 6000 gap opens a second chain, 12000
	   * reaches end, and two lists are returned.
	   */
	  public static List[] checkExecutions(long start, long end, ExecutionResult[] results) {

		    if ((results == null) || (results.length == 0)) {
			      return null;
		    }
		    
		    Arrays.sort(results, execResultComp);
		    
		    boolean startFound = false;
		      
		    // A placeholder until the first run that reaches start sets it.
		    long lastEndTime = -1;
		    
		    List<List<ExecutionResult>> list = new LinkedList<List<ExecutionResult>>();
		    List<ExecutionResult> consecutiveExecutions = new LinkedList<ExecutionResult>();
		    list.add(consecutiveExecutions);
		    
		    boolean timesOk =false;
		    
		    for (int i=0; i<results.length; i++)
		    {
		      ExecutionResult r = results[i];
		      
		      if (r.getEndTime() >= start)
		      {
		        if (!startFound)
		        {
		          // A single run can already cover the window end.
		          if ((r.getEndTime() + ALLOWED_GAP_BY_MERGE) >= end)
		          {
		            timesOk = true;
		          }
		          lastEndTime = r.getEndTime();
		          startFound = true;

		          consecutiveExecutions.add(r);
		          
		        }
		        else 
		        {
		        	
		          // A run within the gap extends the current chain, and lastEndTime takes this
		          // run's end.
		          if (r.getStartTime() <= (lastEndTime + ALLOWED_GAP_BY_MERGE))
		          {
		            lastEndTime = r.getEndTime();
		            consecutiveExecutions.add(r);
		          }
		          else
		          {
				        // Once the window end has been reached, the first gap stops the scan, and
				        // the chains gathered so far are returned.
				        if (timesOk)
				        {
				          break;
				        }
				        else {
					          consecutiveExecutions = new LinkedList<ExecutionResult>();
						      list.add(consecutiveExecutions);
					          
					          lastEndTime = r.getEndTime();
					          consecutiveExecutions.add(r);
				        }
		          }

			        // Checked after every added run, so a later chain can still satisfy the
			        // window.
			        if ((r.getEndTime() + ALLOWED_GAP_BY_MERGE) >= end)
			        {
			          timesOk = true;
			        }
		          
		        }
		        
		      }
		    }
		    
		    if (timesOk) 
		    {
		      return list.toArray(new List[list.size()]);
		    }
		    else
		    {
		      return null;
		    }
		  }
	  
	  /**
	   * Unlike checkExecutions, this builds a single chain and returns it as a flat array, also
	   * sorting the caller's array in place. It returns null if the first relevant run starts
	   * after start or if a gap appears before the end is reached.
	   */
	  public static ExecutionResult[] _checkExecutions(long start, long end, ExecutionResult[] results) {
		    if ((results == null) || (results.length == 0))
		    {
		      return null;
		    }
		    
		    Arrays.sort(results, execResultComp);
		    
		    boolean startFound = false;
		      
		    long lastEndTime = -1;
		    
		    
		    List list = new LinkedList();
		    
		    boolean timesOk =false;
		    
		    for (int i=0; i<results.length; i++)
		    {
		      ExecutionResult r = results[i];
		      
		      if (r.getEndTime() >= start)
		      {
		        if (!startFound)
		        {
		          // The head of the window is uncovered, so no chain can satisfy it.
		          if (r.getStartTime() > start)
		          {
		            return null;
		          }
		          if ((r.getEndTime() + ALLOWED_GAP_BY_MERGE) >= end)
		          {
		            timesOk = true;
		          }
		          lastEndTime = r.getEndTime();
		          startFound = true;

		          list.add(r);
		          
		        }
		        else 
		        {
		          // A gap after coverage ends the chain successfully; a gap before coverage
		          // rejects the whole request.
		          if (r.getStartTime() > (lastEndTime + ALLOWED_GAP_BY_MERGE))
		          {
		            if (timesOk)
		            {
		              break;
		            }
		            return null;
		          }
		          lastEndTime = r.getEndTime();
		          
		          list.add(r);

		          if ((r.getEndTime() + ALLOWED_GAP_BY_MERGE) >= end)
		          {
		            timesOk = true;
		          }
		        }
		        
		      }
		    }
		    
		    if (timesOk) 
		    {
		      return (ExecutionResult[])list.toArray(new ExecutionResult[list.size()]);
		    }
		    else
		    {
		      return null;
		    }
		  
	  }
	  /**
	   * Copies only the identity fields; times, status and flags stay unchanged, and a null
	   * argument is ignored.
	   */
	  public void updateBasicData(ExecutionResult result)
	  {
		  if (result != null) {
			  this.setId(result.getId());
			  this.setName(result.getName());
			  this.setType(result.getType());
			  this.setExecutionId(result.getExecutionId());
		  }
	  }

	  /**
	   * Object.clone is shallow, so the copy shares the same DataStatus instance. The method
	   * returns null, after logging, if cloning throws.
	   */
	  public Object clone()
	  {
		  Object result = null;
		  try {
			  result = super.clone();
		  } catch (CloneNotSupportedException e) {
			  log.error("Failed to clone ExecutionResult", e);
		  }
		  return result;
	  }
	  
	  /**
	   * Returns null unless the two runs touch within 1 ms. For example, this run 0–999 and an
	   * argument 1000–2000 give a copy of this run spanning 0–2000, keeping this run's other
	   * fields. A null argument throws NullPointerException.
	   */
	  public ExecutionResult merge(ExecutionResult result)
	  {
		  ExecutionResult r = null;
		  if (getEndTime() == result.getStartTime() || getEndTime() == result.getStartTime() - 1) {
			  r = (ExecutionResult)clone();
			  r.setEndTime(result.getEndTime());
		  } else if (getStartTime() == result.getEndTime() || getStartTime() == result.getEndTime() + 1) {
			  r = (ExecutionResult)result.clone();
			  r.setStartTime(getStartTime());
		  }
		  
		  return r;
	  }
	  
	  // for each criterion: 2 keeps only results having the flag, 1 only results without it
	  public boolean complies(ExecutionQuery query)
	  {
		  // A null query accepts everything. Integrity, availability and type are checked in that
		  // order, and a value other than 1 or 2 leaves that criterion open.
		  boolean result = true;
		  if (query != null) {
			  if (query.getDataIntegrity() == 2)
				  result = isDirty();
			  else if (query.getDataIntegrity() == 1)
				  result = !isDirty();
			  
			  if (result) {
				  if (query.getDataAvailability() == 2)
					  result = isEmpty();
				  else if (query.getDataAvailability() == 1)
					  result = !isEmpty();
			  }

			  if (result) {
				  if (query.getExecutionType() == 2)
					  result = isManual();
				  else if (query.getExecutionType() == 1)
					  result = !isManual();
			  }
		  }
		  
		  return result;
 	  }

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isSaveFormattedDates() {
		return saveFormattedDates;
	}

	public void setSaveFormattedDates(boolean saveFormattedDates) {
		this.saveFormattedDates = saveFormattedDates;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	public boolean isManual() {
		return isManual;
	}

	public void setManual(boolean isManual) {
		this.isManual = isManual;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
