/*
 * Holds the output of drawing a search chart: the JFreeChart, its image path and its image map.
 */
package zalmerio.eye.search.ui;

import org.jfree.chart.JFreeChart;

/**
 * A drawn search chart: the chart, the path of its PNG image and its HTML image map.
 */
public class SearchGraphResult {

	protected JFreeChart chart;

	protected String imagePath;

	/**
	 * The HTML image map markup for the image.
	 */
	protected String mapStr;

	public JFreeChart getChart() {
		return chart;
	}

	public void setChart(JFreeChart chart) {
		this.chart = chart;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getMapStr() {
		return mapStr;
	}

	public void setMapStr(String mapStr) {
		this.mapStr = mapStr;
	}
}
