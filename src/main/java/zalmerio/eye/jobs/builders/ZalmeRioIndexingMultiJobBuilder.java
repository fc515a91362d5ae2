/*
 * Builds a group job that holds one indexing job per log, each made with
 * ZalmeRioIndexingJobBuilder. The logs come from setLogIdsCol or, when that is null, from all logs
 * the search engine manager knows. For types other than "manual", a log is skipped when indexing
 * is not allowed, when indexing is already in progress, or when useIfIndex is set and the log is
 * not yet indexed. Any failure for one log is logged and that log is left out.
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioIndexingMultiJobBuilder extends ZalmeRioMultiJobBuilder{
	
	protected String indexingType = null;
	protected boolean useIfIndex = false;
	/**
	 * Filled from the search engine logs on the first create when null, and kept, so later calls
	 * reuse that collection.
	 */
	protected Collection logIdsCol= null;
	
	public ZalmeRioIndexingMultiJobBuilder() {
		setPriority(JobExecutionPolicy.NORMAL_PRIORITY);
		// Always fire, where the base class default is logic fire.
		setMissFirePolicy(JobExecutionPolicy.ALWAYS_FIRE);
	}
	
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
		ArrayList list = new ArrayList();
		if (indexingType != null && indexingType.length() != 0){
			if (indexingType.equals("manual")){
				setPriority(JobExecutionPolicy.USER_PRIORITY);
			}
			// For example, type "nightly" gives the group job id "indexing_nightlyGroup".
			ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("indexing_"+indexingType+"Group","indexing",indexingType+" Indexing Group");
			ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
			
			// The group carries this builder's group id, while each child is given the group job's
			// own id as its group id.
			details.setGroupJobId(getGroupId());
			
			String groupId = multiJob.getJobId();
			if (logIdsCol == null)
			{
				HashMap logsMap = SearchEngineManager.getInstance().getLogs();
				logIdsCol = logsMap.values();
			}
			IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			Iterator it = logIdsCol.iterator();
			while (it.hasNext())
			{
				// The cast sits outside the try, so an element that is not a String throws
				// ClassCastException out of this method.
				String logId = (String)it.next();
				
				if (!indexingType.equals("manual")) {
					if (indexer.isIndexedAllowed(new IndexedObject(logId))){
						IndexInformation info = indexer.getIndexInformation(new IndexedObject(logId));
						// A log whose indexing is in progress is skipped whatever useIfIndex says.
						if (info.isInProgress()){
							continue;
						}
						// With useIfIndex false, every allowed log gets a job; with it true, only
						// logs that are already indexed do.
						if (!useIfIndex || info.isIndexed())
						{
							try
							{
								ZalmeRioIndexingJobBuilder builder = new ZalmeRioIndexingJobBuilder();
								builder.setLogId(logId);
								builder.setGroupId(groupId);
								builder.setIndexingType(indexingType);
								// Children take this builder's user and CPU limit, but their
								// priority comes from the child builder: low, or user priority for
								// "manual".
								builder.setUser(getUser());
								builder.setCpuLimit(getCpuLimit());
								ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
								if (job != null)
								{
									list.add(job);
								}
							} catch (Exception e)
							{
								log.error("Failed to add indexing job for log "+logId,e);
							}
						}
					}
				} else {
					// Manual indexing builds a job for every log, without checking whether
					// indexing is allowed or in progress.
					try
					{
						ZalmeRioIndexingJobBuilder builder = new ZalmeRioIndexingJobBuilder();
						builder.setLogId(logId);
						builder.setGroupId(groupId);
						builder.setIndexingType(indexingType);
						builder.setUser(getUser());
						builder.setCpuLimit(getCpuLimit());
						ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
						if (job != null)
						{
							list.add(job);
						}
					} catch (Exception e)
					{
						log.error("Failed to add indexing job for log "+logId,e);
					}
				}
			}
			// Returns null instead of an empty group when no log produced a job, so callers must
			// handle null.
			if (list.size() == 0){
				return null;
			} else {
				multiJob.setJobsList(list);
				// Defaults are applied to the group here; each child already got its own defaults
				// from its builder.
				updateJobDefaults(multiJob);
				return multiJob;
			}
		} else {
			throw new IllegalArgumentException("No indexing type was supplied");
		}
	}

	public String getIndexingType() {
		return indexingType;
	}

	public void setIndexingType(String indexingType) {
		this.indexingType = indexingType;
	}

	public boolean isUseIfIndex() {
		return useIfIndex;
	}

	public void setUseIfIndex(boolean useIfIndex) {
		this.useIfIndex = useIfIndex;
	}

	public Collection getLogIdsCol() {
		return logIdsCol;
	}

	public void setLogIdsCol(Collection logIdsCol) {
		this.logIdsCol = logIdsCol;
	}
}
