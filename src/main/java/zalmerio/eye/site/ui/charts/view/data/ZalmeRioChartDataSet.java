/*
 * A named series that holds chart data items in insertion order, the type it is drawn as, and
 * nested series for a multi series set. Both lists start empty. The getters return the live lists
 * rather than copies, so anything added through them changes this set.
 */
package zalmerio.eye.site.ui.charts.view.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The ZalmeRioChartDataSet represents one named data series of a chart: its data items
 * (ZalmeRioChartData), the type it is drawn as ("line", "bar", ...), and for a multi series set
 * the inner data sets it holds.
 */
public class ZalmeRioChartDataSet
{
	protected String name = "";
	/**
	 * Null means no drawing type was set for this series.
	 */
	protected String chartType = null;
	protected ArrayList dataset = new ArrayList();
	protected ArrayList innerDatasets = new ArrayList();

	public ZalmeRioChartDataSet()
	{
	}

	public ZalmeRioChartDataSet(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getChartType()
	{
		return chartType;
	}

	public void setChartType(String chartType)
	{
		this.chartType = chartType;
	}

	/**
	 * Returns the data items in the order they were added
	 */
	public List getDataset()
	{
		return dataset;
	}

	public void addChartData(ZalmeRioChartData data)
	{
		dataset.add(data);
	}

	/**
	 * Returns the inner data sets (the series of a multi series set), empty when none
	 */
	public List getInnerDatasets()
	{
		return innerDatasets;
	}

	public void addInnerChartDataSet(ZalmeRioChartDataSet dataSet)
	{
		innerDatasets.add(dataSet);
	}
}
