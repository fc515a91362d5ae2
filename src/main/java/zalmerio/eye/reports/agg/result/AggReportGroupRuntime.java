package zalmerio.eye.reports.agg.result;

import zalmerio.eye.reports.group.ReportGroupRuntime;

/**
 * The runtime of a group of aggregation reports: the runtimes of its child reports.
 */
public class AggReportGroupRuntime extends ReportGroupRuntime
{
}
