/*
 * Merges several report runtimes that are being compared into one aggregation runtime for display.
 * Units are added in order through addUnit and kept in a raw list. getAggRuntime then walks that
 * list and folds each unit's times, running time and status into a new AggReportRuntime. It also
 * copies every case result of each unit's aggregation sub-report into a single sub-report with the
 * id "compare". Each copied result records the unit it came from, so the merged view can still
 * tell the sources apart.
 */
package zalmerio.eye.reports.agg.result;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.SubReportRuntime;

/**
 * The runtime of an AggReportCompare: the runtimes being compared, as units (the first is the
 * newest, the others are marked compared).
 */
public class AggReportCompareRuntime extends AggReportRuntime
{
	/**
	 * Raw list of ReportRuntimeUnit in the order added; getUnits returns this same list, so
	 * changes made through it change the runtime.
	 */
	protected List units = new ArrayList();

	public void addUnit(ReportRuntimeUnit unit)
	{
		units.add(unit);
	}

	public List getUnits()
	{
		return units;
	}

	/**
	 * One aggregation runtime holding a copy of every case result of the compared runtimes, each
	 * tagged with the unit it came from, and spanning all their times.
	 */
	public AggReportRuntime getAggRuntime()
	{
		AggReportRuntime result = new AggReportRuntime();
		result.setId(getId());
		result.setSourceReport(getSourceReport());
		AggSubReportRuntime merged = new AggSubReportRuntime();
		merged.setId("compare");
		long start = 0;
		long end = 0;
		int status = 0;
		for (int i = 0; i < units.size(); i++)
		{
			ReportRuntimeUnit unit = (ReportRuntimeUnit)units.get(i);
			ReportRuntime runtime = unit.getRuntime();
			// Units whose runtime is not an aggregation runtime add nothing, not even their times
			// or status.
			if (!(runtime instanceof AggReportRuntime))
				continue;
			// The first aggregation runtime seeds the earliest start, and later ones lower it only
			// with a positive time. For example, starts of 0, 500 and 300 give 300.
			if (start == 0 || (runtime.getStartTime() > 0 && runtime.getStartTime() < start))
				start = runtime.getStartTime();
			if (runtime.getEndTime() > end)
				end = runtime.getEndTime();
			if (runtime.getRunningTime() > result.getRunningTime())
				result.setRunningTime(runtime.getRunningTime());
			if (runtime.getStatus() > status)
				status = runtime.getStatus();
			AggSubReportRuntime sub = ((AggReportRuntime)runtime).getAggSubReportRuntime();
			if (sub == null)
				continue;
			// The base file comes from the first sub-report that has one.
			if (merged.getBaseFile() == null)
				merged.setBaseFile(sub.getBaseFile());
			List list = sub.getReportTypeList();
			for (int j = 0; j < list.size(); j++)
			{
				// Each result is cloned, so the copy gets the source unit rather than the unit's
				// own result; a null clone is skipped.
				AggCaseResult caseResult = (AggCaseResult)((AggCaseResult)list.get(j)).clone();
				if (caseResult == null)
					continue;
				caseResult.setSourceUnit(unit);
				merged.addReportTypeResult(caseResult);
			}
		}
		// Called once, after the results from every unit are in.
		merged.update();
		result.setStartTime(start);
		result.setEndTime(end);
		result.setStatus(status);
		result.setSubReports(new SubReportRuntime[] {merged});
		return result;
	}
}
