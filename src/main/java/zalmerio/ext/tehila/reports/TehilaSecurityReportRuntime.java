package zalmerio.ext.tehila.reports;

import zalmerio.eye.reports.ReportRuntime;

/**
 * A run of the security report; its sub report runtimes hold the case and IP results
 */
public class TehilaSecurityReportRuntime extends ReportRuntime
{
}
