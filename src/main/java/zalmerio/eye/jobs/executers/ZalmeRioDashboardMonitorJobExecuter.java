/*
 * Runs the dashboard monitoring pass as a queue job. execute builds a HealthViewModel for the
 * query's time range and computation execution and loads its data. It then runs the global
 * verifier and each monitored-key verifier against the loaded results, and deletes the serialized
 * results that execution left per log. The isCancel flag, set by stop and by dispose, is checked
 * between these steps and inside the loops, so cancellation takes effect at the next check and
 * does not interrupt a verifier mid-run. The executeVerifier overloads narrow from the model to a
 * result element and then to the verifier call itself.
 */
package zalmerio.eye.jobs.executers;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.MultiComputationVerifier;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.reports.health.ui.HealthViewResultElement;
import zalmerio.eye.site.statistics.computation.ComputationExecutionTaskHelper;

public class ZalmeRioDashboardMonitorJobExecuter extends ZalmeRioQueueJobExecuter 
{
     public static final String DASHBOARD_QUERY_ATT = "query";
     
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception 
	{
		
		try
		{
			ComputationQuery query = (ComputationQuery) getDetailsData(DASHBOARD_QUERY_ATT);
			if (query == null)
			{
				log.error("Can not run job since dashboard monitor query does not exists ");
				return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No dashboard monitor query was found");
			}
			
			long startTime = query.getStartTime();
			long endTime = query.getEndTime();
			
			// Zero or negative times mean unbounded. For example, start 1000 with end 0 gives a
			// filter with only a minimum date, and both at 0 leave ddf null, so initModel sets no
			// time filter.
			DateFilter ddf = null;
			if (startTime > 0 || endTime > 0)
			{
				ddf = new DateFilter();
				if (startTime > 0)
				{
					ddf.setMinDate(new Date(startTime));
				}
				if (endTime > 0)
				{
					ddf.setMaxDate(new Date(endTime));

				}
			}
			 String computationExecutionId = query.getComputationExecutionId();
			 DashboardDataManager.getInstance().updateCache();
	
			 HealthViewModel model = initModel(ddf);
			 model.setComputationExecutionId(computationExecutionId);
			 model.setCheckMissingExecutions(false);
			 boolean loaded = model.updateModel("loadData", null, null, true);
			 // Deletion only follows a verifier run; if loading fails or the job is cancelled, the
			 // serialized results stay on disk.
			 if (loaded && !isCancel)
			 {
			      runMonitorVerifiers(model);
			      if (!isCancel)
			         deleteComputationExecutionSearlizedResults(computationExecutionId);
			 }
			
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);
		} catch (Throwable e) {
			log.error("Failed to execute dashboard monitor job ", e);
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "Failed to execute dashboard monitor");
		}
		finally
		{
			dispose();
		}
	}
    
    /**
     * Set by stop and dispose and not cleared anywhere in this class; the steps and loops below
     * poll it.
     */
    protected boolean isCancel = false;
    
	protected void runMonitorVerifiers(HealthViewModel model)
	{
		ComputationConfiguration computationConf = ComputationConfiguration.getInstance();
		MultiComputationVerifier ver = computationConf.getGlobalVerifier();
		if (ver != null)
		{
			// The global verifier runs against the root node only when it has internal verifiers,
			// going through the per-log split in executeNonLogVerifier.
			if (ver.hasInternalVerifiers())
			{
			    ver.setComputationExecutionId(model.getComputationExecutionId());
			    if (isCancel)
				    return;
				executeNonLogVerifier(ver, "ROOT", "rootNode", model);
				if (isCancel)
				    return;
			}
		}
		
		HashSet monitoredKeys = computationConf.getMonitoredKeys();
		if (monitoredKeys != null)
		{
			Iterator it = monitoredKeys.iterator();
			String key,type = null,id = null;
			int ind;
			ver = null;
			while (it.hasNext() && !isCancel)
			{
				key = (String) it.next();
				ver = computationConf.getVerifierByKey(key, false);
				// Keys are split at the first dash into type and id; for example "Log-42" yields
				// type "Log" and id "42".
				ind = key.indexOf("-");
				if (ind != -1)
				{
				   type = key.substring(0, ind);
				   id = key.substring(ind + 1);
				}
				if (ver != null && type != null && id != null)
				{
					ver.setComputationExecutionId(model.getComputationExecutionId());
					// Non-log keys go through the per-log split. Log keys run directly, unless
					// their member exists and is excluded from the dashboard.
					if (!type.equals("Log"))
					{
						executeNonLogVerifier(ver, type, id, model);
					}
					else
					{
						boolean executeVerifier = true;
						try {
							ModuleMember member = SiteManagment.getInstance().getModuleMember(id);
							if (member != null)
							{
								if (!member.isUseInDashboard())
								{
									executeVerifier = false;
								}
							}
						} catch (IOException ioe) {}
						if (executeVerifier)
				            executeVerifier(ver, type, id, model);
					}
				}
			}
		}
	}
	
	/**
	 * Splits one verifier run into several. The helper maps a comma-joined set of log ids, or
	 * NONE, to a comma-joined set of internal verifier ids. For each entry, results of the listed
	 * logs are removed from the model's log results. If any results remain, the verifier runs only
	 * the listed internal verifiers on them. A null map means one plain run over all results.
	 */
	protected void executeNonLogVerifier(MultiComputationVerifier ver, String type, String id, HealthViewModel model)
	{
		
		String SEPARATOR = ",";
		String NONE = "NONE";
		HashMap logsToInternalVerifiers = new HashMap();
		HashMap logIdsToVerifiers = ComputationExecutionTaskHelper.updateLogsToInternalVerifiers(ver, type, id, logsToInternalVerifiers, SEPARATOR, NONE);
		if (logIdsToVerifiers == null)
		{
			executeVerifier(ver, type, id, model);
		}
		else
		{

			Iterator<Map.Entry> entryIt = logIdsToVerifiers.entrySet().iterator();
			String logsKey = null, verifierIdsKey = null;
			String[] logsArr = null, verifierIdsArr = null;
			String logIdToRemove = null;
			Map.Entry entry = null;
			ComputationResults cr;
			List logsComputationResults = null;
			String logId = null;
			HashSet internalVerifiersSet = null;
			while (entryIt.hasNext() && !isCancel)
			{
				// Fetched again at the start of each entry, before that entry's logs are removed
				// from it.
				logsComputationResults = model.getAllLogsComputationResults();
				
				entry = entryIt.next();
				logsKey = (String)entry.getKey();
				if (!logsKey.equals(NONE))
				{
				  logsArr = logsKey.split(SEPARATOR);
				  for (int i = 0; i < logsArr.length && !isCancel; i++)
				  {
					  logIdToRemove = logsArr[i]; 
					  // Walks backwards so that remove(j) does not shift indexes still to be
					  // visited; for example, with ids [a,b,a] and a removed, index 2 and then
					  // index 0 are dropped.
					  for(int j = logsComputationResults.size() - 1 ; j >= 0; j--)
					  {
						  cr = (ComputationResults)logsComputationResults.get(j);
						  logId = cr.getId();
						  
						  if (logId.equals(logIdToRemove))
						  {
							  logsComputationResults.remove(j);
						  }
					  }
				  }
				}
				// If every log was excluded, nothing is left to verify and the entry is skipped.
				if (logsComputationResults.size() > 0)
				{
				   verifierIdsKey = (String) entry.getValue();
				   verifierIdsArr = verifierIdsKey.split(SEPARATOR);
				   internalVerifiersSet = new HashSet();
				   
				   for (int i = 0; i < verifierIdsArr.length; i ++)
				   {
					   internalVerifiersSet.add(verifierIdsArr[i]);
				   }
				   ver.setInternalVerifiersToExecute(internalVerifiersSet);
				   executeVerifier(ver, type, id, model, logsComputationResults);
				}
			}
		}
	}
	
	protected void executeVerifier(MultiComputationVerifier ver, String type, String id, HealthViewModel model)
	{
		List logsComputationResults = model.getAllLogsComputationResults();
		executeVerifier(ver, type, id, model, logsComputationResults);
	}
	
	protected void executeVerifier(MultiComputationVerifier ver, String type, String id, HealthViewModel model, 
			List logsComputationResults)
	{
		
		// A verifier with only external verifiers is not run from here at all.
		if (!ver.hasOnlyExternalVerifiers())
		{
			HealthViewResultElement element =  model.getHealthViewResultElementByTypeAndId(type, id, logsComputationResults);
			
			if (element != null)
			{
				ComputationResults cr = element.getComputationResults();
				cr.setClearTopResultParentOnSeralization(false);
				executeVerifier(ver, cr, element.getMultiHostComputationResultsList(), type, id);
			}
		}
	}
	
	/**
	 * Exceptions from the verifier are logged with the key and swallowed, so one failing key does
	 * not end the loop over monitored keys.
	 */
	protected void executeVerifier(MultiComputationVerifier ver, ComputationResults cr, List hostsResults, String type, String id)
	{
		if (cr != null)
		{
		   ver.setCompResults(cr);
		   ver.setHostsResults(hostsResults);
	       try{
	          ver.execute(null,true);
	       } catch (Exception e) {
		     log.error("Failed to execute verifier for key " + type + "-" + id, e);
	       }
		}
	}
	
	/**
	 * The filter's millisecond rounding is taken from the model before the filter is attached.
	 */
	protected HealthViewModel initModel(DateFilter df)
	{
		 HealthViewModel model = new HealthViewModel();
		 if (df != null)
		 {
		     df.setRoundMilliseconds(model.getMsToRound());
		     model.setTimeFilter(df);
		 }
		 return model;
	}
	
	protected void deleteComputationExecutionSearlizedResults(String computationExecutionId)
	{
		try
		{
			
			ModuleMember[] logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			if (logs != null)
			{
				ModuleMember logMember = null;
				String resultFileName;
				File resultFile,resultBaseDir;
				for(int i=0; i < logs.length && !isCancel; i++)
				{
					logMember = logs[i];
					if (logMember.isUseInDashboard())
					{
					   resultBaseDir = new File(ComputationExecutionManager.getInstance().getBaseDir(1, logMember.getId()), "computationExecutions");
					   if (resultBaseDir.exists())
					   {
						   // Each dashboard-enabled log keeps its results as the execution id plus
						   // "Ser.gz" under computationExecutions in its base directory. Missing
						   // directories or files are skipped, and a failed delete is only logged.
						   resultFileName = computationExecutionId + "Ser.gz"; 
						   resultFile = new File(resultBaseDir, resultFileName);
						   if (resultFile.exists())
						   {
							   if (!resultFile.delete())
							   {
								   log.error("Failed to delete searlized results of computation execution " + computationExecutionId);
							   }
						   }
					   }
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to delete searlized results of computation execution " + computationExecutionId, e);
		}
	}
	
	@Override
	public void stop() throws Exception 
	{
		isCancel = true;
	}

	@Override
	public void dispose() throws Exception 
	{
		isCancel = true;
	}
	
	
}
