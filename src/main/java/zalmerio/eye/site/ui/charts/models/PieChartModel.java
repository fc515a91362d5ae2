/*
 * Builds a chart model whose chart type is "pie" and whose chart is read back as a PieChart.
 */
package zalmerio.eye.site.ui.charts.models;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.types.PieChart;

public class PieChartModel extends ZalmeRioChartModel {

	public PieChartModel() {
		super();
		// chartType is inherited from ZalmeRioChartModel and is set before any init call.
		chartType="pie";
	}

	public void init(){
		
	}

	/**
	 * Throws ClassCastException when the current chart is an XYChart.
	 */
	protected PieChart getPieChart(){
		return (PieChart)getChart();
	}
}
