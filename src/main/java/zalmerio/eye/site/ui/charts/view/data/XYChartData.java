/*
 * One point of an XY series, with untyped x and y values and an optional link wrapper. Nothing
 * here ties the value types to the kind of axis the chart uses.
 */
package zalmerio.eye.site.ui.charts.view.data;

import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

/**
 * The XYChartData represents one point of an xy chart: its x value (a time as Long, a category
 * name, ...), its y value, and the link of the point
 */
public class XYChartData extends ZalmeRioChartData
{
	protected Object xAxis = null;
	protected Object yAxis = null;
	/**
	 * Null until setLinkWrapper is called; neither constructor sets it.
	 */
	protected GridValueWrapper linkWrapper = null;

	public XYChartData()
	{
	}

	public XYChartData(Object xAxis, Object yAxis)
	{
		this.xAxis = xAxis;
		this.yAxis = yAxis;
	}

	public Object getXAxis()
	{
		return xAxis;
	}

	public void setXAxis(Object xAxis)
	{
		this.xAxis = xAxis;
	}

	public Object getYAxis()
	{
		return yAxis;
	}

	public void setYAxis(Object yAxis)
	{
		this.yAxis = yAxis;
	}

	public GridValueWrapper getLinkWrapper()
	{
		return linkWrapper;
	}

	public void setLinkWrapper(GridValueWrapper linkWrapper)
	{
		this.linkWrapper = linkWrapper;
	}
}
