/*
 * A named chart axis whose name starts as an empty string, and is null only if a constructor or
 * setter passes null.
 */
package zalmerio.eye.site.ui.charts.view.axis;

/**
 * The ZalmeRioChartAxis represents an axis of a chart
 */
public class ZalmeRioChartAxis
{
	protected String name = "";

	public ZalmeRioChartAxis()
	{
	}

	public ZalmeRioChartAxis(String name)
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
}
