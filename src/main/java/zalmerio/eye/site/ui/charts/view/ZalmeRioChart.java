package zalmerio.eye.site.ui.charts.view;

import java.util.ArrayList;

import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;

/**
 * The ZalmeRioChart represent the actual results of the chart query
 */
public class ZalmeRioChart
{
	/**
	 * Raw list of ZalmeRioChartDataSet objects; builders read them in insertion order.
	 */
	protected ArrayList dataSets = new ArrayList();
	protected String chartType = ""; 
	protected String baseDirectory = "";

	public ArrayList getDataSets()
	{
		return dataSets;
	}
	public void setDataSets(ArrayList dataSets)
	{
		// Keeps the caller's list itself, so later changes made through that list show up here.
		this.dataSets = dataSets;
	}
	public void addDataSet(ZalmeRioChartDataSet dataSet) 
	{
		this.dataSets.add(dataSet);
	}
	public String getChartType()
	{
		return chartType;
	}
	public void setChartType(String chartType)
	{
		this.chartType = chartType;
	}
	public String getBaseDirectory()
	{
		return baseDirectory;
	}
	public void setBaseDirectory(String baseDirectory)
	{
		this.baseDirectory = baseDirectory;
	}
	
	
}
