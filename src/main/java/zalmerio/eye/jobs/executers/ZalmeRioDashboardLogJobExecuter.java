/*
 * Runs a dashboard computation for one log as a queue job. execute resolves the log's ModuleMember
 * from the logId detail, clones the ComputationQuery detail, asks the member for a
 * LogComputationUnit and computes with the job's status. The unit field lets stop cancel a running
 * computation, and dispose, invoked from execute's finally block, cancels and clears it.
 */
package zalmerio.eye.jobs.executers;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;

public class ZalmeRioDashboardLogJobExecuter extends ZalmeRioQueueJobExecuter 
{
     public static final String LOG_ID_ATT = "logId";
     public static final String DASHBOARD_QUERY_ATT = "query";
     
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception 
	{

		String logId = (String) getDetailsData(LOG_ID_ATT);
		
		if (logId == null || logId.length() == 0)
		{
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No dashboard log id was supplied");
		}
		ModuleMember mm = null;
		try
		{
			
			mm = SiteManagment.getInstance().getModuleMember(logId);
			if (mm == null)
			{
				log.error("Can not run job since log does not exists - " + logId);
				return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No dashboard log was found " + logId);
			}
			
			ComputationQuery query = (ComputationQuery) getDetailsData(DASHBOARD_QUERY_ATT);
			 if (query == null)
			 {
                log.error("Can not run job since dashboard query does not exists for log - " + logId);
                return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No dashboard query was found for log " + logId);
			 }
			// The clone, not the object stored in the job details, is what setQuery and compute
			// receive below.
			query = (ComputationQuery)query.clone();
			// The cast expects a LogComputationUnit; any other unit type throws
			// ClassCastException, which the catch turns into a FAIL response.
			unit = (LogComputationUnit)mm.createComputationUnit(null);
			if (unit == null)
			{
				log.error("Can not run job since computation unit does not exists for log - " + logId);
                return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No dashboard unit was found for log " + logId);
			}
			
			unit.setQuery(query);
			
			unit.compute(query, status);
			
			
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);
		} catch (Throwable e) {
			log.error("Failed to execute dashboard log job " + (mm == null ? "" : mm.getName()) + "(" + logId + ")", e);
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "Failed to execute dashboard log job " + (mm == null ? "" : mm.getName()) + "(" + logId + ")");
		}
		finally
		{
			dispose();
		}
	}

	
	
	protected LogComputationUnit unit = null;
	
	@Override
	public void stop() throws Exception 
	{
		if (unit != null)
			unit.cancel();
	}

	@Override
	public void dispose() throws Exception 
	{
		if (unit != null)
			unit.cancel();
		unit = null;
	}
	
	
}
