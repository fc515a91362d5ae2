/*
 * Adds one field, the chart info, to the report data result.
 */
package zalmerio.eye.reports.ui.model.result;

import zalmerio.eye.reports.agg.result.AggReportHelper;

/**
 * A report widget's over-time chart: the chart info of the case result.
 */
public class UIReportOverTimeChartDataResult extends UIReportDataResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is dropped when the result is serialized and reads as null on a
	 * deserialized copy until it is set again.
	 */
	protected transient AggReportHelper.OverTimeChartInfo chartInfo;

	public AggReportHelper.OverTimeChartInfo getChartInfo()
	{
		return chartInfo;
	}

	public void setChartInfo(AggReportHelper.OverTimeChartInfo chartInfo)
	{
		this.chartInfo = chartInfo;
	}
}
