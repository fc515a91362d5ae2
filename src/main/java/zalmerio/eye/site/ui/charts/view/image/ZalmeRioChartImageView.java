/*
 * A chart view for image output that holds the image path, the image map text and the JFreeChart
 * object. getType always reports the image builder type.
 */
package zalmerio.eye.site.ui.charts.view.image;

import org.jfree.chart.JFreeChart;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;

/**
 * The chart view of an image chart: the path of the generated png (relative to the site root)
 * and its image map, or the chart itself when no image was generated
 */
public class ZalmeRioChartImageView extends ZalmeRioChartView
{
	protected String imagePath = null;
	protected String mapStr = null;
	/**
	 * All three fields start null and are set independently, so a reader has to check which ones
	 * are present before using them.
	 */
	protected JFreeChart chart = null;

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

	public JFreeChart getChart()
	{
		return chart;
	}

	public void setChart(JFreeChart chart)
	{
		this.chart = chart;
	}

	public String getType()
	{
		return ZalmeRioChartBuilder.IMAGE_BUILDER_TYPE;
	}
}
