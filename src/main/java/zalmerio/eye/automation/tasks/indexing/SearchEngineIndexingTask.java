/*
 * Runs search-engine indexing over every log SearchEngineManager knows, as a delta pass when
 * incremental or otherwise a global pass. execute hands the work to the jobs manager as a queue
 * job built by ZalmeRioIndexingMultiJobBuilder. executeSingleThreaded and
 * executeMultiThreadedLogsIndexing are direct paths that filter logs by adapter permission,
 * in-progress state, useIfIndex and host assignment. The first indexes the logs one by one under a
 * static lock; the second queues one LogIndexerRunner per log for a thread pool. Optimization and
 * size-check flags come from properties read when each task object is constructed.
 */
package zalmerio.eye.automation.tasks.indexing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexerRunner;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingRequest;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioIndexingMultiJobBuilder;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceManager;
import zalmerio.eye.util.resource.ThreadsResourceLimitation;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class SearchEngineIndexingTask extends XpoTask {

	static Logger log = Logger.getLogger(SearchEngineIndexingTask.class);

	public static final String IS_INCREMENTAL_ATT = "isIncremental";
	public static final String USE_IF_INDEX_ATT = "useIfIndex";
	/**
	 * Resource-manager key for indexer threads; runner-node checks, runner-host sets and the
	 * thread limitation are all looked up under it.
	 */
	protected final String RESOURCE_MANAGER_KEY = "THREADS*;*indexer";

	protected static long counter = 0;
	/**
	 * True only when the "isIncremental" attribute equals "true", ignoring case; it selects
	 * "delta" over "global" throughout.
	 */
	protected boolean incrementalIndexing;
	/**
	 * When true, logs not yet indexed are skipped. setConfiguration forces it false for global
	 * tasks.
	 */
	protected boolean useIfIndex = false;

	/**
	 * Static, so executeSingleThreaded never runs concurrently, even across different task
	 * instances.
	 */
	protected static final Object Lock = new Object();

	/**
	 * These property values are read once per instance at construction; later property changes do
	 * not reach an existing task.
	 */
	protected boolean optimizeDuringGlobalIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeDuringGlobalIndexing", true);

	protected boolean optimizeDuringDeltaIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeDuringDeltaIndexing", true);

	protected int minDocsToForceOptimizationDuringGlobalIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minDocsToForceOptimizationDuringGlobalIndexing", -1);

	protected int minDocsToForceOptimizationDuringDeltaIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.minDocsToForceOptimizationDuringDeltaIndexing", -1);

	protected boolean reindexByGlobalIndexing = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.reindexByGlobalIndexing", false);

	/**
	 * When false, a delta pass indexes a log even if its status reports nothing pending.
	 */
	protected boolean checkSizeToIndex = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.task.checkSizeToIndex", true);

	/**
	 * Set by createThreadsUtilization and cleared after each multi-threaded run.
	 */
	protected ThreadsUtilization threadsUtilization;
	protected boolean multiThreaded;

	@Override
	public boolean shouldBeExecuted() {
		// The master node always runs; any other node runs only if the resource manager lists it
		// as a runner for RESOURCE_MANAGER_KEY.
		boolean isMaster = Configuration.getInstance().isMaster();
		if (!isMaster) {
			if (!ResourceManager.getInstance().isRunnerNode(Configuration.getMachineNameUid(), RESOURCE_MANAGER_KEY)) {
				return false;
			}
		}
		return true;
	}

	public void execute() {
		if (isDisabled() == false) {
			if (shouldBeExecutedByLicense()) {
				executeJobs();
			}
		}
	}

	protected void executeJobs() {
		String type = incrementalIndexing ? "delta" : "global";

		try {
			ZalmeRioIndexingMultiJobBuilder builder = new ZalmeRioIndexingMultiJobBuilder();
			builder.setUseIfIndex(useIfIndex);
			builder.setIndexingType(type);
			ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
		} catch (Exception e) {
			// Only the message is logged, without the exception, and no job is queued for this
			// run.
			log.error("Failed to add indexing job for group " + type);
		}
	}

	public void executeSingleThreaded() {
		// This path checks only the "SearchEngine" component license; it does not consult
		// isDisabled or shouldBeExecutedByLicense.
		boolean indexingEnabled = SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid("SearchEngine") ;
		
		if (!indexingEnabled)
		{
			return;
		}
		
		synchronized (Lock) {
			{
				String logId = "";
				IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();

				try {
					SiteManagment mgmt = SiteManagment.getInstance();
					HashMap logsMap = SearchEngineManager.getInstance().getLogs();

					String machineNameUid = Configuration.getMachineNameUid();
					// A null set means no host restriction. A log whose host is missing from the
					// hosts cache is also kept below.
					HashSet hostsSet = ResourceManager.getInstance().getRunnerHostsSet(machineNameUid, RESOURCE_MANAGER_KEY);
					HostsManager hostsManager = HostsManager.getInstance();

					for (Iterator it = logsMap.values().iterator(); it.hasNext();) {
						logId = (String) it.next();

						// Check allow
						if (!indexer.isIndexedAllowed(new IndexedObject(logId))) {
							continue;
						}

						IndexInformation info = indexer.getIndexInformation(new IndexedObject(logId));
						if (info.isInProgress()) {
							continue;
						}
						
						if (useIfIndex && !info.isIndexed() ) 
						{
							continue;							
						}


						// check log host
						if (hostsSet != null) {
							HostInfo hostInfo = hostsManager.getLogsHostFromCache(logId);
							if (hostInfo != null) {
								if (!hostsSet.contains(hostInfo.getHost())) {
									continue;
								}
							}
						}

						LinearBrowsingManager lbm = null;
						try {
							lbm = mgmt.getLogBrowserManager(logId);
							if (lbm == null) {
								continue;
							}

							// Update log
							lbm.getLinearDataBuilder().getLinearDataSource().update();

							// Create indexing request
							LogIndexingRequest indReq = new LogIndexingRequest(lbm, false);

							// Set request
							boolean setIndexingRequestOk = indexer.setIndexingRequest(indReq);
							if (setIndexingRequestOk == false) {
								continue;
							}

							if (incrementalIndexing) {
								IndexStatus indexStatus = indexer.getIndexStatus(new IndexedObject(lbm));
								if (indexStatus == null) {
									continue;
								}
								// A delta log proceeds when its status is NEED_TO_INDEX or
								// AUTO_INDEX. Any other status needs a pending size above 0, or
								// checkSizeToIndex false. For example, another status with size 0
								// is skipped when the check is on and indexed when it is off.
								if (!((indexStatus.getStatus() == IndexStatus.NEED_TO_INDEX) || (indexStatus.getStatus() == IndexStatus.AUTO_INDEX))) {
									if (!(((indexStatus.getSizeToIndex() > 0) || (!checkSizeToIndex)))) {
										continue;
									}
								}

								// The request is set a second time after the status check, and the
								// log is skipped if the adapter refuses it.
								if (!indexer.setIndexingRequest(indReq)) {
									continue;
								}
								indReq.setDoOptimization(optimizeDuringDeltaIndexing);
							} else {
								indReq.setDoOptimization(optimizeDuringGlobalIndexing);
							}
							log.debug("start indexing log " + lbm.getName() + " at " + new Date() + "(" + System.currentTimeMillis() + ")");
							indexer.index();
							log.debug("finished indexing log " + lbm.getName() + " at " + new Date() + "(" + System.currentTimeMillis() + ")");
						} finally {
							if (lbm != null) {
								lbm.dispose();
							}
						}
					}

				} catch (Exception e) {
					log.error("Failed to execute indexing for log " + logId, e);
				}
			}
		}
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String incr = elem.getAttribute(IS_INCREMENTAL_ATT);
		// A missing attribute reads as an empty string, which yields false and a global task.
		incrementalIndexing = ((incr != null) && (incr.equalsIgnoreCase("true")));

		if (incrementalIndexing) {
			// Read with false as the default, and only for incremental tasks.
			useIfIndex = XMLUtil.getAttribute(elem, USE_IF_INDEX_ATT, false);
		} else {
			useIfIndex = false;
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		elem.setAttribute("classKey", this.getClass().getName());

		// Global tasks write neither attribute, which setConfiguration reads back as global with
		// useIfIndex false.
		if (incrementalIndexing) {
			elem.setAttribute(IS_INCREMENTAL_ATT, "true");
			elem.setAttribute(USE_IF_INDEX_ATT, String.valueOf(useIfIndex));
		}

		return elem;
	}
	
	
	protected ThreadsResourceLimitation getThreadsResourceLimitation() {
		ResourceManager resourceMgr = ResourceManager.getInstance();
		// The cast assumes the limitation registered under RESOURCE_MANAGER_KEY is thread based.
		return (ThreadsResourceLimitation) resourceMgr.getResourceLimitation(RESOURCE_MANAGER_KEY, true);
	}

	protected void executeMultiThreadedLogsIndexing() {

		try {
			// When a CPU limit is configured, createThreadsUtilization returns null and nothing
			// runs. Throwable is caught so failures are logged rather than thrown, and finally
			// clears the field for the next run.
			createThreadsUtilization();
			if (threadsUtilization != null) {
				threadsUtilization.run();
			}

		} catch (Throwable t) {
			log.error("Failed to execute multi threaded indexing", t);
		} finally {
			threadsUtilization = null;
		}

	}

	protected ThreadsUtilization createThreadsUtilization() {
		// No multi threaded indexing when a cpu limit is configured
		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);
		// -1 means the property is unset: "cpuLimit" is tried first, then
		// "linearRecords.cpuLimit". Any other value returns null before the field is touched.
		if (cpuLimit == -1) {
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		if (cpuLimit != -1) {
			return null;
		}

		HashMap logsMap = SearchEngineManager.getInstance().getLogs();

		// Gather allowed logs by the indexer
		List list = new LinkedList();
		IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		for (Iterator it = logsMap.values().iterator(); it.hasNext();) {
			String logId = (String) it.next();
			if (!indexer.isIndexedAllowed(new IndexedObject(logId))) {
				continue;
			}
			IndexInformation info = indexer.getIndexInformation(new IndexedObject(logId));
			if (info.isInProgress()) {
				continue;
			}
			
			if (useIfIndex && !info.isIndexed() ) 
			{
				continue;							
			}

			list.add(logId);
		}

		String[] logIds = (String[]) list.toArray(new String[list.size()]);

		// The filtered ids are grouped by host, and the maximum thread count is derived from that
		// grouping.
		HashMap hosts = HostsManager.getInstance().getLogsByHosts(logIds);
		int numThreads = ThreadsUtilization.getMaxNumberOfThreads(hosts, "indexer", true);

		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		Iterator it = hosts.entrySet().iterator();
		int numberOfLogs = 0;
		HashSet lbmIds = new HashSet();

		// hosts this node runs indexing for
		String machineNameUid = Configuration.getMachineNameUid();
		HashSet hostsSet = ResourceManager.getInstance().getRunnerHostsSet(machineNameUid, RESOURCE_MANAGER_KEY);

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String hostId = (String) entry.getKey();

			// A null set means every host is handled by this node.
			if (hostsSet != null) {
				if (hostsSet.contains(hostId) == false) {
					continue;
				}
			}

			HostInfo host = (HostInfo) entry.getValue();
			ArrayList logsList = host.getLogIds();

			for (int i = 0; i < logsList.size(); i++) {
				String lbmId = (String) logsList.get(i);
				if (lbmIds.contains(lbmId)) {
					continue;
				}
				try {
					// The count rises before the delta status check, so logs skipped by that check
					// are still counted when capping threads below.
					numberOfLogs++;

					LogIndexerRunner indexerRunner = new LogIndexerRunner();
					LogIndexingRequest indReq = new LogIndexingRequest(lbmId, false);

					if (incrementalIndexing) {
						IndexStatus indexStatus = indexer.getIndexStatus(new IndexedObject(lbmId));
						if (indexStatus != null) {
							// Here a delta log is queued when its status is NEED_TO_INDEX or
							// AUTO_INDEX, or its pending size is above 0, or checkSizeToIndex is
							// false; a null status skips it. Only delta requests are told not to
							// wait for an indexing already running.
							if ((indexStatus.getStatus() == IndexStatus.NEED_TO_INDEX) || ((indexStatus.getStatus() == IndexStatus.AUTO_INDEX) || ((indexStatus.getSizeToIndex() > 0) || (!checkSizeToIndex)))) {
								indReq.setDoOptimization(optimizeDuringDeltaIndexing);
								indReq.setInitiator("Delta indexing");
								indReq.setWaitIfIndexing(false);
							} else {
								continue;
							}
						} else {
							continue;
						}
					} else {
						indReq.setDoOptimization(optimizeDuringGlobalIndexing);
						indReq.setInitiator("Global indexing");
					}

					indexerRunner.setRequest(indReq);
					// Each runner is queued under the id of the host that holds its log.
					q.push(indexerRunner, hostId);
				} catch (Exception e) {
					log.error("Failed to get log module member for " + lbmId, e);
				}
			}
		}

		// Do not create thread number that is greater than the number
		// of logs
		numThreads = Math.min(numThreads, numberOfLogs);
		threadsUtilization = new ThreadsUtilization("indexer", numThreads, q);
		// The runners share this task's status object, so their progress shows on the task.
		threadsUtilization.setJobStatus(status);

		return threadsUtilization;
	}

	public boolean isUseIfIndex() {
		return useIfIndex;
	}

	public void setUseIfIndex(boolean useIfIndex) {
		this.useIfIndex = useIfIndex;
	}

	public boolean isMultiThreaded() {
		return multiThreaded;
	}

	public void setMultiThreaded(boolean multiThreaded) {
		this.multiThreaded = multiThreaded;
	}

}
