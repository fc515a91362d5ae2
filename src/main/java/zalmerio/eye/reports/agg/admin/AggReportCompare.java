/*
 * Builds a comparison runtime on demand from an id that lists existing report runtimes, rather
 * than loading a saved runtime. Lookups go through ReportsManager and ReportRuntimeUnit.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.result.AggReportCompareRuntime;

/**
 * A report that compares runtimes of aggregation reports. Its runtimes are not saved: a runtime id
 * names the runtimes to compare as "reportId-runtimeId" pairs separated by "|", the newest first;
 * the others are marked as compared (older) results.
 */
public class AggReportCompare extends AggReport
{
	public static final String UNITS_SEPARATOR = "|";
	public static final String ID_SEPARATOR = "-";

	public ReportRuntime createReportRuntime()
	{
		return new AggReportCompareRuntime();
	}

	/**
	 * A compare runtime of the runtimes the id names, or null when none of them exists.
	 */
	public ReportRuntime getReportRuntimeById(String id)
	{
		if (id == null || id.length() == 0)
			return null;
		AggReportCompareRuntime runtime = (AggReportCompareRuntime)createReportRuntime();
		runtime.setId(id);
		runtime.setSourceReport(this);
		ReportsManager mgr = ReportsManager.getInstance();
		// The separator is escaped because split takes a regular expression, and a bare | would
		// match everywhere.
		String[] units = id.split("\\" + UNITS_SEPARATOR);
		for (int i = 0; i < units.length; i++)
		{
			// Splitting at the last dash lets the report id hold dashes, but the runtime id
			// cannot. For example, r-1-5 gives report r-1 and runtime 5, while -5 and r- are both
			// skipped.
			int index = units[i].lastIndexOf(ID_SEPARATOR);
			if (index <= 0 || index == units[i].length() - 1)
				continue;
			String reportId = units[i].substring(0, index);
			String runtimeId = units[i].substring(index + 1);
			if (mgr.getReportById(reportId, true) == null)
				continue;
			ReportRuntimeUnit unit = new ReportRuntimeUnit(reportId, runtimeId);
			if (unit.getRuntime() == null)
				continue;
			// Only units that were found count, so the first unit that exists becomes the newest
			// even if earlier ones were skipped.
			unit.setCompared(runtime.getUnits().size() > 0);
			runtime.addUnit(unit);
		}
		if (runtime.getUnits().size() == 0)
			return null;
		return runtime;
	}
}
