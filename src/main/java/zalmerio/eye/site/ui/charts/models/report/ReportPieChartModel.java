/*
 * Builds a pie chart for a report result: init creates the view and, when the result has
 * categories, puts them all into one data set on it; the result must be set before init.
 */
package zalmerio.eye.site.ui.charts.models.report;

import java.util.List;

import zalmerio.eye.reports.ui.model.result.UIReportPieChartDataResult;
import zalmerio.eye.site.ui.charts.models.PieChartModel;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;

public class ReportPieChartModel extends PieChartModel {
	protected UIReportPieChartDataResult pieChartResult=null;
	public ReportPieChartModel() {
    super();
    chartType="pie";
  }
	
	public void init(){
		super.init();
		initGraph();
	}
	
	protected void initGraph(){

		setChart(createChart(chartType));
		
		if(pieChartResult!=null){
			
			List pieCategories = pieChartResult.getPieCategories();
			// A null or empty category list leaves the pie with no data set at all; each element
			// must be a PieChartData.
			if(pieCategories!=null && pieCategories.size()>0){
				
				PieChartDataSet dataSet=new PieChartDataSet();
				
				PieChartData pieData=null;
				for(int i=0;i<pieCategories.size();i++){
					pieData=(PieChartData)pieCategories.get(i);
					dataSet.addChartData(pieData);
				}
				
				chart.addDataSet(dataSet);
				
			}
			
		}
	}

	public UIReportPieChartDataResult getPieChartResult() {
  	return pieChartResult;
  }


	public void setPieChartResult(UIReportPieChartDataResult pieChartResult) {
  	this.pieChartResult = pieChartResult;
  }

	
	
	
}
