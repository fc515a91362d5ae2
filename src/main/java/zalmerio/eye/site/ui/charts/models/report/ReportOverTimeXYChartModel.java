/*
 * Builds a line chart for an over-time report: init creates the view, lays out the time axis from
 * the result's chart info, copies that info's data sets onto the view, and switches to a zooming
 * line when there are many time slots. The result must be set before init, or the chart gets no
 * axis or data.
 */
package zalmerio.eye.site.ui.charts.models.report;

import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.reports.ui.model.result.UIReportOverTimeChartDataResult;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.XYChart;

public class ReportOverTimeXYChartModel extends OverTimeXYChartModel {
	/**
	 * Read from configuration on every construction, defaulting to 15; zero or less turns the zoom
	 * switch off.
	 */
	public final int CHARTS_ZOMM_MIN_SLOTS=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.zoom.minSlots", 15);

	protected UIReportOverTimeChartDataResult overTimeResult=null;
	
	public ReportOverTimeXYChartModel() {
    super();
    chartType="line";
  }
	
	public void init(){
		super.init();
		initGraph();
	}
	
	protected void initGraph(){
		String chartType=this.chartType;
		
		setChart(createChart(chartType));
		
		
		if(overTimeResult!=null){
			AggReportHelper.OverTimeChartInfo chartInfo=overTimeResult.getChartInfo();

			createTimeAxis(chartInfo.getStartTime(), chartInfo.getEndTime(), chartInfo.getStep());
			XYChart chart=chartInfo.getChart();
			
			
			List dataSets = chart.getDataSets();
			if(dataSets!=null && dataSets.size()>0){
				updateDataSets(dataSets);
				
				if(chartType.equals("line")){
					TimeChartAxis timeAxis=(TimeChartAxis)getXYChart().getxAxis();
					
					if(timeAxis!=null){
						int size=timeAxis.getTimes().size();
						// With the default of 15, an axis of 20 slots becomes zoomLine and one of
						// 15 stays line; only the view's type changes, not the model's chartType.
						if(CHARTS_ZOMM_MIN_SLOTS>0 && size>CHARTS_ZOMM_MIN_SLOTS){
							getChart().setChartType("zoomLine");
						}
					}
				}
				
			}
			
		}
	}

	/**
	 * Adds to the stored chart, so the chart must be set first.
	 */
	protected void updateDataSets(List dataSets){
		XYChartDataSet dataSet=null;
		for(int i=0;i<dataSets.size();i++){
			dataSet=(XYChartDataSet)dataSets.get(i);
			chart.addDataSet(dataSet);
		}
	}

	public UIReportOverTimeChartDataResult getOverTimeResult() {
  	return overTimeResult;
  }


	public void setOverTimeResult(UIReportOverTimeChartDataResult overTimeResult) {
  	this.overTimeResult = overTimeResult;
  }
	
	
	
}
