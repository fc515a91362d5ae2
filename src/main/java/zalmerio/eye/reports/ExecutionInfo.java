package zalmerio.eye.reports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ExecutionInfo implements Serializable {
	/**
	 * Changing this value makes existing serialized execution files unreadable by Java
	 * deserialization.
	 */
	private static final long serialVersionUID = -1789025403006768735L;
	
	public static final String EXECUTION_INFO_TAG = "ExecutionInfo";
	public static final String EXECUTION_INFO_XML_FILE = "executionStatus.xml";
	public static final String SERIALIZED_EXECUTION_INFO_FILE = "executionStatusSer.gz";
	
	public static final String SAVE_XML_YES = "yes";
	public static final String SAVE_XML_EXTENDED = "extended";
	public static final String SAVE_XML_NO = "no";
	
	// xml save mode (yes, extended or no); the xml file is written in addition to the serialized data file
	protected static final String SAVE_XML = Configuration.getInstance().getPropertiesManager().getProperty("executionResults.saveXML", SAVE_XML_YES);
	
	protected static final Logger log = Logger.getLogger (ExecutionInfo.class);
	
	/**
	 * list of successful executions
	 */
	protected LinkedList executionList = new LinkedList();
	
	
	/**
	 * map of successful executions keyed with execution id
	 */
	protected HashMap executionMap = new HashMap();
	
	/**
	 * map of dirty executions keyed with execution id
	 */
	protected HashMap dirtyExecutionsMap = new HashMap();
	
	/**
	 * if true then the xml configuration is returned only
	 * when there is valid execution data to save
	 */
	protected boolean saveInternally = true;
	
	/**
	 * set of execution results ids to remove later
	 */
	protected Set executionResultsIdsToRemove = new HashSet();
	
	/**
	 * Last execution id (value of System.currentTimeMillis() when it's generated)
	 */
	protected long lastExecutionId = -1;
	
	static class ExecutionResultWrapper {
		ExecutionResult result;
		LinkedList results = new LinkedList();		
		
		public ExecutionResultWrapper(ExecutionResult result) {
			this.result = result;
			addResultToList(result);
		}
		
		public void addResultToList (ExecutionResult r) {
			results.add(r);
		}
	}
	
	public ExecutionInfo() {	
		
	}
	
	public ExecutionInfo(boolean saveInternally) {
		this.saveInternally = saveInternally;
	}
	
	/**
	 * Add execution result to the list
	 * @param result
	 * @return execution result unique id as string
	 */
	public synchronized String addToExecutionList (ExecutionResult result) {
		String execId = null;
		
		if (result != null) {
			long executionId = -1;
			execId = result.getExecutionId();
			
			if (execId == null || execId.length() == 0) {
				executionId = System.currentTimeMillis();
				// in case executionId is less than previous executionId - generate a new one
				if (executionId <= this.lastExecutionId) {
					executionId = this.lastExecutionId + 1;
				}				
				execId = String.valueOf(executionId);
				result.setExecutionId(execId);				
			} else {
				// A supplied id must be a decimal long; any other text makes Long.parseLong throw
				// NumberFormatException before the result is stored.
				executionId = Long.parseLong(execId);
			}

			executionList.add (result);
			
			// sort list after adding new result
			Collections.sort (executionList, ExecutionResult.execResultComp);
			
			// A duplicate id replaces the map entry, while the list keeps both results.
			executionMap.put (result.getExecutionId(), result);
			
			if (result.isDirty()) {
				dirtyExecutionsMap.put (result.getExecutionId(), result);
			}
			
			// update lastExecutionId if execution id is greater than last execution id			
			if (executionId > lastExecutionId) {
				setLastExecutionId (executionId);
			}
			
		}
		
		return execId;
	}
	
	/**
	 * Check whether execution result is unique inside execution list
	 * @param result execution result
	 * @return true if given execution result has new unique data 
	 * (by comparing results's empty/dirty flags, start/end times)
	 * inside executionList
	 */
	protected synchronized boolean checkExecutionResult (ExecutionResult result) {
		if (result != null) {
			boolean empty = result.isEmpty;
			boolean dirty = result.isDirty;
			long startTime = result.getStartTime();
			long endTime = result.getEndTime();
			
			ExecutionResult execResult = null;
			
			for (int i = 0; i < executionList.size(); i++) {
				execResult = (ExecutionResult)executionList.get (i);
				// Uniqueness is judged by the empty and dirty flags and the times, not by
				// execution id.
				if (execResult.isEmpty == empty && 
					execResult.isDirty == dirty &&
					execResult.getStartTime() == startTime &&
					execResult.getEndTime() == endTime
					) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Remove execution result from the list
	 * @param executionId
	 */
	public synchronized void removeFromExecutionList (String executionId) {
		// An unknown id yields null and the call does nothing.
		removeFromExecutionList ((ExecutionResult)executionMap.get (executionId));
	}
	
	/**
	 * Remove execution result from the list
	 * @param result
	 */
	public synchronized void removeFromExecutionList (ExecutionResult result) {
		if (result != null) {
			executionList.remove (result);
			if (result.getExecutionId() != null) {
				executionMap.remove (result.getExecutionId());
				dirtyExecutionsMap.remove (result.getExecutionId());
			}
		}
	}
	
	/**
	 * Return execution result for given execution id
	 * @param executionId execution id
	 * @return
	 */
	public synchronized ExecutionResult getExecutionResult (String executionId) {
		return (ExecutionResult)executionMap.get (executionId);
	}
	
	
	/**
	 * Get the list of successful executions
	 * @return
	 */
	public synchronized List getExecutionList () {
		try {
			// Returns a copy so callers can iterate without holding the lock. Changes to the copy
			// do not reach this object.
			return (List)executionList.clone();
		} catch (Exception e) {
		}
		
		return executionList;
	}
	
	
	/**
	 * Set the list of successful executions
	 */
	public synchronized void setExecutionList (LinkedList executionList) {
		this.executionList = executionList;
	}
	
	
	/**
	 * Get the size of the list of successful executions
	 * @return
	 */
	public synchronized int getExecutionListSize () {
		return executionList != null ? executionList.size() : 0;
	}
	
	/**
	 * Get the list of dirty executions
	 * @return
	 */
	public synchronized List getDirtyExecutionsList () {
		LinkedList list = new LinkedList (dirtyExecutionsMap.values());
		Collections.sort (list, ExecutionResult.execResultComp);
		return list;
	}
	
	public void setConfiguration (Element elem) {
		if (elem == null) return;
		
		List list = XMLUtil.getChildsElementsByTagName (elem, "ExecutionResult");
		Element e = null;
		ExecutionResult execResult = null;
		
		for (int i = 0; i < list.size(); i++) {
			e = (Element)list.get (i);
			
			// A classKey attribute lets Configurator pick the result class. Otherwise a plain
			// ExecutionResult is used.
			if (e.hasAttribute ("classKey")) {
				execResult = (ExecutionResult)Configurator.createInstance (e);
			} else {
				execResult = new ExecutionResult();
			}
			
			if (execResult != null) {
				execResult.setConfiguration (e);
				
				// Going through addToExecutionList parses or generates ids and keeps the list
				// sorted.
				addToExecutionList (execResult);
			}			
		}		
	}
	
	public synchronized Element getConfiguration (Document doc) {
		Element elem = doc.createElement (EXECUTION_INFO_TAG);
		boolean hasData = false;
		
		// Extended mode is passed to every result's getConfiguration.
		boolean extended = SAVE_XML != null && SAVE_XML.equals (SAVE_XML_EXTENDED);
		
		if (executionList != null) {
			ExecutionResult execResult = null;
			
			for (int i = 0; i < executionList.size(); i++) {	
				execResult = (ExecutionResult)executionList.get (i);
				if (execResult.isValid()) {
					Element e = execResult.getConfiguration (doc, extended);
					
					if (e != null) {
						elem.appendChild (e);
						hasData = true;
					}
				}
			}
		}
		
		// With saveInternally set, null signals there is nothing to save.
		if (isSaveInternally() && !hasData) {
			return null;
		}
		
		return elem;
	}
	
	/**
	 * Persist data
	 * @param baseFile a base directory for saving data
	 */
	public void saveData (File baseFile) {
		
		// save data as xml
		if (SAVE_XML == null || !SAVE_XML.equals (SAVE_XML_NO)) {
			try {
				saveXMLData (baseFile, ExecutionInfo.EXECUTION_INFO_XML_FILE);
			} catch (Exception e) {
				log.error ("Failed to save xml execution info for " + baseFile, e);
				
				// A failed XML save also skips the serialized save.
				return;
			}
		}
		
		try {
			saveSerializedData (baseFile, ExecutionInfo.SERIALIZED_EXECUTION_INFO_FILE);
		} catch (Exception e) {
			log.error ("Failed to save serialized execution info for " + baseFile, e);			
		}
	}
	
	/**
	 * Save execution to xml file
	 * @param baseFile directory where xml file is about to be saved
	 * @param fileName file name
	 * @throws Exception
	 */
	protected void saveXMLData (File baseFile, String fileName) throws Exception {
		Document doc = XMLUtil.buildXml();
		Element elem = this.getConfiguration (doc);
		
		// When getConfiguration returns null, the document is written with no root element.
		if (elem != null) {
			doc.appendChild (elem);			
		}
		
		// create file object
		File f = new File (baseFile, ExecutionInfo.EXECUTION_INFO_XML_FILE);
		
		// save xml formatted execution info data into file
		XMLUtil.saveXml (doc, f);
	}
	
	/**
	 * save serialized data compressed using gzip
	 */
	public void saveSerializedData(File baseFile, String fileName) throws Exception {
		// A failed mkdirs is logged and nothing is written. No exception reaches the caller.
		if (baseFile != null && !baseFile.exists()) {
			boolean ok = baseFile.mkdirs();

			if (!ok) {
				log.error("Failed to create directory " + baseFile.getAbsolutePath());

				return;
			}
		}

		File serResultFile = new File(baseFile, fileName);
		
		ObjectOutputStream oos = null;
		
		try {
			oos = new ObjectOutputStream (new GZIPOutputStream(new FileOutputStream(serResultFile)));
			// The whole object is written, including the set of ids to remove and lastExecutionId.
			oos.writeObject (this);
		} finally {			
			if (oos != null) {
				try {
					oos.close ();
				} catch (IOException e) {
					log.error("Failed to close serialized execution info stream", e);
				}
			}			
		}		
	}

	public boolean isSaveInternally() {
		return saveInternally;
	}
	
	public void setSaveInternally(boolean saveInternally) {
		this.saveInternally = saveInternally;
	}
	
	/**
	 * Return a list of failed execution results
	 * @return
	 */
	public synchronized List getFailedExecutionResults () {
		List result = new LinkedList();
		
		ExecutionResult execResult = null;
		
		for (int i = 0; i < executionList.size(); i++) {	
			execResult = (ExecutionResult)executionList.get (i);
			
			if (execResult != null) {
				DataStatus execStatus = execResult.getExecutionStatus();

				if (execResult.isValid() && execStatus != null && execStatus.isFailed()) {				
					result.add (execResult);				
				} 
			}						
		}
		
		return result;
	}
	
	/**
	 * Return a list of successful executions represented as a 
	 * collection of String objects for further easy manipulation
	 * @return
	 */
	public synchronized List getSuccessfulExecutions (String type) {
		List result = new LinkedList();
		
		ExecutionResult execResult = null;
		
		for (int i = 0; i < executionList.size(); i++) {	
			execResult = (ExecutionResult)executionList.get (i);
			
			// A null type selects every type.
			if (execResult != null && execResult.isValid() && 
				(type == null || execResult.getType().equals (type))) {
				DataStatus execStatus = execResult.getExecutionStatus();

				// A result with no status counts as successful. Entries read type, underscore, id.
				if (execStatus == null || !execStatus.isFailed()) {				
					result.add (execResult.getType() + "_" + execResult.getId());					
				} 
			}						
		}
		
		return result;
	}
	
	/**
	 * Return a list of missing execution results 
	 * (assuming that site structure was not changed)
	 * @return
	 */
	public synchronized Set getMissingExecutionResults () {
		Module module = null;
		
		try {
			module = SiteManagment.getInstance().getModuleFromId ("rootModule");
			return getMissingExecutionResults (module);
		} catch (Exception e) {
			log.error ("Failed to load root module", e);
			return null;
		}		
	}
	
	/**
	 * Return a list of missing execution results for given module 
	 * (assuming that site structure was not changed)
	 * @param mod module for which missing execution results are retrieved
	 * @return
	 */
	public synchronized Set getMissingExecutionResults (Module mod) {
		
		Set result = new HashSet();
		
		// Returns null for a null module. The no-argument overload also returns null when the root
		// module lookup fails.
		if (mod == null) return null;
		
		// get successful executions and convert it to set
		Set successful = new HashSet (getSuccessfulExecutions ("Log"));
		
		List members = mod.getModuleMembers();
		ModuleMember member = null;
		
		for (int i = 0; i < members.size(); i++) {	
			member = (ModuleMember)members.get (i);
			
			// Log members are reported only when they lack a successful execution. Every
			// sub-module is reported with a "Module_" prefix and searched recursively.
			if (member.getType().equals ("Log")) {
				String typeId = "Log_" + member.getId();
				
				// if given log can't be found inside successful executions add it to result
				if (successful != null && !successful.contains (typeId)) {
					result.add (typeId);
				}   
			} else {
				String typeId = "Module_" + member.getId();
				result.add (typeId);
				
				Module m = null;
				
				try {
					m = SiteManagment.getInstance().getModuleFromId (member.getId());
				} catch (Exception e) {
					// A sub-module that cannot be loaded is still reported but not searched.
					log.error("Failed to get module from id " + member.getId(), e);
				}
				
				if (m != null) {
					Set set = getMissingExecutionResults (m);
					
					if (set != null && set.size() > 0) {
						result.addAll (set);						
					}				
				}
			}			
		}		
		
		return result;
	}	
	
	/**
	 * Merge this execution info data with given execution info
	 * filling up all missing data
	 * @param info
	 * @return
	 */
	public synchronized ExecutionInfo mergeExecutionInfo (ExecutionInfo info) {
		if (info == null) return this;
		
		ExecutionInfo executionInfo = new ExecutionInfo();
		executionInfo.setSaveInternally (isSaveInternally());
		
		ExecutionResult execResult = null;
		// hashmap for execution results keyed with type_id
		HashMap map = new HashMap();
		String typeId = null;
		
		// first fill up map with current execution info data
		for (int i = 0; i < executionList.size(); i++) {
			execResult = (ExecutionResult)executionList.get (i);
			typeId = execResult.getType() + "_" + execResult.getId();
			// Results are keyed by type and id. The given info's result replaces the own one with
			// the same key, and equal keys within one list keep only the last.
			map.put (typeId, execResult);
		}
		
		List l = info.getExecutionList();
		
		// populate map with given execution info data
		// overwriting all existing execution results for given type_id
		for (int i = 0; i < l.size(); i++) {
			execResult = (ExecutionResult)l.get (i);
			typeId = execResult.getType() + "_" + execResult.getId();
			map.put (typeId, execResult);
		}
		
		// get list of execution results from map
		LinkedList list = new LinkedList (map.values());
		// The results are added one by one, so the list is sorted and the new instance's id and
		// dirty maps are filled.
		for (int i = 0; i < list.size(); i++) {
			executionInfo.addToExecutionList ((ExecutionResult)list.get (i));
		}
		
		return executionInfo;		
	}
	
	/**
	 * Combine the time ranges of this execution info with the ones of given execution info,
	 * joining overlapping ranges
	 * @param info
	 * @return
	 */
	public synchronized ExecutionInfo addExecutionInfo (ExecutionInfo info) {
		if (info == null) return this;
		
		ExecutionInfo executionInfo = new ExecutionInfo();
		executionInfo.setSaveInternally (isSaveInternally());
		
		ExecutionResult execResult = null;
		ExecutionResult lastResult = null;
		ExecutionResult ownResult = null;
		ExecutionResult infoResult = null;		
		long ownStart = -1;
		long ownEnd = -1;
		long infoStart = -1;
		long infoEnd = -1;
		
		// flag which is set to true if current step should operate with own result
		boolean useOwnResult = false;
		
		List l = info.getExecutionList();
		
		int i = 0;
		int j = 0;
		
		String errorMessage = null;
		
		// Both sorted lists are walked like a merge step. Each range produced is joined into
		// lastResult when it touches or overlaps it, so 100-200 and 200-300 become one 100-300
		// result.
		for (; i < executionList.size(); ) {
			ownResult = (ExecutionResult)executionList.get (i);
			ownStart = ownResult.getStartTime();
			ownEnd = ownResult.getEndTime();
			
			boolean runInnerLoop = false;
			
			for (; j < l.size(); j++) {
				runInnerLoop = true;

				infoResult = (ExecutionResult)l.get (j);			
				infoStart = infoResult.getStartTime();
				infoEnd = infoResult.getEndTime();

				long start = -1;
				long end = -1;
				
				// take the range which starts first
				if (ownStart < infoStart) {
					start = ownStart;
					end = ownEnd;

					// Choosing the own range advances only i, so the same info result is compared
					// again with the next own result.
					useOwnResult = true;
					
					errorMessage = ownResult.getErrorMessage();
				} else {
					start = infoStart;
					end = infoEnd;	
					
					errorMessage = infoResult.getErrorMessage();
				}

				// create new execution result for found start and end points
				execResult = new ExecutionResult();
				// Type, id and other basic data always come from the info result, even when the
				// own range is chosen.
				execResult.updateBasicData (infoResult);
				execResult.setStartTime (start);
				execResult.setEndTime (end);
				execResult.setErrorMessage (errorMessage);

				if (lastResult != null) {
					// in case time range intersects with previous result update it
					// otherwise create a new result
					if (start <= lastResult.getEndTime() && end >= lastResult.getStartTime()) {
						// lastResult is widened in place and the execResult built for this step is
						// dropped.
						lastResult.setStartTime (Math.min (start, lastResult.getStartTime()));
						lastResult.setEndTime (Math.max (end, lastResult.getEndTime()));
					} else {
						executionInfo.addToExecutionList (execResult);
						lastResult = execResult;                    
					}            
				} else {// add new execution result
					executionInfo.addToExecutionList (execResult);
					lastResult = execResult;
				}
				
				if (useOwnResult) {
					useOwnResult = false;
					i++;
					break;
				}
			}
			
			// The inner loop does not run once j is past the end of the given list, so each
			// remaining own result is copied and joined the same way.
			if (!runInnerLoop) { // given execution info is exhausted - add the remaining own results
				execResult = new ExecutionResult();
				execResult.updateBasicData (ownResult);
				execResult.setStartTime (ownStart);
				execResult.setEndTime (ownEnd);				
				
				if (lastResult != null) {
					// in case time range intersects with last result, update it
					// otherwise create a new result
					if (ownStart <= lastResult.getEndTime() && ownEnd >= lastResult.getStartTime()) {
						lastResult.setStartTime (Math.min (ownStart, lastResult.getStartTime()));
						lastResult.setEndTime (Math.max (ownEnd, lastResult.getEndTime()));
					} else {
						executionInfo.addToExecutionList (execResult);
						lastResult = execResult;                    
					}    
				} else {// add new execution result
					executionInfo.addToExecutionList (execResult);
					lastResult = execResult;
				}
				
				i++;
				continue;
			}
		}
		
		// own execution info is exhausted - add the remaining given results
		for (; j < l.size(); j++) {
			infoResult = (ExecutionResult)l.get (j);
			infoStart = infoResult.getStartTime();
			infoEnd = infoResult.getEndTime();
			
			execResult = new ExecutionResult();
			execResult.updateBasicData (infoResult);
			execResult.setStartTime (infoStart);
			execResult.setEndTime (infoEnd);
			execResult.setErrorMessage (infoResult.getErrorMessage());
			
			if (lastResult != null && infoStart <= lastResult.getEndTime() && infoEnd >= lastResult.getStartTime()) {
				lastResult.setStartTime (Math.min (infoStart, lastResult.getStartTime()));
				lastResult.setEndTime (Math.max (infoEnd, lastResult.getEndTime()));
			} else {
				executionInfo.addToExecutionList (execResult);
				lastResult = execResult;
			}
		}
		
		return executionInfo;		
	}	
	
	/**
	 * Return execution info holding the time ranges where this execution info
	 * overlaps with given execution info
	 * @param info
	 * @return
	 */
	public synchronized ExecutionInfo subtractExecutionInfo (ExecutionInfo info) {
		if (info == null) return this;
		
		ExecutionInfo executionInfo = new ExecutionInfo();
		executionInfo.setSaveInternally (isSaveInternally());
		
		ExecutionResult lastResult = null;
		ExecutionResult ownResult = null;
		ExecutionResult infoResult = null;		
		long ownStart = -1;
		long ownEnd = -1;
		long infoStart = -1;
		long infoEnd = -1;
		
		List l = info.getExecutionList();
		
		int i = 0;
		int j = 0;
		
		for (; i < executionList.size(); ) {
			ownResult = (ExecutionResult)executionList.get (i);
			ownStart = ownResult.getStartTime();
			ownEnd = ownResult.getEndTime();
			
				for (; j < l.size(); ) {
					infoResult = (ExecutionResult)l.get (j);			
					infoStart = infoResult.getStartTime();
					infoEnd = infoResult.getEndTime();

					long start = -1;
					long end = -1;
					
					boolean overlap = false;

					// do it only when intervals overlap
					if (ownStart <= infoEnd && ownEnd >= infoStart) {
						overlap = true;

						// intervals overlap - extract the common region
						start = Math.max (ownStart, infoStart);
						end = Math.min (ownEnd, infoEnd);

						// create new execution result for found start and end points
						ExecutionResult execResult = new ExecutionResult();
						// Only type, id and the times are copied; other fields of the new result
						// keep their defaults.
						execResult.setType (infoResult.getType());
						execResult.setId (infoResult.getId());
						execResult.setStartTime (start);
						execResult.setEndTime (end);

						if (lastResult == null) {
							executionInfo.addToExecutionList (execResult);
							lastResult = execResult;
						} else {
							// in case time range intersects with previous result update it
							// otherwise create a new result
							if (lastResult.getStartTime() <= end && lastResult.getEndTime() >= start) {
								lastResult.setStartTime (Math.min (lastResult.getStartTime(), start));
								lastResult.setEndTime (Math.max (lastResult.getEndTime(), end));						
							} else {
								executionInfo.addToExecutionList (execResult);
								lastResult = execResult;
							}
						}					
					} 

					// decide which list to advance
					if (overlap) {
						if (ownEnd < infoEnd) {
							i++;
							break;
						}
						
						j++;
					} else {
						if (ownStart < infoStart) {
							i++;
							break;
						}
						
						if (infoStart < ownStart) {
							j++;
						}
					}
					
				}
			// Once the given list is exhausted, the remaining own results are not visited.
			if (j == l.size()) {
				break;
			}
		}
		
		return executionInfo;		
	}
	
	/**
	 * Get all execution results
	 * @return
	 */
	public synchronized ExecutionResult[] getAllExecutionResults () {
		return (ExecutionResult[])executionList.toArray (new ExecutionResult[executionList.size()]);
	}
	
	/**
	 * Get all execution results by given time range
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public synchronized ExecutionResult[] getExecutionResultsByTime (long startTime, long endTime) {
		List list = new LinkedList();
		ExecutionResult result = null;
		
		for (int i = 0; i < executionList.size(); i++) {	
			result = (ExecutionResult)executionList.get (i);
			
			// An endTime of zero or less means no upper bound. A result starting exactly at
			// endTime is excluded.
			if (result.getStartTime() >= startTime) {
				if (endTime > 0 && result.getStartTime() >= endTime) {
				} else {
					list.add (result);
				}				
			} else if (result.getEndTime() > startTime) {
				list.add (result);
			}						
		}
		
		return (ExecutionResult[])list.toArray (new ExecutionResult[list.size()]);
	}
	
	/**
	 * Get all execution results based on pattern of filter
	 * @param filter
	 * @return
	 */
	public synchronized ExecutionResult[] getExecutionResults (ExecutionResultFilter filter) {
		List executionResultsList = new LinkedList();
		LinkedList mergedResults = new LinkedList();
		ExecutionResult result = null;
		
		for (int i = 0; i < executionList.size(); i++) {	
			result = (ExecutionResult)executionList.get (i);
			
			if (result.accept (filter)) {
				executionResultsList.add (result);
			} else {
				// results accepted only in merge mode are collected to be merged
				if (result.accept (filter, true)) {
					addResultToList (mergedResults, result);
				}
			}						
		}
		
		// now check if there are merged execution results
		if (!mergedResults.isEmpty()) {			
			// Accepted group members are appended after the directly accepted results.
			addResultsFromMergedList (executionResultsList, mergedResults, filter);
		}		
		
		return (ExecutionResult[])executionResultsList.toArray (new ExecutionResult[executionResultsList.size()]);
	}
	
	protected void addResultToList (LinkedList mergedResults, ExecutionResult result) {
		ExecutionResult mergedResult = null;
		// wrapper
		ExecutionResultWrapper w = null;
		ExecutionResult r = null;
		
		int i = 0;
		
		// The new result joins the first group whose combined result merges with it. A null from
		// merge means it does not fit that group.
		for (; i < mergedResults.size(); i++) {
			w = (ExecutionResultWrapper)mergedResults.get (i);
			r = w.result;
			mergedResult = r.merge (result); 
			
			if (mergedResult != null) {
				break;
			}
		}
			
		if (mergedResult == null) {
			mergedResults.add (new ExecutionResultWrapper (result));
		} else {
			// The wrapper's result becomes the combined result, while results keeps every
			// original.
			w.result = mergedResult;
			w.addResultToList (result);
			mergedResults.set (i, w);
		}		
	}
	
	protected void addResultsFromMergedList (List executionResultsList, LinkedList mergedResults, ExecutionResultFilter filter) {
		ExecutionResultWrapper w = null;
		ExecutionResult mergedResult = null;
		ExecutionResult r = null;
		List resultsList = null;
		
		for (int i = 0; i < mergedResults.size(); i++) {
			w = (ExecutionResultWrapper)mergedResults.get (i);
			mergedResult = w.result;
			
			// check if the merged result is accepted by the filter
			if (mergedResult.accept (filter)) {
				// The originals are returned, not the combined result.
				resultsList = w.results;

				// add the results making up the merged result one by one
				for (int j = 0; j < resultsList.size(); j++) {
					r = (ExecutionResult)resultsList.get (j);
					executionResultsList.add (r);
				}
			}
		}
	}
	
	/**
	 * Check if execution results list contains result that contains 
	 * given point either in its left or right boundary or just inside
	 * @param start point in time to check with lower boundaries
	 * @param end point in time to check with higher boundaries
	 * @return true in case execution results list contains result that contains given start or end points
	 */
	public boolean isContainsPoint (long start, long end) {
		// Works on the copy from getExecutionList, so it runs without holding this object's lock.
		List list = getExecutionList();
		ExecutionResult res = null;
		
		for (int i = 0; i < list.size(); i++) {
			res = (ExecutionResult)list.get (i);
			
			// start is tested against the half-open range [start, end) and end against (start,
			// end]. A value of zero or less disables its check.
			if (start > 0 && (start >= res.getStartTime() && start < res.getEndTime())) {
				return true;
			} 
			
			if (end > 0) {
				if ((end > res.getStartTime() && end <= res.getEndTime())) {
					return true;
				} else if (start < res.getStartTime() && end >= res.getEndTime()) {
					return true;
				}			
			}
		}
		
		return false;
	}
	
	/**
	 * Check if execution results are consistent with their data files.
	 * Results whose data file is missing or which overlap the previous result are removed
	 * and the execution info is saved.
	 * @param baseFile base directory to store data related for the concrete execution info object
	 * @param aggType aggregation type
	 */
	public synchronized void reconstruct (File baseFile, String aggType) {
		ExecutionInfoWrapper execInfoWrapper = new ExecutionInfoWrapper (aggType, this, baseFile);
		ExecutionResult execResult = null;
		ExecutionResult lastResult = null;
		long end = -1;
		// Iterates a copy because removeFromExecutionList changes this.executionList during the
		// loop.
		List executionList = (List)this.executionList.clone();
		
		boolean doSave = false;
		
		SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
		Date startDate = null;
		Date endDate = null;
		
		for (int i = 0; i < executionList.size(); i++) {
			execResult = (ExecutionResult)executionList.get (i);
			
			// skip check for all-empty or dirty executions
			if (execResult.isEmpty() || execResult.isDirty) {
				continue;
			}
			
			// Each other result's data is expected in a file named by its execution id under
			// baseFile.
			File f = new File (baseFile, execResult.getExecutionId());
			
			if (!f.exists()) {
				removeFromExecutionList (execResult);
				
				startDate = new Date (execResult.getStartTime());
				endDate = new Date (execResult.getEndTime());
				
				log.error ("Removing execution " + execResult.getId() + " from " + 
					sdf.format (startDate) + " - " + sdf.format (endDate));
				
				addExecutionResultIdToRemove (execResult.getExecutionId());
				doSave = true;
			} else { // check if there are overlappings with last result
				// end is the latest end time seen so far. A result starting before it overlaps an
				// earlier one, while starting exactly at it counts as adjacent.
				if (end == -1 || end <= execResult.getStartTime()) {
					// do nothing
				} else {
					// The previous result is removed too, unless its id is already queued for
					// removal.
					if (lastResult != null && !executionResultsIdsToRemove.contains(lastResult.getExecutionId())) {
						removeFromExecutionList (lastResult);
						
						startDate = new Date (lastResult.getStartTime());
						endDate = new Date (lastResult.getEndTime());

						log.error ("Removing execution " + execResult.getId() + " from " + 
							sdf.format (startDate) + " - " + sdf.format (endDate) + " (agg type = " + aggType + ")");
						
						addExecutionResultIdToRemove (lastResult.getExecutionId());
					}
					
					removeFromExecutionList (execResult);
					
					startDate = new Date (execResult.getStartTime());
					endDate = new Date (execResult.getEndTime());
					
					log.error ("Removing execution " + execResult.getId() + " from " + 
						sdf.format (startDate) + " - " + sdf.format (endDate) + " (agg type = " + aggType + ")");
					
					addExecutionResultIdToRemove (execResult.getExecutionId());
					
					doSave = true;
				}
				
				// lastResult is set even when this result was just removed, so a third overlapping
				// result removes only itself.
				lastResult = execResult;
				if (execResult.getEndTime() > end) {
					end = execResult.getEndTime();
				}
			}
		}
		
		// Nothing is saved when every result checked out.
		if (doSave) {
			execInfoWrapper.save();
		}
	}
	
	
	/**
	 * Add execution result id to the set of ids to remove
	 * @param executionResultId execution result id to remove later
	 */
	public void addExecutionResultIdToRemove (String executionResultId) {
		if (executionResultsIdsToRemove == null) {
			executionResultsIdsToRemove = new HashSet();
		}
		
		executionResultsIdsToRemove.add (executionResultId);
	}
	
	/**
	 * Return all execution results ids which should be removed later
	 * @return
	 */
	public List getExecutionResultsIdsToRemove () {		
		return new LinkedList (executionResultsIdsToRemove);
	}
	
	/**
	 * Clear list of execution results id to remove
	 */
	public void clearExecutionResultsIdsToRemove () {
		executionResultsIdsToRemove.clear();
	}
	
	/**
	 * Get last execution result which satisfied the given query
	 * @param query
	 * @return
	 */
	public ExecutionResult getLastExecutionResult (ExecutionQuery query) {
		List executionList = getExecutionList();
		if (executionList == null || executionList.size() == 0) return null;
		
		ExecutionResult execResult = null;
		
		// Walks backwards so that the latest complying result in sort order is returned.
		for (int i = executionList.size() - 1; i >= 0; i--) {
			execResult = (ExecutionResult)executionList.get (i);
			
			if (execResult.complies (query)) {			
				return execResult;
			}
		}
				
		return null;
	}
	
	/**
	 * Get last clean execution result
	 * @return last clean execution result
	 */
	public ExecutionResult getLastCleanResult () {
		ExecutionQuery query = new ExecutionQuery();
		query.setNonDirtyDataOnly();
		return getLastExecutionResult (query);
	}
	
	/**
	 * Get last dirty execution result
	 * @return last dirty execution result
	 */
	public ExecutionResult getLastDirtyResult () {
		ExecutionQuery query = new ExecutionQuery();
		query.setDirtyDataOnly();
		return getLastExecutionResult (query);
	}
	
	/**
	 * Get time in ms for last successful execution
	 * @return last successful execution time (-1 in case no successful execution is found)
	 */
	public long getLastCleanExecution () {
		ExecutionResult execResult = getLastCleanResult();
		long lastCleanExecution = execResult != null ? execResult.getEndTime() : -1; 
		
		// An end time ending in 999 ms is rounded up to the next whole second, e.g. 59999 becomes
		// 60000. -1 stays -1 because Java's remainder keeps the sign.
		if (lastCleanExecution % 1000 == 999) {
			lastCleanExecution += 1;
		}
		
		return lastCleanExecution;
	}
	
	/**
	 * Get time in ms for last dirty execution
	 * @return time in ms for last dirty execution (-1 in case no dirty execution is found)
	 */
	public long getLastDirtyExecution () {
		ExecutionResult execResult = getLastDirtyResult();
		long lastDirtyExecution = execResult != null ? execResult.getEndTime() : -1; 
		
		// Same rounding as in getLastCleanExecution.
		if (lastDirtyExecution % 1000 == 999) {
			lastDirtyExecution += 1;
		}
		
		return lastDirtyExecution;
	}

	public long getLastExecutionId() {
		return lastExecutionId;
	}
	
	public void setLastExecutionId(long lastExecutionId) {
		this.lastExecutionId = lastExecutionId;
	}
	
	/**
	 * Scan through execution results list and return error message
	 * of the results which contain given start or end points
	 * (null once a matching result has no error message)
	 * @param start point in time to check with lower boundaries
	 * @param end point in time to check with higher boundaries
	 * @return
	 */
	public String getErrorMessage (long start, long end) {
		List list = getExecutionList();
		ExecutionResult res = null;
		// Starts as an empty string, so no match returns "" while a matching result without a
		// message returns null.
		String errorMessage = "";
		
		for (int i = 0; i < list.size(); i++) {
			res = (ExecutionResult)list.get (i);
			
			if (start > 0 && (start >= res.getStartTime() && start < res.getEndTime())) {
				// Once a match has produced null the value stays null. Otherwise the last matching
				// result's message wins.
				if (errorMessage != null) {
					errorMessage = res.getErrorMessage();
					
					// An empty message is treated as no message.
					if (errorMessage != null && errorMessage.length() == 0) {
						errorMessage = null;
					}
				}
			} 
			
			if (end > 0) {
				if ((end > res.getStartTime() && end <= res.getEndTime())) {
					if (errorMessage != null) {
						errorMessage = res.getErrorMessage();
						
						if (errorMessage != null && errorMessage.length() == 0) {
							errorMessage = null;
						}
					}
				} else if (start < res.getStartTime() && end >= res.getEndTime()) {
					if (errorMessage != null) {
						errorMessage = res.getErrorMessage();
						
						if (errorMessage != null && errorMessage.length() == 0) {
							errorMessage = null;
						}
					}
				}			
			}
		}
		
		return errorMessage;
	}
}
