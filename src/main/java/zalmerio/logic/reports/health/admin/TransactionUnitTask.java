/*
 * Computes one health report unit for a data session and adds the result to the sub-report
 * runtime. The unit id names the session, and the query takes its step size from the report and
 * its time window from the runtime dates. The run ends without output when the definition is
 * missing, the transaction component check fails, the id is empty or no session matches it.
 * Exceptions are printed and swallowed, so a failed unit adds no result.
 */
package zalmerio.logic.reports.health.admin;

import java.util.Date;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.reports.health.admin.HealthUnitDefinition;
import zalmerio.eye.reports.health.admin.HealthUnitTask;
import zalmerio.eye.reports.health.result.HealthSubReportRuntime;
import zalmerio.eye.reports.health.result.HealthUnitResult;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class TransactionUnitTask extends HealthUnitTask {

	
	public TransactionUnitTask() {
		
	}

	public void run(JobStatus jobStatus) {

		HealthUnitDefinition def = getUnitDefinition();
		
		if( def == null )
			return;
		
		// Nothing is computed unless the platform reports the transaction component valid and
		// present.
		if( ! SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValidAndComponentExists() ) {
			return;
		}
	
		
		try {
			String projectId = def.getUnitId();
			
			if( projectId == null || projectId.length() == 0 )
				return;
			
			
			DataSession project = ConfigMgr.getInstance().getCtrlMgr().getDataSessionById( projectId );
			
			if( project == null )
				return;
			
			HealthReport report = getHealthReport();
			
			HealthUnitResult result = createUnitResult();
			
			ComputationResults compResults = null;
			
			ComputationQuery query = new ComputationQuery();
			
			long steps = getQuerySteps( report );
			
			query.setSteps( steps );
			
			Date[] dates = getReportRuntimeDates();
			
			// A null start or end date leaves that bound unset, so the window stays open on that
			// side.
			if( dates[0] != null )
				query.setStartTime( dates[0].getTime() );
			
			if( dates[1] != null )
				query.setEndTime( dates[1].getTime() );
	
			DataSessionRuntime dsr = null;
			
			// Only session id "0", matched ignoring case, gets a runtime; every other session
			// computes with a null runtime.
			if( project.getId().equalsIgnoreCase( "0" ) ) {
				dsr = ConfigMgr.getInstance().getCtrlMgr().getDataSessionRuntimeById( "0" );
			}
			
			if (jobStatus != null) {
				jobStatus.addStatus("generating system health state for " + project.getName());
			}
			
			compResults = calculateProject( project, dsr, result, query );
			
			
			result.setCompResults( compResults );
			
			HealthSubReportRuntime subReportuntime = getHealthSubReportRuntime();
			
			subReportuntime.addUnitResult( result );
			
		
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	protected ComputationResults calculateProject(DataSession project,
			DataSessionRuntime dsr, HealthUnitResult result,
			ComputationQuery query) throws Exception {
		
		
		
		ComputationUnit unit = 
			project.createComputationUnit( dsr );
		
		
		// When the session creates no computation unit, null comes back and is stored as the
		// unit's results.
		if( unit != null )
			return unit.compute( query );
		
		return null;
	}
}
