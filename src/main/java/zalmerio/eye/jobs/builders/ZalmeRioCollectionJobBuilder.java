/*
 * Builds a queue job that runs a log collection unit. It uses the unit set directly or, failing
 * that, looks one up by collection id. The job gets the id "collection_" plus the collection id,
 * and the collection job executer as its executor class, which gets the collection id as extra
 * data. When one of the unit's adapters points at a log, the job also records that log and its
 * host.
 */
package zalmerio.eye.jobs.builders;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.locations.LocationInfo;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioCollectionJobExecuter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;

public class ZalmeRioCollectionJobBuilder extends ZalmeRioJobBuilder{
	
	protected String collectionId = null;
	
	protected CollectionUnit collectionUnit = null;
	
	/**
	 * The collection id is required even when a unit is set directly. An empty id or an unknown
	 * unit throws IllegalArgumentException. For example, id "c7" and name "Web" give job id
	 * "collection_c7" and description "Collection Web (c7)".
	 */
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception{
		if (collectionId != null && collectionId.length() != 0){
			// A unit set directly is used without checking that its id matches collectionId.
			CollectionUnit cu = collectionUnit != null ? collectionUnit : LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(collectionId);
			if (cu == null){
				throw new IllegalArgumentException("No collection unit exists for  id "+collectionId);
			}
			String name = cu.getName();
			
			ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("collection_"+collectionId,"collection","Collection "+name+" ("+collectionId+")");
			// A unit with no collection handler has no adapters, so its job carries no log or
			// host.
			CollectionAdapter[] adapters = cu.getCollectionHandler() == null ? null :cu.getCollectionHandler().getAdapters();
			if (adapters != null && adapters.length > 0)
			{
				String logId = null;
				// Only the first adapter with an ZalmerioLogLocationInfo sets log and host. If there
				// is none, the details carry no log.
				for (int i=0;i<adapters.length;i++)
				{
					LocationInfo info = adapters[i].getLocationInfo();
					if (info instanceof ZalmerioLogLocationInfo){
						logId = ((ZalmerioLogLocationInfo)info).getLbmId();
						break;
					}
				}
				if (logId != null){
					updateDetailsWithLog(details,logId);
				}
			}
			
			details.setExtraData("collectionId", collectionId);
			details.setExecuterClass(ZalmeRioCollectionJobExecuter.class.getName());
			ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
			// Applied last, after the details are complete, because updateJobDefaults ends by
			// calling job.init.
			updateJobDefaults(job);
			return job;
		} else {
			throw new IllegalArgumentException("No collection id was supplied");
		}
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public CollectionUnit getCollectionUnit() {
		return collectionUnit;
	}

	public void setCollectionUnit(CollectionUnit collectionUnit) {
		this.collectionUnit = collectionUnit;
	}
}
