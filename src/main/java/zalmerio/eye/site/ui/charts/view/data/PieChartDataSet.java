package zalmerio.eye.site.ui.charts.view.data;

/**
 * The PieChartDataSet represents a dataset of a pie chart
 */
public class PieChartDataSet extends ZalmeRioChartDataSet
{
}
