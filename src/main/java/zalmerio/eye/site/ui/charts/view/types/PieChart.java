/*
 * A chart whose only added behavior is setting its chart type to the pie type at construction.
 */
package zalmerio.eye.site.ui.charts.view.types;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartConstants;

/**
 * The PieChart represents a pie chart: a single PieChartDataSet of slices
 */
public class PieChart extends ZalmeRioChart
{
	public PieChart()
	{
		chartType = ZalmeRioChartConstants.PIE_CHART;
	}
}
