/*
 * An XY chart: the constructor sets the chart type to XY, and the class holds the x and y axes and
 * three display flags. Both axes are null until set.
 */
package zalmerio.eye.site.ui.charts.view.types;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartConstants;
import zalmerio.eye.site.ui.charts.view.axis.ZalmeRioChartAxis;

/**
 * The XYChart represents a chart of xy data sets over an x axis (time or categories)
 */
public class XYChart extends ZalmeRioChart
{
	protected ZalmeRioChartAxis xAxis = null;
	protected ZalmeRioChartAxis yAxis = null;
	/**
	 * When set the flash chart shows only every n-th category label when there are many
	 */
	protected boolean handleLabelStep = true;
	/**
	 * Zoom-in and next/previous controls are off by default, while label stepping is on.
	 */
	protected boolean showZoomIn = false;
	protected boolean showNextPrev = false;

	public XYChart()
	{
		chartType = ZalmeRioChartConstants.XY_CHART;
	}

	/**
	 * Both axes are typed as the base axis class, so either a plain named axis or a
	 * CategoriesChartAxis can be set.
	 */
	public ZalmeRioChartAxis getxAxis()
	{
		return xAxis;
	}

	public void setxAxis(ZalmeRioChartAxis xAxis)
	{
		this.xAxis = xAxis;
	}

	public ZalmeRioChartAxis getyAxis()
	{
		return yAxis;
	}

	public void setyAxis(ZalmeRioChartAxis yAxis)
	{
		this.yAxis = yAxis;
	}

	public boolean isHandleLabelStep()
	{
		return handleLabelStep;
	}

	public void setHandleLabelStep(boolean handleLabelStep)
	{
		this.handleLabelStep = handleLabelStep;
	}

	public boolean isShowZoomIn()
	{
		return showZoomIn;
	}

	public void setShowZoomIn(boolean showZoomIn)
	{
		this.showZoomIn = showZoomIn;
	}

	public boolean isShowNextPrev()
	{
		return showNextPrev;
	}

	public void setShowNextPrev(boolean showNextPrev)
	{
		this.showNextPrev = showNextPrev;
	}
}
