/*
 * Runs a log collection unit as a queue job. execute looks up the unit by the collectionId detail,
 * initializes and starts it, and reports success or failure as a response instead of throwing. The
 * unit is kept in a field so stop can reach it while execute runs, and dispose, called from
 * execute's finally block, disposes it and clears the field.
 */
package zalmerio.eye.jobs.executers;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;

import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class ZalmeRioCollectionJobExecuter extends ZalmeRioQueueJobExecuter 
{
     public static final String COLLECTION_ID_ATT = "collectionId";
     
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception 
	{

		String collectionId = (String) getDetailsData(COLLECTION_ID_ATT);
		
		// An empty or missing id returns before the try block, so dispose is not called on this
		// path.
		if (collectionId == null || collectionId.length() == 0)
		{
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No collection id was supplied");
		}
		try
		{
			CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
			cu = cuMgr.getCollectionUnit(collectionId);
			if (cu == null)
			{
				log.error("Can not run collection unit since no unit for id - " + collectionId);
				return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No collection found " + collectionId);
			}
			cu.init();
			cu.start();
			
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);
		} catch (Throwable e) {
			log.error("Failed to execute monitor job " + (cu == null ? "" : cu.getName()) + "(" + collectionId + ")", e);
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "Failed to execute monitor job " + (cu == null ? "" : cu.getName()) + "(" + collectionId + ")");
		}
		finally
		{
			dispose();
		}
	}

	
	
	protected CollectionUnit cu = null;
	
	@Override
	public void stop() throws Exception 
	{
		if (cu != null)
	        cu.stop();
	}

	@Override
	public void dispose() throws Exception 
	{
		if (cu != null)
		   cu.dispose();
		cu = null;
	}
	
	
}
