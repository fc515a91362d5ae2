package zalmerio.eye.site.ui.charts.view.data;

/**
 * The ZalmeRioChartData represents the data of a chart
 */
public class ZalmeRioChartData
{

}
