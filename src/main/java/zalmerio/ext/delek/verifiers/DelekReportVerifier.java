/*
 * Finds a DailyTransactionReport and one of its MultiReportRuntime runs by the ids held in the
 * base verifier. It records the status of each child report runtime and of each of that runtime's
 * sub reports in a DelekReportVerifierResult. Statuses are stored as strings, keyed by runtime id
 * and by sub report id. If the report or the runtime is not found, the result is returned without
 * status maps.
 */
package zalmerio.ext.delek.verifiers;

import java.util.HashMap;
import java.util.List;

import zalmerio.ext.delek.reports.DailyTransactionReport;
import zalmerio.eye.reports.MultiReportRuntime;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * Check Daily Transaction Report Status
 */
public class DelekReportVerifier extends ReportVerifier
{
	private static final long serialVersionUID = -2810306197550322848L;

	/**
	 * The status maps are left null, and the result reads null maps as success.
	 */
	public VerifierResult createEmptyResult(UserSecurity user) throws Exception
	{
		DelekReportVerifierResult result = new DelekReportVerifierResult();
		result.setSource(this);
		return result; 
	}
	
	@Override
	public VerifierResult execute(UserSecurity user) throws Exception
	{
		DelekReportVerifierResult result = (DelekReportVerifierResult)createEmptyResult(user);
		
		ReportsManager reportMgr = ReportsManager.getInstance();
		
		// The cast throws ClassCastException if the id belongs to another report type.
		DailyTransactionReport report = (DailyTransactionReport)reportMgr.getReportById(reportId);
		
		if(report == null)
			return result;
		
		MultiReportRuntime reportRuntime = (MultiReportRuntime)report.getReportRuntimeById(reportRuntimeId);
		if(reportRuntime == null)
			return result;
		
		//StationsStatus Holds information on stations statuses
		HashMap stationsStatus = new HashMap();
		//StationsSubReportStatus Holds information on stations sub reports statuses
		HashMap stationsSubReportStatus = new HashMap();
		
		List list = reportRuntime.getReportRuntimes();
		
		ReportRuntime[] reportsRuntimes = (ReportRuntime[])list.toArray(new ReportRuntime[list.size()]);
		
		//Iterate all report runtimes
		for (int i = 0; i < reportsRuntimes.length; i++)
		{
			ReportRuntime rrt = reportsRuntimes[i];
			
			// The int status is stored as its decimal string, for example 1 becomes "1". Runtimes
			// that share an id overwrite one another.
			stationsStatus.put(rrt.getId(), String.valueOf(rrt.getStatus()));
			
			SubReportRuntime[] srrts = rrt.getSubReports();
			// Holds one entry per sub report of the current runtime: sub report id to status
			// string.
			HashMap map = new HashMap();
			
			//Iterate over all sub reports for current report runtime
			for (int j = 0; j < srrts.length; j++)
			{
				map.put(srrts[j].getId(), String.valueOf(srrts[j].getStatus()));
			}
			
			// This nests the maps as runtime id to (sub report id to status).
			stationsSubReportStatus.put(rrt.getId(), map);
		}
		
		result.setStationsStatus(stationsStatus);
		result.setStationsSubReportStatus(stationsSubReportStatus);
		
		return result;
	}

}
