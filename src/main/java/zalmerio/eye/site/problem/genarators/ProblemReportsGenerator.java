/*
 * Collects, for each basic report the user can see, its runtime records between the query's start
 * and end times, and keeps only reports that have at least one. When the query names applications,
 * a report is kept only if one of its metadata entries has an id that, prefixed with
 * "Application-", appears in that set. Progress goes through the shared JobStatus, and the loop
 * stops early once the generator is stopped.
 */
package zalmerio.eye.site.problem.genarators;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.problem.ProblemViewGenerator;
import zalmerio.eye.site.problem.ProblemViewQuery;
import zalmerio.eye.site.problem.ProblemViewResult;
import zalmerio.eye.site.problem.results.ProblemReportResult;

public class ProblemReportsGenerator extends ProblemViewGenerator {

	public ProblemReportsGenerator() {
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.site.problem.ProblemViewGenerator#generate(zalmerio.eye.site.UserContext, zalmerio.eye.site.problem.ProblemViewQuery, zalmerio.eye.common.JobStatus)
	 */
	public ProblemViewResult generate(UserContext userContext, ProblemViewQuery query, JobStatus status) {
		status.setCurrentStatus("Report processing");
		status.setStatusHandler(null);
		ProblemReportResult result = new ProblemReportResult();
		
		ReportsManager manager = ReportsManager.getInstance();
		
		List list = manager.getAllBasicReports(userContext, false);
		
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		
		status.setPosition(0);
		status.setTotalSize(list.size());
		
		HashSet applications = query.getApplications();
		
		MetaDataManager metaDataMgr = null;
		
		for(int i=0; i<list.size() && !isStoped(); i++) {
			status.setPosition(i);
			Report report = (Report)list.get(i);
			
			if(applications != null && applications.size() > 0) {
				// The metadata manager is fetched lazily, on the first report that needs it, and
				// only when an application filter is present.
				if(metaDataMgr == null) {
					metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
				}
				HashSet set = metaDataMgr.getMetaDatasByXplgObject("Report", report.getId(), true);
				boolean found = false;
				if(set != null) {
					for(Iterator it = set.iterator(); it.hasNext();) {
						MetaData md = (MetaData)it.next();
						String mdId = md.getId();
						// For example, a metadata entry with id 12 matches the query entry
						// "Application-12".
						if(applications.contains("Application-"+mdId)) {
							found = true;
							break;
						}
					}
				}
				if(!found) {
					continue;
				}
			}

			// Reports with no runtimes in the time range are left out of the result.
			ReportRuntime[] runtimes = report.getRuntimeReports(startTime, endTime);
			if(runtimes != null && runtimes.length > 0) {
				result.addReportResult(report, runtimes);
			}
		}
        // Set to the full list size even when the loop stopped early.
        status.setPosition(list.size());
		
		return result;
	}
}
