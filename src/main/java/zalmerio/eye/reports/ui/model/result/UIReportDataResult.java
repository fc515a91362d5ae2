/*
 * Adds nothing to UIDataResult; it is the common type that the pie, table and over-time chart
 * results extend.
 */
package zalmerio.eye.reports.ui.model.result;

import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * The data a report widget shows; an error result when the report case has no results.
 */
public class UIReportDataResult extends UIDataResult
{
	private static final long serialVersionUID = 1L;
}
