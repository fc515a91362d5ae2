/*
 * Carries the chart model and the pixel size wanted for its view. It is a plain holder with no
 * checks, so a null model or a zero or negative size passes through unchanged.
 */
package zalmerio.eye.site.ui.charts.view;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;

/**
 * The ZalmeRioChartQuery is the request to build the view of a chart model in the given size
 */
public class ZalmeRioChartQuery
{
	protected ZalmeRioChartModel chartModel = null;
	/**
	 * Width and height default to 600 by 250 when only the model is given.
	 */
	protected int width = 600;
	protected int height = 250;

	public ZalmeRioChartQuery()
	{
	}

	public ZalmeRioChartQuery(ZalmeRioChartModel chartModel)
	{
		this.chartModel = chartModel;
	}

	public ZalmeRioChartModel getChartModel()
	{
		return chartModel;
	}

	public void setChartModel(ZalmeRioChartModel chartModel)
	{
		this.chartModel = chartModel;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
}
