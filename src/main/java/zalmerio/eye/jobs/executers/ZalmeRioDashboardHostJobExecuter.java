/*
 * Runs dashboard measurement computations for one host as a queue job. execute reads the hostId,
 * an optional measurmentType and a ComputationQuery from the job details. It resolves the host and
 * either all of its measurement configurations or just the named one. For each enabled
 * configuration that has computation logic, it builds a HostComputationUnit from a cloned logic
 * and a query filled from the shared one. Each unit is stored in the unit field before computing,
 * so stop can cancel the one running, and dispose cancels and clears it after execute ends.
 */
package zalmerio.eye.jobs.executers;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.impl.HostComputationUnit;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationQuery;

public class ZalmeRioDashboardHostJobExecuter extends ZalmeRioQueueJobExecuter 
{
     public static final String HOST_ID_ATT = "hostId";
     public static final String MEASURMENT_TYPE_ATT = "measurmentType";
     public static final String DASHBOARD_QUERY_ATT = "query";
     
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception 
	{

		String hostId = (String) getDetailsData(HOST_ID_ATT);
		
		if (hostId == null || hostId.length() == 0)
		{
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No dashboard host id was supplied");
		}
		// Read before the try block so the catch message can name the measurement; null means
		// every configured measurement of the host.
		String measurmentType = (String) getDetailsData(MEASURMENT_TYPE_ATT);
		
		try
		{
			HostsManager hostsMgr = HostsManager.getInstance();
			HostInfo hostInfo = hostsMgr.getHostInfo(hostId);
			if (hostInfo == null)
			{
				log.error("Can not run job since host info does not exists - " + hostId);
				return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No dashboard host was found " + hostId);
			}
			
			ComputationQuery query = (ComputationQuery) getDetailsData(DASHBOARD_QUERY_ATT);
			 if (query == null)
			 {
                log.error("Can not run job since dashboard query does not exists for log - " + hostId);
                return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "No dashboard query was found for host " + hostId);
			 }
			 
			 // Stays null when a named measurement has no configuration; then nothing is computed
			 // but the job still reports success.
			 HashMap hostMeasurementConfigurations = null;
			 if (measurmentType == null)
			 {
				 hostMeasurementConfigurations = hostsMgr.getHostMeasurementConfigurations(hostId);
			 }
			 else
			 {
				 HostMeasurementConfiguration config = hostsMgr.getHostMeasurementConfiguration(hostId, measurmentType, true);
				 if (config != null)
				 {
					 hostMeasurementConfigurations = new HashMap();
					 hostMeasurementConfigurations.put(measurmentType, config);
				 }
			 }
			 
			 if (hostMeasurementConfigurations != null)
			 {
				 Collection<HostMeasurementConfiguration>measurementsConfigs = hostMeasurementConfigurations.values();
				 Iterator<HostMeasurementConfiguration> it = measurementsConfigs.iterator();
				 HostMeasurementConfiguration measurementConfiguration = null;
				 HostMeasurementComputationLogic measurementComputationLogic = null;
				 while (it.hasNext())
				 {
					 measurementConfiguration = it.next();
					 if (measurementConfiguration != null && measurementConfiguration.isEnabled())
					 {
						 measurementComputationLogic = measurementConfiguration.getMeasurementComputationLogic();
						 if (measurementComputationLogic != null)
						 {
						    // The clone, not the configuration's own instance, is the logic
						    // attached to the query and the unit below.
						    measurementComputationLogic = (HostMeasurementComputationLogic)measurementComputationLogic.clone();

							HostComputationUnit  hostCompUnit  = new HostComputationUnit();
							
							// A new query per measurement combines the job's ComputationQuery
							// settings with this measurement's logic.
							HostMeasurementComputationQuery hostMeasurementCompQuery = new HostMeasurementComputationQuery(); 
							hostMeasurementCompQuery.updateFromComputationQuery(query);
							hostMeasurementCompQuery.setHostMeasurementComputationLogic(measurementComputationLogic);
							
							hostCompUnit.setQuery(hostMeasurementCompQuery);
							// Every unit gets the executer's JobStatus, which is also passed to
							// compute.
							hostCompUnit.setJobStatus(status);
							hostCompUnit.setHost(hostInfo.getHost());
							hostCompUnit.setMeasurementType(measurementComputationLogic.getMeasurementType());
							// Assigned before compute so that stop, called while compute runs,
							// cancels the current unit; each loop pass replaces the previous one.
							unit = hostCompUnit;
							unit.compute(hostMeasurementCompQuery, status);
						 }
					 }
				 }
			 }
			
			
			// Also reached when no configuration is enabled or none has logic, giving SUCCESS with
			// nothing computed.
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.SUCCESS);
		} catch (Throwable e) {
			log.error("Failed to execute dashboard host job " + hostId + " with measurment " + (measurmentType == null ? "all" : measurmentType), e);
			return new ZalmeRioJobTaskResponse(ZalmeRioJobTaskResponse.FAIL, "Failed to execute dashboard log job " + hostId + " with measurment " + (measurmentType == null ? "all" : measurmentType));
		}
		finally
		{
			dispose();
		}
	}

	
	
	protected HostComputationUnit unit = null;
	
	@Override
	public void stop() throws Exception 
	{
		if (unit != null)
			unit.cancel();
	}

	@Override
	public void dispose() throws Exception 
	{
		// Also used from execute's finally block, so cancel is called on the last unit after its
		// compute returns.
		if (unit != null)
			unit.cancel();
		unit = null;
	}
	
	
}
