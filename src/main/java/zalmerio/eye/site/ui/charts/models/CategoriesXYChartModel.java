/*
 * XY chart model for category axes, defaulting to bar charts; it turns off label-step handling on
 * the charts it creates, and lets subclasses build a category x axis and add one named point per
 * category.
 */
package zalmerio.eye.site.ui.charts.models;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.axis.CategoriesChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class CategoriesXYChartModel extends XYChartModel {

	
	public CategoriesXYChartModel() {
    super();
    chartType="bar";
  }
	
	@Override
  public ZalmeRioChart createChart(String type) {
	  return createChart(type,false);
  }
	
	/**
	 * Categories keep their array order; an XYChart must already be stored with setChart.
	 */
	protected void createCategoriesAxis(String[] categories){
		
		CategoriesChartAxis categoriesAxis=new CategoriesChartAxis();
		
		for(int i=0;i<categories.length;i++){
			categoriesAxis.addCategory(categories[i]);
		}
		
		getXYChart().setxAxis(categoriesAxis);
		
	}
	
	
	protected void addCategoryData(XYChartDataSet set, String categoryName,double value,GridValueWrapper linkWrapper){
		XYChartData data=new XYChartData();
		// The category name goes on x and the value on y; the link wrapper may be null.
		data.setXAxis(new String(categoryName));
		data.setYAxis(new Double(value));
		data.setLinkWrapper(linkWrapper);
		set.addChartData(data);
	}
}
