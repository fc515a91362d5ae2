/*
 * Chart data set that also holds its own x and y axis objects, both null until set. The get/set
 * pairs only store and return these references.
 */
package zalmerio.eye.site.ui.charts.view.data;

import zalmerio.eye.site.ui.charts.view.axis.ZalmeRioChartAxis;

/**
 * The XYChartDataSet represents dataset a xy chart
 */
public class XYChartDataSet extends ZalmeRioChartDataSet
{

	protected ZalmeRioChartAxis xChartAxis = null;
	protected ZalmeRioChartAxis yChartAxis = null;

	public XYChartDataSet()
	{
	}

	public XYChartDataSet(String name)
	{
		super(name);
	}

	public ZalmeRioChartAxis getxChartAxis()
	{
		return xChartAxis;
	}

	public void setxChartAxis(ZalmeRioChartAxis xChartAxis)
	{
		this.xChartAxis = xChartAxis;
	}

	public ZalmeRioChartAxis getyChartAxis()
	{
		return yChartAxis;
	}

	public void setyChartAxis(ZalmeRioChartAxis yChartAxis)
	{
		this.yChartAxis = yChartAxis;
	}

}
