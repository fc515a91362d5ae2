package zalmerio.logic.detect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.linear.LinearRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.sources.DataObj;
import zalmerio.logic.sources.xplg.XplgDataSource;
import zalmerio.logic.sources.xplg.XplgModelSampler;

/**
 * Detects transactions by extracting id values from log records, chaining records that share a
 * value into node sequences, and grouping sequences with the same paradigm into results. A run
 * fills results and resultsIndexing. tmpResults and tmpResultsIndexing hold only intermediate
 * groups and are cleared when the run ends.
 */
public class TransactionDetectionProcess implements XmlCofingFile
{
	/**
	 * Messages from this class are logged under the TransactionDetectionManager category.
	 */
	static Logger log = Logger.getLogger(TransactionDetectionManager.class);
	
	public static final String PROCESS_ID_PREFIX = "detectionProcess_";
	public static final String TRANSACTION_DETECTION_PROCESS_ID = "TRANSACTION_DETECTION_PROCESS_ID";
	public static final String TRANSACTION_DETECTION_PROCESS_TAG = "TransactionDetectionProcess";	
	public static final String PROCESS_NAME_ATT = "processName";
	public static final String PROCESS_ID_ATT = "processId";
	public static final String PROCESS_START_TIME_ATT = "processStartTime";
	public static final String PROCESS_END_TIME_ATT = "processEndTime";
	
	public static final String TRANSACTION_DETECTION_RESULTS_TAG = "TransactionDetectionResults";
	public static final String TRANSACTION_DETECTION_RESULTS_INDEXING_TAG = "TransactionDetectionResultsIndexing";
	public static final String TRANSACTION_DETECTION_RESULT_INDEX_TAG = "TransactionDetectionResultIndex";
	public static final String RESULT_INDEX_KEY_ATT = "key";
	public static final String RESULT_INDEX_INDEX_ATT = "index";
	
	protected String processId;
	protected String processName;
	protected long processStartTime;
	protected long processEndTime;
	protected TransactionDetectionQuery query;
	
	protected ArrayList results = new ArrayList();
	protected ArrayList tmpResults = new ArrayList();
	protected HashMap resultsIndexing = new HashMap();
	protected HashMap tmpResultsIndexing = new HashMap();
		
	protected TransactionDetectionSampler sampler = null;
	protected ArrayList samplers = null;
	protected JobStatus jobStatus;
	
	protected boolean isStopped;
	
	CPULimitation cpuLimitation = null;
	double cpuLimit = TransactionDetectionManager.CPU_LIMITATION;
	long cpuLimitMinCalls = TransactionDetectionManager.CPU_LIMITATION_MIN_CALLS;
	long cpuLimitMinTime = TransactionDetectionManager.CPU_LIMITATION_MIN_TIME;   
	
	public TransactionDetectionProcess()
	{	
		this.jobStatus = new JobStatus();
	}
	
	public TransactionDetectionProcess(TransactionDetectionQuery query, String processName)
	{		
		this();
		
		this.processStartTime = System.currentTimeMillis();
		// The id is the prefix followed by the start time in milliseconds, so two processes
		// created in the same millisecond get the same id.
		this.processId = PROCESS_ID_PREFIX + String.valueOf(this.processStartTime);
		this.processName = processName;
		this.query = query;
	}
	
	public void setProcessName(String processName)
	{
		this.processName = processName;
	}
	
	/**
	 * Runs the whole detection synchronously. An exception from start() is logged and not
	 * rethrown, so the end time, finished flag, persistence and disposal happen on success and
	 * failure alike. Whatever results exist at that point are saved.
	 */
	public void run(UserContext userContext)
	{
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
				"transaction detection", "TRANSACTION_DETECTION",
				"started transaction detection process " + this.processId + ", query is " + this.query.toString());
		
		try
		{
			this.start();
		}
		
		catch(Exception ex)
		{
			log.error("An error occured while running detection process", ex);						
		}
		
		this.processEndTime = System.currentTimeMillis();
		// Marked finished before saving and disposal, so isRunning() is already false and a later
		// dispose() call is allowed to clear the results.
		this.setFinished(true);
		
		//Save transaction detection process
		TransactionDetectionManager.getInstance().saveTransactionDetectionProcessPersistency(this);
		
		//Dispose process
		this.disposeProcess();
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
				"transaction detection", "TRANSACTION_DETECTION",
				"finished transaction detection process " + this.processId);		
	}
	
	//Start detection process
	public void start()
	{
		//Init process
		this.initProcess();
		
		//Generate detection results
		this.detectTransactions();
		
		//Optimize graphs
		this.optimizeGraphs();
	}
	
	private void initProcess()
	{
		//init data sources
		this.initDataSources();
	}
	
	/**
	 * Builds one model sampler per module member and wraps them all in one
	 * TransactionDetectionSampler. A member written as "prefix-id" is used only when the prefix is
	 * exactly "Log", and the text after the first dash becomes the id, so "Log-a-b" gives "a-b".
	 * Members without a dash are used as they are. Stopping the process ends the loop early with
	 * fewer samplers.
	 */
	private void initDataSources()
	{
		XplgDataSource dataSource = null;
		LogBrowsingManager lbm = null;
		XplgModelSampler modelSampler = null;
	
		this.samplers = new ArrayList();
		
		HashSet moduleMembers = this.query.getModuleMembers();
		
		Iterator it = moduleMembers.iterator();
		
		String id = null;
		int index = -1;
		
		// getFilterCollection never returns null, so every sampler receives rules, even an empty
		// collection when the query has neither a time filter nor search terms.
		FilterCollection fc = this.getFilterCollection();
		
		while(it.hasNext() && !this.isStopped)
		{
			id = (String)it.next();			
			
			index = id.indexOf("-");
			
			if(index > -1)
			{
				if(!id.substring(0, index).equals("Log"))
				{
					continue;
				}
				
				id = id.substring(index + 1);
			}
			
			//Create new data source
			dataSource = new XplgDataSource();
			dataSource.setId(id);
			dataSource.setLbmId(id);
			
			//Create lbm
			lbm = dataSource.createLogBrowsingManager();
			
			//Don't add unparsed lines
			LogAdminHelper.setIgnoreUnparsedRecords(lbm, true);
			
			//Create model sampler
			modelSampler = new XplgModelSampler();
			modelSampler.setXplgDataSource(dataSource);
			modelSampler.setLogBrowsingManager(lbm);
			
			if(fc != null)
			{
				modelSampler.setDataRules(fc);		
			}
			
			this.samplers.add(modelSampler);
		}
		
		// The combined sampler is created even when no member was accepted.
		this.sampler = new TransactionDetectionSampler(this.samplers);
		
		//Set cpu limitation
		if(this.cpuLimit > 0)
		{
			cpuLimitation = new CPULimitation(this.cpuLimit, this.cpuLimitMinCalls, this.cpuLimitMinTime);
			this.sampler.setCpuLimitation(cpuLimitation);
		}
		
		this.sampler.initSamplerWithRules();
		
		//Set the current status before we start the detection
		this.updateCurrentStatus(true);
	}
	
	/**
	 * Builds the data rules from the query: a clone of its time filter, so sampling works on a
	 * separate instance, and one string filter for the search terms. Several terms are joined as
	 * alternatives, e.g. "a" and "b" become "(a)|(b)", and only that joined form passes true as
	 * the third FilterField argument. A single term is passed as it is.
	 */
	private FilterCollection getFilterCollection()
	{
		FilterCollection fc = new FilterCollection();
		
		//Add time filter
		if(this.query.getTimeFilter() != null)
		{
			fc.addFilter((DateFilter)this.query.getTimeFilter().clone());
		}
		
		//Add search filter
		StringFilter strFilter = null;
		
		List searchList = this.query.getSearchList();
	
		if(searchList != null && searchList.size() > 0)
		{
			strFilter = new StringFilter();
			
			FilterField field = null;
			
			if(searchList.size() != 1)
			{
				StringBuffer buffer = new StringBuffer();
				
				String str = null;
				
				for(int i=0; i<searchList.size(); i++)
				{
					str = (String)searchList.get(i);
					
					if(i > 0)
					{
						buffer.append("|");
					}
					
					buffer.append("(").append(str).append(")");				
				}
				
				//Create a filter field
				field = new FilterField(buffer.toString(), false, true);
				strFilter.addField(field);
			}
			else
			{
				String str = (String)searchList.get(0);
				
				field = new FilterField(str, false, false);
				strFilter.addField(field);				
			}
			
			fc.addFilter(strFilter);
		}
		
		return fc;
	}
	
	/**
	 * Detaches the limitation from the sampler before disposing it, then closes the data sources
	 * and drops the intermediate groups. results and resultsIndexing are kept, since queries are
	 * answered from them after the run.
	 */
	private void disposeProcess()
	{
		//Reset cpu limitation
		if(this.cpuLimitation != null)
		{
			this.sampler.setCpuLimitation(null);
			this.cpuLimitation.dispose();
		}
		
		this.disposeDataSources();
		this.tmpResults = new ArrayList();
		this.tmpResultsIndexing = new HashMap();
	}
	
	private void disposeDataSources()
	{
		if(this.sampler != null)
		{
			this.sampler.close();
			this.sampler = null;
		}
				
		if(this.samplers != null)
		{
			this.samplers = null;
		}		
	}
	
	/**
	 * Reads data objects until the sampler runs dry or the process is stopped, and groups the
	 * extracted nodes by their value, with one open sequence per distinct value in nodesSequences.
	 * When MAX_OPEN_EVENTS is -1 the open sequences are unbounded. Otherwise the least recently
	 * touched ones are closed into results once the counter passes the limit. Sequences still open
	 * at the end become results as well.
	 */
	private void detectTransactions()
	{
		HashMap nodesSequences = new HashMap();
		DataObj dataObj = null;
		Record record = null;
		ArrayList nodes = null;		
		TransactionDetectionNode node = null;
		TransactionDetectionNode tmp = null;		
		TransactionDetectionNodesSequence nodesSequence = null;
		ArrayList nodesSequenceNodes = null;
		
		boolean foundNode = false;
		
		//Flag is true if max events is not unlimited
		boolean useEventsCounter = TransactionDetectionManager.MAX_OPEN_EVENTS > -1;
				
		//List of open events order by time
		LinkedList nodesSequencesEventsOrder = new LinkedList();
		
		//Each item in this linked list is a string that represent an open event
		//event id (paradigm id) for each events sequence
		
		long eventsCounter = 0;
		
		// buildNextDataObj is called before the stop flag is checked, so one more data object is
		// read after stop().
		while((dataObj = this.sampler.buildNextDataObj()) != null && !this.isStopped)
		{
			// Only the first record of each data object's model is examined.
			record = dataObj.getModel().getRecordAt(0);
			
			//Get for each record, all the transaction detection ids that have at least on node in this record			
			nodes = this.getRecordNodes(record);
			
			if(nodes.size() > 0)
			{
				// Counts once per record with at least one node, however many nodes that record
				// produced.
				eventsCounter++;
				
				// The log browsing manager is taken from the sample at the sampler's samplerIndex.
				// It has to be the source of this record, since the node's log id, name, date
				// column and column names all come from it.
				LogBrowsingManager lbm = ((XplgModelSampler)this.sampler.getSampleByIndex(this.sampler.samplerIndex)).getLogBrowsingManager();
				RecordMask mask = lbm.getRecordMask();
							
				//Get record date
				int dateIndex = lbm.getRecordMask().getDateColumnIndex();
				
				// Stays -1 when the record mask has no date column; otherwise the field at that
				// index must be a Date.
				long recordTimestamp = -1;
				
				if(dateIndex != -1)
				{
					recordTimestamp = ((Date)record.getFieldAt(dateIndex)).getTime();
				}
				
				//Get record data reference
				DataReference dataReference = null;
				
				// Non-linear records leave the data reference null.
				if(record instanceof LinearRecord)
				{
					dataReference = ((LinearRecord)record).getDataReference();				
				}
			
				if(nodes.size() > 0)
				{
					for(int i=0; i<nodes.size(); i++)
					{
						node = (TransactionDetectionNode)nodes.get(i);
										
						//Set node properties
						node.setLbmId(lbm.getId());
						node.setLbmName(lbm.getName());
						node.setTimestamp(recordTimestamp);
						// The node's column index is a field position in the record and is used
						// directly as a mask column index.
						node.setColumnName(mask.getMaskColumn(node.getColumnIndex()).getName());
						
						node.setDataReference(dataReference);
												
						//Get nodes sequence for node value
						nodesSequence = (TransactionDetectionNodesSequence)nodesSequences.get(node.getValue());
												
						if(nodesSequence == null)
						{
							nodesSequence = new TransactionDetectionNodesSequence(node.getValue());
							nodesSequence.addNode(node, false);
							
							//Add nodes sequence to the list
							nodesSequences.put(node.getValue(), nodesSequence);
						}
						else
						{
							//Check if node already exists for this sequence
							foundNode = false;
							
							//If there is only one node in the data source record,
							//No need to check if the node is already exists
							if(nodes.size() > 1)
							{								
								nodesSequenceNodes = nodesSequence.getNodes();
								
								for(int j=0; j<nodesSequenceNodes.size(); j++)
								{
									tmp = (TransactionDetectionNode)nodesSequenceNodes.get(j);
									
									// Two nodes count as the same when they share a data
									// reference. This keeps one record that yields the same value
									// twice, e.g. in two columns, from adding it twice to the
									// sequence.
									if(tmp.getDataReference() != null && tmp.getDataReference().equals(node.getDataReference()))
									{
										foundNode = true;
										break;
									}
								}
							}
							
							if(!foundNode)
							{
								nodesSequence.addNode(node, false);
							}
						}
						
						//If used open events counter
						if(useEventsCounter)
						{	
							//Add node to the list of open events order
							String id = nodesSequence.getIdentifier();
														
							//If already exists, move it to the end of the list
							if(nodesSequencesEventsOrder.contains(id))
							{
								// The list stays ordered from least to most recently touched
								// sequence. Its entries are later used as keys into
								// nodesSequences, so a sequence's identifier must equal the node
								// value it is stored under. contains and remove scan the whole
								// list, so each node costs time linear in the number of open
								// sequences.
								nodesSequencesEventsOrder.remove(id);
								nodesSequencesEventsOrder.addLast(id);
							}
							else
							{
								nodesSequencesEventsOrder.addLast(id);
							}
						}							
					}
									
					//If max open events is reached, remove oldest events
					if(useEventsCounter)
					{			
						// The counter is lowered by the number of nodes in the closed sequences,
						// while it is raised once per matching record.
						if(eventsCounter > TransactionDetectionManager.MAX_OPEN_EVENTS)
						{
							//Remove oldest open events
							eventsCounter -= this.closeOpenEvents(nodesSequences, nodesSequencesEventsOrder);
						}	
					}	
				}
			}
			
			//Set current job status
			this.updateCurrentStatus(false);
			
			//Limit cpu
			if(this.cpuLimitation != null)
			{
				try
				{
					// An interruption during throttling is ignored and reading continues.
					this.cpuLimitation.processCPU();
				}
				
				catch(InterruptedException ex)
				{
					//Un-handled
				}
			}																	
		}
		
		//Generate results
		this.generateResults(nodesSequences);
	}
	
	//Get all the transaction ids that have a least one node in the specified record 
	protected ArrayList getRecordNodes(Record record)
	{
		// Date fields are skipped and every other field is cast to String, so a record may hold
		// only Strings and Dates. Nodes come out in column order.
		ArrayList results = new ArrayList();
		
		ArrayList currentResults = null;
		
		Object field = null;
		
		for(int i=0; i<record.getSize(); i++)
		{
			field = record.getFieldAt(i);
			
			if(field instanceof Date)
			{
				continue;
			}
			
			currentResults = this.getFieldNodes((String)field, i);
			
			if(currentResults != null)
			{
				results.addAll(currentResults);
			}		
		}
			
		return results;
	}
	
	/**
	 * Returns null rather than an empty list when no active detection id matches. Every active id
	 * needs a compiled pattern under the same id in detectionIdsPatterns. Only the first match of
	 * each pattern in the field counts.
	 */
	protected ArrayList getFieldNodes(String fieldValue, int columnIndex)
	{
		ArrayList nodes = null;
		TransactionDetectionNode node = null;		
		HashMap detectionIds = TransactionDetectionManager.getInstance().getTransactionDetectionIds();		
		HashMap detectionIdsPatterns = TransactionDetectionManager.getInstance().getTransactionDetectionIdsPatterns(); 
		
		Iterator it = detectionIds.values().iterator();
		DetectionId detectionId = null;
		
		while(it.hasNext())
		{
			detectionId = (DetectionId)it.next();
			
			if(!detectionId.isActive())
			{
				continue;
			}
			
			//Check if the field value contains the detection id
			Pattern p = (Pattern)detectionIdsPatterns.get(detectionId.getId());
					
			Matcher m = p.matcher(fieldValue);
			
			if(m.find())
			{
				//Found value
				//Extract value
				String value;
				
				// With a capturing group the value is group 1, otherwise the whole match. For
				// example, the pattern id=(\d+) on "x id=42 y" yields "42", while id=\d+ yields
				// "id=42".
				if(m.groupCount() > 0)
				{
					value = m.group(1);
				}
				
				else
				{
					value = m.group();
				}

				value = new String(value);
				
				node = new TransactionDetectionNode(columnIndex, value, detectionId.getId());
				
				if(nodes == null)
				{
					nodes = new ArrayList();
				}
				
				nodes.add(node);
			}
		}		
		
		return nodes;
	}
	
	/**
	 * Closes whole sequences, least recently touched first, until the number of nodes removed
	 * reaches OPEN_EVENTS_PERCENTAGE_TO_CLEAR percent of MAX_OPEN_EVENTS. For example, 20 percent
	 * of 1000 gives 200, and the product is truncated, so 15 percent of 10 gives 1. Whole
	 * sequences are removed, so the count can overshoot the target. A target of 0 removes nothing,
	 * and the method then runs again on the next matching record. Closed sequences become results
	 * at once, so a later node with the same value opens a new sequence rather than extending the
	 * closed one. Returns the number of nodes removed.
	 */
	protected int closeOpenEvents(HashMap nodesSequences, LinkedList nodesSequencesEventsOrder)
	{
		int numOfEventsRemoved = 0;
		
		//Calculate number of events to remove
		int numOfEventsToRemove = (int)((TransactionDetectionManager.OPEN_EVENTS_PERCENTAGE_TO_CLEAR / 100.0) * TransactionDetectionManager.MAX_OPEN_EVENTS);
		
		TransactionDetectionNodesSequence nodesSequence = null;
		String id = null;
		
		//This hash map holds all the nodes sequences that will be closed
		//After we close all the old open events, we will create the graphs and add then to the results
		HashMap nodesSequencesToClose = new HashMap();
		
		while(numOfEventsRemoved < numOfEventsToRemove && nodesSequencesEventsOrder.size() > 0)
		{
			//Get most oldest event
			id = (String)nodesSequencesEventsOrder.getFirst();
			
			//Get list of nodes in the transaction
			nodesSequence = (TransactionDetectionNodesSequence)nodesSequences.get(id);
			
			if(nodesSequence != null)
			{
				nodesSequencesToClose.put(id, nodesSequence);
				
				nodesSequences.remove(id);
				nodesSequencesEventsOrder.remove(id);
				
				//Increase number of event removed
				numOfEventsRemoved += nodesSequence.getLength();
			}
			
			else
			{
				// An id without a sequence is logged and dropped from the order list so the loop
				// still advances.
				log.error("Failed to close open events for id " + id);
				nodesSequencesEventsOrder.remove(id);
			}
			
			//Limit cpu
			if(this.cpuLimitation != null)
			{
				try
				{
					this.cpuLimitation.processCPU();
				}
				
				catch(InterruptedException ex)
				{
					//Un-handled
				}
			}			
		}
		
		//Create graphs
		this.generateResults(nodesSequencesToClose);
		
		return numOfEventsRemoved;		
	}
	
	/**
	 * Splits each value's node list into sub-sequences wherever isStartNewSequence says so, and
	 * hands each one to addNodesSequence. The given map is only read.
	 */
	protected void generateResults(HashMap nodesSequences)
	{
		TransactionDetectionNodesSequence nodesSequence = null;
		TransactionDetectionNodesSequence tmp = null;
		Iterator it = nodesSequences.keySet().iterator();
		TransactionDetectionNode currentNode = null;
		ArrayList nodesSequenceNodes = null;
		
		while(it.hasNext())
		{
			String key = (String)it.next();
			
			//Get graph sequence for specified key
			nodesSequence = (TransactionDetectionNodesSequence)nodesSequences.get(key);
			
			//Get graph nodes
			nodesSequenceNodes = nodesSequence.getNodes();			
			
			//Build graphs from current sequence
			tmp = new TransactionDetectionNodesSequence(nodesSequence.getIdentifier());

			for(int i=0; i<nodesSequenceNodes.size(); i++)
			{
				currentNode = (TransactionDetectionNode)nodesSequenceNodes.get(i);							
				
				//Check if we need to add a new sequence
				if(this.isStartNewSequence(tmp, currentNode))
				{
					//Add sequence
					this.addNodesSequence(tmp);
					
					//Create temp sequence
					tmp = new TransactionDetectionNodesSequence(nodesSequence.getIdentifier());					
				}
				
				tmp.addNode(currentNode, true);
				
			}
			
			//Add graph to the results (if length is >= 2)
			if(tmp != null)
			{
				// The two-node minimum is enforced inside addNodesSequence.
				this.addNodesSequence(tmp);
			}
			
			//Limit cpu
			if(this.cpuLimitation != null)
			{
				try
				{
					this.cpuLimitation.processCPU();
				}
				
				catch(InterruptedException ex)
				{
					//Un-handled
				}
			}
		}
	}
	
	/**
	 * Only the last node's key really matters. The result is true exactly when that key differs
	 * from the given node's key and containsNode reports the node as already present, because
	 * earlier iterations can only repeat the same outcome. An empty sequence gives false, so the
	 * first node never starts a split.
	 */
	private boolean isStartNewSequence(TransactionDetectionNodesSequence sequence, TransactionDetectionNode node)
	{
		boolean isStartNewSequence = false;
		
		ArrayList nodes = sequence.getNodes();
		
		//Start searching in the nodes from the end
		TransactionDetectionNode tmp = null;
		
		for(int i=nodes.size()-1; i>=0; i--)
		{
			tmp = (TransactionDetectionNode)nodes.get(i);
			
			if(tmp.getKey().equals(node.getKey()))
			{
				isStartNewSequence = false;
				break;
			}
			
			else if(sequence.containsNode(node))
			{
				isStartNewSequence = true;
				break;
			}
		}		
		
		return isStartNewSequence;
	}
	
	/**
	 * Groups sequences by paradigm string. tmpResultsIndexing holds each group's position in
	 * tmpResults, which stays valid because tmpResults is only appended to until mergeResults
	 * runs.
	 */
	private void addNodesSequence(TransactionDetectionNodesSequence nodesSequence)
	{
		if(nodesSequence == null || nodesSequence.getLength() < 2)
		{
			return;
		}
		
		//Add graph to the results
		//Check if graph already exists in the results,
		//Increase the number of instances
		String paradigmString = nodesSequence.getParadigmString();
		
		TransactionDetectionResult result = null;
		
		Integer paradigmIndex = (Integer)this.tmpResultsIndexing.get(paradigmString);
				
		if(paradigmIndex == null)
		{
			result = new TransactionDetectionResult(this.processId);
			
			//Update result nodes sequence
			result.addNodesSequence(nodesSequence);
			
			this.tmpResults.add(result);
			
			//Update indexing
			this.tmpResultsIndexing.put(paradigmString, new Integer(this.tmpResults.size()-1));
		}			
			
		else
		{
			//Get result
			result = (TransactionDetectionResult)this.tmpResults.get(paradigmIndex);
			
			//Update result
			result.addNodesSequence(nodesSequence);
		}
	}
	
	private void optimizeGraphs()
	{	
		//Merge results
		this.mergeResults();
		
		//Update additional results data
		this.updateResultsIndexing();
	}
	
	/**
	 * Moves every intermediate result into results, merging it with any similar results already
	 * there. Afterwards every top-level result is a parent: one without children is wrapped in a
	 * new parent holding it as the only child.
	 */
	private void mergeResults()
	{
		TransactionDetectionResult result = null;
		
		//Merge results
		for(int i=this.tmpResults.size()-1; i>=0; i--)
		{
			result = (TransactionDetectionResult)this.tmpResults.get(i);
						
			//Find results to merge with
			this.mergeResult(result);
			
			//Remove result
			this.tmpResults.remove(result);
		}	
		
		//Loop over all results, if result has no permutations,
		//Put it under a parent that has the same id
		for(int i=0; i<this.results.size(); i++)
		{
			result = (TransactionDetectionResult)this.results.get(i);
			
			if(result.getChildResults().size() == 0)
			{
				TransactionDetectionResult newResult = new TransactionDetectionResult(this.processId);
				
				newResult.addChildResult(result);
				
				this.results.set(i, newResult);
			}
		}
	}
	
	/**
	 * Similarity is tested against the result merged so far, so after a merge the remaining
	 * entries are compared with the new merged result, not the original one. Matches are removed
	 * only after the scan, which keeps the loop indexes valid. The merged result is appended at
	 * the end of results.
	 */
	private void mergeResult(TransactionDetectionResult result)
	{		
		TransactionDetectionResult tmpResult = null;
		TransactionDetectionResult mergedResult = null;
		ArrayList resultsToRemove = new ArrayList();
		
		mergedResult = result;
		
		for(int i=0; i<this.results.size(); i++)
		{
			tmpResult = (TransactionDetectionResult)this.results.get(i);
			
			//Check if results are similar
			if(this.areSimilar(mergedResult, tmpResult))
			{
				//Merge results							
				mergedResult = this.mergeSimilarResults(mergedResult, tmpResult);
								
				//Remove tmp result from results
				resultsToRemove.add(tmpResult);
			}
		}
		
		//Remove similar results
		for(int i=0; i<resultsToRemove.size(); i++)
		{
			tmpResult = (TransactionDetectionResult)resultsToRemove.get(i);
			this.results.remove(tmpResult);
		}
		
		//Now that we've found all other results that are similar to the given result
		//Add merged result to the results vector
		this.results.add(mergedResult);
	}
	
	private boolean areSimilar(TransactionDetectionResult result1, TransactionDetectionResult result2)
	{
		//Get first paradigm nodes
		//Get first result nodes
		TransactionDetectionResult.GraphWrapper result1ParadigmWrapper = result1.getParadigmWrapper();
		TransactionDetectionResult.GraphWrapper result2ParadigmWrapper = result2.getParadigmWrapper();
		
		//Check if results paradigms are similar
		return result1ParadigmWrapper.isSimilarTo(result2ParadigmWrapper);		
	}	
	
	//Merge two similar results
	private TransactionDetectionResult mergeSimilarResults(TransactionDetectionResult result1, TransactionDetectionResult result2)
	{
		// Keeps the hierarchy one level deep: a result with children contributes its children, and
		// a result without children contributes itself. For example, A without children and B with
		// children b1 and b2 give a new parent with children A, b1 and b2.
		TransactionDetectionResult mergedResult = new TransactionDetectionResult(this.processId);
		
		//Add first result and all of it's child results to the merged result
		if(result1.getChildResults().size() != 0)
		{
			ArrayList resultChildResults = result1.getChildResults();
			
			TransactionDetectionResult childResult = null;
			
			for(int i=0; i<resultChildResults.size(); i++)
			{
				childResult = (TransactionDetectionResult)resultChildResults.get(i);
				mergedResult.addChildResult(childResult);				
			}
		}
		
		else
		{
			mergedResult.addChildResult(result1);
		}
		
		//Add second result
		if(result2.getChildResults().size() != 0)
		{
			ArrayList resultChildResults = result2.getChildResults();
			
			TransactionDetectionResult childResult = null;
			
			for(int i=0; i<resultChildResults.size(); i++)
			{
				childResult = (TransactionDetectionResult)resultChildResults.get(i);
				mergedResult.addChildResult(childResult);				
			}
		}
	
		else
		{
			mergedResult.addChildResult(result2);			
		}
		
		return mergedResult;
	}

	/**
	 * Maps each top-level paradigm string to its position in results. It has to run after
	 * mergeResults, which reorders and wraps the results.
	 */
	private void updateResultsIndexing()
	{
		TransactionDetectionResult result = null;
		
		for(int i=0; i<this.results.size(); i++)
		{
			result = (TransactionDetectionResult)this.results.get(i);
			
			this.resultsIndexing.put(result.getParadigmString(), new Integer(i));
		}
	}
	
	public String getProcessId()
	{
		return this.processId;
	}
	
	public String getProcessName()
	{
		return this.processName;
	}
	
	public long getProcessStartTime()
	{
		return this.processStartTime;
	}
	
	public long getProcessEndTime()
	{
		return this.processEndTime;
	}
	
	public TransactionDetectionQuery getQuery()
	{
		return this.query;
	}
	
	/**
	 * Searches the top level and then one level of children, and returns the first result whose
	 * paradigm string matches, or null.
	 */
	public TransactionDetectionResult getResultByKey(String key)
	{
		TransactionDetectionResult result = null;
		
		TransactionDetectionResult childResult = null;
		
		for(int i=0; i<this.results.size(); i++)
		{
			result = (TransactionDetectionResult)this.results.get(i);
			
			if(result.getParadigmString().equals(key))
			{
				return result;
			}
			
			for(int j=0; j<result.getChildResults().size(); j++)
			{
				childResult = (TransactionDetectionResult)result.getChildResults().get(j);
				
				if(childResult.getParadigmString().equals(key))
				{
					return childResult;
				}
			}
		}
		
		return null;
	}
	
	//Filter current process results according to the specified
	//filtering parameters in resultQuery object
	public TransactionDetectionResultQueryResult getQueryResult(TransactionDetectionResultQuery resultQuery)
	{
		//Get matching results for specified query
		TransactionDetectionResultQueryResult queryResult = new TransactionDetectionResultQueryResult();
	
		// Results are matched and cloned first, so the filtering and removals below work on copies
		// and never change the stored results. Counts and percentages are updated before empty
		// results are removed and before the percentage filter, because both of those read them.
		ArrayList results = this.getMatchingResults(resultQuery);
		
		queryResult.setResults(results);
		
		//Update query result
		//Update result percentage and time percentage for each permutation in results
		this.updateQueryResult(resultQuery, queryResult);
		
		//Remove empty results
		this.removeEmptyResults(results);
		
		//Filter results by transaction percentage
		this.filterResultsByPercentage(resultQuery, results);
		
		//Order result by their percentage
		this.orderResultsByPercentageDesc(results);
	
		return queryResult;
	}
	
	//Get results that match the specified query preferences
	private ArrayList getMatchingResults(TransactionDetectionResultQuery resultQuery)
	{
		ArrayList results = null;
		
		//Get results by query
		//If no parent result is specified in the query object
		//Get all detection results
		results = this.getResultsByQuery(resultQuery);
		
		//Clone results
		//This is important in order to filter
		//Results by query obejct
		results = this.getClonedResults(results);
		
		//Filter results with query object
		this.filterResults(results, resultQuery);
		
		return results;
	}
	
	/**
	 * The list returned here can be the live results list; getMatchingResults clones it before
	 * anything changes it.
	 */
	private ArrayList getResultsByQuery(TransactionDetectionResultQuery resultQuery)
	{
		ArrayList results = null;
		
		//If no parent result is specified in the query object
		//Get all detection results
		if(resultQuery.getResultId() == null)
		{
			results = this.results;
		}
		
		else
		{	
			//Check if result id is a parent id
			if(resultQuery.getPermutationId() == null)
			{
				results = this.getResultsById(resultQuery.getResultId());
			}
			
			else
			{							
				results = this.getResultsById(resultQuery.getResultId());					
				
				// When the result id is not a known parent id, getResultsById returns all results
				// and the first top-level result is used as the parent.
				TransactionDetectionResult result = (TransactionDetectionResult)results.get(0);					
				results = this.getChildResultById(result, resultQuery.getPermutationId());
			}
		}
		
		return results;
	}
	
	/**
	 * Looks the id up in resultsIndexing, which is built by updateResultsIndexing or read back
	 * from the saved configuration. An unknown id yields the whole results list.
	 */
	private ArrayList getResultsById(String resultId)
	{
		ArrayList results = null;
		
		//Check if resultId is a parent id
		//If so, return the permutations for this parent
		Integer index = (Integer)this.resultsIndexing.get(resultId);
		
		//Resut is a parent id
		//Get the parent result
		if(index != null)
		{
			TransactionDetectionResult result = (TransactionDetectionResult)this.results.get(index);
			
			//Create a collection with only the specified result
			//To filter it later
			results = new ArrayList();
			results.add(result);
		}
		
		else
		{
			//Result id is a permutation id
			results = this.results;
		}
		
		return results;				
	}
	
	/**
	 * Returns a list holding the single matching child, or an empty list when no child has that
	 * paradigm string.
	 */
	private ArrayList getChildResultById(TransactionDetectionResult result, String permutationId)
	{
		ArrayList childResults = result.getChildResults();
		
		TransactionDetectionResult child = null;
		
		for(int i=0; i<childResults.size(); i++)
		{
			child = (TransactionDetectionResult)childResults.get(i);
			
			if(child.getParadigmString().equals(permutationId))
			{
				break;
			}
			
			child = null;
		}
		
		//Create results collection
		childResults = new ArrayList();
		
		if(child != null)
		{
			childResults.add(child);
		}			
		
		return childResults;		
	}
	
	private ArrayList getClonedResults(ArrayList results)
	{
		ArrayList clonedResults = new ArrayList();
		
		TransactionDetectionResult result = null;
		
		for(int i=0; i<results.size(); i++)
		{
			result = (TransactionDetectionResult)results.get(i);	
			
			try
			{
				// A result that fails to clone is logged and left out of the returned list.
				clonedResults.add(result.clone());
			}
			
			catch(Exception ex)
			{
				log.error("Failed to get cloned results", ex);				
			}
		}
		
		return clonedResults;
	}
	
	/**
	 * Applies the id filter only when a non-empty id filter is set and the time filter always,
	 * then repeats both on each level of children.
	 */
	private void filterResults(ArrayList results, TransactionDetectionResultQuery resultQuery)
	{
		String idFilter = resultQuery.getIdfilter();
		TransactionDetectionResult result = null;
		ArrayList childResults = null;	
		
		for(int i=0; i<results.size(); i++)
		{
			result = (TransactionDetectionResult)results.get(i);
			
			//Filter results by id
			if(idFilter != null && idFilter.length() > 0)
			{
				result.filterResultById(resultQuery);
			}
			
			//Filter results by time
			result.filterResultByTime(resultQuery);
			
			//Filter child results
			childResults = result.getChildResults();
			
			if(childResults.size() > 0)
			{
				this.filterResults(childResults, resultQuery);
			}
		}
	}
	
	/**
	 * Recomputes the per-result statistics for this query first, since the totals below are summed
	 * from them. Top-level percentages are taken against the total instances of all listed
	 * results, and each child's against its own parent's instances. For example, a child of a
	 * parent with 40 instances is measured against 40, not the overall total.
	 */
	private void updateQueryResult(TransactionDetectionResultQuery resultQuery, TransactionDetectionResultQueryResult queryResult)
	{
		ArrayList results = queryResult.getResults();
		
		TransactionDetectionResult result = null;				
		
		//Update number of instances for each detection result
		for(int i=0; i<results.size(); i++)
		{
			result = (TransactionDetectionResult)results.get(i);
			
			result.updateNumberOfInstances();
			result.updateNumberOfEvents();
			result.updateTotalTime();
			result.updateAverageEdgesTime();
			result.updateNumberOfHosts(this.query.getLogToHost());
			result.updateTimeInstances(resultQuery);							
		}
		
		//Update query result data
		this.updateNumberOfInstances(queryResult, results);
		this.updateNumberOfEvents(queryResult, results);
		
		//Update each permutation result percentage and time percentage
		for(int i=0; i<results.size(); i++)
		{
			result = (TransactionDetectionResult)results.get(i);
			
			//Update transaction percentage
			this.updateResultTransactionPercentage(result, queryResult.getNumberOfInstances());
			
			//Update time percentage
			this.updateResultTimePercentage(result);
		}
	}
	
	private void updateResultTransactionPercentage(TransactionDetectionResult result, int numberOfInstances)
	{
		//Update result transaction percentage
		double transactionPercentage = TransactionDetectionHelper.getPercentage(result.getNumberOfInstances(), numberOfInstances);
		result.setTransactionPercentage(transactionPercentage);
		
		//Update child results transaction percentage
		TransactionDetectionResult childResult = null;
		for(int i=0; i<result.getChildResults().size(); i++)
		{
			childResult = (TransactionDetectionResult)result.getChildResults().get(i);		
			this.updateResultTransactionPercentage(childResult, result.getNumberOfInstances());
		}
	}
	
	private void updateResultTimePercentage(TransactionDetectionResult result)
	{
	}
	
	private void updateNumberOfInstances(TransactionDetectionResultQueryResult queryResult, ArrayList results)
	{
		int numberOfInstances = 0;
		TransactionDetectionResult result = null;
		
		for(int i=0; i<results.size(); i++)
		{
			result = (TransactionDetectionResult)results.get(i);			
			numberOfInstances += result.getNumberOfInstances();
		}
		
		queryResult.setNumberOfInstances(numberOfInstances);	
	}
	
	private void updateNumberOfEvents(TransactionDetectionResultQueryResult queryResult, ArrayList results)
	{
		int numberOfEvents = 0;
		TransactionDetectionResult result = null;

		for(int i=0; i<results.size(); i++)
		{
			result = (TransactionDetectionResult)results.get(i);			
			numberOfEvents += result.getNumberOfEvents();
		}
		
		queryResult.setNumberOfEvents(numberOfEvents);	
	}
	
	/**
	 * Walks both lists backwards so that removing by index does not skip entries. Children with no
	 * instances are removed first; a parent is removed only when its own count is zero.
	 */
	private void removeEmptyResults(ArrayList results)
	{
		TransactionDetectionResult result = null;
		
		ArrayList childResults = null;
		TransactionDetectionResult child = null;
		
		for(int i=results.size()-1; i>=0; i--)
		{
			result = (TransactionDetectionResult)results.get(i);
			
			childResults = result.getChildResults();
			
			//Remove empty results
			for(int j=childResults.size()-1; j>=0; j--)
			{
				child = (TransactionDetectionResult)childResults.get(j);
				
				if(child.getNumberOfInstances() == 0)
				{
					childResults.remove(j);
				}
			}
			
			if(result.getNumberOfInstances() == 0)
			{
				results.remove(i);
			}
		}
	}

	/**
	 * Bounds are inclusive, so a result is kept when min <= percentage <= max. Without a selected
	 * result id only top-level results are filtered; with one, only the children of each listed
	 * result are.
	 */
	private void filterResultsByPercentage(TransactionDetectionResultQuery resultQuery, ArrayList results)
	{
		ArrayList resultsToRemove = new ArrayList();
		ArrayList childResults = new ArrayList();
		TransactionDetectionResult result = null;
		
		//No percentage filtering when either threshold is -1
		if(resultQuery.getMinPercentageThreshold() == -1 || resultQuery.getMaxPercentageThreshold() == -1)
		{
			return;
		}
			
		//Check if resultId is empty
		//That means all parents are selected,
		//In this case we check only parents
		if(resultQuery.getResultId() == null)
		{
			for(int i=0; i<results.size(); i++)
			{
				result = (TransactionDetectionResult)results.get(i);

				if(result.getTransactionPercentage() < resultQuery.getMinPercentageThreshold() || result.getTransactionPercentage() > resultQuery.getMaxPercentageThreshold())
				{
					resultsToRemove.add(result);
				}
			}
			
			//Remove results
			results.removeAll(resultsToRemove);
		}
		
		else
		{	
			//Parent resout is selected
			//In this case we check for child percentages
			for(int i=0; i<results.size(); i++)
			{
				result = (TransactionDetectionResult)results.get(i);

				childResults = result.getChildResults();
				
				if(childResults.size() > 0)
				{
					for(int j=0; j<childResults.size(); j++)
					{
						result = (TransactionDetectionResult)childResults.get(j);
						
						//Check if percentage is outside the thresholds
						if(result.getTransactionPercentage() < resultQuery.getMinPercentageThreshold() || result.getTransactionPercentage() > resultQuery.getMaxPercentageThreshold())
						{
							resultsToRemove.add(result);
						}								
					}
					
					//Remove the results from child results
					childResults.removeAll(resultsToRemove);
				}
			}
		}
	}
	
	private void orderResultsByPercentageDesc(ArrayList results)
	{
		// Sorts by number of instances, highest first, and on a tie by paradigm length, longest
		// first. Null entries go last.
		Collections.sort(results, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				if(o1 == null && o2 == null)
				{
					return 0;
				}
				
				if(o1 == null)
				{
					return 1;
				}
				
				else if(o2 == null)
				{
					return -1;
				}
								
				TransactionDetectionResult r1 = (TransactionDetectionResult)o1;
				TransactionDetectionResult r2 = (TransactionDetectionResult)o2;
				
				if(r2.getNumberOfInstances() == r1.getNumberOfInstances())
				{
					return r2.getParadigmLength() - r1.getParadigmLength();
				}
				
				return r2.getNumberOfInstances() - r1.getNumberOfInstances();				
			}
		});
	}
	
	public JobStatus getJobStatus()
	{
		return this.jobStatus;		
	}
	
	public String getCurrentStatus()
	{
		// Reports "Processing" until the first status message has been set.
		if(this.getJobStatus().getCurrentStatus() == null)
		{
			return "Processing";
		}
		
		return this.getJobStatus().getCurrentStatus();
	}
	
	//Calculate stats according to samplers
	protected void updateCurrentStatus(boolean updateTotalSize)
	{
		// Requires samplers to be set, so it may only run between initDataSources and disposal.
		// The message shows the summed position against the total fixed at start, both formatted
		// by TransactionDetectionHelper.getSizeString.
		long position = 0;
		long totalSize = 0;
		
		XplgModelSampler modelSampler = null;
		
		for(int i=0; i<this.samplers.size(); i++)
		{
			modelSampler = (XplgModelSampler)this.samplers.get(i);

			//Add job status values
			//This is an approximate data
			//Total size of the queries can be bigger than the total size of the data
			//To avoid this, we calculate the total size only once in the beginning
			//This is why we use this flag
			position += modelSampler.getJobStatus().getPosition();

			if(updateTotalSize)
			{
				totalSize += modelSampler.getJobStatus().getTotalSize();	
			}
		}		
				
		//Update job status
		this.jobStatus.setPosition(position);

		if(updateTotalSize)
		{
			this.jobStatus.setTotalSize(totalSize);	
		}		
		
		//Set status message
		StringBuffer buffer = new StringBuffer();
		buffer.append("Processed ");
		buffer.append(TransactionDetectionHelper.getSizeString(position));
		buffer.append(" / ");
		buffer.append(TransactionDetectionHelper.getSizeString(this.jobStatus.getTotalSize()));
		this.jobStatus.setCurrentStatus(buffer.toString());
	}
	
	public boolean isRunning()
	{
		return !this.jobStatus.isFinish();
	}
	
	public boolean isFinished()
	{
		return this.jobStatus.isFinish();
	}
	
	public void setFinished(boolean finished)
	{
		this.jobStatus.setFinish(finished);
	}
	
	public void dispose()
	{
		// Clears the query and results only once the process has finished; a running process is
		// left untouched.
		if(!this.isRunning())
		{
			this.query = null;
			this.results = new ArrayList();
			this.resultsIndexing = new HashMap();
		}
	}
	
	public void stop()
	{
		// Ends the data source setup loop and the read loop. Results built so far are still merged
		// and saved by run().
		this.setStoped(true);
	}
	
	public boolean isStoped()
	{
		return this.isStopped;
	}
	
	public void setStoped(boolean isStopped)
	{
		this.isStopped = isStopped;
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = null;
		Element e = null;
		Element resultsElement = null;
		Element resultsIndexingElement = null;
		Element resultIndexElement = null;
		
		// Renumbers each top-level result's id to its position, "0", "1" and so on, before writing
		// it, the same numbering setConfiguration assigns on load. resultsIndexing is written as
		// key and index pairs so that lookups by paradigm string work again after loading.
		elem = doc.createElement(TRANSACTION_DETECTION_PROCESS_TAG);

		if(elem != null)
		{			
			//Add additional attributes
			elem.setAttribute(PROCESS_ID_ATT, this.processId);
			elem.setAttribute(PROCESS_NAME_ATT, this.processName);
			elem.setAttribute(PROCESS_START_TIME_ATT, Long.toString(this.processStartTime));
			elem.setAttribute(PROCESS_END_TIME_ATT, Long.toString(this.processEndTime));
			
			//Add query
			if(this.query != null)
			{
				e = this.query.getConfiguration(doc);
				
				if(e != null)
				{
					elem.appendChild(e);
				}
			}
			
			//Add results
			resultsElement = doc.createElement(TRANSACTION_DETECTION_RESULTS_TAG);
			
			if(resultsElement != null)
			{			
				TransactionDetectionResult current = null;
				
				for(int i=0; i<this.results.size(); i++)
				{
					current = (TransactionDetectionResult)this.results.get(i);		
					
					current.setResultId(Integer.toString(i));
					
					e = current.getConfiguration(doc);
					
					if(e != null)
					{
						resultsElement.appendChild(e);
					}
				}
				
				elem.appendChild(resultsElement);
			}
			
			//Add results indexing configuration
			resultsIndexingElement = doc.createElement(TRANSACTION_DETECTION_RESULTS_INDEXING_TAG);
			
			if(resultsIndexingElement != null)
			{
				if(this.resultsIndexing.size() > 0)
				{
					Iterator it = this.resultsIndexing.keySet().iterator();
					
					String key = null;
					Integer index = null;
					
					while(it.hasNext())
					{
						key = (String)it.next();
						index = (Integer)this.resultsIndexing.get(key);
						
						resultIndexElement = doc.createElement(TRANSACTION_DETECTION_RESULT_INDEX_TAG);
						
						if(resultIndexElement != null)
						{
							resultIndexElement.setAttribute(RESULT_INDEX_KEY_ATT, key);
							resultIndexElement.setAttribute(RESULT_INDEX_INDEX_ATT, index.toString());
							
							resultsIndexingElement.appendChild(resultIndexElement);
						}		
					}
				}
				
				elem.appendChild(resultsIndexingElement);
			}
		}

		return elem;
	}
	
	public void setBasicConfiguration(Element elem)
	{
		// Reads only the header attributes, not the query or results. The start time must be
		// present, because an absent DOM attribute reads as an empty string, which Long.parseLong
		// rejects. An absent end time leaves the current value.
		this.processId = elem.getAttribute(PROCESS_ID_ATT);
		this.processName = elem.getAttribute(PROCESS_NAME_ATT);
		
		String processStartTimeString = elem.getAttribute(PROCESS_START_TIME_ATT);
		this.processStartTime = Long.parseLong(processStartTimeString);
		
		String processEndTimeString = elem.getAttribute(PROCESS_END_TIME_ATT);
		
		if(processEndTimeString.length() > 0)
		{
			this.processEndTime = Long.parseLong(processEndTimeString);
		}
	}	
	
	public void setConfiguration(Element elem)
	{
		//Get additional attributes
		this.processId = elem.getAttribute(PROCESS_ID_ATT);
		this.processName = elem.getAttribute(PROCESS_NAME_ATT);
		
		String processStartTimeString = elem.getAttribute(PROCESS_START_TIME_ATT);
		this.processStartTime = Long.parseLong(processStartTimeString);
		
		String processEndTimeString = elem.getAttribute(PROCESS_END_TIME_ATT);
		
		
		//Read process end time
		if(processEndTimeString.length() > 0)
		{
			this.processEndTime = Long.parseLong(processEndTimeString);
		}
		
		//Get query
		Element queryElement = XMLUtil.getElementByTagName(elem, "TransactionDetectionQuery");
		
		if(queryElement != null)
		{
			this.query = new TransactionDetectionQuery();
			this.query.setConfiguration(queryElement);	
		}
		
		//Get detection results
		Element resultsElement = XMLUtil.getElementByTagName(elem, TRANSACTION_DETECTION_RESULTS_TAG);
		List resultElements = null;
		Element resultElement = null;
		TransactionDetectionResult result = null;
		
		if(resultsElement != null)
		{
			resultElements = XMLUtil.getChildsElementsByTagName(resultsElement, "TransactionDetectionResult");
		
			if(resultElements.size() > 0)
			{
				this.results = new ArrayList();
				
				for(int i=0; i<resultElements.size(); i++)
				{
					result = new TransactionDetectionResult(this.processId);
					
					result.setResultId(Integer.toString(i));
					resultElement = (Element)resultElements.get(i);
					result.setConfiguration(resultElement);
					
					this.results.add(result);
				}
			}
		}
		
		//Get new results indexing
		Element resultsIndexingElement = XMLUtil.getElementByTagName(elem, TRANSACTION_DETECTION_RESULTS_INDEXING_TAG);
		List resultIndexElements = null;
		Element resultIndexElement = null;
		String key = null;
		String index = null;
		
		if(resultsIndexingElement != null)
		{
			resultIndexElements = XMLUtil.getChildsElementsByTagName(resultsIndexingElement, TRANSACTION_DETECTION_RESULT_INDEX_TAG);
			
			if(resultIndexElements.size() > 0)
			{
				this.resultsIndexing = new HashMap();
				
				for(int i=0; i<resultIndexElements.size(); i++)
				{
					resultIndexElement = (Element)resultIndexElements.get(i);
					
					key = resultIndexElement.getAttribute(RESULT_INDEX_KEY_ATT);
					index = resultIndexElement.getAttribute(RESULT_INDEX_INDEX_ATT);
					
					this.resultsIndexing.put(key, new Integer(index));
				}
			}
		}
	}
	
	//Source and target indexes of a graph similarity between results
	class TransactionDetectionGraphSimilarity
	{
		int sourceResultIndex;
		int targetResultIndex;
		int targetGgraphIndex;
				
		public TransactionDetectionGraphSimilarity(int sourceResultIndex, int targetResultIndex, int targetGgraphIndex)
		{
			this.sourceResultIndex = sourceResultIndex;
			this.targetResultIndex = targetResultIndex;
			this.targetGgraphIndex = targetGgraphIndex;
		}
	}
}
