/*
 * Holds one rendered health view chart: the chart object, the path of its image and the image map
 * text. The three are set independently; none is derived from another here.
 */
package zalmerio.eye.reports.health.ui;

import org.jfree.chart.JFreeChart;

/**
 * A health view chart: the chart itself or the path of its PNG image, and the HTML image map of its points.
 */
public class HealthViewGraphResult
{
	protected JFreeChart chart;
	protected String imagePath;
	protected String mapStr;

	public JFreeChart getChart()
	{
		return chart;
	}

	public void setChart(JFreeChart chart)
	{
		this.chart = chart;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public String getMapStr()
	{
		return mapStr;
	}

	public void setMapStr(String mapStr)
	{
		this.mapStr = mapStr;
	}
}
