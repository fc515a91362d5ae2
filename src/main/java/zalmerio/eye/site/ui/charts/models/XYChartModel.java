/*
 * Base for XY chart models, defaulting the model type to xy: it creates charts with a label-step
 * flag set on XYChart views, and builds data sets whose render type falls back to one derived from
 * the model type.
 */
package zalmerio.eye.site.ui.charts.models;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.XYChart;

public class XYChartModel extends ZalmeRioChartModel {
	
	protected int splitCount=-1;
	 
	public XYChartModel() {
    super();
    chartType="xy";
  }

	
	public void init(){
		
	}
	
	
	/**
	 * The stored chart must be an XYChart, or the cast throws ClassCastException.
	 */
	protected XYChart getXYChart(){
		return (XYChart)getChart();
	}
	
	@Override
  public ZalmeRioChart createChart(String type) {
		return createChart(type,true);
  }
	
	/**
	 * The flag is set only when the base factory returned an XYChart; a null or pie chart is
	 * returned as it is.
	 */
	public ZalmeRioChart createChart(String type,boolean handleLabelStep) {
		ZalmeRioChart chart=super.createChart(type);
		if(chart!=null && chart instanceof XYChart){
			XYChart xyChart=(XYChart)chart;
			xyChart.setHandleLabelStep(handleLabelStep);
		}
		return chart;
	}
	
	protected XYChartDataSet createXYDataSet(String name,String datasetChartType){
		
		XYChartDataSet result=new XYChartDataSet(name);
		
		// An explicit type wins; otherwise line and xy give line and bar gives bar. Any other
		// model type, matched case-sensitively, leaves the data set type null.
		if(datasetChartType==null && chartType!=null){
			
			if(chartType.equals("line")){
				datasetChartType="line";
			}else if(chartType.equals("bar")){
				datasetChartType="bar";
			}else if(chartType.equals("xy")){
				datasetChartType="line";
			}
		}
		
		result.setChartType(datasetChartType);
		
		return result;
	}
	
	

	protected XYChartDataSet createMultiXYDataSet(String name,String datasetChartType){
		
		XYChartDataSet result=new XYChartDataSet(name);
		
		if(datasetChartType==null && chartType!=null){
			
			if(chartType.equals("line")){
				datasetChartType="line";
			}else if(chartType.equals("bar")){
				datasetChartType="bar";
			}else if(chartType.equals("xy")){
				datasetChartType="line";
			}
		}
		
		result.setChartType(datasetChartType);
		
		return result;
	}


	public int getSplitCount() {
  	return splitCount;
  }

	public void setSplitCount(int splitCount) {
  	this.splitCount = splitCount;
  }
	
	
}
